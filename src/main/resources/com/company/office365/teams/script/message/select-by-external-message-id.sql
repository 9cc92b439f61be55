SELECT * FROM Office365ChatMessages
WHERE ChatMessageId IN (
    SELECT MAX(ChatMessageId) FROM Office365ChatMessages
    WHERE PointId IN (:PointIds) AND ExternalChatMessageId = :ExternalChatMessageId
)
