/*
 * Searches changelists through three checkbox options, one each for the comment, author and SCM
 * identifier columns. search matches the term against the checked columns joined with OR and
 * orders the rows by changelist date, then id, both newest first. Every changelist that loads is
 * kept, so no access filter applies here.
 */
package com.welvitro.ccollab.database.search;

import com.welvitro.ccollab.database.search.options.BooleanSearchOption;
import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.SystemGlobals;
import com.welvitro.ccollab.datamodel.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Finds changelists by comment, author or SCM identifier, the latest first. The page shows each
 * with the reviews the user may see, so no changelist is left out here.
 */
public class SearchChangelists extends SearchProviderBase
{
    public SearchChangelists()
    {
        // The ids given here must equal those search passes to isChecked; with any other id the
        // column would never be searched.
        super( new BooleanSearchOption( "comment", "Comment", true ), new BooleanSearchOption( "author", "Author", true ), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
               new BooleanSearchOption( "scmIdentifier", "SCM ID", true ) ); //$NON-NLS-1$ //$NON-NLS-2$
    }

    @Override
    public String getTitle( SystemGlobals systemGlobals )
    {
        return "Changelists"; //$NON-NLS-1$
    }

    @Override
    public List<Changelist> search( Engine engine, User user, String term, int max )
    {
        // Gets one pattern for each checked column, all of them the same pattern.
        final List<Object> parameters = new ArrayList<Object>();
        final List<String> columns = new ArrayList<String>();
        if ( isChecked( "comment" ) ) //$NON-NLS-1$
            columns.add( "c.changelist_comment" ); //$NON-NLS-1$
        if ( isChecked( "author" ) ) //$NON-NLS-1$
            columns.add( "c.changelist_author" ); //$NON-NLS-1$
        if ( isChecked( "scmIdentifier" ) ) //$NON-NLS-1$
            columns.add( "c.changelist_scmidentifier" ); //$NON-NLS-1$
        // Example: with comment and author checked and term "Fix", this gives
        // "(LOWER(c.changelist_comment) LIKE ? ESCAPE '!' OR LOWER(c.changelist_author) LIKE ?
        // ESCAPE '!')" and two "%fix%" parameters.
        final String condition = anyColumnContains( columns, term, parameters );
        // With no box checked there is no condition, so no query is run.
        if ( condition == null )
            return Collections.emptyList();
        // The changelist id breaks ties between changelists of the same date; the filter accepts
        // all, so up to max rows give up to max results.
        return findObjects( engine, Changelist.class, "SELECT c.changelist_id FROM changelist c WHERE " + condition //$NON-NLS-1$
                            + " ORDER BY c.changelist_date DESC, c.changelist_id DESC", parameters, max, //$NON-NLS-1$
                            changelist -> true );
    }
}
