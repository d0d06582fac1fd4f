/*
 * Runs review searches whose matching rule a subclass supplies as a WHERE fragment over the review
 * and its creator. search wraps the fragment in a fixed query that puts the newest reviews first.
 * It hands the query to findObjects, which loads each review and keeps only those the user may
 * open, until max are kept. When the subclass gives no condition, search returns an empty list
 * without touching the database.
 */
package com.welvitro.ccollab.database.search;

import com.welvitro.ccollab.database.search.options.ISearchOption;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.SystemGlobals;
import com.welvitro.ccollab.datamodel.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A provider that finds reviews, of those the user may see the newest first; its subclass says
 * which reviews match the term.
 */
public abstract class BaseReviewSearchProvider extends SearchProviderBase
{
    protected BaseReviewSearchProvider( ISearchOption... options )
    {
        super( options );
    }

    /**
     * Every review provider gives the same heading, so their options are grouped under one
     * "Reviews" section instead of one section for each title.
     */
    @Override
    public String getOptionsTitle( SystemGlobals systemGlobals )
    {
        return "Reviews"; //$NON-NLS-1$
    }

    /**
     * The condition on the review (alias r) and its creator (alias u, a user row) that matches the
     * term, its values added to parameters; null when nothing can match.
     */
    protected abstract String getCondition( String term, List<Object> parameters );

    @Override
    public List<Review> search( Engine engine, final User user, String term, int max )
    {
        // Filled by getCondition in the order of its placeholders; findObjects binds them in that
        // same order.
        final List<Object> parameters = new ArrayList<Object>();
        final String condition = getCondition( term, parameters );
        // Null means no field is searched, so there is nothing to run.
        if ( condition == null )
            return Collections.emptyList();
        // The inner join drops reviews whose creator has no user row. Ordering by review id as
        // well keeps reviews created at the same moment in a fixed order.
        final String sql = "SELECT r.review_id FROM review r INNER JOIN user u ON (u.user_id = r.review_creatorid) WHERE " + condition //$NON-NLS-1$
                           + " ORDER BY r.review_creationdate DESC, r.review_id DESC"; //$NON-NLS-1$
        // Access is checked after each review is loaded, so reviews the user may not see are still
        // read from the query but take none of the max places.
        return findObjects( engine, Review.class, sql, parameters, max, review -> review.canAccessContent( user ) );
    }
}
