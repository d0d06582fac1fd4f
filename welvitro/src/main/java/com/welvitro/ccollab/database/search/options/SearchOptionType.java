/*
 * Lists the kinds of search option, with each constant calling its own visitor method. Adding a
 * kind means adding a visitor method, which every visitor must then implement.
 */
package com.welvitro.ccollab.database.search.options;

/**
 * The kinds of search option; a visitor gets the call for the kind it is given.
 */
public enum SearchOptionType
{
    /** An IBooleanSearchOption. */
    BOOLEAN
    {
        @Override
        public void accept( ISearchOptionTypeVisitor visitor )
        {
            visitor.visitBoolean();
        }
    };

    /**
     * Each constant overrides this with the one visit call for its kind.
     */
    public abstract void accept( ISearchOptionTypeVisitor visitor );

    /** One call for each kind of option. */
    public interface ISearchOptionTypeVisitor
    {
        void visitBoolean();
    }
}
