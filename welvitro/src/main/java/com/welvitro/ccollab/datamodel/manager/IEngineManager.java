/*
 * The lending contract: an engine from acquire is to be handed back through putBack, with
 * successful saying whether its work is kept. EngineManagerTrivial implements it.
 */
package com.welvitro.ccollab.datamodel.manager;

import java.sql.SQLException;

import javax.naming.NamingException;

import com.welvitro.ccollab.datamodel.Engine;

/**
 * Lends engines out and takes them back.
 */
public interface IEngineManager
{
    Engine acquire() throws NamingException, SQLException;

    /** Takes the engine back; successful tells whether its unit of work is to be kept. */
    void putBack( Engine engine, boolean successful );
}
