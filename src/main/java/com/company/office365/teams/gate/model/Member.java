/*
 * Represents a member entry: display name, roles, user, email and tenant ids, the point from which
 * chat history is visible, and a bind reference written under an OData annotation key. Setters
 * return this, so a member can be built in one chained expression, and toString reflects over all
 * fields.
 */
package com.company.office365.teams.gate.model;

import com.company.office365.outlook.gate.model.item.ODataType;
import com.company.product.util.ReflectionUtils;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.sql.Timestamp;
import java.util.List;

public class Member extends ODataType {
    private String displayName;
    /**
     * Role names are held as plain strings. setRoles stores the given list without copying, so a
     * null list and an empty list stay distinct.
     */
    private List<String> roles;
    private String userId;
    private String email;
    private String tenantId;
    /**
     * Written with whole seconds and no zone offset, so any milliseconds in the Timestamp are
     * dropped on output.
     */
    @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss")
    private Timestamp visibleHistoryStartDateTime;
    @JsonProperty("user@odata.bind")
    private String userBind;

    public String getDisplayName() {
        return displayName;
    }

    public Member setDisplayName(String displayName) {
        this.displayName = displayName;
        return this;
    }

    public List<String> getRoles() {
        return roles;
    }

    public Member setRoles(List<String> roles) {
        this.roles = roles;
        return this;
    }

    public String getUserId() {
        return userId;
    }

    public Member setUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public String getEmail() {
        return email;
    }

    public Member setEmail(String email) {
        this.email = email;
        return this;
    }

    public String getTenantId() {
        return tenantId;
    }

    public Member setTenantId(String tenantId) {
        this.tenantId = tenantId;
        return this;
    }

    public Timestamp getVisibleHistoryStartDateTime() {
        return visibleHistoryStartDateTime;
    }

    public Member setVisibleHistoryStartDateTime(Timestamp visibleHistoryStartDateTime) {
        this.visibleHistoryStartDateTime = visibleHistoryStartDateTime;
        return this;
    }

    public String getUserBind() {
        return userBind;
    }

    /**
     * Stores the string exactly as passed; nothing here checks its form before it is written under
     * the bind key.
     */
    public Member setUserBind(String userBind) {
        this.userBind = userBind;
        return this;
    }

    @Override
    public String toString() {
        return ReflectionUtils.asString(this);
    }
}
