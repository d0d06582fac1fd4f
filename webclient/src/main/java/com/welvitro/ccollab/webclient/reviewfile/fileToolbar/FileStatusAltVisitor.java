/*
 * Maps each file change type to the alt text for its status icon: only added, deleted, reverted
 * and added-directory get a distinct text, other file changes fall back to "File", and the
 * included and excluded states return null, so callers must accept a null alt.
 */
package com.welvitro.ccollab.webclient.reviewfile.fileToolbar;

import com.welvitro.ccollab.datamodel.client.ChangeType;

/**
 A Visitor of the ChangeType.

 Returns an alt text for file display icon.
 */
public class FileStatusAltVisitor implements ChangeType.IChangeTypeVisitor<String>
{
	public String visitUnknown()
	{
		return "File";
	}

	public String visitModified()
	{
		return "File";
	}

	public String visitAdded()
	{
		return "Added File";
	}

	public String visitDeleted()
	{
		return "Deleted File";
	}

	public String visitBranched()
	{
		return "File";
	}

	public String visitIntegrated()
	{
		return "File";
	}

	public String visitUploaded()
	{
		return "File";
	}

	public String visitReverted()
	{
		return "Reverted File";
	}

	@Override
	public String visitAddedDirectory()
	{
		return "Directory";
	}

	public String visitIncluded()
	{
		// Null rather than text, so setFileStatusAlt may receive null for included or excluded
		// entries.
		return null;
	}

	public String visitExcluded()
	{
		return null;
	}

	public String visitIncludedDirectoryOnly()
	{
		return null;
	}

	public String visitIncludedDirectory()
	{
		return null;
	}

	public String visitExcludedDirectory()
	{
		return null;
	}
}
