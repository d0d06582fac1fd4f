/*
 * Searches defect text through one checkbox option. Rows are ordered by creation time, then id,
 * both newest first. A loaded defect is kept only when it has a review and the user may access
 * that review's content.
 */
package com.welvitro.ccollab.database.search;

import com.welvitro.ccollab.database.search.options.BooleanSearchOption;
import com.welvitro.ccollab.datamodel.Defect;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.SystemGlobals;
import com.welvitro.ccollab.datamodel.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Finds defects by text, the newest first, of the reviews the user may see.
 */
public class SearchDefects extends SearchProviderBase
{
    public SearchDefects()
    {
        // Its id must equal the one search passes to isChecked.
        super( new BooleanSearchOption( "text", "Text", true ) ); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /** The configured defect label in the plural, e.g. "Defects". */
    @Override
    public String getTitle( SystemGlobals systemGlobals )
    {
        // Makes the plural by adding "s" to the configured singular label: a label of "Issue"
        // gives "Issues".
        return systemGlobals.getDefectLabelSingular() + "s"; //$NON-NLS-1$
    }

    @Override
    public List<Defect> search( Engine engine, final User user, String term, int max )
    {
        final List<Object> parameters = new ArrayList<Object>();
        final List<String> columns = new ArrayList<String>();
        if ( isChecked( "text" ) ) //$NON-NLS-1$
            columns.add( "d.defect_text" ); //$NON-NLS-1$
        // With the box unchecked the condition is null and nothing is queried.
        final String condition = anyColumnContains( columns, term, parameters );
        if ( condition == null )
            return Collections.emptyList();
        // A defect without a review is dropped. Since the filter runs in Java, hidden defects are
        // read but not counted toward max.
        return findObjects( engine, Defect.class, "SELECT d.defect_id FROM defect d WHERE " + condition //$NON-NLS-1$
                            + " ORDER BY d.defect_createdon DESC, d.defect_id DESC", parameters, max, //$NON-NLS-1$
                            defect -> defect.getReview() != null && defect.getReview().canAccessContent( user ) );
    }
}
