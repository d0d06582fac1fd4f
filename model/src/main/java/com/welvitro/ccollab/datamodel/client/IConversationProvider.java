/*
 * Describes a holder of conversations: the overall conversation plus those at places, the defect
 * custom fields, and what the current user may not do there. Listeners hear about changes.
 */
package com.welvitro.ccollab.datamodel.client;

import java.util.List;

import com.welvitro.ccollab.datamodel.client.listener.IConversationProviderListener;

/**
 * Something that holds conversations: a review summary or a review file.
 */
public interface IConversationProvider
{
	int getReviewId();

	/**
	 * The conversation about the holder as a whole, rather than a place in it.
	 */
	IConversation getOverallConversation();

	List<? extends IConversation> getConversations();

	List<? extends ICustomField> getDefectCustomFields();

	/** The review's overview text, which a defect sent to an outside tracker takes along. */
	String getReviewOverview();

	String getWhyNotAllowedToCreateComment();

	String getWhyNotAllowedToCreateDefect();

	String getWhyNotAllowedToMarkRead();

	void addConversationProviderListener(IConversationProviderListener listener);

	void removeConversationProviderListener(IConversationProviderListener listener);
}
