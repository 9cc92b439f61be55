/*
 * Pairs an app record with its app definition, on top of the shared response base. Team keeps a
 * list of these, and InstalledAppHolder wraps such a list.
 */
package com.company.office365.teams.gate.model;

import com.company.office365.outlook.gate.model.item.BaseResponse;
import com.company.product.util.ReflectionUtils;

public class InstalledApp extends BaseResponse {

    /**
     * The app and the definition are stored independently and can be set separately. Nothing in
     * this class checks that the definition matches the app.
     */
    private TeamsApp teamsApp;
    private TeamsAppDefinition teamsAppDefinition;

    public TeamsApp getTeamsApp() {
        return teamsApp;
    }

    public InstalledApp setTeamsApp(TeamsApp teamsApp) {
        this.teamsApp = teamsApp;
        return this;
    }

    public TeamsAppDefinition getTeamsAppDefinition() {
        return teamsAppDefinition;
    }

    public InstalledApp setTeamsAppDefinition(TeamsAppDefinition teamsAppDefinition) {
        this.teamsAppDefinition = teamsAppDefinition;
        return this;
    }

    @Override
    public String toString() {
        return ReflectionUtils.asString(this);
    }
}
