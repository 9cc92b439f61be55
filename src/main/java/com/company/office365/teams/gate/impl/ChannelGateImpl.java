/*
 * Channel gate on the shared Office 365 base that changes one thing: a failed channel creation
 * answered with 400 Bad Request is not retried.
 */
package com.company.office365.teams.gate.impl;

import com.company.office365.outlook.gate.AbstractOffice365Gate;
import com.company.office365.teams.data.TeamsSessionFactory;
import com.company.office365.teams.gate.ChannelGate;
import com.company.office365.teams.gate.model.Channel;

import org.springframework.http.HttpStatus;
import org.springframework.http.HttpStatusCode;

public class ChannelGateImpl extends AbstractOffice365Gate<Channel> implements ChannelGate {

    public ChannelGateImpl(TeamsSessionFactory<?, ?> sessionFactory) {
        super(sessionFactory);
    }

    @Override
    protected boolean needToRetryCreation(HttpStatusCode statusCode) {
        // A 400 stops retries outright; every other status is judged by the base class rule.
        if (HttpStatus.BAD_REQUEST.equals(statusCode)) {
            return false;
        }
        return super.needToRetryCreation(statusCode);
    }
}
