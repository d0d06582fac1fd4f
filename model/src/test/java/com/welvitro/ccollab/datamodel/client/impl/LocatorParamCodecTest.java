/*
 * Checks that each locator kind encodes to URL-safe parameter text and decodes back equal, that
 * malformed text throws IllegalArgumentException, and how compareTo orders locators. The encoder
 * and decoder are static methods of LocatorParamCodec, so the tests need no state.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.welvitro.ccollab.datamodel.client.AnnotationLocator;
import com.welvitro.ccollab.datamodel.client.CellLocator;
import com.welvitro.ccollab.datamodel.client.CoordinateLocator;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.LabelLocator;
import com.welvitro.ccollab.datamodel.client.LineLocator;
import com.welvitro.ccollab.datamodel.client.OverallLocator;

class LocatorParamCodecTest
{
	@Test
	void everyKindOfLocatorSurvivesTheRoundTripAsUrlSafeText()
	{
		// The cell and label texts hold spaces, quotes, '%', '~', '/' and non-ASCII characters,
		// which the encoder must escape and the decoder must restore exactly.
		ILocator[] locators = { OverallLocator.INSTANCE, AnnotationLocator.INSTANCE, new LineLocator(12), new CoordinateLocator(2, 100, -4, 3),
				new CellLocator("Q3 'sales' ~ 100%", 2, 5), new LabelLocator("Bloc/k \u00e9\u4e2d\"x\"") };
		for (ILocator locator : locators)
		{
			String param = LocatorParamCodec.encodeParam(locator);
			// Only letters, digits and "%~._-" may appear, so every other character must be
			// escaped.
			assertTrue(param.matches("[A-Za-z0-9%~._-]+"), param);
			assertEquals(locator, LocatorParamCodec.decodeParam(param));
		}
		// The two single-instance locators decode to the same object, so identity comparison of
		// them keeps working after a round trip.
		assertSame(OverallLocator.INSTANCE, LocatorParamCodec.decodeParam("O"));
		assertSame(AnnotationLocator.INSTANCE, LocatorParamCodec.decodeParam("A"));
		assertEquals("L12", LocatorParamCodec.encodeParam(new LineLocator(12)));
	}

	@Test
	void malformedParametersAreRejected()
	{
		// The rejected inputs are empty text, an unknown kind letter, a missing or non-numeric
		// number, the wrong count of fields, a broken escape, and extra text after a single-letter
		// kind.
		for (String param : new String[] { "", "Z1", "L", "Lx", "P1~2~3", "C%4", "O5", "A~" })
			assertThrows(IllegalArgumentException.class, () -> LocatorParamCodec.decodeParam(param), param);
	}

	@Test
	void locatorsSortByTypeThenByPlace()
	{
		// The kind is compared first: Overall sorts before Line, and Label before Annotation,
		// whatever the places are.
		assertTrue(OverallLocator.INSTANCE.compareTo(new LineLocator(1)) < 0);
		assertTrue(new LabelLocator("x").compareTo(AnnotationLocator.INSTANCE) < 0);
		assertTrue(new LineLocator(2).compareTo(new LineLocator(10)) < 0);
		// Both pins are on page 1, and x values of 50 against 5 would sort the other way, so a
		// later field decides first.
		assertTrue(new CoordinateLocator(1, 50, 10, 1).compareTo(new CoordinateLocator(1, 5, 20, 2)) < 0);
		// The third argument (the row) is compared before the second (the column): row 1 sorts
		// before row 2 even though column 9 is larger than column 1.
		assertTrue(new CellLocator("A", 9, 1).compareTo(new CellLocator("A", 1, 2)) < 0);
		CoordinateLocator pin = new CoordinateLocator(1, 2, 3, 4);
		// The id is left out of equality, so a stored pin equals a new locator at the same place.
		pin.setId(99);
		assertEquals(new CoordinateLocator(1, 2, 3, 4), pin);
	}
}
