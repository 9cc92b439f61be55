/*
 * Restores one saved team from a recovery point into a target team and, when this handler is the
 * last item, schedules restore of the team's channels. doHandle first loads the PointRow for the
 * source team's point id. The blob reads in restoreTeamSettings, recoveryTeamPhoto and
 * recoveryTeamTags need that row, so it has to be loaded before they run. restoreTeam resolves the
 * target team through a child ObtainTeamHandler, then applies saved settings and photo under one
 * session flag, and re-adds users and tags under another. restoreAllChannels pages through
 * matching channel rows and hands one RecoveryChannelHandler per row to the shared channel queue
 * for channel workers.
 */
package com.company.office365.teams.handler.recovery;

import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.Status;
import com.company.core.data.BodyFormat;
import com.company.core.data.GateCriteria;
import com.company.core.handler.AbstractHandler;
import com.company.core.handler.Handler;
import com.company.core.util.ProtobufUtil;
import com.company.core.util.RepositoryUtil;
import com.company.office365.onedrive.handler.recovery.RecoveryDriveItemHandler;
import com.company.office365.outlook.dao.model.UserRow;
import com.company.office365.outlook.gate.model.item.User;
import com.company.office365.teams.dao.model.ChannelRow;
import com.company.office365.teams.dao.model.TeamRow;
import com.company.office365.teams.data.TeamsSessionFactory;
import com.company.office365.teams.gate.model.Team;
import com.company.office365.teams.handler.ObtainTeamHandler;
import com.company.office365.teams.util.TeamsUtil;
import com.company.office365.util.Office365Util;
import com.company.product.api.plugin.features.itemrestore.data.RecoveryType;
import com.company.product.dao.data.Condition;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.data.BlobPrefix;
import com.company.product.exception.CommonException;
import com.company.product.util.Constants;
import com.company.product.util.QueueUtils;
import com.company.product.util.StringUtils;

import java.io.File;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;

import org.springframework.http.HttpMethod;

public class RecoveryTeamHandler
    extends AbstractHandler<String, TeamsSessionFactory<?, ?>> {

  /**
   * Null until doHandle loads it; the settings, photo and tag steps read it afterwards.
   */
  private PointRow pointRow;
  private final TeamRow sourceTeamRow;
  private final BlockingQueue<RecoveryDriveItemHandler> recoveryDriveItemQueue;
  private final BlockingQueue<RecoveryChannelHandler> recoveryChannelQueue;
  /**
   * Only when true does doHandle go on to queue channel restores for this team.
   */
  private final boolean lastItem;

  public RecoveryTeamHandler(
      TeamRow sourceTeamRow,
      BlockingQueue<RecoveryDriveItemHandler> recoveryDriveItemQueue,
      BlockingQueue<RecoveryChannelHandler> recoveryChannelQueue, boolean lastItem) {
    this.sourceTeamRow = sourceTeamRow;
    this.recoveryDriveItemQueue = recoveryDriveItemQueue;
    this.recoveryChannelQueue = recoveryChannelQueue;
    this.lastItem = lastItem;
  }

  /**
   * Returns the external id of the target team, so callers learn where the team was restored even
   * when it differs from the source team.
   */
  @Override
  protected String doHandle() {
    PointRow pointFilter = new PointRow();
    pointFilter.setId(sourceTeamRow.getPointId());
    pointRow =
        getSessionFactory().getDaoFactory().getPointDao().get(pointFilter);
    // Stops before any remote call when the point row is missing, because every blob read below
    // resolves files through pointRow.
    if(Objects.isNull(pointRow)){
      throw CommonException.build("RecoveryPoint not received \"%s\".", sourceTeamRow.getPointId());
    }

    String targetTeamEid = restoreTeam();
    // Channels are queued only after the target team exists, since each channel handler is built
    // with the target team id.
    if (lastItem) {
      restoreAllChannels(targetTeamEid);
    }

    return targetTeamEid;
  }

  /**
   * The target defaults to the source team's own external id; only the CUSTOM recovery type swaps
   * in the target id taken from the session. Users are restored before tags, so tag members can
   * refer to people already added to the team.
   */
  private String restoreTeam() {
    getSessionFactory().info("Source team: \"{}\" => \"{}\"", sourceTeamRow.getExternalId(), sourceTeamRow.getDisplayName());

    String externalId = sourceTeamRow.getExternalId();
    // Enum valueOf throws IllegalArgumentException when the session value is not an exact
    // RecoveryType constant name.
    if (RecoveryType.valueOf(ProtobufUtil.getRecoveryType(getSessionFactory())) == RecoveryType.CUSTOM) {
      externalId = TeamsUtil.getTargetTeamEid(getSessionFactory());
    }

    Team targetTeam = this.handleChild(new ObtainTeamHandler(externalId));

    getSessionFactory().info("Recovery to team: \"{}\" => \"{}\", additional parameters: \"{}\"",
        targetTeam.getId(), targetTeam.getDisplayName(), ProtobufUtil.getAdditionalParams(getSessionFactory()));
    if (TeamsUtil.isNeedRestoreTeamSettings(getSessionFactory())) {
      getSessionFactory().info("Restore team settings");
      restoreTeamSettings(targetTeam, sourceTeamRow);
      recoveryTeamPhoto(targetTeam, sourceTeamRow);
    }
    if (TeamsUtil.isNeedRestoreTeamMemberPermissions(getSessionFactory())) {
      getSessionFactory().info("Restore team member permissions");
      recoveryUsers(targetTeam.getId());
      recoveryTeamTags(targetTeam, sourceTeamRow);
    }
    return targetTeam.getId();
  }

  /**
   * Builds a fresh Team holding only the copied fields, so the update body carries just these
   * settings and nothing else from the saved object.
   */
  private void restoreTeamSettings(Team targetTeam, TeamRow sourceTeamRow) {
    getSessionFactory().info("Start restore team settings");
    Team savedTeam = TeamsUtil.readTeamObjectFromBlob(getSessionFactory(), sourceTeamRow, pointRow, Team.class, BlobPrefix.OFFICE365_TEAM);

    Team team = new Team();
    team.setDescription(
        StringUtils.correctValue(savedTeam.getDescription(), null, TeamsUtil.MAX_TEAM_DESCRIPTION_LENGTH));
    team.setIsMembershipLimitedToOwners(savedTeam.getIsMembershipLimitedToOwners());
    team.setFunSettings(savedTeam.getFunSettings());
    team.setGuestSettings(savedTeam.getGuestSettings());
    team.setMemberSettings(savedTeam.getMemberSettings());
    team.setMessagingSettings(savedTeam.getMessagingSettings());
    team.setSpecialization(savedTeam.getSpecialization());
    team.setVisibility(savedTeam.getVisibility());
    validateAndFixTeamData(team);

    String updatePath = String.join("/", "teams", targetTeam.getId());
    // The read timeout is one minute, taken from Constants.MILLIS_IN_MINUTE and cast to int.
    GateCriteria criteria = Office365Util.createCriteriaBeta(updatePath)
        .setReadTimeout((int) Constants.MILLIS_IN_MINUTE).setBody(team, BodyFormat.OBJECT);
    getSessionFactory().getGateFactory().getTeamGate().update(criteria);

    // The processed counter moves only after the update call returns without throwing.
    getSessionFactory().getDetailedTeams().getProcessedCount().incrementAndGet();

    getSessionFactory().info("Restore team settings successfully");
  }

  /**
   * A giphy rating of "unknownFutureValue" is cleared to null so that value is not sent back in
   * the update.
   */
  private void validateAndFixTeamData(Team team) {
    if(Objects.equals("unknownFutureValue", team.getFunSettings().getGiphyContentRating())){
      team.getFunSettings().setGiphyContentRating(null);
    }
  }

  /**
   * Pages users 100 at a time across the current savepoint and all its parent points. Users with
   * DELETE status are skipped, and each remaining user is looked up live before being added as a
   * member. The loop stops on the first empty page, so the final query always returns nothing.
   */
  private void recoveryUsers(String externalTeamId) {
    PointRow currentSP = RepositoryUtil.getSourceSavepoint(getSessionFactory());

    DaoCriteria.Builder daoCriteriaBuilder =
        DaoCriteria.newBuilder().setOffset(0).setLimit(100);

    UserRow userFilter = new UserRow();
    userFilter.setColumnValue(UserRow.POINT_ID_INDEX, getSessionFactory().getDaoFactory().getPointDao().getAllParentIds(currentSP.getId()));

    List<UserRow> userRows;
    do {
      userRows = getSessionFactory().getDaoFactory().getUserDao().getRows(userFilter, daoCriteriaBuilder.build());

      // The offset is advanced before the rows are processed; for example, the first call reads
      // offset 0 and the next call reads offset 100.
      daoCriteriaBuilder.setOffset(
          daoCriteriaBuilder.getOffset().longValue() + daoCriteriaBuilder.getLimit().longValue());

      for (UserRow userRow : userRows) {
        if(Objects.equals(userRow.getStatus(), Status.DELETE)){
          continue;
        }

        GateCriteria criteria = Office365Util.createCriteriaV1(
            String.join("/", "users", userRow.getExternalId()));
        User user = getSessionFactory().getGateFactory().getUserGate().get(criteria);
        // A missing user, a missing id or an id that differs from the saved external id is logged
        // as a warning and skipped, not treated as a failure.
        if(Objects.isNull(user) || Objects.isNull(user.getId()) || !Objects.equals(user.getId(), userRow.getExternalId())){
          getSessionFactory().warn("Unable to add user \"{}\" to the team because the user does not exist", userRow.getPrincipalName());
          continue;
        }

        TeamsUtil.addUserAsTeamMember(getSessionFactory(), externalTeamId, userRow);
        // Counts only users actually passed to addUserAsTeamMember.
        getSessionFactory().getDetailedUsers().getProcessedCount().incrementAndGet();
      }
    } while (!userRows.isEmpty());
  }

  /**
   * Uploads the photo only when the blob file exists and is non-empty. A CommonException from the
   * upload is logged and swallowed so the rest of the restore continues. The attachment counter
   * moves only on success.
   */
  private void recoveryTeamPhoto(Team targetTeam, TeamRow sourceTeamRow) {
    getSessionFactory().info("Start restore team photo");
    File file = TeamsUtil.getTeamBlobFile(getSessionFactory(), sourceTeamRow, pointRow, BlobPrefix.OFFICE365_TEAM_PHOTO);
    if (file.exists() && file.length() > 0) {
      getSessionFactory().info("Try to upload team photo \"{}\"", file.getAbsolutePath());

      GateCriteria photoCriteria =
          Office365Util.createCriteriaBeta(String.join("/", "groups", targetTeam.getId(), "photo", "$value"))
              .setHttpMethod(HttpMethod.PATCH)
              .setBody(file, BodyFormat.FILE)
              .setUpload(true);
      try {
        getSessionFactory().getGateFactory().getTeamGate().createPhoto(photoCriteria);
        getSessionFactory().getDetailedTeamAttachments().getProcessedCount().incrementAndGet();

        getSessionFactory().info("Restore team photo successfully");
      } catch (CommonException ex) {
        CommonException.ignore(ex);
        getSessionFactory()
            .warn("Failed to create team photo \"{}\"", ex.getMessage());
      }
    }
  }

  private void recoveryTeamTags(Team targetTeam, TeamRow sourceTeamRow) {
    // Tag restore runs as a child handler, which receives the loaded point row and the resolved
    // target team.
    this.handleChild(new RecoveryTeamTagsHandler(pointRow, sourceTeamRow, targetTeam));
  }


  /**
   * Selects channel rows by savepoint and parent point ids, the status condition and the source
   * team's row id, reading 100 rows per page through getRecursive.
   */
  private void restoreAllChannels(String targetTeamEid) {
    PointRow currentSP = RepositoryUtil.getSourceSavepoint(getSessionFactory());

    ChannelRow channelFilter = new ChannelRow();
    channelFilter.setColumnValue(ChannelRow.POINT_ID_INDEX, getSessionFactory().getDaoFactory().getPointDao().getAllParentIds(currentSP.getId()));
    channelFilter.setColumnValue(ChannelRow.STATUS_INDEX, Condition.create(Status.DELETE));
    channelFilter.setTeamId(sourceTeamRow.getId());

    DaoCriteria.Builder criteria =
        DaoCriteria.newBuilder().setOffset(0).setLimit(100);

    List<ChannelRow> channelRows;
    do {
      channelRows =
          getSessionFactory().getDaoFactory().getChannelDao().getRecursive(channelFilter, criteria);
      // The offset is advanced right after each fetch, as in recoveryUsers, and the loop ends on
      // the first empty page.
      criteria.setOffset(criteria.getOffset().longValue() + criteria.getLimit().longValue());

      for (ChannelRow sourceChannelRow : channelRows) {
        RecoveryChannelHandler handler =
            new RecoveryChannelHandler(targetTeamEid, sourceTeamRow, sourceChannelRow, recoveryDriveItemQueue, true, true);
        // In async mode Handler.handle only binds the session; a channel worker restores the
        // channel once it takes the handler from the queue.
        Handler.handle(handler, getSessionFactory());
        // The handler is bound to the session before it is queued, so a worker taking it from
        // recoveryChannelQueue can run it directly.
        QueueUtils.offer(handler, recoveryChannelQueue);
      }
    } while (!channelRows.isEmpty());
  }
}
