/*
 * Keeps one on/off flag per ReviewReopenTrigger and writes them out in the text form
 * ReopenReviewConverter reads back.
 */
package com.welvitro.ccollab.datamodel.remotesystem;

import java.util.EnumMap;
import java.util.Map;

/**
 * Which pull-request events reopen a completed review (a remote system's setting). Written as
 * text it is "NAME:true;NAME:false;..." (ReopenReviewConverter reads it).
 */
public class ReopenReview implements MultipleOptions
{
	/**
	 * EnumMap iterates in declaration order, so toString and the forms list PR_UPDATE, COMMENT and
	 * COMMIT_COMMENT in that order.
	 */
	private final Map<ReviewReopenTrigger, Boolean> properties = new EnumMap<ReviewReopenTrigger, Boolean>( ReviewReopenTrigger.class );

	/** All triggers off. */
	public ReopenReview()
	{
		for( ReviewReopenTrigger trigger : ReviewReopenTrigger.values() )
			properties.put( trigger, false );
	}

	public Map<ReviewReopenTrigger, Boolean> getProperties()
	{
		// Returns the live map; the converter sets triggers by writing into it.
		return properties;
	}

	@Override
	public String toString()
	{
		StringBuilder text = new StringBuilder();
		for( Map.Entry<ReviewReopenTrigger, Boolean> entry : properties.entrySet() )
		{
			if( text.length() > 0 )
				text.append( ';' );
			// A new instance writes "PR_UPDATE:false;COMMENT:false;COMMIT_COMMENT:false".
			text.append( entry.getKey().getName() ).append( ':' ).append( entry.getValue() );
		}
		return text.toString();
	}
}
