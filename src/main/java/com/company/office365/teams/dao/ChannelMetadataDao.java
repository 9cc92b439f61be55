/*
 * Looks up channel metadata rows, which link a point to a channel. It offers a fetch of the active
 * record for a given point and channel, and a recursive listing driven by DaoCriteria.
 */
package com.company.office365.teams.dao;

import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.Status;
import com.company.office365.outlook.dao.OutlookDao;
import com.company.office365.teams.dao.model.ChannelMetadataRow;
import com.company.office365.teams.dao.model.ChannelRow;
import com.company.product.dao.data.DaoCriteria;

import java.util.List;

public interface ChannelMetadataDao extends OutlookDao<ChannelMetadataRow> {

	static final String PATH_SCRIPT_FOLDER = "com/company/office365/teams/script/channel-metadata/%s";

	/**
	 * Builds a filter from the point id, the channel id and Status.ACTIVE, so inactive metadata
	 * for the same pair is not matched; a null point or channel throws when getId is called.
	 */
	public default ChannelMetadataRow get(final PointRow point, final ChannelRow channel) {
		ChannelMetadataRow filter = new ChannelMetadataRow();
		filter.setPointId(point.getId());
		filter.setChannelId(channel.getId());
		filter.setStatus(Status.ACTIVE);
		return get(filter);
	}

	/**
	 * The filter row restricts the results, and the criteria builder supplies the other query
	 * options.
	 */
	public List<ChannelMetadataRow> getRecursive(ChannelMetadataRow filter, DaoCriteria.Builder daoCriteriaBuilder);

}
