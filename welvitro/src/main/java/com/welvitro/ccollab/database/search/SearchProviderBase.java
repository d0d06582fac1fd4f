/*
 * Gives providers whose options are checkboxes their shared behaviour and query helpers. Checked
 * options decide whether a provider is enabled, what its description lists and which columns it
 * searches. A subclass's search gathers the checked columns, has anyColumnContains build the OR
 * condition and its parameters, adds its own ORDER BY, and passes everything to findObjects.
 * findObjects binds the parameters in order, loads each id through the engine and filters the
 * objects. LIKE patterns escape with '!', so a term's '%' and '_' match only themselves.
 */
package com.welvitro.ccollab.database.search;

import com.welvitro.ccollab.database.search.options.IBooleanSearchOption;
import com.welvitro.ccollab.database.search.options.ISearchOption;
import com.welvitro.ccollab.datamodel.DataModelException;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.IEngineObject;
import com.welvitro.ccollab.datamodel.SystemGlobals;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import org.apache.commons.lang.StringUtils;

/**
 * A provider whose options are checkboxes, each naming a field to match the term against, and the
 * query parts that the providers share.
 */
public abstract class SearchProviderBase implements ISearchProvider
{
    /** The escape character of the LIKE patterns made here. */
    protected static final String LIKE_ESCAPE = " ESCAPE '!'"; //$NON-NLS-1$

    /**
     * The list cannot be changed, but each option keeps its own checked state, which is the state
     * every query here reads.
     */
    private final List<ISearchOption> options;

    protected SearchProviderBase( ISearchOption... options )
    {
        // The view stops callers of getOptions from adding or removing options.
        this.options = Collections.unmodifiableList( Arrays.asList( options ) );
    }

    @Override
    public String getOptionsTitle( SystemGlobals systemGlobals )
    {
        // By default each provider gets its own options section, headed by its title; review
        // providers override this to share one.
        return getTitle( systemGlobals );
    }

    @Override
    public List<ISearchOption> getOptions()
    {
        return options;
    }

    @Override
    public ISearchOption getOption( String id )
    {
        // A straight scan by id: with duplicate ids the first one wins, and an unknown id gives
        // null.
        for ( ISearchOption option : options )
            if ( option.getId().equals( id ) )
                return option;
        return null;
    }

    /** Whether the checkbox option with the id is there and checked. */
    protected boolean isChecked( String id )
    {
        final ISearchOption option = getOption( id );
        // A missing option or one that is not a checkbox counts as unchecked, since instanceof is
        // false for null.
        return option instanceof IBooleanSearchOption && ( (IBooleanSearchOption) option ).isChecked();
    }

    /** Enabled as long as one field is to be searched. */
    @Override
    public boolean isEnabled()
    {
        // A provider with no options, or with all of them unchecked, is never enabled.
        for ( ISearchOption option : options )
            if ( isChecked( option.getId() ) )
                return true;
        return false;
    }

    /** Any text that is not blank can be part of a field. */
    @Override
    public boolean isTermSupported( String term )
    {
        // Null, empty and whitespace-only terms are refused, since StringUtils.isBlank counts all
        // three as blank.
        return !StringUtils.isBlank( term );
    }

    /** Names the fields searched, e.g. "Searched in: Title, Creator". */
    @Override
    public String getDescription( SystemGlobals systemGlobals )
    {
        final List<String> titles = new ArrayList<String>();
        for ( ISearchOption option : options )
            if ( isChecked( option.getId() ) )
                titles.add( option.getTitle() );
        // Example: with "Comment" and "Author" checked this gives "Searched in: Comment, Author";
        // with none checked it gives null.
        return titles.isEmpty() ? null : "Searched in: " + StringUtils.join( titles, ", " ); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * The LIKE pattern (to compare with a lower-cased column, followed by LIKE_ESCAPE) that matches
     * text holding the term anywhere, ignoring case: "50%_off" gives "%50!%!_off%".
     */
    protected static String containsPattern( String term )
    {
        // '!' must be doubled first; otherwise the '!' put before '%' and '_' would be doubled
        // too, turning "50%_off" into "50!!%!!_off". The root locale keeps lower-casing the same
        // on every server locale.
        final String escaped = term.toLowerCase( Locale.ROOT ).replace( "!", "!!" ).replace( "%", "!%" ).replace( "_", "!_" ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
        // The '%' on each side lets the term match at any position in the column.
        return "%" + escaped + "%"; //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * The condition that one of the columns (lower-cased) holds the term, its patterns added to
     * parameters: "(LOWER(a) LIKE ? ESCAPE '!' OR LOWER(b) LIKE ? ESCAPE '!')"; null for no column.
     */
    protected static String anyColumnContains( List<String> columns, String term, List<Object> parameters )
    {
        // No columns means no condition, which callers take as a reason to return an empty list.
        if ( columns.isEmpty() )
            return null;
        final List<String> conditions = new ArrayList<String>();
        for ( String column : columns )
        {
            conditions.add( "LOWER(" + column + ") LIKE ?" + LIKE_ESCAPE ); //$NON-NLS-1$ //$NON-NLS-2$
            // Each placeholder needs its own parameter, so the same pattern is added once for each
            // column. It is appended, so entries already in the list keep their earlier positions.
            parameters.add( containsPattern( term ) );
        }
        // The parentheses keep the OR group whole when a caller joins it to other conditions.
        return "(" + String.join( " OR ", conditions ) + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    /**
     * Runs the query, whose first column holds ids of the type in the order wanted, and gives the
     * objects that keep accepts, at most max of them (reading no further rows once it has them).
     */
    protected static <T extends IEngineObject> List<T> findObjects( Engine engine, Class<T> type, String sql, List<Object> parameters, int max,
                                                                   Predicate<T> keep )
    {
        final List<T> result = new ArrayList<T>();
        // Try-with-resources closes the statement and its result set; the connection belongs to
        // the engine and stays open.
        try ( PreparedStatement query = engine.getImplData().getConnection().prepareStatement( sql ) )
        {
            for ( int i = 0; i < parameters.size(); i++ )
                query.setObject( i + 1, parameters.get( i ) );
            try ( ResultSet rs = query.executeQuery() )
            {
                // The size is checked before rs.next, so no row is read once max objects are kept;
                // a max of 0 or less returns an empty list without reading.
                while ( result.size() < max && rs.next() )
                {
                    // The first column is read as an int id.
                    final T object = engine.loadEngineObjectById( type, rs.getInt( 1 ) );
                    // Ids that load nothing and objects the filter rejects are skipped and take no
                    // place in the result.
                    if ( object != null && keep.test( object ) )
                        result.add( object );
                }
            }
        }
        catch ( SQLException e )
        {
            // Example: a failing review search throws "Could not search the Review objects: "
            // followed by the driver's message, with the SQLException kept as the cause.
            throw new DataModelException( "Could not search the " + type.getSimpleName() + " objects: " + e.getMessage(), e ); //$NON-NLS-1$ //$NON-NLS-2$
        }
        // The list may be shorter than max when the rows run out first.
        return result;
    }
}
