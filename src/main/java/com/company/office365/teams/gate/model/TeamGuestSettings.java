/*
 * Holds a team's guest permissions for channels: whether guests may create or update channels, and
 * whether they may delete them.
 */
package com.company.office365.teams.gate.model;

import com.company.product.util.ReflectionUtils;

import java.io.Serializable;

public class TeamGuestSettings implements Serializable {

    /**
     * The wrappers are null until set, so an unset permission can be told apart from an explicit
     * false. The field names match two in TeamMemberSettings, but the classes share no type.
     */
    private Boolean allowCreateUpdateChannels;

    private Boolean allowDeleteChannels;

    public Boolean getAllowCreateUpdateChannels() {
        return allowCreateUpdateChannels;
    }

    public TeamGuestSettings setAllowCreateUpdateChannels(Boolean allowCreateUpdateChannels) {
        this.allowCreateUpdateChannels = allowCreateUpdateChannels;
        return this;
    }

    public Boolean getAllowDeleteChannels() {
        return allowDeleteChannels;
    }

    public TeamGuestSettings setAllowDeleteChannels(Boolean allowDeleteChannels) {
        this.allowDeleteChannels = allowDeleteChannels;
        return this;
    }

    @Override
    public String toString() {
        return ReflectionUtils.asString(this);
    }
}
