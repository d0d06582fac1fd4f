/*
 * Turns source lines into HTML markup. Each line's slice of a coloring recipe is extended with
 * entity escapes, tab expansion and, when wrapStops is positive, optional wrap points. The recipe
 * is then applied to the raw text through HtmlContentEncoder. getFullMarkup handles a single line.
 * getFullMarkupPair handles a before/after pair: it first marks the intraline differences in both
 * recipes, then runs the same steps on each side and returns {previous, current}.
 */
package com.welvitro.ccollab.html;

import com.welvitro.encoders.HtmlContentEncoder;
import com.welvitro.filetypes.ParsePoint;
import com.welvitro.filetypes.coloring.IContentSource;
import com.welvitro.text.SgmlStringReplacerRecipe;

/**
 * Various HTML-related code and markup strings helper functions
 * 
 */
public class CodeMarkupUtils {
	
	public static String getFullMarkup(SgmlStringReplacerRecipe colorer,
			                           ParsePoint ppLine,
			                           IContentSource content,
			                           int tabStops, int wrapStops, String wrapLineInsert )
	{
		String text;
		SgmlStringReplacerRecipe config;
		if (ppLine != null)
		{
			text = content.getContent(ppLine.start, ppLine.end);
			// The recipe slice runs to end+1 while the text is read from start to end, so keep the
			// two bounds in step if either changes.
			config = colorer.getSubSgmlRecipe(ppLine.start, ppLine.end+1);
		}
		else {
			// A null line renders as a single space with no coloring, whereas getFullMarkupPair
			// uses an empty string for a missing side.
			text = " ";
			config = new SgmlStringReplacerRecipe();
		}
		// Each added entry is computed against the same unescaped text, and doReplacement applies
		// all of them in one pass.
		SgmlStringReplacerRecipe.addSgmlEntityReplacements(config, text);
		SgmlStringReplacerRecipe.addExpandedTabsAndSpaces(config, text, tabStops);
		// A wrapStops of zero or less adds no wrap points.
		if (wrapStops > 0) 
			SgmlStringReplacerRecipe.addOptionalWordWraps(config, text, wrapLineInsert, wrapStops);
		return config.doReplacement(text, HtmlContentEncoder.INSTANCE);
	}

	public static  String[] getFullMarkupPair(SgmlStringReplacerRecipe prevColor, SgmlStringReplacerRecipe currColor,
			                                  ParsePoint  beforeLine, ParsePoint  afterLine,
			                                  IContentSource  beforeContent, IContentSource  afterContent,
			                                  int tabStops, int wrapStops, String wrapLineInsert )
	{
		String[] result = new String[2];
		String currText;
		SgmlStringReplacerRecipe currConfig;
		// A missing after-line gives empty text and an empty recipe, so the diff step compares
		// against "".
		if (afterLine != null)
		{
			currText = afterContent.getContent(afterLine.start, afterLine.end);
			currConfig = currColor.getSubSgmlRecipe(afterLine.start, afterLine.end+1);
		}
		else {
			currText = "";
			currConfig = new SgmlStringReplacerRecipe();
		}
		
		String prevText;
		SgmlStringReplacerRecipe prevConfig;
		if (beforeLine != null)
		{
			prevText = beforeContent.getContent(beforeLine.start, beforeLine.end);
			prevConfig = prevColor.getSubSgmlRecipe(beforeLine.start, beforeLine.end+1);			                                                     
		}
		else {
			prevText = "";
			prevConfig = new SgmlStringReplacerRecipe();
		}		
		// Mark the intraline differences between the previous and the current line
		IntralineDiffHighlight.addDiffDecoration(
				prevText, currText, prevConfig, currConfig);
		
		// Diff decorations are already present in both recipes at this point; escaping, tab and
		// wrap entries follow, using the same tabStops and wrapStops on each side.
		SgmlStringReplacerRecipe.addSgmlEntityReplacements(currConfig, currText);
		SgmlStringReplacerRecipe.addExpandedTabsAndSpaces(currConfig, currText, tabStops);
		if (wrapStops > 0)	SgmlStringReplacerRecipe.addOptionalWordWraps(currConfig, currText, wrapLineInsert, wrapStops);
		
		SgmlStringReplacerRecipe.addSgmlEntityReplacements(prevConfig, prevText);
		SgmlStringReplacerRecipe.addExpandedTabsAndSpaces(prevConfig, prevText, tabStops);
		if (wrapStops > 0)	SgmlStringReplacerRecipe.addOptionalWordWraps(prevConfig, prevText, wrapLineInsert, wrapStops);
		
		// Index 0 holds the before side and index 1 the after side.
		result[0] = prevConfig.doReplacement(prevText, HtmlContentEncoder.INSTANCE);
		result[1] = currConfig.doReplacement(currText, HtmlContentEncoder.INSTANCE);
		return result;
		 
	}
}
