/*
 * Extends the onedrive retention move so that, after the base class has done its own move, the
 * rows of seven Teams-related row classes are also processed when there is a target point. Each
 * private process method handles one row class with the same two calls. First,
 * RetentionUtil.moveItems runs from the source point to the target point, keyed by that class's id
 * and point-id column indexes. Then RetentionUtil.cleanupDuplicatedRows runs on the target point
 * only, with the class's DAO and its id, point-id and status indexes. The classes are handled in a
 * fixed order, from chat messages to teams.
 */
package com.company.office365.teams.handler;

import com.company.core.dao.model.ObjectRow;
import com.company.core.dao.model.PointRow;
import com.company.core.util.RetentionUtil;
import com.company.office365.onedrive.dao.model.DriveItemRow;
import com.company.office365.onedrive.dao.model.DriveRow;
import com.company.office365.outlook.dao.model.UserRow;
import com.company.office365.teams.dao.model.ChannelRow;
import com.company.office365.teams.dao.model.ChatMessageRow;
import com.company.office365.teams.dao.model.TabRow;
import com.company.office365.teams.dao.model.TeamRow;
import com.company.office365.teams.data.TeamsSessionFactory;

import java.util.Objects;

/**
 * Typed to TeamsSessionFactory so the process methods can reach the Teams DAO factory, which also
 * exposes the drive, drive-item and user DAOs.
 */
public class DeleteBackupHandler extends com.company.office365.onedrive.handler.DeleteBackupHandler<TeamsSessionFactory<?, ?>> {

    public DeleteBackupHandler() {
        super(null, null);
    }

    @Override
    protected void move(final TeamsSessionFactory<?, ?> sessionFactory, final ObjectRow objectRow, final PointRow fromPointRow, final PointRow toPointRow) {
        // The base move always runs first, even when toPointRow is null, so whatever it does for a
        // missing target still happens.
        super.move(sessionFactory, objectRow, fromPointRow, toPointRow);

        // Every per-class step takes toPointRow, so without a target point all of them are
        // skipped.
        if (Objects.isNull(toPointRow)) {
            return;
        }

        // The order is chat messages, tabs, channels, drive items, drives, users, teams, and each
        // move is followed at once by its own cleanup before the next class starts. A new row
        // class therefore needs both a process method and a call in this sequence.
        processChatMessages(sessionFactory, fromPointRow, toPointRow);
        processTabs(sessionFactory, fromPointRow, toPointRow);
        processChannels(sessionFactory, fromPointRow, toPointRow);
        processDriveItems(sessionFactory, fromPointRow, toPointRow);
        processDrives(sessionFactory, fromPointRow, toPointRow);
        processUsers(sessionFactory, fromPointRow, toPointRow);
        processTeams(sessionFactory, fromPointRow, toPointRow);
    }

    private void processChatMessages(final TeamsSessionFactory<?, ?> sessionFactory, final PointRow fromPointRow, final PointRow toPointRow) {
        RetentionUtil.moveItems(sessionFactory, fromPointRow, toPointRow, ChatMessageRow.class, ChatMessageRow.ID_INDEX, ChatMessageRow.POINT_ID_INDEX);
        // Cleanup is given only toPointRow and the DAO, not fromPointRow, so it is scoped to the
        // target point.
        RetentionUtil.cleanupDuplicatedRows(sessionFactory, toPointRow, sessionFactory.getDaoFactory().getChatMessageDao(), ChatMessageRow.class, ChatMessageRow.ID_INDEX, ChatMessageRow.POINT_ID_INDEX, ChatMessageRow.STATUS_INDEX);
    }

    private void processTabs(final TeamsSessionFactory<?, ?> sessionFactory, final PointRow fromPointRow, final PointRow toPointRow) {
        RetentionUtil.moveItems(sessionFactory, fromPointRow, toPointRow, TabRow.class, TabRow.ID_INDEX, TabRow.POINT_ID_INDEX);
        RetentionUtil.cleanupDuplicatedRows(sessionFactory, toPointRow, sessionFactory.getDaoFactory().getTabDao(), TabRow.class, TabRow.ID_INDEX, TabRow.POINT_ID_INDEX, TabRow.STATUS_INDEX);
    }

    private void processChannels(final TeamsSessionFactory<?, ?> sessionFactory, final PointRow fromPointRow, final PointRow toPointRow) {
        RetentionUtil.moveItems(sessionFactory, fromPointRow, toPointRow, ChannelRow.class, ChannelRow.ID_INDEX, ChannelRow.POINT_ID_INDEX);
        RetentionUtil.cleanupDuplicatedRows(sessionFactory, toPointRow, sessionFactory.getDaoFactory().getChannelDao(), ChannelRow.class, ChannelRow.ID_INDEX, ChannelRow.POINT_ID_INDEX, ChannelRow.STATUS_INDEX);
    }

    private void processDriveItems(final TeamsSessionFactory<?, ?> sessionFactory, final PointRow fromPointRow, final PointRow toPointRow) {
        // DriveItemRow, DriveRow and UserRow come from the onedrive and outlook packages, yet they
        // are processed here with the same pattern through the Teams DAO factory.
        RetentionUtil.moveItems(sessionFactory, fromPointRow, toPointRow, DriveItemRow.class, DriveItemRow.ID_INDEX, DriveItemRow.POINT_ID_INDEX);
        RetentionUtil.cleanupDuplicatedRows(sessionFactory, toPointRow, sessionFactory.getDaoFactory().getDriveItemDao(), DriveItemRow.class, DriveItemRow.ID_INDEX, DriveItemRow.POINT_ID_INDEX, DriveItemRow.STATUS_INDEX);
    }

    private void processDrives(final TeamsSessionFactory<?, ?> sessionFactory, final PointRow fromPointRow, final PointRow toPointRow) {
        RetentionUtil.moveItems(sessionFactory, fromPointRow, toPointRow, DriveRow.class, DriveRow.ID_INDEX, DriveRow.POINT_ID_INDEX);
        RetentionUtil.cleanupDuplicatedRows(sessionFactory, toPointRow, sessionFactory.getDaoFactory().getDriveDao(), DriveRow.class, DriveRow.ID_INDEX, DriveRow.POINT_ID_INDEX, DriveRow.STATUS_INDEX);
    }

    private void processUsers(final TeamsSessionFactory<?, ?> sessionFactory, final PointRow fromPointRow, final PointRow toPointRow) {
        RetentionUtil.moveItems(sessionFactory, fromPointRow, toPointRow, UserRow.class, UserRow.ID_INDEX, UserRow.POINT_ID_INDEX);
        RetentionUtil.cleanupDuplicatedRows(sessionFactory, toPointRow, sessionFactory.getDaoFactory().getUserDao(), UserRow.class, UserRow.ID_INDEX, UserRow.POINT_ID_INDEX, UserRow.STATUS_INDEX);
    }

    private void processTeams(final TeamsSessionFactory<?, ?> sessionFactory, final PointRow fromPointRow, final PointRow toPointRow) {
        RetentionUtil.moveItems(sessionFactory, fromPointRow, toPointRow, TeamRow.class, TeamRow.ID_INDEX, TeamRow.POINT_ID_INDEX);
        RetentionUtil.cleanupDuplicatedRows(sessionFactory, toPointRow, sessionFactory.getDaoFactory().getTeamDao(), TeamRow.class, TeamRow.ID_INDEX, TeamRow.POINT_ID_INDEX, TeamRow.STATUS_INDEX);
    }
}
