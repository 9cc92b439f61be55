/*
 * A session factory over an OutlookDaoFactory and an OutlookGateFactory that adds one DetailedInfo
 * for counting users. The DetailedInfo is made for the TEAM_BACKUP_ITEM_METADATA_AND_CONTENT step,
 * and the constructor passes the request and the shared status producer on to SessionFactory.
 */
package com.company.office365.outlook.data;

import com.company.core.data.DetailedInfo;
import com.company.core.data.SessionFactory;
import com.company.office365.outlook.dao.OutlookDaoFactory;
import com.company.office365.outlook.gate.OutlookGateFactory;
import com.company.util.resources.SharedResourcesProducer;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol;

import static com.company.product.api.plugin.features.job.JobConstants.EXECUTION_LOGICAL_STEP.TEAM_BACKUP_ITEM_METADATA_AND_CONTENT;

/**
 * A session of the Office 365 modules: it counts users.
 */
public class OutlookSessionFactory<D extends OutlookDaoFactory, G extends OutlookGateFactory> extends SessionFactory<D, G> {

    /**
     * There is one instance per session, made along with the factory and never replaced.
     */
    private final DetailedInfo detailedUsers = new DetailedInfo(TEAM_BACKUP_ITEM_METADATA_AND_CONTENT);

    public OutlookSessionFactory(PrimaryProtocol.Request request, SharedResourcesProducer<PrimaryProtocol.Status> sharedStats) {
        super(request, sharedStats);
    }

    public DetailedInfo getDetailedUsers() {
        return detailedUsers;
    }
}
