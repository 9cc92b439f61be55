/*
 * Test fixture that starts a GraphStandIn server from a tenant file and creates a temporary
 * repository folder, then drives the program the way a caller does. runOn points the Graph and
 * login URLs at that server through system properties and passes a hand-built JSON request to
 * Application.run. call reaches the same server directly, with a client-credentials token, to
 * change tenant data between runs, and daos opens a repository's tables so tests can check them.
 * close stops only the server and leaves the repository folder on disk.
 */
package com.company.office365.teams;

import com.company.core.Application;
import com.company.office365.teams.dao.TeamsDaoFactory;
import com.company.office365.teams.data.TeamsSessionFactory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol;
import graph.GraphStandIn;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * A Graph stand-in with a fresh tenant and a repository folder, and requests run through the
 * program's start against them, as a user runs them.
 */
public final class TeamsRuns implements AutoCloseable {

    /**
     * Every runOn request carries this member, and call logs in with the same tenant and app.
     */
    public static final String CREDENTIALS =
            "\"credentials\":{\"tenant\":\"tenant-contoso\",\"clientId\":\"app-backup\",\"clientSecret\":\"secret-backup\"}";

    private static final ObjectMapper JSON = new ObjectMapper();

    public final GraphStandIn graph;
    public final Path repository;
    /**
     * Sent as the repository kind in every runOn request and set on the repository in daos; tests
     * can change it before a run.
     */
    public PrimaryProtocol.Repository.Kind kind = PrimaryProtocol.Repository.Kind.SAAS;

    public TeamsRuns() throws IOException {
        graph = GraphStandIn.start(0, Path.of("stubs/graph/tenant.json"));
        repository = Files.createTempDirectory("repository");
    }

    /**
     * Runs a request of the action on the repository; fields are more JSON members of the request.
     */
    public PrimaryProtocol.Status run(String action, String fields) {
        return runOn(repository, action, fields);
    }

    public PrimaryProtocol.Status runOn(Path repositoryFolder, String action, String fields) {
        // System properties are global to the JVM, so these URLs stay set after the run and reach
        // any other code in the same JVM that reads them.
        System.setProperty("office365.graph.url", graph.getUrl());
        System.setProperty("office365.login.url", graph.getUrl());
        // A comma is added before fields only when fields is non-empty, so callers pass bare
        // members with no leading comma, unlike ApplicationTest's helper.
        return Application.run("{\"entryType\":\"TEAMS\",\"action\":\"" + action + "\",\"repository\":{\"path\":\""
                + repositoryFolder + "\",\"kind\":\"" + kind + "\"}," + CREDENTIALS + (fields.isEmpty() ? "" : "," + fields) + "}");
    }

    public PrimaryProtocol.Status backup(String savepointId, String team, String fields) {
        // For example, backup("sp1", "T1", "") sends "savepointId":"sp1","sourceMailbox":["T1"] as
        // the extra members.
        return run("BACKUP", "\"savepointId\":\"" + savepointId + "\",\"sourceMailbox\":[\"" + team + "\"]"
                + (fields.isEmpty() ? "" : "," + fields));
    }

    /**
     * A Graph call of the app on the stand-in, for changing its tenant; returns the answer's JSON.
     */
    public JsonNode call(String method, String path, String body) throws IOException, InterruptedException {
        HttpClient client = HttpClient.newHttpClient();
        // First gets a bearer token from the tenant's OAuth2 token endpoint with the
        // client-credentials grant, then sends the Graph call under /v1.0/ with that token. A new
        // token is fetched on every call.
        String token = JSON.readTree(client.send(HttpRequest.newBuilder(URI.create(graph.getUrl()
                        + "/tenant-contoso/oauth2/v2.0/token")).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("grant_type=client_credentials&client_id=app-backup"
                        + "&client_secret=secret-backup")).build(), HttpResponse.BodyHandlers.ofString()).body())
                .get("access_token").asText();
        String answer = client.send(HttpRequest.newBuilder(URI.create(graph.getUrl() + "/v1.0/" + path))
                .header("Authorization", "Bearer " + token).header("Content-Type", "application/json")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
                .build(), HttpResponse.BodyHandlers.ofString()).body();
        // An empty answer body gives null instead of being passed to the JSON parser.
        return answer.isEmpty() ? null : JSON.readTree(answer);
    }

    /**
     * The DAOs of a repository folder, in a context of their own; close the context after use.
     */
    public TeamsDaoFactory daos(AnnotationConfigApplicationContext context, Path repositoryFolder) {
        PrimaryProtocol.Request request = PrimaryProtocol.Request.newBuilder()
                .setRepository(PrimaryProtocol.Repository.newBuilder().setPath(repositoryFolder.toString()).setKind(kind))
                .build();
        // Only this session's DAO factory is used; the repository path and kind it works on come
        // from the request.
        TeamsSessionFactory<TeamsDaoFactory, ?> session = new TeamsSessionFactory<>(request, null);
        session.setDaoFactory(context.getBean(TeamsDaoFactory.class));
        return session.getDaoFactory();
    }

    @Override
    public void close() {
        graph.stop();
    }
}
