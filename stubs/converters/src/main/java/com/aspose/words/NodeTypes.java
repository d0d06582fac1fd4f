package com.aspose.words;

/**
 * The node kinds of the word-processing stand-in (stubs/converters), as getNodeType and
 * getChildNodes number them.
 */
final class NodeTypes
{
	static final int TABLE = 5;
	static final int PARAGRAPH = 8;
	static final int RUN = 21;
	static final int FIELD_START = 22;
	static final int FIELD_SEPARATOR = 23;
	static final int FIELD_END = 24;
	/** Text deleted while changes were tracked (w:del). */
	static final int TRACKED_DELETION = 19;

	private NodeTypes()
	{
	}
}
