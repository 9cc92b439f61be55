/*
 * Registers the Teams entry point under the TEAMS entry type and supplies AbstractEntry with one
 * handler per operation: delete backup, backup, open, list, recovery, search and copy. Each
 * handler getter builds a new handler on every call. createSessionFactory wires a session: it
 * links a gate factory and the session factory to each other, then attaches the DAO factory.
 */
package com.company.office365.teams.entry;

import com.company.core.entry.AbstractEntry;
import com.company.core.entry.EntryService;
import com.company.core.handler.Handler;
import com.company.office365.teams.dao.TeamsDaoFactory;
import com.company.office365.teams.data.TeamsSessionFactory;
import com.company.office365.teams.gate.TeamsGateFactory;
import com.company.office365.teams.handler.CopyHandler;
import com.company.office365.teams.handler.DeleteBackupHandler;
import com.company.office365.teams.handler.ListHandler;
import com.company.office365.teams.handler.OpenHandler;
import com.company.office365.teams.handler.SearchHandler;
import com.company.office365.teams.handler.backup.BackupHandler;
import com.company.office365.teams.handler.recovery.RecoveryHandler;
import com.company.util.resources.SharedResourcesProducer;
import com.nakivo.nbr.controller.remote.protocol.JavaProtocolExtender;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol;

@EntryService(JavaProtocolExtender.EntryType.TEAMS)
public class EntryTeams extends AbstractEntry<TeamsSessionFactory<?, ?>> {

    protected Handler<?, TeamsSessionFactory<?, ?>> getDeleteBackupHandler() {
        return new DeleteBackupHandler();
    }

    protected Handler<?, TeamsSessionFactory<?, ?>> getBackupHandler() {
        return new BackupHandler();
    }

    protected Handler<?, TeamsSessionFactory<?, ?>> getOpenHandler() {
        return new OpenHandler();
    }

    protected Handler<?, TeamsSessionFactory<?, ?>> getListHandler() {
        return new ListHandler();
    }

    protected Handler<?, TeamsSessionFactory<?, ?>> getRecoveryHandler() {
        return new RecoveryHandler();
    }

    protected Handler<?, TeamsSessionFactory<?, ?>> getSearchHandler() {
        return new SearchHandler();
    }

    protected Handler<?, TeamsSessionFactory<?, ?>> getCopyHandler() {
        return new CopyHandler();
    }

    @Override
    public TeamsSessionFactory<?, ?> createSessionFactory(PrimaryProtocol.Request request, SharedResourcesProducer<PrimaryProtocol.Status> sharedStats) {
        // Fixes the type arguments to TeamsDaoFactory and TeamsGateFactory; callers receive only
        // the wildcard type.
        TeamsSessionFactory<TeamsDaoFactory, TeamsGateFactory> sessionFactory = new TeamsSessionFactory<>(request,
                sharedStats);
        // TeamsGateFactory is declared prototype-scoped, which lets each session hold its own gate
        // factory carrying its own back-reference.
        TeamsGateFactory gateFactory = getBean(TeamsGateFactory.class);
        // The link goes both ways: the gate factory points back at this session and the session
        // holds the gate factory.
        gateFactory.setSessionFactory(sessionFactory);
        sessionFactory.setGateFactory(gateFactory);
        // The DAO factory comes from the same bean lookup and is attached last.
        sessionFactory.setDaoFactory(getBean(TeamsDaoFactory.class));
        return sessionFactory;
    }
}
