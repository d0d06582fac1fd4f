/*
 * Describes one gap of hidden lines in a text diff and packs a list of such gaps into one string
 * for a server call. The fields are private and final and have no getters, so encodeMulti is the
 * only code that reads a spec.
 */
package com.welvitro.ccollab.datamodel.client.unversioned.impl;

import java.util.ArrayList;
import java.util.List;

/**
 * Which hidden lines of a text diff the client wants shown around conversations: a gap of
 * skipped lines (below the given lines of the newer and the older version) and the lines in it
 * that carry conversations.
 */
public class TextContextSpec
{
	private final int aboveAfterLine;
	private final int aboveBeforeLine;
	private final List<Integer> lines;
	private final int numLinesSkipped;

	public TextContextSpec(int aboveAfterLine, int aboveBeforeLine, List<Integer> lines, int numLinesSkipped)
	{
		this.aboveAfterLine = aboveAfterLine;
		this.aboveBeforeLine = aboveBeforeLine;
		this.lines = lines;
		this.numLinesSkipped = numLinesSkipped;
	}

	/**
	 * Writes the specs as one text for a call to the server: the specs are separated by ';', each
	 * is "aboveAfterLine,aboveBeforeLine,numLinesSkipped,lines" with the lines separated by '.',
	 * for example "10,12,30,15.20;80,82,5,83".
	 */
	public static String encodeMulti(ArrayList<TextContextSpec> specs)
	{
		StringBuilder text = new StringBuilder();
		// An empty list gives an empty string.
		for (int i = 0; i < specs.size(); i++)
		{
			TextContextSpec spec = specs.get(i);
			if (i > 0)
				text.append(';');
			// numLinesSkipped is written third, before the lines, although the constructor takes
			// it last; the order here, not the constructor's, is the format.
			text.append(spec.aboveAfterLine).append(',').append(spec.aboveBeforeLine).append(',')
					.append(spec.numLinesSkipped).append(',');
			// With no lines the spec ends in a bare comma: a spec made with (80, 82, empty list,
			// 5) gives "80,82,5,".
			for (int j = 0; j < spec.lines.size(); j++)
			{
				if (j > 0)
					text.append('.');
				text.append(spec.lines.get(j));
			}
		}
		return text.toString();
	}
}
