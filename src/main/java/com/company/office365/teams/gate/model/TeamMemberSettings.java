/*
 * Holds six member permission switches for a team, covering channels, private channels, apps, tabs
 * and connectors. Each is a Boolean set through a chained setter, and Team holds one instance as
 * its memberSettings.
 */
package com.company.office365.teams.gate.model;

import com.company.product.util.ReflectionUtils;

import java.io.Serializable;

/**
 * Implements Serializable without declaring a serialVersionUID, so the JVM computes one from the
 * class shape. Adding, removing or retyping a field changes that value and makes earlier
 * serialized instances unreadable.
 */
public class TeamMemberSettings implements Serializable {

    /**
     * Each field is a Boolean wrapper, so null means not set and is distinct from false. Unboxing
     * a null getter result into a plain boolean throws NullPointerException.
     */
    private Boolean allowCreateUpdateChannels;

    private Boolean allowCreatePrivateChannels;

    private Boolean allowDeleteChannels;

    /**
     * The app, tab and connector switches are independent of the channel ones; nothing here
     * derives one from another.
     */
    private Boolean allowAddRemoveApps;

    private Boolean allowCreateUpdateRemoveTabs;

    private Boolean allowCreateUpdateRemoveConnectors;

    public Boolean getAllowCreateUpdateChannels() {
        return allowCreateUpdateChannels;
    }

    public TeamMemberSettings setAllowCreateUpdateChannels(Boolean allowCreateUpdateChannels) {
        this.allowCreateUpdateChannels = allowCreateUpdateChannels;
        return this;
    }

    public Boolean getAllowCreatePrivateChannels() {
        return allowCreatePrivateChannels;
    }

    public TeamMemberSettings setAllowCreatePrivateChannels(Boolean allowCreatePrivateChannels) {
        this.allowCreatePrivateChannels = allowCreatePrivateChannels;
        return this;
    }

    public Boolean getAllowDeleteChannels() {
        return allowDeleteChannels;
    }

    public TeamMemberSettings setAllowDeleteChannels(Boolean allowDeleteChannels) {
        this.allowDeleteChannels = allowDeleteChannels;
        return this;
    }

    public Boolean getAllowAddRemoveApps() {
        return allowAddRemoveApps;
    }

    public TeamMemberSettings setAllowAddRemoveApps(Boolean allowAddRemoveApps) {
        this.allowAddRemoveApps = allowAddRemoveApps;
        return this;
    }

    public Boolean getAllowCreateUpdateRemoveTabs() {
        return allowCreateUpdateRemoveTabs;
    }

    public TeamMemberSettings setAllowCreateUpdateRemoveTabs(Boolean allowCreateUpdateRemoveTabs) {
        this.allowCreateUpdateRemoveTabs = allowCreateUpdateRemoveTabs;
        return this;
    }

    public Boolean getAllowCreateUpdateRemoveConnectors() {
        return allowCreateUpdateRemoveConnectors;
    }

    public TeamMemberSettings setAllowCreateUpdateRemoveConnectors(Boolean allowCreateUpdateRemoveConnectors) {
        this.allowCreateUpdateRemoveConnectors = allowCreateUpdateRemoveConnectors;
        return this;
    }

    @Override
    public String toString() {
        return ReflectionUtils.asString(this);
    }
}
