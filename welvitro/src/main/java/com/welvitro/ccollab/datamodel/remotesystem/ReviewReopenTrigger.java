/*
 * Names each reopen trigger and describes it for its checkbox.
 */
package com.welvitro.ccollab.datamodel.remotesystem;

/**
 * Events of a pull request that reopen its completed review.
 */
public enum ReviewReopenTrigger implements MultipleOptionsContainerItem
{
	PR_UPDATE( "The pull request is updated with new commits" ),
	COMMENT( "A comment is added to the pull request" ),
	COMMIT_COMMENT( "A comment is added to a commit of the pull request" );

	private final String description;

	ReviewReopenTrigger( String description )
	{
		this.description = description;
	}

	/**
	 * Returns the constant's name, which ReopenReview writes and the converter reads with valueOf,
	 * so renaming a constant breaks text already stored.
	 */
	public String getName()
	{
		return name();
	}

	public String getDescription()
	{
		return description;
	}
}
