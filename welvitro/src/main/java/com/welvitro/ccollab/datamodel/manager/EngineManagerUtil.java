/*
 * Wraps an engine manager so that callers outside a page request get an engine without checked
 * exceptions. The naming and SQL failures of acquire become a DataModelException whose message
 * tells a configuration problem from a connection problem. getEngine never calls putBack, so the
 * caller must hand the engine back to the manager.
 */
package com.welvitro.ccollab.datamodel.manager;

import java.sql.SQLException;

import javax.naming.NamingException;

import com.welvitro.ccollab.datamodel.DataModelException;
import com.welvitro.ccollab.datamodel.Engine;

/**
 * Borrows an engine for work outside a page request (webhooks, background tasks); the borrower
 * gives it back to the manager.
 */
public class EngineManagerUtil
{
    private final IEngineManager engineManager;

    public EngineManagerUtil( IEngineManager engineManager )
    {
        this.engineManager = engineManager;
    }

    /**
     * An engine of the manager.
     *
     * @throws DataModelException when the database can't be reached
     */
    public Engine getEngine()
    {
        try
        {
            return engineManager.acquire();
        }
        catch ( NamingException e )
        {
            throw new DataModelException( "The database is not configured: " + e.getMessage(), e );
        }
        catch ( SQLException e )
        {
            throw new DataModelException( "Could not connect to the database: " + e.getMessage(), e );
        }
    }
}
