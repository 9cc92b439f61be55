/*
 * Fetches a single team from the remote gate by id and turns a not-found result into a
 * RESOURCE_NOT_FOUND CommonException carrying the EXTERNAL_OBJECT_NOT_FOUND error id, logging the
 * message first.
 */
package com.company.office365.teams.handler;

import com.company.core.handler.AbstractHandler;
import com.company.office365.teams.data.TeamsSessionFactory;
import com.company.office365.teams.gate.model.Team;
import com.company.office365.teams.util.TeamsUtil;
import com.company.office365.util.Office365Util;
import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocolExtender;

import java.util.Objects;

public class ObtainTeamHandler extends AbstractHandler<Team, TeamsSessionFactory<?, ?>> {

    private final String teamId;

    public ObtainTeamHandler(final String teamId) {
        this.teamId = teamId;
    }

    @Override
    protected Team doHandle() {
        Team team = null;
        try {
            // The request path is "teams/" plus the id, e.g. id "abc" gives "teams/abc", and it is
            // sent through the beta criteria.
            team = getSessionFactory().getGateFactory().getTeamGate().get(Office365Util.createCriteriaBeta(String.join("/", "teams", teamId)));
        } catch (CommonException ex) {//object not found, outside exception
            // Only not-found exceptions are swallowed, leaving team null; any other
            // CommonException propagates unchanged.
            if (!TeamsUtil.isItemNotFoundException(ex)) {
                throw ex;
            }
        }

        // Reached both after a swallowed not-found and when the gate returns null, so both cases
        // end in the same error.
        if (Objects.isNull(team)) {
            String errorMessage = String.format("Team by GUID \"%s\" not found.", teamId);

            getSessionFactory().info(errorMessage);

            throw CommonException.newBuilder().setId(PrimaryProtocolExtender.ErrorCode.EXTERNAL_OBJECT_NOT_FOUND.getCode())
                    .setCode(ExceptionCode.RESOURCE_NOT_FOUND)
                    .setDescription("Target team not found")
                    .setMessage(errorMessage).build();
        }

        getSessionFactory().info("Received team \"{}\" => \"{}\"", team.getId(), team.getDisplayName());

        return team;
    }
}
