package com.company.office365.teams.gate.model;

import com.company.office365.outlook.gate.model.item.BaseResponse;
import com.company.product.util.ReflectionUtils;
import com.fasterxml.jackson.annotation.JsonProperty;

public class Tab extends BaseResponse {
    private String displayName;
    private String webUrl;
    private TeamsTabConfiguration configuration;
    private TeamsApp teamsApp;
    /**
     * Stored independently of teamsApp and teamAppBind. No code here keeps the three app
     * references consistent with one another.
     */
    private String teamsAppId;
    private String messageId;
    /**
     * Kept as text, not a number, so the value passes through exactly as received and any ordering
     * by it is textual: "10" sorts before "9".
     */
    private String sortOrderIndex;
    /**
     * The JSON key comes from this annotation, not from the field name. The field is teamAppBind,
     * while the key begins with teamsApp.
     */
    @JsonProperty("teamsApp@odata.bind")
    private String teamAppBind;

    public String getDisplayName() {
        return displayName;
    }

    public Tab setDisplayName(String displayName) {
        this.displayName = displayName;
        return this;
    }

    public String getWebUrl() {
        return webUrl;
    }

    public Tab setWebUrl(String webUrl) {
        this.webUrl = webUrl;
        return this;
    }

    public TeamsTabConfiguration getConfiguration() {
        return configuration;
    }

    public Tab setConfiguration(TeamsTabConfiguration configuration) {
        this.configuration = configuration;
        return this;
    }

    public TeamsApp getTeamsApp() {
        return teamsApp;
    }

    public Tab setTeamsApp(TeamsApp teamsApp) {
        this.teamsApp = teamsApp;
        return this;
    }

    public String getTeamsAppId() {
        return teamsAppId;
    }

    public Tab setTeamsAppId(String teamsAppId) {
        this.teamsAppId = teamsAppId;
        return this;
    }

    public String getMessageId() {
        return messageId;
    }

    public Tab setMessageId(String messageId) {
        this.messageId = messageId;
        return this;
    }

    public String getSortOrderIndex() {
        return sortOrderIndex;
    }

    public Tab setSortOrderIndex(String sortOrderIndex) {
        this.sortOrderIndex = sortOrderIndex;
        return this;
    }

    public String getTeamAppBind() {
        return teamAppBind;
    }

    public Tab setTeamAppBind(String teamAppBind) {
        this.teamAppBind = teamAppBind;
        return this;
    }

    @Override
    public String toString() {
        return ReflectionUtils.asString(this);
    }
}
