/*
 * Searches file versions by path through one checkbox option. It matches the lower-cased file path
 * against the term and keeps every version that loads, so no access filter applies. Results are in
 * descending version id order.
 */
package com.welvitro.ccollab.database.search;

import com.welvitro.ccollab.database.search.options.BooleanSearchOption;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.SystemGlobals;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.Version;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Finds file versions by path, the newest upload first. The page shows each with the reviews the
 * user may see, so no version is left out here.
 */
public class SearchFiles extends SearchProviderBase
{
    public SearchFiles()
    {
        // Its id must equal the one search passes to isChecked.
        super( new BooleanSearchOption( "fileName", "File path", true ) ); //$NON-NLS-1$ //$NON-NLS-2$
    }

    @Override
    public String getTitle( SystemGlobals systemGlobals )
    {
        return "Files"; //$NON-NLS-1$
    }

    @Override
    public List<Version> search( Engine engine, User user, String term, int max )
    {
        final List<Object> parameters = new ArrayList<Object>();
        final List<String> columns = new ArrayList<String>();
        if ( isChecked( "fileName" ) ) //$NON-NLS-1$
            columns.add( "v.version_filepath" ); //$NON-NLS-1$
        // Null when the box is unchecked, which ends the search empty.
        final String condition = anyColumnContains( columns, term, parameters );
        if ( condition == null )
            return Collections.emptyList();
        // Ordered by version id alone, with no date column, and the filter accepts every version.
        return findObjects( engine, Version.class, "SELECT v.version_id FROM version v WHERE " + condition //$NON-NLS-1$
                            + " ORDER BY v.version_id DESC", parameters, max, version -> true ); //$NON-NLS-1$
    }
}
