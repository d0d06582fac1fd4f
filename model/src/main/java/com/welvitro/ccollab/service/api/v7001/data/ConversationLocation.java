/*
 * Points at a conversation by ID alone; it extends Location directly, so it carries no review or
 * version ID.
 */
package com.welvitro.ccollab.service.api.v7001.data;

/**
 * An existing conversation.
 */
public class ConversationLocation extends Location
{
	private static final long serialVersionUID = 1L;

	private Integer conversationID;

	public Integer getConversationID()
	{
		return conversationID;
	}

	public void setConversationID(Integer conversationID)
	{
		this.conversationID = conversationID;
	}
}
