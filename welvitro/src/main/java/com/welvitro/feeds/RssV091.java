/*
 * Writes an RSS 0.91 document for an IFeed into a Writer supplied by the caller: a fixed header,
 * the channel fields, an optional image block, then one item block per feed item. write fetches
 * the items first and then streams everything through writeIfNotNull and writeIfNotZero, which
 * drop absent values instead of writing empty elements. All dates go through one shared
 * SimpleDateFormat that is locked for each call. The writer is neither flushed nor closed here.
 */
package com.welvitro.feeds;

import com.welvitro.html.HtmlWriter;
import com.welvitro.util.UtcDateUtils;

import java.io.IOException;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Generates an RSS version 0.91 feed, which is rather limited.
 */
public class RssV091 implements IXmlOutput
{
	@Override
	public void write( Writer out, IFeed feed, int max ) throws IOException
	{
		// Items are requested before any output, so an exception from getItems leaves the writer
		// untouched.
		IFeedItem[] items = feed.getItems( max );

		out.write( "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" );
		out.write( "<rss version=\"0.91\">\r\n" );
		out.write( "<channel>\r\n" );
		writeIfNotNull( out, "title", feed.getTitle() );
		writeIfNotNull( out, "link", feed.getHomeUrl() );
		writeIfNotNull( out, "description", feed.getDescription() );
		writeIfNotNull( out, "copyright", feed.getCopyright() );
		writeIfNotNull( out, "webMaster", feed.getContactEmail() );
		writeIfNotZero( out, "ttl", feed.getCacheableMinutes() );
		// The build date is stamped at write time from UtcDateUtils.UTC() rather than taken from
		// the feed.
		out.write( "<lastBuildDate>" + getFormattedDate( UtcDateUtils.UTC() ) + "</lastBuildDate>\r\n" );
		out.write( "<language>en-us</language>\r\n" );
		out.write( "<generator>Smart Bear RSS Generator</generator>\r\n" );
		writeImage( out, feed.getImage() );

		for( int i = 0; i < items.length; i++ )
		{
			out.write( "<item>\r\n" );
			writeIfNotNull( out, "title", items[ i ].getTitle() );
			writeIfNotNull( out, "description", items[ i ].getDescription() );
			writeIfNotNull( out, "link", items[ i ].getUrl() );
			writeIfNotNull( out, "guid", items[ i ].getGuid() );
			// A null item date makes getFormattedDate return null, so the pubDate element is left
			// out.
			writeIfNotNull( out, "pubDate", getFormattedDate( items[ i ].getDate() ) );
			// The author element is written as the email followed by the name in parentheses, and
			// only when an email exists.
			if( items[ i ].getAuthorEmail() != null )
			{
				writeIfNotNull( out, "author",
										 items[ i ].getAuthorEmail() + " (" + items[ i ].getAuthorName() + ")" );
			}
			out.write( "</item>\r\n" );
		}
		
		out.write( "</channel>\r\n" );
		out.write( "</rss>" );
	}

	private static void writeImage( Writer out, IFeedImage image ) throws IOException
	{
		if( image == null )
			return;

		out.write( "<image>\r\n" );
		writeIfNotNull( out, "title", image.getTitle() );
		writeIfNotNull( out, "description", image.getDescription() );
		writeIfNotNull( out, "url", image.getImageUrl() );
		writeIfNotNull( out, "link", image.getLinkUrl() );
		writeIfNotZero( out, "width", image.getWidth() );
		writeIfNotZero( out, "height", image.getHeight() );
		out.write( "</image>\r\n" );
	}


	/**
	 * A null value drops the whole element; the value is XML-escaped, but the tag name is written
	 * as given.
	 */
	private static void writeIfNotNull( Writer out, String tag, String data ) throws IOException
	{
		if( data == null )
			return;

		out.write( "<" + tag + ">" );
		out.write( HtmlWriter.xmlEncode( data ) );
		out.write( "</" + tag + ">\r\n" );
	}

	/**
	 * Zero counts as unset, so a ttl, width or height of 0 produces no element; negative values
	 * are still written.
	 */
	private static void writeIfNotZero( Writer out, String tag, int value ) throws IOException
	{
		if( value == 0 )
			return;

		out.write( "<" + tag + ">" );
		out.write( String.valueOf( value ) );
		out.write( "</" + tag + ">\r\n" );
	}


	// RSS uses the RFC:822 standard for date encoding
	private static final DateFormat RSS_DATE_FORMAT = new SimpleDateFormat( "EEE, dd MMM yyyy HH:mm:ss Z", Locale.US );

	/**
	 * Locale.US keeps day and month names in English whatever the default locale is; the Z pattern
	 * gives a numeric offset such as +0000 in the JVM's default time zone, because no zone is set
	 * on the formatter.
	 */
	private static String getFormattedDate( Date when )
	{
		if( when == null )
			return null;

		// SimpleDateFormat holds mutable state while formatting, so the shared static instance
		// must be locked around each call.
		synchronized( RSS_DATE_FORMAT )
		{
			return RSS_DATE_FORMAT.format( when );
		}
	}

}
