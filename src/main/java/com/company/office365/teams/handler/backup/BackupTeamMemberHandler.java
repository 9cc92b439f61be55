/*
 * Backs up team members as user rows for a backup point, all within one transaction. Team rows are
 * read from the DAO in pages of 100, and each team that is not deleted has its member pages
 * fetched from teams/{id}/members. Members are converted to UserRow with a checksum. For
 * incremental points, unchanged members are dropped and known ones are marked as modified before
 * the remaining rows are saved. After all pages, OutlookUtil.writeRemainingAsDeleted is given a
 * callback that gives a user row a fresh id, this point's id and DELETE status.
 */
package com.company.office365.teams.handler.backup;

import com.company.core.ApplicationContextProvider;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.BackupType;
import com.company.core.dao.model.data.Status;
import com.company.core.gate.IteratorGate;
import com.company.core.handler.AbstractVoidHandler;
import com.company.core.jdbc.TransactionalProvider;
import com.company.core.util.RepositoryUtil;
import com.company.office365.outlook.dao.model.UserRow;
import com.company.office365.outlook.util.OutlookUtil;
import com.company.office365.teams.dao.model.TeamRow;
import com.company.office365.teams.data.TeamsSessionFactory;
import com.company.office365.teams.gate.model.Member;
import com.company.office365.util.Office365Util;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.util.RowUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class BackupTeamMemberHandler extends AbstractVoidHandler<TeamsSessionFactory<?, ?>> {

    private final PointRow pointRow;
    /**
     * Page size for reading team rows from the DAO.
     */
    private final int teamMemberLimit = 100;

    public BackupTeamMemberHandler(PointRow pointRow) {
        this.pointRow = pointRow;
    }

    @Override
    protected void voidHandle() {
        getSessionFactory().getDetailedMembers().started();
        // The whole member backup runs in a single transaction wrapper.
        TransactionalProvider.wrap(this::backupMemberItems, getSessionFactory());
        getSessionFactory().getDetailedMembers().finished();
    }

    private void backupMemberItems() {
        getSessionFactory().isAborted();

        // Earlier backups are prepared against the user DAO, because members are stored as user
        // rows.
        RepositoryUtil.preparePreviousBackups(getSessionFactory(), pointRow, getSessionFactory().getDaoFactory().getUserDao());
        int offset = 0;

        DaoCriteria.Builder daoCriteriaBuilder = DaoCriteria.newBuilder()
                .setOffset(offset)
                .setLimit(teamMemberLimit);
        List<TeamRow> teamRows;
        do {
            teamRows = getSessionFactory()
                    .getDaoFactory()
                    .getTeamDao()
                    .getRecursiveFull(pointRow, daoCriteriaBuilder.build());

            getSessionFactory().debug("Received {} team rows", teamRows.size());

            // The offset moves forward by the limit before the page is processed, so it goes 0,
            // 100, 200 and so on. The loop stops after the first empty page, which costs one extra
            // query.
            daoCriteriaBuilder.setOffset(daoCriteriaBuilder.getOffset().longValue() + daoCriteriaBuilder.getLimit().longValue());
            for (TeamRow teamRow : teamRows) {
                // Deleted teams are skipped but still counted in the offset, so paging is not
                // shifted by them.
                if (Objects.equals(teamRow.getStatus(), Status.DELETE)) {
                    getSessionFactory().info("Skip deleted team row: \"{}\"", teamRow);
                    continue;
                }
                backupMembers(teamRow);
            }
        } while (!teamRows.isEmpty());

        // Called after every team page has been handled, with a callback that stamps a user row
        // with a fresh id, this point and DELETE status.
        OutlookUtil.writeRemainingAsDeleted(getSessionFactory(),
                pointRow,
                getSessionFactory().getDaoFactory().getUserDao(), 0, userRow -> {
                    userRow.generateId(getSessionFactory());
                    userRow.setPointId(pointRow.getId());
                    userRow.setStatus(Status.DELETE);
                }, "members");
    }

    private void backupMembers(TeamRow row) {
        IteratorGate<Member> iteratorGate = getSessionFactory()
                .getGateFactory()
                .getMemberGate()
                .bind(Office365Util.createCriteriaV1(String.join("/", "teams", row.getExternalId(), "members")));

        while (iteratorGate.hasNext()) {
            // Each next() returns one page of members from the bound member endpoint.
            List<Member> members = iteratorGate.next();

            // An empty page is skipped without any DAO calls or count changes.
            if (members.isEmpty()) {
                continue;
            }

            List<UserRow> userRows = convertUsers(members);

            if (pointRow.getType() == BackupType.INCREMENTAL) {
                // Previous user rows for this page are looked up by the members' external ids.
                List<UserRow> existRows = getSessionFactory()
                        .getDaoFactory()
                        .getUserDao()
                        .getTempLastSavepoint(userRows.stream().map(UserRow::getExternalId)
                                .collect(Collectors.toList()));
                getSessionFactory().info("Found \"{}\" members!", existRows.size());

                // Previous rows marked deleted are excluded, so returning members are not treated
                // as unchanged or modified.
                existRows.removeIf(n -> Objects.equals(n.getStatus(), Status.DELETE));
                getSessionFactory().info("Filtered result \"{}\" members!", existRows.size());

                // Members whose checksum matches a previous row are unchanged and are not saved.
                userRows.removeIf(n -> RowUtils.contains(existRows, n, UserRow.CHECKSUM_INDEX));

                getSessionFactory().info("Different checksum \"{}\" members!", userRows.size());
                OutlookUtil.showDifferenceRows(getSessionFactory(),
                        getSessionFactory().getDaoFactory().getUserDao(),
                        existRows, userRows, TEAM_MEMBER_CHECKSUM_INDEXES, UserRow.EXTERNAL_ID_INDEX
                );

                // rows that already exist are marked as modified
                userRows.forEach(n -> {
                    // A member whose checksum changed but whose external id is already known is
                    // saved as a modification.
                    if (RowUtils.contains(existRows, n, UserRow.EXTERNAL_ID_INDEX)) {
                        n.setStatus(Status.MODIFY);
                    }
                });
                getSessionFactory().getDaoFactory().getUserDao()
                        .deleteTempLastSavepoint(existRows.stream().map(UserRow::getId).collect(Collectors.toList()));
            }

            getSessionFactory().info("Received: \"{}\" save \"{}\" members!", members.size(), userRows.size());
            getSessionFactory().getDaoFactory().getUserDao().saveTotal(userRows);

            // Processed counts members received and saved counts members written. For example, a
            // page of 20 with 15 unchanged adds 20 to processed and 5 to saved.
            getSessionFactory().getDetailedMembers().getProcessedCount().addAndGet(members.size());
            getSessionFactory().getDetailedMembers().getSavedCount().addAndGet(userRows.size());
        }
    }

    private List<UserRow> convertUsers(List<Member> members) {
        List<UserRow> userRows = new ArrayList<>();
        for (Member member : members) {
            getSessionFactory().isAborted();
            UserRow userRow = ApplicationContextProvider.getConversionService().convert(member, UserRow.class);
            // The id, point and ACTIVE status are set before hashing. The checksum covers only
            // type, external id and display name.
            userRow.generateId(getSessionFactory());
            userRow.setPointId(pointRow.getId());
            userRow.setStatus(Status.ACTIVE);
            userRow.setChecksum(RowUtils.checksum(userRow, TEAM_MEMBER_CHECKSUM_INDEXES));
            userRows.add(userRow);
        }
        return userRows;
    }

    /**
     * Member fields hashed into a user-row checksum. They are used both in convertUsers and in the
     * difference report.
     */
    private static final int[] TEAM_MEMBER_CHECKSUM_INDEXES = {UserRow.TYPE_INDEX, UserRow.EXTERNAL_ID_INDEX, UserRow.DISPLAY_NAME_INDEX};
}
