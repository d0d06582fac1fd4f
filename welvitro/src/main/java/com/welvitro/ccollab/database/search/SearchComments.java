/*
 * Searches the text of conversation comments through one checkbox option. The rows come newest
 * first, with the comment id breaking ties. A loaded comment is kept only when it belongs to a
 * review whose content the user may access.
 */
package com.welvitro.ccollab.database.search;

import com.welvitro.ccollab.database.search.options.BooleanSearchOption;
import com.welvitro.ccollab.datamodel.Comment;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.SystemGlobals;
import com.welvitro.ccollab.datamodel.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Finds comments of conversations by text, the newest first, of the reviews the user may see.
 */
public class SearchComments extends SearchProviderBase
{
    public SearchComments()
    {
        // Its id must equal the one search passes to isChecked.
        super( new BooleanSearchOption( "conversations", "Comment text", true ) ); //$NON-NLS-1$ //$NON-NLS-2$
    }

    @Override
    public String getTitle( SystemGlobals systemGlobals )
    {
        return "Comments"; //$NON-NLS-1$
    }

    @Override
    public List<Comment> search( Engine engine, final User user, String term, int max )
    {
        final List<Object> parameters = new ArrayList<Object>();
        final List<String> columns = new ArrayList<String>();
        if ( isChecked( "conversations" ) ) //$NON-NLS-1$
            columns.add( "c.comment_text" ); //$NON-NLS-1$
        // With the box unchecked no column is chosen, the condition is null, and the search ends
        // empty.
        final String condition = anyColumnContains( columns, term, parameters );
        if ( condition == null )
            return Collections.emptyList();
        // A comment without a review is dropped. Because the filter runs after loading, the query
        // may be read past max rows to find max visible comments.
        return findObjects( engine, Comment.class, "SELECT c.comment_id FROM comment c WHERE " + condition //$NON-NLS-1$
                            + " ORDER BY c.comment_createdon DESC, c.comment_id DESC", parameters, max, //$NON-NLS-1$
                            comment -> comment.getReview() != null && comment.getReview().canAccessContent( user ) );
    }
}
