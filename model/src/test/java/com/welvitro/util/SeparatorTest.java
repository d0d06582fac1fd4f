/*
 * Appending a Separator uses its toString, which gives nothing the first time and the separator
 * text afterwards, so no comma leads the list.
 */
package com.welvitro.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SeparatorTest
{
	@Test
	void separatesEveryItemButTheFirst()
	{
		Separator comma = new Separator(", ");
		StringBuilder list = new StringBuilder();
		for (String item : new String[] { "a", "b", "c" })
			list.append(comma).append(item);
		assertEquals("a, b, c", list.toString());
	}
}
