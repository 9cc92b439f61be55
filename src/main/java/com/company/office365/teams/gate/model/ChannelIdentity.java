/*
 * Serializable pair of a team id and a channel id, with chaining setters and a
 * ReflectionUtils-based toString; ChatMessage carries one in channelIdentity.
 */
package com.company.office365.teams.gate.model;

import com.company.product.util.ReflectionUtils;

import java.io.Serializable;

public class ChannelIdentity implements Serializable {

    /**
     * Fixed so serialized copies stay readable as long as the two fields keep their names and
     * types.
     */
    private static final long serialVersionUID = -21030496000172383L;

    private String channelId;
    private String teamId;

    public String getChannelId() {
        return channelId;
    }

    public ChannelIdentity setChannelId(String channelId) {
        this.channelId = channelId;
        return this;
    }

    public String getTeamId() {
        return teamId;
    }

    public ChannelIdentity setTeamId(String teamId) {
        this.teamId = teamId;
        return this;
    }

    @Override
    public String toString() {
        return ReflectionUtils.asString(this);
    }
}
