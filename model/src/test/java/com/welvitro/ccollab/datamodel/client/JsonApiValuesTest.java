/*
 * Two checks of client model values read from API data: every custom field ordering survives a
 * round trip through its text, with padded, null, empty and unknown text also handled, and an
 * action item built with null materials yields empty collections once initialised after
 * deserialising.
 */
package com.welvitro.ccollab.datamodel.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.Test;

import com.welvitro.ccollab.datamodel.client.impl.DMClientActionItem;

class JsonApiValuesTest
{
	@Test
	void customFieldOrderingIsReadBackFromTheTextTheApiSends()
	{
		for (CustomFieldOrderingType type : CustomFieldOrderingType.values())
			assertEquals(type, CustomFieldOrderingType.fromStringValue(type.toString()));
		// Text with spaces around it still maps to its constant, while null and empty text both
		// read as NONE and unknown text throws.
		assertEquals(CustomFieldOrderingType.DESCENDING, CustomFieldOrderingType.fromStringValue(" descending "));
		assertEquals(CustomFieldOrderingType.NONE, CustomFieldOrderingType.fromStringValue(null));
		assertEquals(CustomFieldOrderingType.NONE, CustomFieldOrderingType.fromStringValue(""));
		assertThrows(IllegalArgumentException.class, () -> CustomFieldOrderingType.fromStringValue("random"));
	}

	@Test
	void anActionItemWithoutClientMaterialsHasAnEmptyList()
	{
		DMClientActionItem item = new DMClientActionItem(7, null, true, "go", "Review 7", "Finish", "me", "Author", null,
				null, new Date(0), new Date(0), null, null);
		// The assertions come only after initAfterDeserialize, the step expected to put empty
		// collections where the constructor was given nulls.
		item.initAfterDeserialize();
		assertNotNull(item.getClientScmMaterials());
		assertTrue(item.getClientScmMaterials().isEmpty());
		assertTrue(item.getCustomFieldMap().isEmpty());
	}
}
