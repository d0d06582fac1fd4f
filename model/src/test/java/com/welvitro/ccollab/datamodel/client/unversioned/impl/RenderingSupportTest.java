/*
 * Tests small rendering helpers. UnknownHtmlElementBuilder builds sibling elements with no
 * enclosing element. AbstractWorksheetPresenter.promote carries a cell through row insertions and
 * deletions. AbstractChangelistPresenter builds and parses the ids of table rows.
 */
package com.welvitro.ccollab.datamodel.client.unversioned.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.google.gwt.dom.builder.shared.HtmlBuilderFactory;
import com.welvitro.ccollab.datamodel.client.CellLocator;
import com.welvitro.diffs.Diff;

class RenderingSupportTest
{
	@Test
	void siblingElementsAreBuiltWithoutTheWrapper()
	{
		// The builder takes several top-level elements, and asSafeHtml joins them with no wrapper;
		// the text "<1>" comes out escaped.
		UnknownHtmlElementBuilder builder = UnknownHtmlElementBuilder.create(HtmlBuilderFactory.get());
		builder.startDiv().className("pin").text("<1>");
		builder.endDiv();
		builder.startDiv().className("pin");
		builder.endDiv();
		assertEquals("<div class=\"pin\">&lt;1&gt;</div><div class=\"pin\"></div>", builder.asSafeHtml().asString());
	}

	@Test
	void cellsMoveWithInsertedAndDeletedRows()
	{
		// Two rows inserted before row 5, rows 10 and 11 deleted.
		Diff insertion = new Diff(5, 0, 5, 2);
		// The Diff arguments are old start, old length, new start and new length; this deletion
		// removes old rows 10 and 11, which become row 12 after the two inserted rows.
		Diff deletion = new Diff(10, 2, 12, 0);
		// Row 3 comes before the insertion at row 5, so it stays.
		assertEquals(new CellLocator("S", 1, 3), AbstractWorksheetPresenter.promote(new CellLocator("S", 1, 3), 5,
				Arrays.asList(insertion, deletion)));
		// Row 7 follows the insertion, so it moves down by 2 to row 9.
		assertEquals(new CellLocator("S", 1, 9), AbstractWorksheetPresenter.promote(new CellLocator("S", 1, 7), 5,
				Arrays.asList(insertion, deletion)));
		// Row 11 was deleted, so the cell lands on row 12, where the deletion sits in the new
		// rows.
		assertEquals(new CellLocator("S", 4, 12), AbstractWorksheetPresenter.promote(new CellLocator("S", 9, 11), 5,
				Arrays.asList(insertion, deletion)));
		// Row 13 follows both changes: +2 for the insertion and -2 for the deletion leave it at
		// 13.
		assertEquals(new CellLocator("S", 0, 13), AbstractWorksheetPresenter.promote(new CellLocator("S", 0, 13), 5,
				Arrays.asList(insertion, deletion)));
	}

	@Test
	void rowIdsOfTheChangelistTableRoundTrip()
	{
		// The id is parsed from the "fileVersion-" prefix; a row id with any other prefix throws
		// IllegalArgumentException.
		assertEquals(42, AbstractChangelistPresenter.getLatestFileVersionId("fileVersion-42"));
		assertEquals("overallConvo-42", AbstractChangelistPresenter.getOverallConvoTrId(42));
		assertThrows(IllegalArgumentException.class, () -> AbstractChangelistPresenter.getLatestFileVersionId("row-42"));
	}
}
