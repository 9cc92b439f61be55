/*
 * Converts between the Graph Channel DTO and the stored ChannelRow, in both directions. Each
 * direction is a Spring Converter instance handed to AbstractConverter. Going from row to DTO,
 * only the display name and membership type are copied back. Going from DTO to row, the converter
 * also fills the external id, description and creation time.
 */
package com.company.office365.teams.converter;

import com.company.core.converter.AbstractConverter;
import com.company.office365.teams.dao.model.ChannelRow;
import com.company.office365.teams.gate.model.Channel;
import com.company.office365.teams.util.TeamsUtil;
import com.company.product.util.DatetimeUtils;
import com.company.product.util.StringUtils;

import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

@Component
public class ChannelConverter extends AbstractConverter<Channel, ChannelRow> {

	@Override
	protected Converter<ChannelRow, Channel> row2dto() {
		return new Converter<ChannelRow, Channel>() {
			@Override
			public Channel convert(ChannelRow row) {
				Channel dto = new Channel();
				dto.setDisplayName(row.getDisplayName());
				dto.setMembershipType(row.getMembershipType());
				// The description, id and created time are not carried back into the DTO.
				return dto;
			}
		};
	}

	@Override
	protected Converter<Channel, ChannelRow> dto2row() {
		return new Converter<Channel, ChannelRow>() {
			@Override
			public ChannelRow convert(Channel dto) {
				ChannelRow row = new ChannelRow();
				// The Graph id becomes externalId; the row's own id is left unset here.
				row.setExternalId(dto.getId());
				row.setDisplayName(StringUtils.correctValue(dto.getDisplayName(), "", TeamsUtil.MAX_TEAM_CHANNEL_LENGTH));
				// Unlike the display name, which uses the Teams channel limit, the description is
				// capped with a literal 255.
				row.setDescription(StringUtils.correctValue(dto.getDescription(), "", 255));
				row.setMembershipType(dto.getMembershipType());
				// The Graph creation timestamp is converted with DatetimeUtils.getDateTimeZone
				// before storing.
				row.setCreated(DatetimeUtils.getDateTimeZone(dto.getCreatedDateTime()));
				return row;
			}
		};
	}

}
