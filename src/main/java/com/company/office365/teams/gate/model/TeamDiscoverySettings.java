/*
 * Holds the single discovery flag for a team as a primitive boolean.
 */
package com.company.office365.teams.gate.model;

import com.company.product.util.ReflectionUtils;

import java.io.Serializable;

public class TeamDiscoverySettings implements Serializable {

    /**
     * Unlike the Boolean wrappers in the sibling settings classes, this primitive defaults to
     * false and can never be null. An unset value therefore looks the same as an explicit false.
     */
    private boolean showInTeamsSearchAndSuggestions;

    /**
     * The "is" prefix follows the JavaBeans form for primitive boolean getters, which Jackson uses
     * to find the property.
     */
    public boolean isShowInTeamsSearchAndSuggestions() {
        return showInTeamsSearchAndSuggestions;
    }

    public TeamDiscoverySettings setShowInTeamsSearchAndSuggestions(boolean showInTeamsSearchAndSuggestions) {
        this.showInTeamsSearchAndSuggestions = showInTeamsSearchAndSuggestions;
        return this;
    }

    @Override
    public String toString() {
        return ReflectionUtils.asString(this);
    }
}
