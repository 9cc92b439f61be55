package com.company.office365.util;

import com.company.core.ApplicationContextProvider;
import com.company.core.dao.model.PointRow;
import com.company.core.data.GateCriteria;
import com.company.core.data.SessionFactory;
import com.company.product.exception.CommonException;

import org.springframework.http.HttpMethod;

public final class Office365Util {

    public static final String GRAPH_URL_PROPERTY = "office365.graph.url";
    public static final String LOGIN_URL_PROPERTY = "office365.login.url";

    private Office365Util() {
    }

    public static String getGraphUrl() {
        return ApplicationContextProvider.getProperty(GRAPH_URL_PROPERTY, String.class, "https://graph.microsoft.com");
    }

    public static String getLoginUrl() {
        return ApplicationContextProvider.getProperty(LOGIN_URL_PROPERTY, String.class,
                "https://login.microsoftonline.com");
    }

    /**
     * A request to a path of Graph's v1.0 API, for example "teams/{id}".
     */
    public static GateCriteria createCriteriaV1(String path) {
        return new GateCriteria(getGraphUrl() + "/v1.0", path);
    }

    public static GateCriteria createCriteriaBeta(String path) {
        return new GateCriteria(getGraphUrl() + "/beta", path);
    }

    /**
     * A $batch request of the beta API; its requests are added as its body.
     */
    public static GateCriteria createCriteriaBetaBatch() {
        return createCriteriaBeta("$batch").setHttpMethod(HttpMethod.POST);
    }

    /**
     * The path of a criteria path without its query.
     */
    public static String getPathValue(String path) {
        int query = path.indexOf('?');
        return query < 0 ? path : path.substring(0, query);
    }

    /**
     * The name with the suffix, the name cut so that both fit in maxLength.
     */
    public static String rename(String name, String suffix, int maxLength) {
        String tail = " " + suffix;
        return name.substring(0, Math.max(0, Math.min(name.length(), maxLength - tail.length()))).stripTrailing() + tail;
    }

    public static String rename(String name, int maxLength) {
        return rename(name, "(recovered)", maxLength);
    }

    /**
     * Logs the failure of the point's work and throws it on.
     */
    public static void cleanupAndThrow(SessionFactory<?, ?> sessionFactory, PointRow pointRow, Throwable throwable) {
        sessionFactory.error("Backup of point " + pointRow.getId() + " failed", throwable);
        throw CommonException.build(throwable);
    }
}
