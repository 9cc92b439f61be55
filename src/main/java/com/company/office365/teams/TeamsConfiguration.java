/*
 * Tells BlobCleanup, once at startup, which row class and column index go with the blobs stored
 * under each Teams blob prefix. Every key is the prefix followed by "content.blob". Four
 * team-level prefixes use the list form of registerHandler, with several (row class, column)
 * pairs. The other four use the single class-and-column form. The class also scans the whole teams
 * package for Spring components and loads teams.properties into the environment.
 */
package com.company.office365.teams;

import com.company.core.BlobCleanup;
import com.company.core.dao.model.PointRow;
import com.company.office365.teams.dao.model.ChannelMetadataRow;
import com.company.office365.teams.dao.model.ChannelRow;
import com.company.office365.teams.dao.model.ChatMessageRow;
import com.company.office365.teams.dao.model.TabRow;
import com.company.office365.teams.dao.model.TeamRow;
import com.company.product.data.BlobPrefix;

import jakarta.annotation.PostConstruct;

import java.util.Arrays;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;

/**
 * As a Spring configuration bean it brings in every component under the teams package, including
 * the converters and DAO factory.
 */
@Configuration
@ComponentScan("com.company.office365.teams")
@PropertySource("classpath:com/company/office365/teams/teams.properties")
public class TeamsConfiguration {

	@PostConstruct
	private void init() {
		// The four team-level prefixes each register the same (row class, id column) pairs, TeamRow
		// and then PointRow. The other prefixes register a single row class.
		BlobCleanup.registerHandler(BlobPrefix.OFFICE365_TEAM.getPrefix() + "content.blob",
				Arrays.asList(Pair.of(TeamRow.class, TeamRow.ID_INDEX), Pair.of(PointRow.class, 0)));
		// Team photos resolve exactly like team content: TeamRow by ID_INDEX first, then PointRow
		// by column 0.
		BlobCleanup.registerHandler(BlobPrefix.OFFICE365_TEAM_PHOTO.getPrefix() + "content.blob",
				Arrays.asList(Pair.of(TeamRow.class, TeamRow.ID_INDEX), Pair.of(PointRow.class, 0)));
		// Team applications reuse the same TeamRow-then-PointRow pairing.
		BlobCleanup.registerHandler(BlobPrefix.OFFICE365_TEAM_APPLICATION.getPrefix() + "content.blob",
				Arrays.asList(Pair.of(TeamRow.class, TeamRow.ID_INDEX), Pair.of(PointRow.class, 0)));
		// Team tags reuse the same TeamRow-then-PointRow pairing; this is the last of the four
		// list registrations.
		BlobCleanup.registerHandler(BlobPrefix.OFFICE365_TEAM_TAG.getPrefix() + "content.blob",
				Arrays.asList(Pair.of(TeamRow.class, TeamRow.ID_INDEX), Pair.of(PointRow.class, 0)));
		// Channel blobs use the single-class form, resolved only through ChannelRow.ID_INDEX with
		// no PointRow fallback.
		BlobCleanup.registerHandler(BlobPrefix.OFFICE365_TEAM_CHANNEL.getPrefix() + "content.blob", ChannelRow.class,
				ChannelRow.ID_INDEX);
		// Tab blobs resolve only through TabRow by its ID_INDEX.
		BlobCleanup.registerHandler(BlobPrefix.OFFICE365_TEAM_CHANNEL_TAB.getPrefix() + "content.blob", TabRow.class,
				TabRow.ID_INDEX);
		// Individual chat message blobs resolve through ChatMessageRow by its ID_INDEX.
		BlobCleanup.registerHandler(BlobPrefix.OFFICE365_TEAM_CHAT_MESSAGE.getPrefix() + "content.blob",
				ChatMessageRow.class, ChatMessageRow.ID_INDEX);
		// The chat message pack prefix is bound to ChannelMetadataRow, not to ChatMessageRow, so
		// pack blobs follow the channel metadata row.
		BlobCleanup.registerHandler(BlobPrefix.OFFICE365_TEAM_CHAT_MESSAGE_PACK.getPrefix() + "content.blob",
				ChannelMetadataRow.class, ChannelMetadataRow.ID_INDEX);
	}
}
