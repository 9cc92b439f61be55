/*
 * Serializable wrapper around a list of team tags, keeping the list reference as passed in and
 * printing its contents through ReflectionUtils.asString.
 */
package com.company.office365.teams.gate.model;

import com.company.product.util.ReflectionUtils;

import java.io.Serializable;
import java.util.List;

public class TeamTagHolder implements Serializable {
    private List<TeamTag> teamTags;


    public TeamTagHolder(List<TeamTag> teamsTagList) {
        this.teamTags = teamsTagList;
    }

    public List<TeamTag> getTeamTags() {
        return teamTags;
    }

    @Override
    public String toString() {
        return ReflectionUtils.asString(this);
    }
}
