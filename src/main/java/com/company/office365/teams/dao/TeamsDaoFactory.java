/*
 * Hands out the Teams DAOs. It extends OneDriveDaoFactory, which supplies getInstance and the
 * inherited accessors. Each getter here returns a DAO interface type and asks getInstance for the
 * matching implementation class.
 */
package com.company.office365.teams.dao;

import com.company.office365.onedrive.dao.OneDriveDaoFactory;
import com.company.office365.teams.dao.impl.ChannelDaoImpl;
import com.company.office365.teams.dao.impl.ChannelMetadataDaoImpl;
import com.company.office365.teams.dao.impl.ChatMessageDaoImpl;
import com.company.office365.teams.dao.impl.TabDaoImpl;
import com.company.office365.teams.dao.impl.TeamDaoImpl;

import org.springframework.stereotype.Component;

@Component
public class TeamsDaoFactory extends OneDriveDaoFactory {

	/**
	 * Callers depend only on TeamDao, while the concrete TeamDaoImpl is named in just this one
	 * place.
	 */
	public TeamDao getTeamDao() {
		return getInstance(TeamDaoImpl.class);
	}

	public ChannelDao getChannelDao() {
		return getInstance(ChannelDaoImpl.class);
	}

	public ChannelMetadataDao getChannelMetadataDao() {
		return getInstance(ChannelMetadataDaoImpl.class);
	}

	public TabDao getTabDao() {
		return getInstance(TabDaoImpl.class);
	}

	/**
	 * The returned ChatMessageDao also carries default lookups such as the one by external message
	 * id.
	 */
	public ChatMessageDao getChatMessageDao() {
		return getInstance(ChatMessageDaoImpl.class);
	}

}
