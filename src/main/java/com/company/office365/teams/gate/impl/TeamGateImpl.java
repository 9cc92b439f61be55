/*
 * Team gate on the shared Office 365 base that adds a photo upload call, sending the caller's
 * prepared criteria with a token header and failing on any status other than 200.
 */
package com.company.office365.teams.gate.impl;

import com.company.core.data.GateCriteria;
import com.company.office365.outlook.gate.AbstractOffice365Gate;
import com.company.office365.teams.data.TeamsSessionFactory;
import com.company.office365.teams.gate.TeamGate;
import com.company.office365.teams.gate.model.Team;
import com.company.product.exception.CommonException;

import java.util.Objects;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

public class TeamGateImpl extends AbstractOffice365Gate<Team> implements TeamGate {

    public TeamGateImpl(TeamsSessionFactory<?, ?> sessionFactory) {
        super(sessionFactory);
    }

    @Override
    public void createPhoto(GateCriteria criteria) {
        // Unlike addAppToTeam, no HTTP method or content type is set here, so the criteria must
        // already carry them.
        addHeaderToken(criteria);
        ResponseEntity<?> responseEntity = bodyExec(criteria, new ParameterizedTypeReference<Object>() {
        });
        // Only 200 passes, so a 201 or 204 also throws; the whole response is logged at debug
        // level first.
        if (!Objects.equals(responseEntity.getStatusCode(), HttpStatus.OK)) {
            getSessionFactory().debug("Failed to create photo");
            getSessionFactory().debug(responseEntity.toString());
            throw CommonException.build("Failed to create photo");
        }
    }
}
