/*
 * Matches the search term against reviews in two ways. If the term parses as a non-negative
 * integer and the id option is on, it matches the review number exactly. It also matches as text
 * in the review title, or in the creator's login and name, when those options are on. The three
 * boolean options all start checked and are read back through isChecked. isTermSupported screens
 * the term first, then getCondition builds a parenthesized OR of SQL pieces and appends their bind
 * values to the caller's list in placeholder order. The pieces use the aliases r and u, which the
 * surrounding query must define.
 */
package com.welvitro.ccollab.database.search;

import com.welvitro.ccollab.database.search.options.BooleanSearchOption;
import com.welvitro.ccollab.datamodel.SystemGlobals;
import com.welvitro.util.NumberUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds reviews by number, by title or by their creator's login or name.
 */
public class SearchReviews extends BaseReviewSearchProvider
{
    public SearchReviews()
    {
        super( new BooleanSearchOption( "id", "Review ID", true ), new BooleanSearchOption( "title", "Title", true ), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
               new BooleanSearchOption( "creator", "Creator", true ) ); //$NON-NLS-1$ //$NON-NLS-2$
    }

    @Override
    public String getTitle( SystemGlobals systemGlobals )
    {
        return "Reviews"; //$NON-NLS-1$
    }

    /** A term that is no review number can still match a title or a creator. */
    @Override
    public boolean isTermSupported( String term )
    {
        if ( !super.isTermSupported( term ) )
            return false;
        // The -1 fallback marks a term that is no integer. With title and creator both off, "abc"
        // is refused while "42" passes.
        return isChecked( "title" ) || isChecked( "creator" ) || NumberUtils.parseInteger( term, -1 ) >= 0; //$NON-NLS-1$ //$NON-NLS-2$
    }

    @Override
    protected String getCondition( String term, List<Object> parameters )
    {
        final List<String> conditions = new ArrayList<String>();
        final int reviewId = NumberUtils.parseInteger( term, -1 );
        // Checking reviewId >= 0 excludes the -1 fallback, so a non-numeric term adds no id
        // clause. The value is added to parameters right after its ? placeholder, which keeps the
        // bind order.
        if ( isChecked( "id" ) && reviewId >= 0 ) //$NON-NLS-1$
        {
            conditions.add( "r.review_id = ?" ); //$NON-NLS-1$
            parameters.add( reviewId );
        }
        final List<String> columns = new ArrayList<String>();
        if ( isChecked( "title" ) ) //$NON-NLS-1$
            columns.add( "r.review_title" ); //$NON-NLS-1$
        if ( isChecked( "creator" ) ) //$NON-NLS-1$
        {
            columns.add( "u.user_login" ); //$NON-NLS-1$
            columns.add( "u.user_name" ); //$NON-NLS-1$
        }
        // Every checked text column is handed over together. A null result means no text clause,
        // so only the id clause or nothing remains.
        final String textCondition = anyColumnContains( columns, term, parameters );
        if ( textCondition != null )
            conditions.add( textCondition );
        // Null when no clause applies, e.g. only id checked and the term "abc". Otherwise the
        // result looks like "(r.review_id = ? OR <text clause>)", and the parentheses keep an
        // outer AND applying to the whole OR.
        return conditions.isEmpty() ? null : "(" + String.join( " OR ", conditions ) + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }
}
