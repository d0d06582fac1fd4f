/*
 * Defines the contract between the add-participants presenter and its view: the presenter gets the
 * view's input controls, pushes state such as the candidate list, pools and button availability,
 * and asks the view to render groups, pools and users. IPossibleParticipant is the item type of
 * the suggest box, and IRecentParticipant is the handle for one recent-participant link.
 */
package com.welvitro.ccollab.webclient.reviewsummary.participants.add;

import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.user.client.ui.HasConstrainedValue;
import com.google.gwt.user.client.ui.HasEnabled;
import com.google.gwt.user.client.ui.IsWidget;
import com.welvitro.ccollab.datamodel.client.IGroup;
import com.welvitro.ccollab.datamodel.client.IRole;
import com.welvitro.ccollab.datamodel.client.IUser;
import com.welvitro.ccollab.datamodel.client.unversioned.GroupsList;
import com.welvitro.ccollab.webclient.common.custominput.IsCustomValueListBox;
import com.welvitro.ccollab.webclient.common.custominput.IsMultiSelectableSuggestBox;

import java.util.List;

/**
 * Interface for AddParticipants View. (MVP design pattern)
 */
public interface IAddParticipantsView extends IsWidget {

	// presenter
	void setPresenter(AddParticipantsActivity presenter);

	// add self
	HasConstrainedValue<IRole> getAddSelf();

	/**
	 * A null or empty reason means enabled; any text disables the control and explains why.
	 */
	void setAddSelfEnabled(String whyNot);

	// filter by
	void setFilterByVisible(boolean visible);

	IsCustomValueListBox<IGroup> getFilterBy();

	SafeHtml renderGroup(IGroup group, int level);

	// possible participants
	IsMultiSelectableSuggestBox<IPossibleParticipant> getParticipantBox();

	void setIsPartial(boolean isPartial);

	/**
	 * Null means the list is still loading.
	 */
	void setPossibleParticipants(List<IPossibleParticipant> possibleParticipants);

	void setPools(GroupsList pools);

	// role select
	IsCustomValueListBox<IRole> getRoleSelect();

	// add to participants button
	void setAddButtonEnabled(String whyNot);

	// recent participants
	IRecentParticipant addRecentParticipant(String text, Runnable clickAction);

	void clearRecentParticipants();

	void setNoRecentParticipantsMessage(String text);

	SafeHtml renderPool(IGroup group, String whyNotAllowedToAdd);

	SafeHtml renderUser(IUser user, String whyNotAllowedToAdd);

	// interfaces
	interface IPossibleParticipant {
		/**
		 * Plain text shown in the box once an item is chosen; renderHtml is used for the
		 * suggestion list.
		 */
		String renderText();

		SafeHtml renderHtml();

		/**
		 * Reason this candidate cannot be added, in the same null-or-empty-means-allowed form.
		 */
		String getWhyNotAllowedToAdd();

		void addAs(IRole role);
	}

	/**
	 * Returned by addRecentParticipant to enable, query or retitle one recent link.
	 */
	interface IRecentParticipant extends HasEnabled {
		void setTooltip(String tooltip);
	}
}
