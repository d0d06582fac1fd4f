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
        return ( (EngineObjectBase) object ).disconnectedCopy();
    }

    /** Deletes each of the objects through its own delete method. */
    public static void delete( Iterable<? extends IEngineObject> objects )
    {
        for ( IEngineObject object : objects )
        {
            try
            {
                object.getClass().getMethod( "delete" ).invoke( object );
            }
            catch ( InvocationTargetException e )
            {
                if ( e.getCause() instanceof RuntimeException )
                    throw (RuntimeException) e.getCause();
                throw new DataModelException( "Could not delete " + object + ": " + e.getCause(), e.getCause() );
            }
            catch ( NoSuchMethodException | IllegalAccessException e )
            {
                throw new IllegalArgumentException( object + " can't be deleted", e );
            }
        }
    }
}
