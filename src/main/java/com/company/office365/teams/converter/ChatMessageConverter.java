/*
 * Converts Graph chat messages into ChatMessageRow for storage. The reverse direction produces an
 * empty DTO. When the message is deleted, the converter stores a fixed placeholder body and the
 * deletion time instead of the message text. Either way, it records the author name, the created
 * time and the last-modified time.
 */
package com.company.office365.teams.converter;

import com.company.core.converter.AbstractConverter;
import com.company.office365.teams.dao.model.ChatMessageRow;
import com.company.office365.teams.gate.model.ChatMessage;
import com.company.office365.teams.util.TeamsUtil;
import com.company.product.util.DatetimeUtils;
import com.company.product.util.StringUtils;

import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

@Component
public class ChatMessageConverter extends AbstractConverter<ChatMessage, ChatMessageRow> {

	@Override
	protected Converter<ChatMessageRow, ChatMessage> row2dto() {
		return new Converter<ChatMessageRow, ChatMessage>() {
			@Override
			public ChatMessage convert(ChatMessageRow row) {
				// No row fields are copied; callers get a blank ChatMessage.
				return new ChatMessage();
			}
		};
	}

	@Override
	protected Converter<ChatMessage, ChatMessageRow> dto2row() {
		return new Converter<ChatMessage, ChatMessageRow>() {
			@Override
			public ChatMessageRow convert(ChatMessage dto) {
				ChatMessageRow row = new ChatMessageRow();
				// The Graph id and the id of the message being replied to are both kept as
				// external ids.
				row.setExternalId(dto.getId());
				row.setReplyToExternalId(dto.getReplyToId());
				row.setSubject(StringUtils.correctValue(dto.getSubject(), "", 255));
				// The subject was already set just above, so clearing it inside this branch must
				// come after that assignment, or a deleted message would keep its subject.
				if (TeamsUtil.hasChatMessageDeletedStatus(dto)) {
					row.setBodyText("This message has been deleted.");
					row.setDeleted(DatetimeUtils.getDateTimeZone(dto.getDeletedDateTime()));
					row.setSubject(null);
				} else {
					// Only non-deleted messages have their body converted to plain text through
					// TeamsUtil.
					row.setBodyText(TeamsUtil.getBodyAsText(dto));
				}
				// The author name is resolved through TeamsUtil and then capped at 255 like the
				// subject.
				row.setAuthorName(StringUtils.correctValue(TeamsUtil.getChatMessageAuthorName(dto), "", 255));
				row.setCreated(DatetimeUtils.getDateTimeZone(dto.getCreatedDateTime()));
				row.setModified(DatetimeUtils.getDateTimeZone(dto.getLastModifiedDateTime()));
				return row;
			}
		};
	}

}
