/*
 * Declares what a changelist view offers its presenter: the summary header, the files table and
 * its columns, annotation and conversation rows, a progress display, participant header cells, and
 * switches that hide or show the table and headers. setPresenter links the view back to
 * ChangelistPresenter. The date-format members supply formatting for the dates the view shows.
 */
package com.welvitro.ccollab.webclient.reviewsummary.materials.changelists;

import com.google.gwt.dom.client.TableCellElement;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.user.client.ui.HTMLPanel;
import com.google.gwt.user.client.ui.HasHTML;
import com.google.gwt.user.client.ui.IsWidget;
import com.welvitro.ccollab.datamodel.client.IReviewParticipant;
import com.welvitro.ccollab.webclient.common.cell.IsCellTable;
import com.welvitro.ccollab.webclient.utils.date.IUserDateTimeFormat;
import com.welvitro.ccollab.webclient.utils.date.UserDateTimeFormat;

import java.util.Collection;
import java.util.Date;

public interface IChangelistView extends IsWidget, IUserDateTimeFormat
{
	//summary description
	void setName(String name);
	void setAuthor(String author);
	void setDate(Date date);
	void setHiddenRevertedFiles(String hiddenRevertedFiles);
	HasHTML getDescription();
	void descriptionChanged();
	void setExternalDiffUrl(String externalDiffUrl);
	
	//table
	void initChangelistTable();
	/**
	 * Annotations are addressed here by int index, but conversation rows below are addressed by a
	 * String annotation id.
	 */
	void refreshTable(SafeHtml annotationsLabels);
	<T> IsCellTable<T> getTable();
	/**
	 * Widths are passed as a float named maxPercentage, and the enum value selects which
	 * files-table column it applies to.
	 */
	void setColumnWidth(ColumnFilesTable column, float maxPercentage);
	void setMaxColumnWidth(ColumnFilesTable column, float maxPercentage);
	void setEmptyText(String text);

	//annotations
	void updateAnnotation(int index, SafeHtml convoWidgetHtml);
	
	//annotation conversations
	void updateConvoRow(String annotationId, SafeHtml html);
	void addNewConvoRow(String id, SafeHtml html);
	
	//progress widget
	void updateProgress(Integer annotationCount, Integer annotationTotal);
	
	//comment widget
	void setNotDetachableReason(String notDetachableReason);
	
	//information about reviewer's status
	void setUserParticipants(Collection<? extends IReviewParticipant> userParticipants);
	void setHeaderPositions(Collection<? extends IReviewParticipant> userParticipants);
	
	void setPresenter(ChangelistPresenter presenter);
	
	void setVisibleHideFilesHeader();
	void setInvisibleHideFilesHeader();
	
	void setHiddenChangelistDescription();
	void setVisibleTable();
	
	UserDateTimeFormat getUserDateTimeFormat();
	
	/**
	 * Gives access to the view's panel, the files header cell, a header cell for each participant,
	 * and the view's debug id.
	 */
	public interface IChangelistViewAccessor
	{
		HTMLPanel getPanel();
		TableCellElement getFilesHeaderCell();
		TableCellElement getParticipantHeaderCell(IReviewParticipant p);
		String getDebugId();
	}
	
	/**
	 * These are the columns of the files table; setColumnWidth and setMaxColumnWidth take one of
	 * these values to pick a column.
	 */
	public enum ColumnFilesTable
	{
		HIDECHECKBOX,
		FILES,
		PARTICIPANTS, 
		LOCATION, 
		ADDED, 
		CHANGED, 
		DELETED, 
		STATUS,
		NOTES
	}
}
