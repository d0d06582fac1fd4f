package com.welvitro.ccollab.datamodel;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * The common part of the data model's objects: the engine they belong to, their id, and saving
 * through the engine.
 */
public abstract class EngineObjectBase implements IEngineObject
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
        engine.save( this, immediately );
    }

    /** Inserts the object (giving it its id) or updates its row. */
    abstract void write( Connection connection ) throws SQLException;

    @Override
    public boolean equals( Object o )
    {
        if ( this == o )
            return true;
        if ( o == null || o.getClass() != getClass() || getId() == null )
            return false;
        final EngineObjectBase other = (EngineObjectBase) o;
        return getId().equals( other.getId() );
    }

    @Override
    public int hashCode()
    {
        return getId() == null ? System.identityHashCode( this ) : getId().hashCode();
    }
}
