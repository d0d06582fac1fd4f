/*
 * Implements BeanUtils' Converter by splitting on ';', then on ':', and setting each named trigger
 * on a fresh ReopenReview.
 */
package com.welvitro.ccollab.datamodel.remotesystem;

import org.apache.commons.beanutils.ConversionException;
import org.apache.commons.beanutils.Converter;

/**
 * Reads a ReopenReview from the text its checkbox group submits: "NAME:true;NAME:false;...".
 * Triggers the text leaves out stay off; an unknown name or a malformed pair is refused.
 */
public class ReopenReviewConverter implements Converter
{
	@SuppressWarnings( { "rawtypes", "unchecked" } )
	public Object convert( Class type, Object value )
	{
		if( value == null )
			return null;
		if( value instanceof ReopenReview )
			return value;
		ReopenReview reopenReview = new ReopenReview();
		for( String pair : value.toString().split( ";" ) )
		{
			// Blank parts are skipped, so "" or a trailing ';' gives all triggers off.
			if( pair.trim().isEmpty() )
				continue;
			String[] nameAndState = pair.split( ":" );
			// split drops trailing empty strings, so "PR_UPDATE:" has one part and is refused, as
			// is "A:B:C".
			if( nameAndState.length != 2 )
				throw new ConversionException( "not a trigger:state pair: " + pair );
			try
			{
				// Names are trimmed but case-sensitive; parseBoolean reads any state but "true" as
				// off, so "COMMENT:yes" turns COMMENT off. A repeated name keeps its last state.
				reopenReview.getProperties().put( ReviewReopenTrigger.valueOf( nameAndState[0].trim() ), Boolean.parseBoolean( nameAndState[1].trim() ) );
			}
			catch( IllegalArgumentException e )
			{
				throw new ConversionException( "unknown trigger: " + nameAndState[0], e );
			}
		}
		return reopenReview;
	}
}
