package com.company.core.util;

/**
 * An item that a list left out because Graph could not return it.
 */
public class SkipItem {

    private final String url;
    private final String reason;

    public SkipItem(String url, String reason) {
        this.url = url;
        this.reason = reason;
    }

    public String getUrl() {
        return url;
    }

    public String getReason() {
        return reason;
    }
}
