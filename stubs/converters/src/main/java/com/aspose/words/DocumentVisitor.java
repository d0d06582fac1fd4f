package com.aspose.words;

/**
 * Stand-in (stubs/converters) for the node visitor of the commercial word-processing library.
 * {@link CompositeNode#accept} calls these in document order; each returns 0 to go on, anything
 * else ends the visit. The visitor may remove or move the nodes it is shown.
 */
public abstract class DocumentVisitor
{
	public int visitFieldStart( FieldStart fieldStart )
	{
		return 0;
	}

	public int visitFieldSeparator( FieldSeparator fieldSeparator )
	{
		return 0;
	}

	public int visitFieldEnd( FieldEnd fieldEnd )
	{
		return 0;
	}

	public int visitRun( Run run )
	{
		return 0;
	}

	public int visitParagraphEnd( Paragraph paragraph )
	{
		return 0;
	}

	public int visitTableStart( Table table )
	{
		return 0;
	}
}
