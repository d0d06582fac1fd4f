/*
 * Static helpers with no state of their own. Label replacement reads the singular and plural
 * labels from SystemGlobals and capitalizes them. delete calls each object's public no-argument
 * delete method through reflection. getDefaultPrevVersionToDiff walks the review's canonical
 * logical file history to choose the version the diff viewer compares against.
 */
package com.welvitro.ccollab.datamodel;

import java.lang.reflect.InvocationTargetException;

import org.apache.commons.lang.WordUtils;

import com.welvitro.ccollab.datamodel.client.Phase;

/**
 * Helpers over the data model: the system's own words for defects and groups in texts, and work
 * on several objects at once.
 */
public final class DataModelUtils
{
    /**
     * Not to be instantiated.
     */
    private DataModelUtils()
    {
    }

    /**
     * The text with the placeholders {Defect}, {Defects}, {Group} and {Groups} replaced by the
     * system's labels for them, capitalized; null for null.
     */
    public static String replaceCustomLabels( String text, SystemGlobals systemGlobals )
    {
        if ( text == null )
            return null;
        // WordUtils.capitalize upper-cases the first letter of each word; for example, with the
        // singular label "bug", "{Defect} found" becomes "Bug found".
        return text.replace( "{Defects}", WordUtils.capitalize( systemGlobals.getDefectsLabelPlural() ) )
                   .replace( "{Defect}", WordUtils.capitalize( systemGlobals.getDefectLabelSingular() ) )
                   .replace( "{Groups}", WordUtils.capitalize( systemGlobals.getGroupsLabelPlural() ) )
                   .replace( "{Group}", WordUtils.capitalize( systemGlobals.getGroupLabelSingular() ) );
    }

    /** The name of the phase with the system's label for defects (e.g. "Fixing Bugs"). */
    public static String getCustomName( Phase phase, Engine engine )
    {
        return phase.getCustomName( WordUtils.capitalize( engine.getSystemGlobals().getDefectsLabelPlural() ) );
    }

    /**
     * A copy of the object, field by field, that is not connected to the store: changing it leaves
     * the object alone, and saving it is refused.
     */
    public static IEngineObject createDisconnectedCopy( IEngineObject object )
    {
        // Only objects that extend EngineObjectBase can be copied; any other object fails the cast
        // with ClassCastException.
        return ( (EngineObjectBase) object ).disconnectedCopy();
    }

    /** Deletes each of the objects through its own delete method. */
    public static void delete( Iterable<? extends IEngineObject> objects )
    {
        for ( IEngineObject object : objects )
        {
            try
            {
                // getMethod finds only a public delete method with no parameters, inherited ones
                // included. Objects are handled in turn, so when one fails, the earlier ones have
                // already had delete called.
                object.getClass().getMethod( "delete" ).invoke( object );
            }
            catch ( InvocationTargetException e )
            {
                // The reflective wrapper is removed, so callers see the delete method's own
                // runtime exception; checked causes are wrapped in DataModelException.
                if ( e.getCause() instanceof RuntimeException )
                    throw (RuntimeException) e.getCause();
                throw new DataModelException( "Could not delete " + object + ": " + e.getCause(), e.getCause() );
            }
            catch ( NoSuchMethodException | IllegalAccessException e )
            {
                // An object without a public delete method is rejected with
                // IllegalArgumentException.
                throw new IllegalArgumentException( object + " can't be deleted", e );
            }
        }
    }

    /**
     * The version of the review that the user's diff viewer compares the version with when it
     * opens, as the user's default comparison says (User.getDefaultVersionPreference, the pairs
     * of FileHistoryChangesHelper): first vs. last, the first upload of the file (for a later
     * upload); last commit and commits, the version it is compared with; otherwise all changes,
     * the file before the review. Null when there is none (a file added in the review) or when the
     * version is not in the review.
     */
    public static com.welvitro.ccollab.datamodel.displaymodel.LogicalVersion getDefaultPrevVersionToDiff( User user, Review review, Version version )
    {
        final com.welvitro.ccollab.datamodel.displaymodel.LogicalFileHistory history;
        try
        {
            history = review.getCanonicalLogicalFileHistory( version );
        }
        catch ( IllegalArgumentException e )
        {
            // An IllegalArgumentException from the history lookup is taken to mean the version is
            // not in the review.
            return null;
        }
        final com.welvitro.ccollab.datamodel.displaymodel.LogicalVersion logical = history.getLogicalVersion( version );
        if ( logical == null )
            return null;
        final com.welvitro.ccollab.datamodel.client.DiffViewerDisplayMode mode =
            user == null ? com.welvitro.ccollab.datamodel.client.DiffViewerDisplayMode.ALL : user.getDefaultVersionPreference();
        switch ( mode )
        {
            case FIRST_UPLOADED_LAST_UPLOADED:
                // A later upload (index above 0) is compared with the first upload. Index 0, the
                // first upload itself, and -1, a version that is not an upload, both break out to
                // the base comparison.
                final int index = history.getUploadedVersions().indexOf( logical );
                if ( index > 0 )
                    return history.getFirst();
                break;
            case MOST_RECENT:
            case COMMITS:
                // Both last commit and commits compare the version with the logical version before
                // it.
                return history.getPrevious( logical );
            default:
                break;
        }
        final com.welvitro.ccollab.datamodel.displaymodel.LogicalVersion base = history.getBase();
        // A version that is itself the base has nothing before it, so the result is null.
        return logical.equals( base ) ? null : base;
    }
}
