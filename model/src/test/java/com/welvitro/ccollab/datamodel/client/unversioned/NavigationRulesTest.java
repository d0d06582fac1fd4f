/*
 * Checks the navigation rules behind the review views. QualifiedLocator.getNext picks the nearest
 * locator in a direction from an unsorted list. GroupsList derives ancestors and descendants from
 * group levels, and LocationConverter maps locators to service locations. FileModifications looks
 * up file versions by commit hash or changelist id, and QualifiedLocator.isLocated matches a
 * conversation by its place in a given version.
 */
package com.welvitro.ccollab.datamodel.client.unversioned;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.google.common.collect.Lists;
import com.welvitro.ccollab.datamodel.client.CoordinateLocator;
import com.welvitro.ccollab.datamodel.client.IGroup;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.LineLocator;
import com.welvitro.ccollab.datamodel.client.OverallLocator;
import com.welvitro.ccollab.datamodel.client.UserThreadState;
import com.welvitro.ccollab.datamodel.client.impl.DMComment;
import com.welvitro.ccollab.datamodel.client.impl.DMConversation;
import com.welvitro.ccollab.datamodel.client.impl.DMDefect;
import com.welvitro.ccollab.datamodel.client.impl.DMGroup;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.FileModifications;
import com.welvitro.ccollab.service.api.v7001.data.CoordLocation;
import com.welvitro.ccollab.service.api.v7001.data.LineLocation;
import com.welvitro.ccollab.service.api.v7001.data.ReviewLocation;
import com.welvitro.collections.SortedLists;

class NavigationRulesTest
{
	private static QualifiedLocator line(int number)
	{
		// The same line serves as both locators and the version is fixed at 7, so these qualified
		// locators compare by line number alone.
		return new QualifiedLocator(new LineLocator(number), new LineLocator(number), 7);
	}

	@Test
	void nextLocatorIsTheNearestOneInTheDirectionAndBeforeTheBound()
	{
		List<QualifiedLocator> diffs = Arrays.asList(line(30), line(10), line(20), line(40));
		assertEquals(line(20), QualifiedLocator.getNext(diffs, line(10), null, true));
		assertEquals(line(10), QualifiedLocator.getNext(diffs, line(20), null, false));
		// With no start, forward search gives the lowest line (10) and backward search gives the
		// highest (40).
		assertEquals(line(10), QualifiedLocator.getNext(diffs, null, null, true));
		assertEquals(line(40), QualifiedLocator.getNext(diffs, null, null, false));
		// A conversation at line 25 is nearer than the diff at line 30.
		assertNull(QualifiedLocator.getNext(diffs, line(20), line(25), true));
		assertNull(QualifiedLocator.getNext(diffs, line(40), null, true));

		List<QualifiedLocator> sorted = Arrays.asList(line(10), line(20), line(30));
		// With 20 in the list, the greater-than sublist starts at 20 itself, while the less-than
		// sublist ends at 10.
		assertEquals(Arrays.asList(line(20), line(30)), SortedLists.subListGreaterThan(sorted, line(20)));
		assertEquals(Arrays.asList(line(10)), SortedLists.subListLessThan(sorted, line(20)));
	}

	private static IGroup group(String title)
	{
		return new DMGroup(new DMGroup.InitData(title, title, "", true, true, true, false));
	}

	@Test
	void groupTreeFindsAncestorsAndDescendantsFromLevels()
	{
		IGroup a = group("a"), a1 = group("a1"), a11 = group("a11"), a2 = group("a2"), b = group("b");
		HashMap<IGroup, Integer> levels = new HashMap<IGroup, Integer>();
		levels.put(a, 0);
		levels.put(a1, 1);
		levels.put(a11, 2);
		levels.put(a2, 1);
		levels.put(b, 0);
		// The list is in tree order, with each group's level as its depth.
		GroupsList tree = new GroupsList(new ArrayList<IGroup>(Arrays.asList(a, a1, a11, a2, b)), levels);
		// Ancestors come nearest first: from a11 (level 2), the walk back finds a1 at level 1 and
		// then a at level 0.
		assertEquals(Arrays.asList(a1, a), Lists.newArrayList(tree.getAncestors(a11)));
		assertEquals(Arrays.asList(a), Lists.newArrayList(tree.getAncestors(a2)));
		// Descendants of a are the following entries until the level falls back to 0 at b. a11 has
		// none because the next entry, a2, has level 1, which is not deeper than 2.
		assertEquals(Arrays.asList(a1, a11, a2), Lists.newArrayList(tree.getDescendants(a)));
		assertEquals(Arrays.asList(), Lists.newArrayList(tree.getDescendants(a11)));
		assertEquals(2, tree.getLevel(a11));
	}

	@Test
	void locatorsBecomeServiceLocations()
	{
		// With no version id, a line locator becomes a review-wide ReviewLocation instead of a
		// LineLocation.
		assertEquals(ReviewLocation.class, LocationConverter.convert(5, null, new LineLocator(3)).getClass());
		LineLocation line = (LineLocation) LocationConverter.convert(5, 8, new LineLocator(3));
		assertEquals(3, line.getLineNumber());
		assertEquals(Integer.valueOf(8), line.getVersionID());
		// The coordinate arguments are page, x, y and pin number; the page and y carry over to the
		// service location.
		CoordLocation point = (CoordLocation) LocationConverter.convert(5, 8, new CoordinateLocator(2, 10, 20, 1));
		assertEquals(2, point.getPage());
		assertEquals(20, point.getY());
	}

	@Test
	void fileVersionsAreFoundByCommitHashPrefixOrChangelistId()
	{
		HashMap<String, Integer> byHash = new HashMap<String, Integer>();
		byHash.put("abcdef1234567", 11);
		byHash.put("abcdef1999999", 12);
		byHash.put("1234567abcdef", 13);
		HashMap<Integer, Integer> byId = new HashMap<Integer, Integer>();
		byId.put(4, 14);
		// The first constructor argument (13) is not used by the lookups below.
		FileModifications modifications = new FileModifications(13, byHash, byId);
		assertEquals(Integer.valueOf(11), modifications.getVersionByChangelistHash("abcdef1234567"));
		// A 7-character prefix that only one hash starts with ("1234567") finds that hash's
		// version.
		assertEquals(Integer.valueOf(13), modifications.getVersionByChangelistHash("1234567"));
		// Ambiguous and too short prefixes find nothing.
		assertNull(modifications.getVersionByChangelistHash("abcdef1"));
		assertNull(modifications.getVersionByChangelistHash("abcdef"));
		assertEquals(Integer.valueOf(14), modifications.getVersionByChangelistId(4));
	}

	@Test
	void aClickedPinIsLocatedByTheConversationTheServerNumberedThere()
	{
		// A click on the page selects an unnumbered pin (0); the server stores the pin there as number 1.
		CoordinateLocator clicked = new CoordinateLocator(1, 578, 574, 0), stored = new CoordinateLocator(1, 578, 574, 1);
		HashMap<Integer, ILocator> locators = new HashMap<Integer, ILocator>();
		locators.put(2, stored);
		// The conversation's locators are keyed by version id; here only version 2 has a place.
		DMConversation pin = new DMConversation(9, 9, locators, stored, 2, "md5", true, UserThreadState.NO_COMMENT, new ArrayList<DMComment>(),
				new ArrayList<DMDefect>(), null, null);
		QualifiedLocator selected = new QualifiedLocator(clicked, clicked, 2);
		// The clicked pin has number 0 and the stored pin number 1, yet the selection matches the
		// conversation and compares equal to the stored locator.
		assertTrue(selected.isLocated(pin));
		assertEquals(0, selected.compareTo(new QualifiedLocator(stored, stored, 2)));
	}

	@Test
	void aConversationIsLocatedByItsPlaceInTheVersionOfTheOrigin()
	{
		// Started on page 3 of version 2, the pin is on page 2 of version 1, which a view of both versions takes as its origin.
		CoordinateLocator inTwo = new CoordinateLocator(3, 100, 200, 1), inOne = new CoordinateLocator(2, 100, 200, 1);
		HashMap<Integer, ILocator> locators = new HashMap<Integer, ILocator>();
		locators.put(1, inOne);
		locators.put(2, inTwo);
		// Version 1 holds page 2 and version 2 holds page 3 for the same point.
		DMConversation pin = new DMConversation(9, 9, locators, inTwo, 2, "md5", true, UserThreadState.NO_COMMENT, new ArrayList<DMComment>(),
				new ArrayList<DMDefect>(), null, null);
		// The second argument is checked against the conversation's place in the version named by
		// the third. The conversation is at inOne in version 1, so inTwo in that slot does not
		// match.
		assertTrue(new QualifiedLocator(inTwo, inOne, 1).isLocated(pin));
		assertFalse(new QualifiedLocator(inTwo, inTwo, 1).isLocated(pin));
		// Two pins on a page that version 1 lacks: no place there (overall) tells them apart only with their place in version 2.
		CoordinateLocator other = new CoordinateLocator(3, 300, 400, 2);
		// Version 1 now has only the overall place, and otherLocators starts as a copy of this
		// map.
		locators.put(1, OverallLocator.INSTANCE);
		HashMap<Integer, ILocator> otherLocators = new HashMap<Integer, ILocator>(locators);
		otherLocators.put(2, other);
		DMConversation otherPin = new DMConversation(10, 10, otherLocators, other, 2, "md5", true, UserThreadState.NO_COMMENT,
				new ArrayList<DMComment>(), new ArrayList<DMDefect>(), null, null);
		// Both pins would have the overall place in version 1, so the first argument, the place in
		// version 2, picks otherPin and not pin.
		assertTrue(new QualifiedLocator(other, OverallLocator.INSTANCE, 1).isLocated(otherPin));
		assertFalse(new QualifiedLocator(other, OverallLocator.INSTANCE, 1).isLocated(pin));
		assertFalse(new QualifiedLocator(OverallLocator.INSTANCE, OverallLocator.INSTANCE, 1).isLocated(pin));
	}
}
