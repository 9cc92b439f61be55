/*
 * Gets a Graph access token by the client-credentials grant and caches it in the instance, asking
 * again only when there is none or TokenInfo reports it expired. requestToken posts the request's
 * client id, secret and the Graph "/.default" scope to the tenant's token endpoint. It then reads
 * the roles claim from the token's payload, which hasPermission checks against. getToken is
 * synchronized, so concurrent callers share one token and at most one token request runs at a time
 * per instance.
 */
package com.company.office365.outlook.gate;

import com.company.core.ApplicationContextProvider;
import com.company.core.data.SessionFactory;
import com.company.core.gate.OAuth2Gate;
import com.company.core.gate.model.TokenInfo;
import com.company.office365.util.Office365Util;
import com.company.product.exception.CommonException;
import com.fasterxml.jackson.databind.JsonNode;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

/**
 * Signs the request's app registration in with its client credentials and keeps the token until
 * shortly before it expires. The permissions are the token's roles.
 */
public class Office365OAuth2Gate implements OAuth2Gate<TokenInfo> {

    /**
     * One client serves all instances; java.net.http clients are built to be shared across
     * threads.
     */
    private static final HttpClient HTTP_CLIENT = HttpClient.newHttpClient();

    private final SessionFactory<?, ?> sessionFactory;
    private TokenInfo token;

    public Office365OAuth2Gate(SessionFactory<?, ?> sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    @Override
    public synchronized TokenInfo getToken() {
        if (token == null || token.isExpired()) {
            token = requestToken();
        }
        return token;
    }

    @Override
    public boolean hasPermission(String... permissions) {
        // Every requested permission must be among the roles, and with no arguments the answer is
        // true; the call may trigger a token request.
        return getToken().getRoles().containsAll(Arrays.asList(permissions));
    }

    private TokenInfo requestToken() {
        PrimaryProtocol.Credentials credentials = sessionFactory.getRequest().getCredentials();
        // Each value is URL-encoded so that characters such as '&' or '=' in the secret cannot
        // break the form.
        String form = "grant_type=client_credentials&client_id=" + encode(credentials.getClientId())
                + "&client_secret=" + encode(credentials.getClientSecret())
                + "&scope=" + encode(Office365Util.getGraphUrl() + "/.default");
        HttpRequest request = HttpRequest.newBuilder(URI.create(Office365Util.getLoginUrl() + "/"
                        + encode(credentials.getTenant()) + "/oauth2/v2.0/token"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form)).build();
        try {
            HttpResponse<String> response = HTTP_CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
            JsonNode json = ApplicationContextProvider.getObjectMapper().readTree(response.body());
            // A non-200 answer or a body without access_token fails; the message uses
            // error_description, then error, then the raw body.
            if (response.statusCode() != 200 || !json.hasNonNull("access_token")) {
                throw CommonException.build("Sign-in of client \"%s\" failed: %s", credentials.getClientId(),
                        json.path("error_description").asText(json.path("error").asText(response.body())));
            }
            String accessToken = json.get("access_token").asText();
            // Expiry is in absolute milliseconds: an expires_in of 3599 gives now plus 3,599,000,
            // and a missing expires_in gives one hour.
            return new TokenInfo(accessToken, System.currentTimeMillis() + json.path("expires_in").asLong(3600) * 1000,
                    roles(accessToken));
        } catch (IOException ex) {
            throw CommonException.build(ex);
        } catch (InterruptedException ex) {
            // Restores the interrupt flag before wrapping, so callers can still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw CommonException.build(ex);
        }
    }

    /**
     * The roles claim of the token's payload.
     */
    private static List<String> roles(String accessToken) throws IOException {
        // A JWT is header.payload.signature, and its payload is base64url JSON; a token with no
        // dot, or a payload without roles, yields an empty list.
        String[] parts = accessToken.split("\\.");
        List<String> roles = new ArrayList<>();
        if (parts.length > 1) {
            ApplicationContextProvider.getObjectMapper().readTree(Base64.getUrlDecoder().decode(parts[1])).path("roles")
                    .forEach(role -> roles.add(role.asText()));
        }
        return roles;
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
