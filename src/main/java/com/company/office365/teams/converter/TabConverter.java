/*
 * Converts between the Graph Tab DTO and TabRow. From a row, only the display name is restored.
 * From a DTO, the converter fills the external id, display name, app type and web URL.
 */
package com.company.office365.teams.converter;

import com.company.core.converter.AbstractConverter;
import com.company.office365.teams.dao.model.TabRow;
import com.company.office365.teams.gate.model.Tab;
import com.company.office365.teams.util.TeamsUtil;
import com.company.product.util.StringUtils;

import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

@Component
public class TabConverter extends AbstractConverter<Tab, TabRow> {

	@Override
	protected Converter<TabRow, Tab> row2dto() {
		return new Converter<TabRow, Tab>() {
			@Override
			public Tab convert(TabRow row) {
				Tab dto = new Tab();
				// The tab type and web URL are not restored into the DTO.
				dto.setDisplayName(row.getDisplayName());
				return dto;
			}
		};
	}

	@Override
	protected Converter<Tab, TabRow> dto2row() {
		return new Converter<Tab, TabRow>() {
			@Override
			public TabRow convert(Tab dto) {
				TabRow row = new TabRow();
				row.setExternalId(dto.getId());
				row.setDisplayName(StringUtils.correctValue(dto.getDisplayName(), "", TeamsUtil.MAX_TEAM_CHANNEL_TAB_LENGTH));
				// The type is the display name of the tab's Teams app; a tab whose teamsApp is
				// null throws NullPointerException here.
				row.setType(dto.getTeamsApp().getDisplayName());
				// Web URLs longer than the 255 limit passed to correctValue are corrected before
				// storing.
				row.setWebUrl(StringUtils.correctValue(dto.getWebUrl(), "", 255));
				return row;
			}
		};
	}

}
