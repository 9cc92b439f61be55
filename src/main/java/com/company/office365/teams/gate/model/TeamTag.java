/*
 * Data holder for one team tag as read through a gate: description, display name, member count and
 * tag type, plus a team id and a member list. Every setter returns this, so a tag can be filled in
 * one chained expression, and toString prints the fields through ReflectionUtils.asString.
 * CalculateItemsHandler adds up memberCount over each page of tags, so a tag that reaches it is
 * expected to carry that count.
 */
package com.company.office365.teams.gate.model;

import com.company.office365.outlook.gate.model.item.BaseResponse;
import com.company.product.util.ReflectionUtils;

import java.util.List;

public class TeamTag extends BaseResponse {

    private String description;
    private String displayName;
    /**
     * Boxed, so it can be absent; CalculateItemsHandler unboxes it when totalling tag members.
     */
    private Integer memberCount;
    private String teamworkTagType;

    private String teamId;
    private List<Member> members;

    public String getDescription() {
        return description;
    }

    public TeamTag setDescription(String description) {
        this.description = description;
        return this;
    }

    public String getDisplayName() {
        return displayName;
    }

    public TeamTag setDisplayName(String displayName) {
        this.displayName = displayName;
        return this;
    }

    public Integer getMemberCount() {
        return memberCount;
    }

    public TeamTag setMemberCount(Integer memberCount) {
        this.memberCount = memberCount;
        return this;
    }

    public String getTeamworkTagType() {
        return teamworkTagType;
    }

    public TeamTag setTeamworkTagType(String teamworkTagType) {
        this.teamworkTagType = teamworkTagType;
        return this;
    }

    public String getTeamId() {
        return teamId;
    }

    public TeamTag setTeamId(String teamId) {
        this.teamId = teamId;
        return this;
    }

    public List<Member> getMembers() {
        return members;
    }

    public TeamTag setMembers(List<Member> members) {
        this.members = members;
        return this;
    }

    @Override
    public String toString() {
        return ReflectionUtils.asString(this);
    }
}
