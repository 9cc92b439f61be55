/*
 * Gives channel-specific lookups on top of the shared OutlookDao operations. It offers a fetch by
 * id and a recursive listing driven by DaoCriteria.
 */
package com.company.office365.teams.dao;

import com.company.office365.outlook.dao.OutlookDao;
import com.company.office365.teams.dao.model.ChannelRow;
import com.company.product.dao.data.DaoCriteria;

import java.util.List;

public interface ChannelDao extends OutlookDao<ChannelRow> {

	/**
	 * Format pattern; its %s is filled in to form a path under the channel script folder.
	 */
	static final String PATH_SCRIPT_FOLDER = "com/company/office365/teams/script/channel/%s";

	/**
	 * Wraps the id in an otherwise empty ChannelRow and delegates to the inherited get(row), so
	 * the lookup filters on id alone.
	 */
	public default ChannelRow get(final String channelId) {
		ChannelRow row = new ChannelRow();
		row.setId(channelId);
		return get(row);
	}

	public List<ChannelRow> getRecursive(ChannelRow channelRow, DaoCriteria.Builder daoCriteriaBuilder);

}
