/*
 * Gives each data-model object its engine and routes saving through Engine.save, while subclasses
 * supply getId and write, the SQL that inserts or updates their row. Equality and hashing go by
 * class and id, so two loaded instances of one row are equal. disconnectedCopy makes a shallow
 * clone whose save always throws.
 */
package com.welvitro.ccollab.datamodel;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * The common part of the data model's objects: the engine they belong to, their id, and saving
 * through the engine.
 */
public abstract class EngineObjectBase implements IEngineObject, Cloneable
{
    private final Engine engine;

    protected EngineObjectBase( Engine engine )
    {
        this.engine = engine;
    }

    @Override
    public Engine getEngine()
    {
        return engine;
    }

    /** Saves following the engine's save mode (see save(boolean)). */
    public void save()
    {
        save( false );
    }

    @Override
    public void save( boolean immediately )
    {
        // The flag is checked before the engine is involved, so a copy from disconnectedCopy never
        // reaches Engine.save, with or without immediately.
        if ( disconnected )
            throw new IllegalStateException( "A disconnected copy is not saved: " + this );
        engine.save( this, immediately );
    }

    /** Inserts the object (giving it its id) or updates its row. */
    abstract void write( Connection connection ) throws SQLException;

    @Override
    public boolean equals( Object o )
    {
        if ( this == o )
            return true;
        // An object without an id (not yet inserted) equals only itself.
        if ( o == null || o.getClass() != getClass() || getId() == null )
            return false;
        final EngineObjectBase other = (EngineObjectBase) o;
        return getId().equals( other.getId() );
    }

    @Override
    public int hashCode()
    {
        // Objects without an id fall back to identity, which matches equals treating them as equal
        // only to themselves.
        return getId() == null ? System.identityHashCode( this ) : getId().hashCode();
    }

    /** Whether this is a copy that is never written (see disconnectedCopy). */
    private boolean disconnected;

    /**
     * A field-by-field copy of the object that saving refuses, so that it can be changed (e.g. to
     * try settings out) without touching the stored object.
     */
    EngineObjectBase disconnectedCopy()
    {
        try
        {
            final EngineObjectBase copy = (EngineObjectBase) clone();
            // The clone shares the engine and id, so it still equals the original; only this flag
            // keeps it from being saved.
            copy.disconnected = true;
            return copy;
        }
        catch ( CloneNotSupportedException e )
        {
            throw new AssertionError( e );
        }
    }
}
