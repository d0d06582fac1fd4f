/*
 * Makes a new engine on each call; the caller owns it and must close it, as EngineManagerTrivial
 * does in putBack.
 */
package com.welvitro.ccollab.datamodel.manager;

import java.sql.SQLException;

import javax.naming.NamingException;

import com.welvitro.ccollab.datamodel.Engine;

/**
 * Makes a new engine on a new database connection.
 */
public interface IEngineFactory
{
    Engine createEngine() throws NamingException, SQLException;
}
