/*
 * The contract a search page uses for one kind of object. The options say which fields are
 * searched. isEnabled and isTermSupported tell whether a search can find anything, and search
 * returns the loaded objects themselves rather than their ids. Because the options hold checked
 * state, a provider is not meant to be shared between searches.
 */
package com.welvitro.ccollab.database.search;

import com.welvitro.ccollab.database.search.options.ISearchOption;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.EngineObjectBase;
import com.welvitro.ccollab.datamodel.SystemGlobals;
import com.welvitro.ccollab.datamodel.User;

import java.util.List;

/**
 * Finds one kind of object whose text matches a search term. Its options choose the fields it
 * matches against; an instance keeps the options' state, so each search page makes its own.
 */
public interface ISearchProvider
{
    /** The heading of this provider's results. */
    String getTitle( SystemGlobals systemGlobals );

    /** What was searched, shown above the results; blank for nothing to say. */
    String getDescription( SystemGlobals systemGlobals );

    /** The heading of this provider's options; providers with the same heading share it. */
    String getOptionsTitle( SystemGlobals systemGlobals );

    /**
     * The options whose state isEnabled, getDescription and search read.
     */
    List<ISearchOption> getOptions();

    /** The option with the id, null if none. */
    ISearchOption getOption( String id );

    /** Whether this provider searches at all with its options as they are. */
    boolean isEnabled();

    /** Whether the term can match anything this provider searches. */
    boolean isTermSupported( String term );

    /**
     * The objects that match the term (as a substring, ignoring case) which the user may see, the
     * most recent first, at most max of them.
     */
    List<? extends EngineObjectBase> search( Engine engine, User user, String term, int max );
}
