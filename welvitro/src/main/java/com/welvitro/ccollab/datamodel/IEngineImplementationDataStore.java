/*
 * Declares the lifecycle of a store's structure: creating it, reporting its condition and
 * upgrading it. Each method passes any SQLException straight to its caller.
 */
package com.welvitro.ccollab.datamodel;

import java.sql.SQLException;

/**
 * An engine back-end that keeps its data in a store whose structure it creates and upgrades.
 */
public interface IEngineImplementationDataStore
{
    /** Creates the data model in an empty store (e.g. before a data dump is loaded into it). */
    void initializeDataStore() throws SQLException;

    DatabaseCondition getDatabaseCondition() throws SQLException;

    /** Brings the store to the data model; destroy first drops everything the server keeps. */
    void upgradeDataStore( boolean destroy ) throws SQLException;
}
