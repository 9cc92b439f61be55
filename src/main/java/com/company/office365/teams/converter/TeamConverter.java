/*
 * Converts a Graph Team into a TeamRow, keeping its external id, creation time and display name,
 * with the name capped at the Teams team limit. The reverse direction returns an empty Team.
 */
package com.company.office365.teams.converter;

import com.company.core.converter.AbstractConverter;
import com.company.office365.teams.dao.model.TeamRow;
import com.company.office365.teams.gate.model.Team;
import com.company.office365.teams.util.TeamsUtil;
import com.company.product.util.DatetimeUtils;
import com.company.product.util.StringUtils;

import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

@Component
public class TeamConverter extends AbstractConverter<Team, TeamRow> {

	@Override
	protected Converter<TeamRow, Team> row2dto() {
		return new Converter<TeamRow, Team>() {
			@Override
			public Team convert(TeamRow row) {
				// Nothing is copied from the row, so a round trip through this converter loses
				// every field.
				return new Team();
			}
		};
	}

	@Override
	protected Converter<Team, TeamRow> dto2row() {
		return new Converter<Team, TeamRow>() {
			@Override
			public TeamRow convert(Team dto) {
				TeamRow row = new TeamRow();
				// The Graph id becomes externalId; the row's own id is left for other code to set.
				row.setExternalId(dto.getId());
				row.setCreated(DatetimeUtils.getDateTimeZone(dto.getCreatedDateTime()));
				row.setDisplayName(StringUtils.correctValue(dto.getDisplayName(), "", TeamsUtil.MAX_TEAM_LENGTH));
				return row;
			}
		};
	}

}
