/*
 * Runs ColumnValuesReplacer on a single defect row whose columns are the id and the locator type,
 * but not the location. A defect pinned by coordinate must come back unchanged.
 */
package com.welvitro.ccollab.report.customizable.defect;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.welvitro.ccollab.datamodel.client.LocatorType;
import com.welvitro.ccollab.datamodel.client.unversioned.DatabaseDialectType;
import com.welvitro.ccollab.dynreport.impl.defect.DefectDbColumnSingletons;
import com.welvitro.database.DatabaseConnection;

class ColumnValuesReplacerTest
{
    /** The defect report with the locator type column but not the location column, over a defect pinned on a page: the row stays as it is. */
    @Test
    void locatorTypeWithoutLocation()
    {
        final ColumnValuesReplacer replacer = new ColumnValuesReplacer();
        // Only these two columns are set up, so there is no location column whose value could be
        // replaced.
        replacer.initialize( Arrays.asList( DefectDbColumnSingletons.DEFECT_ID, DefectDbColumnSingletons.DEFECT_LOCATOR_TYPE ) );
        final Object[] row = { 1, LocatorType.COORDINATE.getDisplayName() };
        // The dialect comes from a DatabaseConnection with no underlying connection. The row array
        // is worked on in place.
        replacer.replaceValues( null, new DatabaseConnection( null, DatabaseDialectType.HYPERSONIC ).getDialect(), row );
        // Comparing as lists checks both values and their order after the call.
        assertEquals( Arrays.asList( 1, LocatorType.COORDINATE.getDisplayName() ), Arrays.asList( row ) );
    }
}
