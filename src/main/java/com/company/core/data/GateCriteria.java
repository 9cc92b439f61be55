/*
 * Gathers the parts of one HTTP request through chained setters and turns them into a URL in
 * getUri. A request either sits under a root, with its path encoded, or is a full URL kept as
 * given. create(url) marks a full URL by leaving the root null. Query parameters and headers keep
 * their insertion order.
 */
package com.company.core.data;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.http.HttpMethod;
import org.springframework.web.util.UriUtils;

/**
 * One HTTP request of a gate: a path under a service root (or a full URL), its query, method,
 * headers, body and read timeout.
 */
public class GateCriteria {

    private final String root;
    private final String path;
    /**
     * Insertion order here is the order of the query string; setting a name again replaces its
     * value in place.
     */
    private final Map<String, Object> params = new LinkedHashMap<>();
    private final Map<String, String> headers = new LinkedHashMap<>();
    /**
     * GET unless setHttpMethod changes it.
     */
    private HttpMethod httpMethod = HttpMethod.GET;
    private int readTimeout;
    private Object body;
    private BodyFormat bodyFormat;
    private boolean upload;

    public GateCriteria(String root, String path) {
        this.root = root;
        this.path = path;
    }

    /**
     * A request to a full URL, such as a next or delta link.
     */
    public static GateCriteria create(String url) {
        return new GateCriteria(null, url);
    }

    public GateCriteria setParam(String name, Object value) {
        params.put(name, value);
        return this;
    }

    public GateCriteria setHttpMethod(HttpMethod httpMethod) {
        this.httpMethod = httpMethod;
        return this;
    }

    public GateCriteria setHeader(String name, String value) {
        headers.put(name, value);
        return this;
    }

    public GateCriteria setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
        return this;
    }

    public GateCriteria setBody(Object body, BodyFormat bodyFormat) {
        this.body = body;
        this.bodyFormat = bodyFormat;
        return this;
    }

    public GateCriteria setUpload(boolean upload) {
        this.upload = upload;
        return this;
    }

    public boolean isFullUrl() {
        return root == null;
    }

    /**
     * The path under the service root, or the full URL.
     */
    public String getPath() {
        return path;
    }

    /**
     * The URL of the request, encoded, with its query.
     */
    public String getUri() {
        // A full URL is used unchanged. Under a root, encodePath escapes characters such as spaces
        // but keeps the slashes.
        String url = isFullUrl() ? path : root + "/" + UriUtils.encodePath(path, StandardCharsets.UTF_8);
        if (params.isEmpty()) {
            return url;
        }
        String query = params.entrySet().stream()
                .map(e -> e.getKey() + "=" + URLEncoder.encode(String.valueOf(e.getValue()), StandardCharsets.UTF_8)
                        .replace("+", "%20"))
                .collect(Collectors.joining("&"));
        // A full URL that already has a query, such as a next link, gets the new parameters after
        // &.
        return url + (url.contains("?") ? "&" : "?") + query;
    }

    public String getRoot() {
        return root;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public HttpMethod getHttpMethod() {
        return httpMethod;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public Object getBody() {
        return body;
    }

    public BodyFormat getBodyFormat() {
        return bodyFormat;
    }

    public boolean isUpload() {
        return upload;
    }
}
