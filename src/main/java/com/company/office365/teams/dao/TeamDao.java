/*
 * Team lookups on top of OutlookDao: a fetch by id and a recursive listing driven by DaoCriteria.
 */
package com.company.office365.teams.dao;

import com.company.office365.outlook.dao.OutlookDao;
import com.company.office365.teams.dao.model.TeamRow;
import com.company.product.dao.data.DaoCriteria;

import java.util.List;

public interface TeamDao extends OutlookDao<TeamRow> {

	static final String PATH_SCRIPT_FOLDER = "com/company/office365/teams/script/team/%s";

	/**
	 * Wraps the team id in an otherwise empty TeamRow, so the inherited get matches on id only.
	 */
	public default TeamRow get(final String teamId) {
		TeamRow row = new TeamRow();
		row.setId(teamId);
		return get(row);
	}

	/**
	 * Возвращает список команд
	 */
	public List<TeamRow> getRecursive(TeamRow teamRow, DaoCriteria.Builder daoCriteriaBuilder);

}
