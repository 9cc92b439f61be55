package com.company.office365.teams.dao;

import com.company.core.dao.model.PointRow;
import com.company.office365.outlook.dao.OutlookDao;
import com.company.office365.teams.dao.model.ChatMessageRow;
import com.company.product.dao.data.DaoCriteria;

import java.util.List;

public interface ChatMessageDao extends OutlookDao<ChatMessageRow> {

	static final String PATH_SCRIPT_FOLDER = "com/company/office365/teams/script/message/%s";

	static final String SCRIPT_NAME_SELECT_BY_EXTERNAL_CHAT_MESSAGE_ID = "select-by-external-message-id.sql";

	/**
	 * Looks up by internal id. Use getByExternalChatMessageId for the Graph message id.
	 */
	public default ChatMessageRow get(final String chatMessageId) {
		ChatMessageRow row = new ChatMessageRow();
		row.setId(chatMessageId);
		return get(row);
	}

	public long getRecursiveCount(ChatMessageRow chatMessageRow);

	public List<ChatMessageRow> getRecursive(ChatMessageRow chatMessageRow, DaoCriteria.Builder daoCriteriaBuilder);

	public List<ChatMessageRow> getRecursiveByCreated(ChatMessageRow chatMessageRow,
			DaoCriteria.Builder daoCriteriaBuilder);

	/**
	 * Scoped to the point and its parent points. The parameter name must match the placeholder in
	 * the script, and only the first matching row is returned.
	 */
	public default ChatMessageRow getByExternalChatMessageId(final PointRow pointRow,
			final String externalChatMessageId) {
		return getFirstRow(SCRIPT_NAME_SELECT_BY_EXTERNAL_CHAT_MESSAGE_ID, pointRow, "ExternalChatMessageId",
				externalChatMessageId);
	}

}
