/*
 * Tab lookups on top of OutlookDao: a fetch by id and a recursive listing driven by DaoCriteria.
 */
package com.company.office365.teams.dao;

import com.company.office365.outlook.dao.OutlookDao;
import com.company.office365.teams.dao.model.TabRow;
import com.company.product.dao.data.DaoCriteria;

import java.util.List;

public interface TabDao extends OutlookDao<TabRow> {

	static final String PATH_SCRIPT_FOLDER = "com/company/office365/teams/script/tab/%s";

	/**
	 * Filters on the tab id alone, by wrapping it in an otherwise empty TabRow before the
	 * inherited get.
	 */
	public default TabRow get(final String tabId) {
		TabRow row = new TabRow();
		row.setId(tabId);
		return get(row);
	}

	public List<TabRow> getRecursive(TabRow tabRow, DaoCriteria.Builder daoCriteriaBuilder);

}
