/*
 * Checks how DMScmMaterials orders its changelists and how merge brings in a newer copy. Merge
 * does not change listeners directly: it fills a list of IUpdate objects, and listeners hear of
 * additions and deletions only when the caller runs them in order. The helpers build changelists
 * keyed by their single id and materials with an optional consolidated changelist.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.welvitro.ccollab.datamodel.client.IReviewSummaryChange;
import com.welvitro.ccollab.datamodel.client.IReviewSummaryChangelist;
import com.welvitro.ccollab.datamodel.client.IScmMaterials;
import com.welvitro.ccollab.datamodel.client.ScmConsolidationMethod;
import com.welvitro.ccollab.datamodel.client.listener.IScmMaterialsListener;

class ScmMaterialsTest
{
	@Test
	void theConsolidatedChangelistComesFirstThenTheOthersById()
	{
		// The consolidated changelist covers ids 5 and 2, but only 5 is in the consolidated id
		// set.
		DMReviewSummaryChangelist all = changelist("all", 5, 2);
		DMScmMaterials materials = materials(all, new HashSet<Integer>(Arrays.asList(5)), changelist("a", 5),
				changelist("b", 9), changelist("c", 2));
		// Changelist "a" (id 5) is left out because its id is consolidated. "c" (id 2) stays even
		// though the consolidated changelist lists it, and the rest sort by id, 2 before 9.
		assertEquals(Arrays.asList("all", "c", "b"), names(materials.getChangelists()));
		// After initChangelists, each listed changelist points back to these materials.
		materials.initChangelists();
		assertSame(materials, materials.getChangelists().get(1).getScmMaterials());
	}

	@Test
	void mergingKeepsTheShownChangelistsAndReportsTheAddedAndDeletedOnes()
	{
		DMScmMaterials current = materials(null, new HashSet<Integer>(), changelist("a", 1), changelist("b", 2));
		// A snapshot taken before the merge, so the test can check that surviving changelists are
		// the same objects afterwards.
		List<DMReviewSummaryChangelist> kept = new ArrayList<DMReviewSummaryChangelist>(current.getChangelists());
		final List<String> events = new ArrayList<String>();
		current.addMaterialsListener(new IScmMaterialsListener()
		{
			@Override
			public void changelistsAdded(IScmMaterials materials, List<? extends IReviewSummaryChangelist> added)
			{
				events.add("added " + names(added));
			}

			@Override
			public void changelistsDeleted(IScmMaterials materials, List<? extends IReviewSummaryChangelist> deleted)
			{
				events.add("deleted " + names(deleted));
			}
		});
		List<IUpdate> updates = new ArrayList<IUpdate>();
		// "b" (id 2) is in both copies, "a" is only in the current one and "c" only in the newer
		// one.
		current.merge(materials(null, new HashSet<Integer>(), changelist("b", 2), changelist("c", 3)), updates);
		for (IUpdate update : updates)
			update.run();
		// Additions are reported before deletions, each with only the changelists that differ.
		assertEquals(Arrays.asList("added [c]", "deleted [a]"), events);
		assertEquals(Arrays.asList("b", "c"), names(current.getChangelists()));
		// The surviving "b" is the object that was already shown, not the incoming copy, in both
		// the list and the id map. The added "c" is linked to the current materials.
		assertSame(kept.get(1), current.getChangelists().get(0));
		assertSame(kept.get(1), current.getChangelistsMap().get(2));
		assertSame(current, current.getChangelistsMap().get(3).getScmMaterials());
	}

	private static DMReviewSummaryChangelist changelist(String name, Integer... ids)
	{
		// The name fills two text fields, and the other fields are empty, so only the ids and the
		// name tell changelists apart.
		return new DMReviewSummaryChangelist(new HashSet<Integer>(Arrays.asList(ids)), name, name, "", new Date(0),
				new ArrayList<String>(), new ArrayList<DMReviewSummaryFile>(), new ArrayList<IReviewSummaryChange>());
	}

	private static DMScmMaterials materials(DMReviewSummaryChangelist consolidated, HashSet<Integer> consolidatedIds,
			DMReviewSummaryChangelist... changelists)
	{
		HashMap<Integer, DMReviewSummaryChangelist> byId = new HashMap<Integer, DMReviewSummaryChangelist>();
		for (DMReviewSummaryChangelist changelist : changelists)
			byId.put(changelist.getIds().iterator().next(), changelist);
		return new DMScmMaterials(1, "Git", "git", ScmConsolidationMethod.CONSOLIDATE_NONE, byId, consolidatedIds,
				consolidated);
	}

	private static List<String> names(List<? extends IReviewSummaryChangelist> changelists)
	{
		List<String> names = new ArrayList<String>();
		for (IReviewSummaryChangelist changelist : changelists)
			names.add(changelist.getName());
		return names;
	}
}
