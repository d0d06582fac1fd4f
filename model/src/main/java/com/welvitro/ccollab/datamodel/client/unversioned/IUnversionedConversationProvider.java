/*
 * Adds the review's phase, its contributors and its access setting to the base conversation
 * provider, so code that holds any unversioned provider can read them without knowing its concrete
 * kind.
 */
package com.welvitro.ccollab.datamodel.client.unversioned;

import java.util.List;

import com.welvitro.ccollab.datamodel.client.IContributor;
import com.welvitro.ccollab.datamodel.client.IConversationProvider;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.ccollab.datamodel.client.ReviewAccess;

/**
 * A conversation provider of the unversioned client model, which also knows the review's phase,
 * contributors and access.
 */
public interface IUnversionedConversationProvider extends IConversationProvider
{
	Phase getPhase();

	List<? extends IContributor> getContributors();

	ReviewAccess getReviewAccess();
}
