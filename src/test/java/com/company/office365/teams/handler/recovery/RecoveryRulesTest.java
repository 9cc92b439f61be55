/*
 * Checks two rules without any backup. A target "team/channel" splits at the slash into team and
 * channel, and a target without a slash gives a null channel. Office365Util.rename shortens a name
 * so that it and its suffix fit the limit.
 */
package com.company.office365.teams.handler.recovery;

import com.company.office365.teams.data.TeamsSessionFactory;
import com.company.office365.teams.util.TeamsUtil;
import com.company.office365.util.Office365Util;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class RecoveryRulesTest {

    private static TeamsSessionFactory<?, ?> session(String target) {
        return new TeamsSessionFactory<>(PrimaryProtocol.Request.newBuilder().setRecoveryTarget(target).build(), null);
    }

    @Test
    void targetTeamAndChannelComeFromTheRequest() {
        assertEquals("T1", TeamsUtil.getTargetTeamEid(session("T1/C1")));
        assertEquals("C1", TeamsUtil.getTargetChannelEid(session("T1/C1")));
        assertEquals("T1", TeamsUtil.getTargetTeamEid(session("T1")));
        assertNull(TeamsUtil.getTargetChannelEid(session("T1")));
    }

    @Test
    void renamedNamesKeepTheirSuffixWithinTheLimit() {
        // The limit of 50 cuts the name to "A channel whose name is far too", which is 49
        // characters with the space and suffix.
        String renamed = Office365Util.rename("A channel whose name is far too long to take a suffix", "(R 121726 T 1030)", 50);
        assertEquals("A channel whose name is far too (R 121726 T 1030)", renamed);
        assertEquals("Leads (recovered)", Office365Util.rename("Leads", 40));
    }
}
