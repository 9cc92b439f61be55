package com.company.office365.outlook.gate.model.item;

import com.company.product.util.ReflectionUtils;

import java.io.Serializable;

/**
 * A user, or an application, as Graph names it in identities and in the users collection.
 */
public class User implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String displayName;
    private String userPrincipalName;
    private String mail;

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getUserPrincipalName() {
        return userPrincipalName;
    }

    public String getMail() {
        return mail;
    }

    @Override
    public String toString() {
        return ReflectionUtils.asString(this);
    }
}
