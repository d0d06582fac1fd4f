/*
 * Declares what every search option exposes: an id, a title to show and a type that callers
 * dispatch on.
 */
package com.welvitro.ccollab.database.search.options;

/**
 * A choice that narrows what a search provider looks at, such as the fields it matches the term
 * against.
 */
public interface ISearchOption
{
    /** Unique within its provider; the search page names its input after it. */
    String getId();

    String getTitle();

    SearchOptionType getType();
}
