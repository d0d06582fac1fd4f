/*
 * Picks the status icon sprite for a file change type, parallel to the alt text visitor: added,
 * deleted, reverted, included and excluded files get their own sprites, an added directory reuses
 * the added-file sprite, other file changes use the plain file sprite, and the three directory
 * include or exclude states return null.
 */
package com.welvitro.ccollab.webclient.reviewfile.fileToolbar;

import com.welvitro.ccollab.datamodel.client.ChangeType;
import com.welvitro.ccollab.datamodel.client.unversioned.ImageSprite;

/**
 A Visitor of the ChangeType.
 <p/>
 Returns an image sprite for file display icon.
 */
public class FileStatusSpriteVisitor implements ChangeType.IChangeTypeVisitor<ImageSprite>
{
	public ImageSprite visitUnknown()
	{
		return ImageSprite.FILE;
	}

	public ImageSprite visitModified()
	{
		return ImageSprite.FILE;
	}

	public ImageSprite visitAdded()
	{
		return ImageSprite.FILE_ADDED;
	}

	public ImageSprite visitDeleted()
	{
		return ImageSprite.FILE_DELETED;
	}

	public ImageSprite visitBranched()
	{
		return ImageSprite.FILE;
	}

	public ImageSprite visitIntegrated()
	{
		return ImageSprite.FILE;
	}

	public ImageSprite visitUploaded()
	{
		return ImageSprite.FILE;
	}

	public ImageSprite visitReverted()
	{
		return ImageSprite.FILE_REVERTED;
	}

	@Override
	public ImageSprite visitAddedDirectory()
	{
		// Shares FILE_ADDED with visitAdded, while the alt text visitor gives "Directory" for this
		// case.
		return ImageSprite.FILE_ADDED;
	}

	public ImageSprite visitIncluded()
	{
		return ImageSprite.FILE_INCLUDED;
	}

	public ImageSprite visitExcluded()
	{
		return ImageSprite.FILE_EXCLUDED;
	}

	public ImageSprite visitIncludedDirectoryOnly()
	{
		// No sprite for directory include states, so setFileStatusSprite may be handed null.
		return null;
	}

	public ImageSprite visitIncludedDirectory()
	{
		return null;
	}

	public ImageSprite visitExcludedDirectory()
	{
		return null;
	}
}
