/*
 * Describes a team as one response object: creation time, name and description, a classification
 * string, specialization and visibility enums, archive and membership flags, five nested settings
 * objects and a list of installed apps. Each setter returns this, so a team can be assembled in
 * one chained expression, and toString reflects over the fields. The settings objects are separate
 * Serializable classes that hold only flags and, in the fun settings, one rating string.
 */
package com.company.office365.teams.gate.model;

import com.company.office365.outlook.gate.model.item.BaseResponse;
import com.company.product.util.ReflectionUtils;
import com.fasterxml.jackson.annotation.JsonFormat;

import java.sql.Timestamp;
import java.util.List;

public class Team extends BaseResponse {

    /**
     * Jackson writes this with the pattern below: whole seconds and no zone offset. Milliseconds
     * held in the Timestamp do not appear in the output.
     */
    @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss")
    private Timestamp createdDateTime;
    private String displayName;
    private String description;
    /**
     * Kept as its own string; nothing in this class derives it from other fields.
     */
    private String internalId;
    /**
     * Free text, unlike specialization and visibility, which are enums.
     */
    private String classification;
    private TeamSpecialization specialization;
    private TeamVisibilityType visibility;
    private String webUrl;
    /**
     * The Boolean wrappers here, and in most of the settings objects, allow three states: true,
     * false, and null for not set. A primitive boolean could not express the third.
     */
    private Boolean isArchived;
    private Boolean isMembershipLimitedToOwners;
    /**
     * Each settings object is held by reference and may be null. The setters store what they are
     * given without copying, so a settings instance shared between two teams is changed for both.
     */
    private TeamMemberSettings memberSettings;
    private TeamGuestSettings guestSettings;
    private TeamMessagingSettings messagingSettings;
    private TeamFunSettings funSettings;
    private TeamDiscoverySettings discoverySettings;
    /**
     * Stored as given, without a copy. The same InstalledApp type is also wrapped by
     * InstalledAppHolder.
     */
    private List<InstalledApp> installedApps;

    public Timestamp getCreatedDateTime() {
        return createdDateTime;
    }

    public Team setCreatedDateTime(Timestamp createdDateTime) {
        this.createdDateTime = createdDateTime;
        return this;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Team setDisplayName(String displayName) {
        this.displayName = displayName;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public Team setDescription(String description) {
        this.description = description;
        return this;
    }

    public String getInternalId() {
        return internalId;
    }

    public Team setInternalId(String internalId) {
        this.internalId = internalId;
        return this;
    }

    public String getClassification() {
        return classification;
    }

    public Team setClassification(String classification) {
        this.classification = classification;
        return this;
    }

    public TeamSpecialization getSpecialization() {
        return specialization;
    }

    public Team setSpecialization(TeamSpecialization specialization) {
        this.specialization = specialization;
        return this;
    }

    public TeamVisibilityType getVisibility() {
        return visibility;
    }

    public Team setVisibility(TeamVisibilityType visibility) {
        this.visibility = visibility;
        return this;
    }

    public String getWebUrl() {
        return webUrl;
    }

    public Team setWebUrl(String webUrl) {
        this.webUrl = webUrl;
        return this;
    }

    public Boolean getIsArchived() {
        return isArchived;
    }

    public Team setIsArchived(Boolean isArchived) {
        this.isArchived = isArchived;
        return this;
    }

    public Boolean getIsMembershipLimitedToOwners() {
        return isMembershipLimitedToOwners;
    }

    public Team setIsMembershipLimitedToOwners(Boolean isMembershipLimitedToOwners) {
        this.isMembershipLimitedToOwners = isMembershipLimitedToOwners;
        return this;
    }

    public TeamMemberSettings getMemberSettings() {
        return memberSettings;
    }

    public Team setMemberSettings(TeamMemberSettings memberSettings) {
        this.memberSettings = memberSettings;
        return this;
    }

    public TeamGuestSettings getGuestSettings() {
        return guestSettings;
    }

    public Team setGuestSettings(TeamGuestSettings guestSettings) {
        this.guestSettings = guestSettings;
        return this;
    }

    public TeamMessagingSettings getMessagingSettings() {
        return messagingSettings;
    }

    public Team setMessagingSettings(TeamMessagingSettings messagingSettings) {
        this.messagingSettings = messagingSettings;
        return this;
    }

    public TeamFunSettings getFunSettings() {
        return funSettings;
    }

    public Team setFunSettings(TeamFunSettings funSettings) {
        this.funSettings = funSettings;
        return this;
    }

    public TeamDiscoverySettings getDiscoverySettings() {
        return discoverySettings;
    }

    public Team setDiscoverySettings(TeamDiscoverySettings discoverySettings) {
        this.discoverySettings = discoverySettings;
        return this;
    }

    public List<InstalledApp> getInstalledApps() {
        return installedApps;
    }

    /**
     * Replaces the whole list reference. It does not merge with or append to any list already
     * held.
     */
    public Team setInstalledApps(List<InstalledApp> installedApps) {
        this.installedApps = installedApps;
        return this;
    }

    @Override
    public String toString() {
        return ReflectionUtils.asString(this);
    }
}
