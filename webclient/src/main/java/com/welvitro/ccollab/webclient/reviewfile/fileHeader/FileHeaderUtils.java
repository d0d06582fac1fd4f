/*
 * Maps file header state to CSS class strings. The change type selects a version icon colour
 * class, and the local and checked flags select a Font Awesome circle or square icon, with or
 * without a check. VERSION_ICON_HTML is a span template that takes one of these class strings.
 */
package com.welvitro.ccollab.webclient.reviewfile.fileHeader;

import com.welvitro.ccollab.datamodel.client.ChangeType;

public class FileHeaderUtils
{
	public static String getChangeTypeClass(ChangeType fileState)
	{
		// ADDED and DELETED get their own classes; every other change type, including null, gets
		// the modified class.
		if (fileState == ChangeType.ADDED)
			return VERSION_ADDED_CLASS;
		else if (fileState == ChangeType.DELETED)
			return VERSION_DELETED_CLASS;
		else
			return VERSION_MODIFIED_CLASS;
	}

	public static final String CHECK_SQUARE_ICON_CLASS = "fa fa-check-square";
	public static final String CHECK_CIRCLE_ICON_CLASS = "fa fa-check-circle";
	public static final String SQUARE_ICON_CLASS = "fa fa-square";
	public static final String CIRCLE_ICON_CLASS = "fa fa-circle";

	private static final String VERSION_ADDED_CLASS = "versionIconAdded";
	private static final String VERSION_DELETED_CLASS = "versionIconDeleted";
	private static final String VERSION_MODIFIED_CLASS = "versionIconModified";
	public static final String VERSION_ICON_CLASS = "versionIcon";

	/**
	 * Format template whose %s receives the icon class string; aria-hidden keeps the icon from
	 * being read by screen readers.
	 */
	public static final String VERSION_ICON_HTML = "<span aria-hidden=\"true\" class=\"%s\" ></span>";

	public static String getIconType(boolean isLocal, boolean isChecked)
	{
		String type;
		// Local items use circles and other items use squares, and checked adds the check mark;
		// for example, local and checked gives "fa fa-check-circle", while not local and unchecked
		// gives "fa fa-square".
		if (isLocal)
			if (isChecked)
				type = CHECK_CIRCLE_ICON_CLASS;
			else
				type = CIRCLE_ICON_CLASS;
		else
		if (isChecked)
			type = CHECK_SQUARE_ICON_CLASS;
		else
			type = SQUARE_ICON_CLASS;

		return type;

	}
}
