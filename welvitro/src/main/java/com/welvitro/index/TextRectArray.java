/*
 * Fills a list of TextRect objects from a binary stream, one record per rectangle, and appends
 * them after whatever the list already holds.
 */
package com.welvitro.index;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * The text rectangles of one page, in reading order.
 */
public class TextRectArray extends ArrayList<TextRect>
{
	/**
	 * Appends the rectangles stored in the stream: a big-endian int count, then for each rectangle
	 * its text (modified UTF-8, as DataOutput.writeUTF writes it) and four floats x, y, width,
	 * height.
	 */
	public void readFrom( InputStream input ) throws IOException
	{
		DataInputStream data = new DataInputStream( input );
		int count = data.readInt();
		// A negative count can only come from a corrupt stream; without this check the loop would
		// quietly read nothing.
		if( count < 0 )
			throw new IOException( "Negative text rectangle count " + count );
		for( int i = 0; i < count; i++ )
		{
			String text = data.readUTF();
			// Java evaluates arguments left to right, so the four floats are taken as x, y, width
			// and height in stream order.
			add( new TextRect( text, data.readFloat(), data.readFloat(), data.readFloat(), data.readFloat() ) );
		}
	}
}
