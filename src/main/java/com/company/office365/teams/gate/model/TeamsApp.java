/*
 * Serializable description of a Teams app with its id, external id, display name and distribution
 * method. Setters return this for chaining, and toString goes through ReflectionUtils.asString.
 */
package com.company.office365.teams.gate.model;

import com.company.product.util.ReflectionUtils;

import java.io.Serializable;

public class TeamsApp implements Serializable {

    private String id;
    private String externalId;
    private String displayName;
    private TeamsAppDistributionMethod distributionMethod;

    public String getId() {
        return id;
    }

    public TeamsApp setId(String id) {
        this.id = id;
        return this;
    }

    public String getExternalId() {
        return externalId;
    }

    public TeamsApp setExternalId(String externalId) {
        this.externalId = externalId;
        return this;
    }

    public String getDisplayName() {
        return displayName;
    }

    public TeamsApp setDisplayName(String displayName) {
        this.displayName = displayName;
        return this;
    }

    public TeamsAppDistributionMethod getDistributionMethod() {
        return distributionMethod;
    }

    public TeamsApp setDistributionMethod(TeamsAppDistributionMethod distributionMethod) {
        this.distributionMethod = distributionMethod;
        return this;
    }

    @Override
    public String toString() {
        return ReflectionUtils.asString(this);
    }
}
