/*
 * Adds nothing to CommentContainerCleaner; the type only names the use.
 */
package com.welvitro.ccollab.gwt.safehtml.containercleaner;

/**
 * Cleans the text or external name of a defect. Defect texts come from the same rich text editor as
 * comments and are cleaned the same way.
 */
public class DefectContainerCleaner extends CommentContainerCleaner
{
	public DefectContainerCleaner(String text)
	{
		super(text);
	}
}
