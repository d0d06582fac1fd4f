/*
 * Pins SearchSettings' change tracking against the baseline that resetChangedFlags sets and that
 * the copy constructor carries over.
 */
package com.welvitro.ccollab.datamodel.search;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SearchSettingsTest
{
	@Test
	void copiesTellWhichGroupOfSettingsChangedSinceTheBaseline()
	{
		SearchSettings stored = new SearchSettings();
		stored.setCtxIndexSyncType(CtxIndexSyncType.MANUAL);
		stored.setCtxIndexOptimizeMode(CtxIndexOptimizeMode.FAST);
		stored.resetChangedFlags();

		SearchSettings edited = new SearchSettings(stored);
		assertFalse(edited.isChanged());
		edited.setCtxIndexSyncType(CtxIndexSyncType.AUTOMATIC);
		assertTrue(edited.isCtxIndicesSynchronizeSettingsChanged());
		assertFalse(edited.isCtxIndicesOptimizeSettingsChanged());
		assertTrue(edited.isCtxIndicesSettingsChanged());

		// Setting the sync type back to its baseline value clears that group's flag, so flags
		// compare with the baseline rather than recording every setter call. The Oracle Text
		// switch counts as a change outside the index groups.
		edited.setCtxIndexSyncType(CtxIndexSyncType.MANUAL);
		edited.setUseOracleText(true);
		assertTrue(edited.isChanged());
		assertFalse(edited.isCtxIndicesSettingsChanged());
		edited.resetChangedFlags();
		assertFalse(edited.isChanged());
	}
}
