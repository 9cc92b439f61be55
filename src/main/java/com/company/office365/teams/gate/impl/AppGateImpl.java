/*
 * Posts a JSON request that adds an app to a team through the base gate's execution helper, typed
 * to InstalledApp, and treats any status other than 200 or 201 as a failure.
 */
package com.company.office365.teams.gate.impl;

import com.company.core.data.GateCriteria;
import com.company.office365.outlook.gate.AbstractOffice365Gate;
import com.company.office365.teams.data.TeamsSessionFactory;
import com.company.office365.teams.gate.AppGate;
import com.company.office365.teams.gate.model.InstalledApp;
import com.company.product.exception.CommonException;

import java.util.Objects;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

public class AppGateImpl extends AbstractOffice365Gate<InstalledApp> implements AppGate {

    public AppGateImpl(TeamsSessionFactory<?, ?> sessionFactory) {
        super(sessionFactory);
    }

    @Override
    public void addAppToTeam(GateCriteria criteria) {
        // Mutates the caller's criteria, forcing POST and a JSON content type; these and the token
        // header must be on the criteria before bodyExec runs.
        criteria.setHttpMethod(HttpMethod.POST).setHeader("Content-Type", "application/json");
        addHeaderToken(criteria);
        ResponseEntity<?> responseEntity = bodyExec(criteria, new ParameterizedTypeReference<Object>() {
        });
        // Both 200 and 201 count as success, and the response body is read as a plain Object that
        // is never used.
        if (!Objects.equals(responseEntity.getStatusCode(), HttpStatus.OK)
                && !Objects.equals(responseEntity.getStatusCode(), HttpStatus.CREATED)) {
            throw CommonException.build("Failed to add app to team");
        }
    }
}
