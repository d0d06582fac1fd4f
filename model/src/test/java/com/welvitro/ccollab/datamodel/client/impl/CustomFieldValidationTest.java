/*
 * Checks how custom fields validate a proposed set of values through getErrorMessage, which
 * returns null when the value is accepted and otherwise a message. Each test builds one field of a
 * different kind: required text, text with a length range and pattern, single selection, multi
 * selection, and tree selection. Each test then compares the message for accepted values and for
 * values that break each rule.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.welvitro.ccollab.datamodel.client.CustomFieldModifyRole;
import com.welvitro.ccollab.datamodel.client.ICustomFieldTreeSelection.ICustomFieldTreeSelectionNode;
import com.welvitro.ccollab.datamodel.client.Phase;

class CustomFieldValidationTest
{
	/**
	 * Builds the candidate value as an insertion-ordered set, so a multi-item value keeps its
	 * order in messages and equality checks; repeated items collapse into one.
	 */
	private static Set<String> value(String... items)
	{
		return new LinkedHashSet<String>(Arrays.asList(items));
	}

	/**
	 * One shared empty phase set is passed for both phase arguments of every field constructor.
	 */
	private static final HashSet<Phase> NONE = new HashSet<Phase>();

	@Test
	void anEmptyValueIsAnErrorOnlyWhenAValueIsRequiredNow()
	{
		// The fourth argument makes the field required; the length limits of 0 and 0 and the null
		// pattern leave no other rule that could fire.
		DMCustomFieldString required = new DMCustomFieldString(1, "Ticket", "", true, CustomFieldModifyRole.ANY, NONE,
				NONE, false, "", 0, 0, null);
		// A single space counts as empty, so a blank value of a required field fails when either
		// of the two flags is true and passes only when both are false.
		assertTrue(DMCustomField.isEmptyValueErrorMessage(required.getErrorMessage(value(" "), false, true)));
		assertNull(required.getErrorMessage(Collections.<String>emptySet(), false, false));
		assertTrue(DMCustomField.isEmptyValueErrorMessage(required.getErrorMessage(null, true, false)));
	}

	@Test
	void textsKeepTheirLengthLimitsAndForm()
	{
		// The minimum length is 3 and the maximum is 8: "A1" has 2 characters and "ABCD-1234" has
		// 9, so each breaks one bound.
		DMCustomFieldString ticket = new DMCustomFieldString(1, "Ticket", "", false, CustomFieldModifyRole.ANY, NONE,
				NONE, false, "", 3, 8, "[A-Z]+-[0-9]+");
		assertNull(ticket.getErrorMessage(value("ABC-12"), false, true));
		assertEquals("The value must have at least 3 characters.", ticket.getErrorMessage(value("A1"), false, true));
		assertEquals("The value may have at most 8 characters.", ticket.getErrorMessage(value("ABCD-1234"), false, true));
		// "x ABC-12" has 8 characters, so it passes the length check, and it contains a match. It
		// still fails, so the pattern must match the whole value.
		assertEquals("The value does not have the required form.", ticket.getErrorMessage(value("x ABC-12"), false, true));
		assertEquals("[A-Z]+-[0-9]+", ticket.getValidator().pattern());
	}

	@Test
	void selectionsAcceptOnlyTheirItems()
	{
		DMCustomFieldSelection severity = new DMCustomFieldSelection(2, "Severity", "", false, CustomFieldModifyRole.ANY,
				NONE, NONE, false, "Minor", Arrays.asList("Minor", "Major"));
		assertNull(severity.getErrorMessage(value("Major"), false, true));
		// A single selection rejects two chosen items before it checks whether each one is an
		// allowed item.
		assertEquals("Only one value may be chosen.", severity.getErrorMessage(value("Minor", "Major"), false, true));

		DMCustomFieldMultiSelection platforms = new DMCustomFieldMultiSelection(3, "Platforms", "", false,
				CustomFieldModifyRole.ANY, NONE, NONE, false, Arrays.asList("Linux", "Mac"));
		// Only the unknown item is quoted in the message, and it stays on the field as an invalid
		// item after the check; the test calls resetItems before the next check.
		assertEquals("Not values of this field: 'BeOS'.", platforms.getErrorMessage(value("Linux", "BeOS"), false, true));
		assertEquals(value("BeOS"), platforms.getInvalidItems());
		platforms.resetItems();
		assertNull(platforms.getErrorMessage(value("Mac"), false, true));
	}

	@Test
	void treeValuesArePathsToLeaves()
	{
		// The field name and each item use '|' between levels. The root's children come in
		// first-seen order, so Web comes before Desktop and Login before Search.
		DMCustomFieldTreeSelection area = new DMCustomFieldTreeSelection(4, "Product|Area", "", false,
				CustomFieldModifyRole.ANY, NONE, NONE, false, null, Arrays.asList("Web|Login", "Web|Search", "Desktop|Setup"));
		ICustomFieldTreeSelectionNode root = area.getRoot();
		assertEquals(2, root.getChildren().size());
		assertEquals("Search", root.getChildren().get(0).getChildren().get(1).getValue());
		assertNull(area.getErrorMessage(value("Web|Login"), false, true));
		// "Web" stops at an inner node, so it gets the every-level message. "Web|Setup" names
		// existing level values, but no leaf has that path, so it is rejected as a whole.
		assertEquals("Choose a value at every level.", area.getErrorMessage(value("Web"), false, true));
		assertEquals("'Web|Setup' is not one of the values of this field.", area.getErrorMessage(value("Web|Setup"), false, true));
	}
}
