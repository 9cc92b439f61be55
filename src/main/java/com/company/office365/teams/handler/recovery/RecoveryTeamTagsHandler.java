/*
 * Recreates a source team's saved tags in the target team. voidHandle reads the recovery type and
 * overwrite behaviour into fields, loads the TeamTagHolder blob for the source team and point, and
 * passes each saved tag to recoveryTag. recoveryTag looks for a clashing tag in the target team,
 * resolves the clash by skipping, deleting or renaming, and then creates the tag. Members' user
 * ids are first mapped through the session cache. A failed creation is logged and does not stop
 * the remaining tags.
 */
package com.company.office365.teams.handler.recovery;

import com.company.core.dao.model.PointRow;
import com.company.core.data.BodyFormat;
import com.company.core.data.GateCriteria;
import com.company.core.handler.AbstractVoidHandler;
import com.company.core.util.ProtobufUtil;
import com.company.office365.teams.dao.model.TeamRow;
import com.company.office365.teams.data.TeamsSessionFactory;
import com.company.office365.teams.gate.model.Member;
import com.company.office365.teams.gate.model.Team;
import com.company.office365.teams.gate.model.TeamTag;
import com.company.office365.teams.gate.model.TeamTagHolder;
import com.company.office365.teams.util.TeamsUtil;
import com.company.office365.util.Office365Util;
import com.company.product.api.plugin.features.itemrestore.data.OverwriteBehaviour;
import com.company.product.api.plugin.features.itemrestore.data.RecoveryType;
import com.company.product.data.BlobPrefix;
import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;
import com.company.product.util.Constants;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class RecoveryTeamTagsHandler extends
    AbstractVoidHandler<TeamsSessionFactory<?, ?>> {

  private final PointRow pointRow;
  private final TeamRow sourceTeamRow;
  private final Team targetTeam;
  /**
   * Both fields are assigned in voidHandle before any recoveryTag call reads them.
   */
  private OverwriteBehaviour overwriteBehaviour;
  private RecoveryType recoveryType;

  public RecoveryTeamTagsHandler(
      PointRow pointRow,
      TeamRow sourceTeamRow,
      Team targetTeam) {
    this.pointRow = pointRow;
    this.sourceTeamRow = sourceTeamRow;
    this.targetTeam = targetTeam;
  }

  protected void voidHandle() {
    getSessionFactory().info("Start restore team tags");
    recoveryType = RecoveryType.valueOf(ProtobufUtil.getRecoveryType(getSessionFactory()));
    overwriteBehaviour = OverwriteBehaviour.valueOf(ProtobufUtil.getRecoveryOverwriteBehavior(getSessionFactory()));

    TeamTagHolder tagHolder = TeamsUtil.readTeamObjectFromBlob(
        getSessionFactory(), sourceTeamRow, pointRow, TeamTagHolder.class, BlobPrefix.OFFICE365_TEAM_TAG);
    getSessionFactory().debug("Loaded tagHolder");
    getSessionFactory().debug(tagHolder.toString());
    getSessionFactory().info("Find \"{}\" team tags", tagHolder.getTeamTags().size());
    for (TeamTag savedTag : tagHolder.getTeamTags()) {
      recoveryTag(savedTag);
    }
    getSessionFactory().info("Restore team tags successfully");
  }

  /**
   * Each lookup lists every tag of the target team, so one saved tag can cost up to two list calls
   * plus a delete and a create.
   */
  private void recoveryTag(TeamTag savedTag) {
    TeamTag existedTag = null;
    // Matching by id is tried only for ORIGINAL recovery; a name match is tried whenever the id
    // lookup found nothing.
    if (RecoveryType.ORIGINAL.equals(recoveryType)) {
      existedTag = findTeamTagById(targetTeam.getId(), savedTag.getId());
    }
    if (existedTag == null) {
      existedTag = findTeamTagByName(targetTeam.getId(), savedTag.getDisplayName());
    }

    // The labelled block lets a successful delete jump straight to creation, past the rename case;
    // SKIP returns and leaves the method without creating anything.
    resolveExistingTag:
    {
      if (Objects.nonNull(existedTag)) {
        getSessionFactory().info("Destination tag exists!");
        switch (overwriteBehaviour) {
        case SKIP: {
          getSessionFactory().info("Skip tag!");
          return;
        }
        // OVERWRITE deletes the existing tag and then creates it anew. A FORBIDDEN error on delete
        // falls through into RENAME, because no break follows the catch, so the new tag gets a
        // changed name. Any other error is rethrown.
        case OVERWRITE: {
          try {
            getSessionFactory().info("Remove tag!");
            GateCriteria criteria = Office365Util.createCriteriaBeta(
                String.join("/", "teams", targetTeam.getId(), "tags", existedTag.getId()));
            getSessionFactory().getGateFactory().getTagGate().remove(criteria);
            break resolveExistingTag;
          } catch (CommonException ex) {
            // In case if we have no rights to delete tag
            if (Objects.equals(ExceptionCode.FORBIDDEN, ex.getCode())) {
              getSessionFactory().info("Unable to delete tag, go to rename");
            }else{
              throw ex;
            }
          }
        }
        // Renaming mutates savedTag, so the create request below uses the new display name,
        // limited by MAX_TEAM_TAG_LENGTH.
        case RENAME:
          String newTagDisplayName = Office365Util.rename(savedTag.getDisplayName(), TeamsUtil.MAX_TEAM_TAG_LENGTH);
          getSessionFactory().info("Rename tag \"{}\" => \"{}\"!", savedTag.getDisplayName(), newTagDisplayName);
          savedTag.setDisplayName(newTagDisplayName);
        }
      } else {
        getSessionFactory().info("Destination tag NOT exists!");
      }
    }

    // Only a null member list skips creation; an empty but non-null list still goes to the create
    // call.
    if (Objects.nonNull(savedTag.getMembers())) {
      TeamTag newTag = new TeamTag();
      newTag.setDisplayName(savedTag.getDisplayName());
      newTag.setDescription(savedTag.getDescription());
      // A tag type of "unknownFutureValue" is left unset on the new tag instead of being copied.
      if (!Objects.equals("unknownFutureValue", savedTag.getTeamworkTagType())) {
        newTag.setTeamworkTagType(savedTag.getTeamworkTagType());
      }
      newTag.setMembers(convertUserIdsToMembers(savedTag.getMembers()));

      GateCriteria criteria = Office365Util.createCriteriaBeta(String.join("/", "teams", targetTeam.getId(), "tags"))
          .setReadTimeout((int) Constants.MILLIS_IN_MINUTE).setBody(newTag, BodyFormat.OBJECT);
      // Any exception from create is logged at info level and swallowed, so the loop in voidHandle
      // carries on with the next tag.
      try {
        TeamTag createdTag = getSessionFactory().getGateFactory().getTagGate().create(criteria);
        getSessionFactory().info("Created new tag \"{}\" => \"{}\"",
            createdTag.getId(), createdTag.getDisplayName());
      } catch (Exception ex) {
        getSessionFactory().info("Unable to create new tag \"{}\" by reason: {}", savedTag.getDisplayName(), ex.getMessage());
      }
    } else {
      getSessionFactory().info("Skip to create new tag \"{}\", by reason empty member list", savedTag.getDisplayName());
    }
  }

  /**
   * Builds new Member objects carrying only a user id. A cached replacement id wins over the saved
   * one; for example, a cache entry mapping "a" to "b" yields "b", while no entry keeps "a". Order
   * and duplicates are preserved.
   */
  private List<Member> convertUserIdsToMembers(List<Member> tagMembers) {
    List<Member> members = new ArrayList<>();
    tagMembers.forEach(tagMember -> {
      Member member = new Member();
      String actualUserId = getSessionFactory().peekCachedValue(tagMember.getUserId());
      member.setUserId(actualUserId != null ? actualUserId : tagMember.getUserId());
      members.add(member);
    });

    return members;
  }

  /**
   * Returns the first listed tag whose id equals tagEid, or null when none matches.
   */
  private TeamTag findTeamTagById(String targetTeamEid, String tagEid) {
    List<TeamTag> teamTags =
        getSessionFactory().getGateFactory().getTagGate()
            .list(Office365Util.createCriteriaBeta(
                String.join("/", "teams", targetTeamEid, "tags")));
    for (TeamTag tag : teamTags) {
      if (Objects.equals(tag.getId(), tagEid)) {
        return tag;
      }
    }

    return null;
  }

  /**
   * Matching uses exact, case-sensitive equality on display name and returns the first hit, or
   * null.
   */
  private TeamTag findTeamTagByName(String targetTeamEid, String tagName) {
    List<TeamTag> teamTags =
        getSessionFactory().getGateFactory().getTagGate()
            .list(Office365Util.createCriteriaBeta(
                String.join("/", "teams", targetTeamEid, "tags")));
    for (TeamTag tag : teamTags) {
      if (Objects.equals(tag.getDisplayName(), tagName)) {
        return tag;
      }
    }

    return null;
  }
}
