package com.company.core.gate;

/**
 * The sign-in of a session's app registration.
 */
public interface OAuth2Gate<T> {

    T getToken();

    /**
     * Whether the app was granted every one of the permissions.
     */
    boolean hasPermission(String... permissions);
}
