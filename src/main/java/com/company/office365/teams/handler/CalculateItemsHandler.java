/*
 * Counts and sizes one team's content through the session's gate factory. voidHandle marks the
 * team as discovered, then scans tags, members and channels in that order, logs each group's
 * counts and adds the three byte totals to the session's total size. An item's size is the length
 * of ByteUtils.bytes for that item, summed page by page as IteratorGate returns lists. The channel
 * scan starts one tab request per channel and collects the results only after all channel pages
 * are read. A FORBIDDEN error is rethrown as a Teams-not-licensed error.
 */
package com.company.office365.teams.handler;

import com.company.core.data.GateCriteria;
import com.company.core.data.SessionFactory;
import com.company.core.gate.IteratorGate;
import com.company.core.handler.AbstractVoidHandler;
import com.company.core.process.ProcessHolder;
import com.company.office365.outlook.gate.model.ResponseBody;
import com.company.office365.teams.dao.model.TeamRow;
import com.company.office365.teams.data.TeamsSessionFactory;
import com.company.office365.teams.gate.model.Channel;
import com.company.office365.teams.gate.model.ChatMessage;
import com.company.office365.teams.gate.model.Member;
import com.company.office365.teams.gate.model.Tab;
import com.company.office365.teams.gate.model.TeamTag;
import com.company.office365.teams.util.TeamsUtil;
import com.company.office365.util.Office365Util;
import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;
import com.company.product.util.ByteUtils;
import com.company.product.util.Constants;
import com.company.product.util.ConverterUtils;
import com.company.product.util.ThreadUtils;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocolExtender;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;

public class CalculateItemsHandler extends AbstractVoidHandler<TeamsSessionFactory<?, ?>> {

    private final TeamRow teamRow;
    /**
     * When true, channel messages are not read here and chatMessagesCount is set to zero after the
     * channel scan; when false, the messages of every allowed channel are paged and sized.
     */
    private final boolean runChatMessageBulkBackup;

    // items counter
    private long tagsCount = 0;
    /**
     * The counters start at zero and accumulate across every page; apart from chatMessagesCount in
     * bulk mode they are only ever added to, so an instance should handle one team once.
     */
    private long tagMembersCount = 0;
    private long membersCount = 0;
    private long channelsCount = 0;
    private long tabsCount = 0;
    private long chatMessagesCount = 0;
    private long chatMessageRepliesCount = 0;

    public CalculateItemsHandler(TeamRow teamRow, boolean runChatMessageBulkBackup) {
        this.teamRow = teamRow;
        this.runChatMessageBulkBackup = runChatMessageBulkBackup;
    }

    @Override
    protected void voidHandle() {
        try {
            // The team is counted as discovered before any request, so it is included even when a
            // later step throws.
            getSessionFactory().getDetailedTeams().getDiscoveredCount().incrementAndGet();

            long tagsSize = calculateTeamTags();
            getSessionFactory().info("Total: tags: \"{}\", tag members: \"{}\", size: \"{}\"", tagsCount, tagMembersCount,
                    ConverterUtils.formatSize(tagsSize));

            long membersSize = calculateTeamMembers();
            getSessionFactory().info("Total: team members: \"{}\", size: \"{}\"", membersCount,
                    ConverterUtils.formatSize(membersSize));

            long channelsSize = calculateChannels();
            getSessionFactory().info("Total: channels: \"{}\", tabs: \"{}\", chat messages: \"{}\", chat replies: \"{}\", size: \"{}\"",
                    channelsCount, tabsCount, chatMessagesCount, chatMessageRepliesCount,
                    ConverterUtils.formatSize(channelsSize));

            // Example: tags of 1,200 bytes, members of 3,000 and channels of 45,000 give 49,200,
            // which is added to the session total with addAndGet.
            long totalTeamSize = tagsSize + membersSize + channelsSize;
            getSessionFactory().getTotalSize().addAndGet(totalTeamSize);
        } catch (CommonException ex) {
            // A FORBIDDEN code from any step is rebuilt as a TEAMS_NOT_LICENSED error carrying the
            // Graph message that TeamsUtil extracts; any other CommonException is rethrown
            // unchanged.
            if (ex.getCode() == ExceptionCode.FORBIDDEN) {
                String message = TeamsUtil.getMsGraphErrorMessage(ex.getMessage());
                throw CommonException.newBuilder()
                        .setId(PrimaryProtocolExtender.ErrorCode.TEAMS_NOT_LICENSED.getCode())
                        .setMessage(message)
                        .build();
            } else {
                throw ex;
            }
        }
    }

    private long calculateTeamTags() {
        IteratorGate<TeamTag> iteratorGate = getSessionFactory().getGateFactory().getTagGate()
                .bind(Office365Util.createCriteriaBeta(String.join("/", "teams", teamRow.getExternalId(), "tags")));
        long totalSize = 0;
        while (iteratorGate.hasNext()) {
            List<TeamTag> tags = iteratorGate.next();
            // Example: a page of three tags whose ByteUtils.bytes lengths are 200, 150 and 250
            // adds 600.
            totalSize += tags.stream().map(ByteUtils::bytes).mapToLong(bytes -> bytes.length).sum();
            tagsCount += tags.size();
            // The tag-member total comes from each tag's memberCount field, not from listing the
            // tag's members.
            tagMembersCount += tags.stream().mapToInt(TeamTag::getMemberCount).sum();
        }
        return totalSize;
    }

    private long calculateTeamMembers() {
        // Members use the v1 endpoint, while the tags and channels requests are built with
        // createCriteriaBeta.
        IteratorGate<Member> iteratorGate = getSessionFactory().getGateFactory().getMemberGate()
                .bind(Office365Util.createCriteriaV1(String.join("/", "teams", teamRow.getExternalId(), "members")));
        long totalSize = 0;
        while (iteratorGate.hasNext()) {
            List<Member> members = iteratorGate.next();
            getSessionFactory().getDetailedMembers().getDiscoveredCount().addAndGet(members.size());
            totalSize += members.stream().map(ByteUtils::bytes).mapToLong(bytes -> bytes.length).sum();
            membersCount += members.size();
        }
        return totalSize;
    }

    private long calculateChannels() {
        // The supported app ids are fetched once, before the channel pages, and are later used to
        // filter every channel's tabs.
        List<String> supportedAppIds = TeamsUtil.getSupportedAppIds(getSessionFactory(), teamRow.getExternalId());
        GateCriteria criteria = Office365Util.createCriteriaBeta(String.join("/", "teams", teamRow.getExternalId(), "channels"));
        long totalSize = 0;
        List<ProcessHolder<Pair<GateCriteria, SessionFactory>, ResponseBody<List<Tab>>>> holders = new ArrayList<>();
        IteratorGate<Channel> iteratorGate = getSessionFactory().getGateFactory().getChannelGate().bind(criteria);
        while (iteratorGate.hasNext()) {
            List<Channel> channels = iteratorGate.next();
            // Only channels that TeamsUtil allows for backup are counted, sized or scanned for
            // tabs and messages; a page with none of them is skipped entirely.
            List<Channel> filteredChannels = TeamsUtil.filterAllowedForBackupChannels(channels);
            if (filteredChannels.isEmpty()) {
                continue;
            }
            getSessionFactory().getDetailedChannels().getDiscoveredCount().addAndGet(filteredChannels.size());
            for (Channel channel : filteredChannels) {
                // The tab request is only started here; its result is collected in
                // processTabHandlers, so tab listings can run while channel pages are still being
                // read.
                addTabHandler(holders, channel);
                if (!runChatMessageBulkBackup) {
                    totalSize += calculateChannelMessages(channel);
                }
            }
            totalSize += filteredChannels.stream().map(ByteUtils::bytes).mapToLong(bytes -> bytes.length).sum();
            channelsCount += filteredChannels.size();
        }
        totalSize += processTabHandlers(holders, supportedAppIds);
        if (runChatMessageBulkBackup) {
            getSessionFactory().info("Skip calculate message via Teams export API");
            // In bulk mode no messages were read, so the count is set to zero; the replies counter
            // also stays zero because it was never added to.
            chatMessagesCount = 0;
        } else {
            getSessionFactory().info("Finish calculate message via common API");
        }
        return totalSize;
    }

    @SuppressWarnings("unchecked")
    private void addTabHandler(List<ProcessHolder<Pair<GateCriteria, SessionFactory>, ResponseBody<List<Tab>>>> holders, Channel channel) {
        // The $expand=teamsApp parameter makes each tab come back with its app data.
        GateCriteria criteria = Office365Util.createCriteriaV1(String.join("/", "teams", teamRow.getExternalId(), "channels", channel.getId(),
                "tabs")).setParam("$expand", "teamsApp");
        holders.add(getSessionFactory().getGateFactory().getTabGate().listHolder(criteria, null, null));
    }

    private long processTabHandlers(List<ProcessHolder<Pair<GateCriteria, SessionFactory>, ResponseBody<List<Tab>>>> holders, List<String> supportedAppIds) {
        long totalSize = 0;
        // Polls until every holder is used up: the first finished holder in the list is removed
        // and processed, and when none has finished the loop sleeps one second and checks again,
        // so results are taken as they complete rather than strictly in start order.
        while (!holders.isEmpty()) {
            getSessionFactory().isAborted();
            ProcessHolder<Pair<GateCriteria, SessionFactory>, ResponseBody<List<Tab>>> holder = holders.stream()
                    .filter(ProcessHolder::isFinished)
                    .findFirst().orElse(null);
            if (Objects.isNull(holder)) {
                ThreadUtils.sleep(Constants.MILLIS_IN_SECOND);
                continue;
            }
            holders.remove(holder);
            // Tabs are filtered against the supported app ids before they are counted and sized.
            List<Tab> tabs = holder.getResult().getValues();
            List<Tab> filteredTabs = TeamsUtil.filterAllowedForBackupTabs(tabs, supportedAppIds);
            getSessionFactory().getDetailedTabs().getDiscoveredCount().addAndGet(filteredTabs.size());
            totalSize += filteredTabs.stream().map(ByteUtils::bytes).mapToLong(bytes -> bytes.length).sum();
            tabsCount += filteredTabs.size();
        }
        return totalSize;
    }

    private long calculateChannelMessages(Channel channel) {
        long totalSize = 0;
        String path = String.join("/", "teams", teamRow.getExternalId(), "channels", channel.getId(), "messages");
        IteratorGate<ChatMessage> iteratorGate = getSessionFactory().getGateFactory().getChatMessageGate().bind(Office365Util
                .createCriteriaV1(path)
                .setParam("$expand", "replies")
                .setParam("$top", 50));
        while (iteratorGate.hasNext()) {
            List<ChatMessage> messages = iteratorGate.next();
            // System events and meeting events are dropped first, so they add to neither the
            // counts nor the sizes.
            List<ChatMessage> filteredMessages = messages.stream()
                    .filter(msg -> !TeamsUtil.isSystemEvent(msg))
                    .filter(msg -> !TeamsUtil.isMeetingEvent(msg))
                    .collect(Collectors.toList());
            if (filteredMessages.isEmpty()) {
                continue;
            }
            // Example: two messages with 3 and 0 replies give 3; replies are counted here but are
            // not sized on their own.
            long countReplies = filteredMessages.stream().mapToInt(m -> m.getReplies().size()).sum();

            getSessionFactory().getDetailedChatMessages().getDiscoveredCount().addAndGet(filteredMessages.size());
            totalSize += filteredMessages.stream().map(ByteUtils::bytes).mapToLong(bytes -> bytes.length).sum();
            chatMessagesCount += filteredMessages.size();
            chatMessageRepliesCount += countReplies;
        }
        return totalSize;
    }
}
