/*
 * Reaches the private nested comparator DefectLogActivity$DefectLogEntryComparator by reflection
 * and checks that a defect on the whole review sorts ahead of a defect in a file.
 */
package com.welvitro.ccollab.webclient.reviewsummary.defectlog;

import com.welvitro.ccollab.datamodel.client.IDefectLogEntry;
import com.welvitro.ccollab.datamodel.client.LineLocator;
import com.welvitro.ccollab.datamodel.client.OverallLocator;
import com.welvitro.ccollab.datamodel.client.impl.DMDefectLogEntry;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Sorting the defect log by location or origin.
 */
class DefectLogActivityTest {

    @Test
    @SuppressWarnings("unchecked")
    void anOverallDefectSortsBeforeTheDefectsInFiles() throws Exception {
        // Looked up by binary name, so renaming or moving the nested class fails here at run time,
        // not at compile time.
        Constructor<?> constructor = Class.forName(DefectLogActivity.class.getName() + "$DefectLogEntryComparator").getDeclaredConstructor();
        // Needed because the constructor is not accessible from this class.
        constructor.setAccessible(true);
        Comparator<IDefectLogEntry> comparator = (Comparator<IDefectLogEntry>) constructor.newInstance();
        IDefectLogEntry inFile = new DMDefectLogEntry(null, "src/Main.java", 2, new LineLocator(3), new LineLocator(3), 2);
        IDefectLogEntry overall = new DMDefectLogEntry(null, null, null, OverallLocator.INSTANCE, OverallLocator.INSTANCE, null);
        // Starts in the wrong order, so the sort must move the overall entry to the front.
        List<IDefectLogEntry> entries = new ArrayList<IDefectLogEntry>(Arrays.asList(inFile, overall));

        entries.sort(comparator);

        assertEquals(Arrays.asList(overall, inFile), entries);
    }
}
