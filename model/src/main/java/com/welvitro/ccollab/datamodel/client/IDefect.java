package com.welvitro.ccollab.datamodel.client;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

import com.welvitro.ccollab.datamodel.client.listener.IDefectListener;

/**
 * A defect found in a review.
 */
public interface IDefect extends ICustomFieldTarget
{
	int getId();

	String getText();

	DefectState getState();

	/** The name of the issue in an outside tracker, once the defect is tracked there. */
	String getExternalName();

	IContributor getCreator();

	Date getCreationDate();

	HashMap<Integer, HashSet<String>> getCustomFieldValues();

	String getWhyNotAllowedToFix();

	String getWhyNotAllowedToModify();

	String getWhyNotAllowedToDelete();

	void addDefectListener(IDefectListener listener);

	void removeDefectListener(IDefectListener listener);
}
