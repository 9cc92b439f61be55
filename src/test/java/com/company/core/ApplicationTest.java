/*
 * Sends hand-built JSON requests to Application.run and checks the error in the returned Status
 * for requests that are refused. The cases are a list of a team that an empty temporary repository
 * lacks, an unknown action and an unknown entry type.
 */
package com.company.core;

import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Requests that the start refuses end with an error status.
 */
class ApplicationTest {

    @TempDir
    Path repository;

    private PrimaryProtocol.Status run(String entryType, String action, String fields) {
        // The request is built by concatenation, so a non-empty fields string must start with its
        // own comma, as in listOfATeamThatTheRepositoryLacks; an empty string adds nothing.
        return Application.run("{\"entryType\":\"" + entryType + "\",\"action\":\"" + action
                + "\",\"repository\":{\"path\":\"" + repository + "\"}" + fields + "}");
    }

    @Test
    void listOfATeamThatTheRepositoryLacks() {
        PrimaryProtocol.Status status = run("TEAMS", "LIST", ",\"sourceSavepoint\":{\"id\":\"sp1\"},"
                + "\"list\":{\"mailbox\":\"Office365Teams:T1\",\"folder\":\"\"}");
        assertEquals("Invalid team id \"T1\"", status.getError().getMessage());
    }

    @Test
    void unknownActionOrEntryType() {
        assertTrue(run("TEAMS", "UNKNOWN", "").getError().getMessage().startsWith("Unsupported action"));
        assertEquals("Unknown entry type \"MAIL\"", run("MAIL", "OPEN", "").getError().getMessage());
        assertTrue(run("TEAMS", "FLY", "").hasError());
    }
}
