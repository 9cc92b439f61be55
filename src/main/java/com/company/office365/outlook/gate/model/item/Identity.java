/*
 * Read-only model of who acted, with both the user and the application parsed into the User shape;
 * either stays null when Graph leaves it out.
 */
package com.company.office365.outlook.gate.model.item;

import com.company.product.util.ReflectionUtils;

import java.io.Serializable;

/**
 * Who did something: a user or an application.
 */
public class Identity implements Serializable {

    private static final long serialVersionUID = 1L;

    private User user;
    private User application;

    public User getUser() {
        return user;
    }

    public User getApplication() {
        return application;
    }

    @Override
    public String toString() {
        return ReflectionUtils.asString(this);
    }
}
