/*
 * Lists the teams stored at the source recovery point as id and name pairs in the session status's
 * Java response.
 */
package com.company.office365.teams.handler;

import com.company.core.dao.model.PointRow;
import com.company.core.handler.AbstractVoidHandler;
import com.company.core.util.ProtobufUtil;
import com.company.office365.teams.dao.TeamDao;
import com.company.office365.teams.dao.model.TeamRow;
import com.company.office365.teams.data.TeamsSessionFactory;
import com.nakivo.nbr.controller.backup.remote.protocol.BackupProtocol;
import com.nakivo.nbr.controller.remote.protocol.JavaProtocol;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol;

import java.util.List;

public class OpenHandler extends AbstractVoidHandler<TeamsSessionFactory<?, ?>> {

    @Override
    protected void voidHandle() {
        final BackupProtocol.RecoveryPoint savepoint = ProtobufUtil.getSourceSavepoint(getSessionFactory());
        final String directorSavepointId = savepoint.getId();
        // The savepoint id from the request serves directly as the point DAO key.
        final PointRow pointRow = getSessionFactory().getDaoFactory().getPointDao().get(directorSavepointId);

        List<TeamRow> teamRows = getSessionFactory().getDaoFactory().getTeamDao()
                .getRecursiveFull(pointRow, TeamDao.EMPTY_CRITERIA);
        final JavaProtocol.Office365Info.TeamInfo.Builder builder = JavaProtocol.Office365Info.TeamInfo.newBuilder();

        for (final TeamRow teamRow : teamRows) {
            // Entry ids are TeamRow vids, the form that ListHandler validates against TeamRow and
            // reduces with getVidId when a team is later browsed.
            builder.addTeam(JavaProtocol.BaseItem.newBuilder().setId(teamRow.toVid()).setName(teamRow.getDisplayName()));
        }

        // An empty team list still sets a response, with no team entries.
        getSessionFactory().getStatus().setJava(PrimaryProtocol.Status.JavaResponse.newBuilder().setOffice365(JavaProtocol.Office365Info.newBuilder().setTeamInfo(builder)));
    }
}
