package com.company.product.util;

import java.util.regex.Pattern;

public final class HtmlUtils {

    private static final Pattern TAG = Pattern.compile("<[^>]*>");

    private HtmlUtils() {
    }

    /**
     * The text of an HTML fragment: tags dropped, the common entities decoded.
     */
    public static String clearTags(String html) {
        if (html == null) {
            return null;
        }
        return TAG.matcher(html).replaceAll("")
                .replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&").trim();
    }

    /**
     * A text that a PostgreSQL text column takes: the NUL character is not allowed there.
     */
    public static String correctValuePgSQL(String value) {
        return value == null ? null : value.replace("\u0000", "");
    }
}
