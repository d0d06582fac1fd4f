/*
 * Hands out a new engine from the factory on every acquire and closes it on putBack, passing on
 * whether its work succeeded; no state is kept between calls.
 */
package com.welvitro.ccollab.datamodel.manager;

import java.sql.SQLException;

import javax.naming.NamingException;

import com.welvitro.ccollab.datamodel.Engine;

/**
 * Makes a new engine for each acquire and closes it on putBack (the connection pool of the
 * data source does the pooling).
 */
public class EngineManagerTrivial implements IEngineManager
{
    private final IEngineFactory factory;

    public EngineManagerTrivial( IEngineFactory factory )
    {
        this.factory = factory;
    }

    @Override
    public Engine acquire() throws NamingException, SQLException
    {
        // Every call opens a new engine, so every acquire needs a matching putBack to close it.
        return factory.createEngine();
    }

    @Override
    public void putBack( Engine engine, boolean successful )
    {
        engine.close( successful );
    }
}
