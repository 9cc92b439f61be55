/*
 * Binds the shared Office 365 gate to TeamTag with nothing overridden, so every call follows
 * AbstractOffice365Gate using the given TeamsSessionFactory.
 */
package com.company.office365.teams.gate.impl;

import com.company.office365.outlook.gate.AbstractOffice365Gate;
import com.company.office365.teams.data.TeamsSessionFactory;
import com.company.office365.teams.gate.TagGate;
import com.company.office365.teams.gate.model.TeamTag;

public class TagGateImpl extends AbstractOffice365Gate<TeamTag> implements TagGate {

    public TagGateImpl(TeamsSessionFactory<?, ?> sessionFactory) {
        super(sessionFactory);
    }

}
