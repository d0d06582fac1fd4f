/*
 * Lists the locator kinds in a fixed order that the locator classes use as their first sort key,
 * so reordering the constants changes how locators sort. Each kind carries a stored one-character
 * code and a display name.
 */
package com.welvitro.ccollab.datamodel.client;

/**
 * The kinds of places in a file that a conversation can be attached to. Each kind has a
 * one-character code, which the database stores.
 */
public enum LocatorType
{
	/** The file as a whole, or the review as a whole. */
	OVERALL('O', "Overall"),
	/** A line of a text file. */
	LINE('L', "Line"),
	/** A point on a page of a document or image. */
	COORDINATE('P', "Coordinate"),
	/** A cell of a spreadsheet. */
	CELL('C', "Cell"),
	/** A named place, such as an element of a model. */
	LABEL('T', "Label"),
	/** The annotation of a file, which its author writes for the reviewers. */
	ANNOTATION('A', "Annotation");

	private final char code;
	private final String displayName;

	private LocatorType(char code, String displayName)
	{
		this.code = code;
		this.displayName = displayName;
	}

	public char getCode()
	{
		return code;
	}

	public String getDisplayName()
	{
		return displayName;
	}

	/** The type with the given code; an unknown code is an {@link IllegalArgumentException}. */
	public static LocatorType getFromCode(char code)
	{
		// A linear scan over the six constants. The codes are distinct, so at most one matches;
		// for example, getFromCode('L') returns LINE.
		for (LocatorType type : values())
			if (type.code == code)
				return type;
		throw new IllegalArgumentException("Unknown locator type code: " + code);
	}
}
