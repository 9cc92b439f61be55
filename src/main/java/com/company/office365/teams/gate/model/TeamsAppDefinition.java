/*
 * Serializable record of one definition of a Teams app: the definition's own id, the id of the app
 * it belongs to in teamsAppId, its publishing state, display name, version string, and short and
 * long descriptions. Every setter returns this, so a definition can be filled in one chained
 * expression, and toString prints the fields through ReflectionUtils.asString.
 */
package com.company.office365.teams.gate.model;

import com.company.product.util.ReflectionUtils;

import java.io.Serializable;

public class TeamsAppDefinition implements Serializable {

    private String id;
    /**
     * Links this definition back to its app, separately from id, which identifies the definition
     * itself.
     */
    private String teamsAppId;
    private PublishingState publishingState;
    private String displayName;
    /**
     * Kept as free text; nothing here parses or compares versions.
     */
    private String version;
    private String shortDescription;
    private String description;

    public String getId() {
        return id;
    }

    public TeamsAppDefinition setId(String id) {
        this.id = id;
        return this;
    }

    public String getTeamsAppId() {
        return teamsAppId;
    }

    public TeamsAppDefinition setTeamsAppId(String teamsAppId) {
        this.teamsAppId = teamsAppId;
        return this;
    }

    public PublishingState getPublishingState() {
        return publishingState;
    }

    public TeamsAppDefinition setPublishingState(PublishingState publishingState) {
        this.publishingState = publishingState;
        return this;
    }

    public String getDisplayName() {
        return displayName;
    }

    public TeamsAppDefinition setDisplayName(String displayName) {
        this.displayName = displayName;
        return this;
    }

    public String getVersion() {
        return version;
    }

    public TeamsAppDefinition setVersion(String version) {
        this.version = version;
        return this;
    }

    public String getShortDescription() {
        return shortDescription;
    }

    public TeamsAppDefinition setShortDescription(String shortDescription) {
        this.shortDescription = shortDescription;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public TeamsAppDefinition setDescription(String description) {
        this.description = description;
        return this;
    }

    @Override
    public String toString() {
        return ReflectionUtils.asString(this);
    }
}
