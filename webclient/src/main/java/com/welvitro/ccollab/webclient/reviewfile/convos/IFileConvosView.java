/*
 * Splits the conversations area between the view and two listeners. The view holds and draws the
 * conversation widgets and exposes the filter toggles. IFileConvosPresenter maps each conversation
 * to its location, renders its widget and acts on the filter, read and participant choices.
 * IFileConvosToolbarListener carries out the previous and next steps and gets the view's elements
 * through an aggregator.
 */
package com.welvitro.ccollab.webclient.reviewfile.convos;

import com.google.gwt.user.client.ui.HasValue;
import com.google.gwt.user.client.ui.IsWidget;
import com.welvitro.ccollab.datamodel.client.IUser;
import com.welvitro.ccollab.datamodel.client.unversioned.QualifiedLocator;
import com.welvitro.ccollab.webclient.reviewfile.FileConvoState;
import com.welvitro.ccollab.webclient.reviewfile.convos.convo.IFileConvoView;
import com.welvitro.ccollab.webclient.reviewfile.convos.newconvo.INewConvoView;

import java.util.List;
import java.util.Set;

/**
 * The conversations area of the file screen: the file's conversations in location order, the
 * form for a new one, the filter toggles and the buttons stepping from one location to the next.
 *
 * @param <C> the type of the conversations shown
 */
public interface IFileConvosView<C> extends IsWidget
{
	void setPresenter(IFileConvosPresenter<C> presenter);

	void setToolbarListener(IFileConvosToolbarListener listener);

	INewConvoView getNewConvoView();

	void setReviewParticipantList(List<IUser> participantList);

	void addConvos(Iterable<? extends C> convos);

	/**
	 * @return true where the removed conversation was the selected one
	 */
	boolean removeConvo(C convo);

	void renderVisibleConvos();

	/**
	 * Selects the conversation at the locator, scrolling it into view where reveal is set.
	 */
	void selectAndReveal(QualifiedLocator locator, boolean reveal);

	void setWhyNotAllowedToMarkAllRead(String whyNot);

	/**
	 * expandStates is the set of conversation states to show expanded, the same kind of set that
	 * expandConvos takes.
	 */
	void updateConvoToggles(Set<FileConvoState> expandStates);

	/**
	 * The six toggles are filter switches exposed as HasValue of Boolean, so the presenter can
	 * read, set and listen to them.
	 */
	HasValue<Boolean> getOpenDefectsToggle();

	HasValue<Boolean> getFixedDefectsToggle();

	HasValue<Boolean> getExternalDefectsToggle();

	HasValue<Boolean> getCommentsToggle();

	HasValue<Boolean> getUnreadToggle();

	HasValue<Boolean> getAcceptedToggle();

	void shortcutCreateComment();

	void shortcutCreateDefect();

	void enableDocumentAndImageDisplayOptions(boolean enabled);

	void setDefectsLabelPlural(String defectsLabelPlural);

	/**
	 * What the view asks of the conversations it shows.
	 */
	interface IFileConvosPresenter<C>
	{
		QualifiedLocator getLocator(C convo);

		/**
		 * Lets the view match a conversation against a locator without knowing how C stores its
		 * location.
		 */
		boolean isLocated(C convo, QualifiedLocator locator);

		void updateSelectedLocator(QualifiedLocator locator);

		/**
		 * Starts the conversation's own activity and returns its view.
		 */
		IFileConvoView render(C convo);

		String getDebugId(C convo);

		void markAllRead();

		void expandConvos(Set<FileConvoState> expandStates);

		void setToolbarListener(IFileConvosToolbarListener listener);

		void setMarkersVisible(boolean showMarkers);

		/**
		 * @return the id of the user whose conversations are shown, or 0 for everyone's
		 */
		int getSelectedParticipantId();

		/**
		 * Takes 0 to show every participant's conversations again, matching what
		 * getSelectedParticipantId reports.
		 */
		void setSelectedParticipantId(int userId);
	}

	/**
	 * Steps to the previous or next location. The navigation buttons are handed over disabled
	 * before each step; the listener enables them again when it is done.
	 */
	interface IFileConvosToolbarListener
	{
		void onNavigateToPreviousLocation();

		void onNavigateToNextLocation();

		ConvosElementsAggregator getWidgetElements();

		void setWidgetElements(ConvosElementsAggregator aggregator);
	}
}
