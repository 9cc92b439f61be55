/*
 * Holds an access token, its expiry in epoch milliseconds and its role names.
 */
package com.company.core.gate.model;

import java.util.List;

/**
 * An access token, when it expires and the permissions it carries.
 */
public class TokenInfo {

    private final String accessToken;
    private final long expiresAtMillis;
    private final List<String> roles;

    public TokenInfo(String accessToken, long expiresAtMillis, List<String> roles) {
        this.accessToken = accessToken;
        this.expiresAtMillis = expiresAtMillis;
        this.roles = roles;
    }

    public String getAccessToken() {
        return accessToken;
    }

    /**
     * Expiry counts from one minute early: with expiresAtMillis 100_000, a clock at 40_001 gives
     * 40_001 > 40_000, so true.
     */
    public boolean isExpired() {
        return System.currentTimeMillis() > expiresAtMillis - 60_000;
    }

    public List<String> getRoles() {
        return roles;
    }
}
