/*
 * Supplies the fixed set of search providers for the search page. Each call builds fresh
 * instances, so options checked or unchecked on one set never reach another.
 */
package com.welvitro.ccollab.database.search;

/**
 * The search providers of the search page.
 */
public final class SearchUtils
{
    private SearchUtils()
    {
    }

    /** A new instance of each provider, in the order the page shows their results. */
    public static ISearchProvider[] getStandardSearchProviders()
    {
        return new ISearchProvider[] { new SearchReviews(), new SearchFiles(), new SearchChangelists(), new SearchDefects(),
                                       new SearchComments() };
    }
}
