/*
 * Pins how ProseJoiner.AND appends items after a builder's existing text, with commas between them
 * and "and" before the last.
 */
package com.welvitro.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class ProseJoinerTest
{
	@Test
	void listsItemsAsASentenceDoes()
	{
		// An empty list appends nothing, and a single item appends with no separator.
		assertEquals("", ProseJoiner.AND.appendTo(new StringBuilder(), Collections.emptyList()).toString());
		assertEquals("a", ProseJoiner.AND.appendTo(new StringBuilder(), Arrays.asList("a")).toString());
		assertEquals("Emails a and b", ProseJoiner.AND.appendTo(new StringBuilder("Emails "), Arrays.asList("a", "b")).toString());
		assertEquals("a, b and c", ProseJoiner.AND.appendTo(new StringBuilder(), Arrays.asList("a", "b", "c")).toString());
	}
}
