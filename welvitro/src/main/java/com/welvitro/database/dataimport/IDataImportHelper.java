/*
 * Two calls that bracket a dump load: beginImport runs before the first row and endImport after
 * the last, and either may throw SQLException.
 */
package com.welvitro.database.dataimport;

import java.sql.SQLException;

/**
 * Prepares a database for loading a full data dump (rows arrive in table order, not in the order
 * their references need) and restores it afterwards.
 */
public interface IDataImportHelper
{
    void beginImport() throws SQLException;

    void endImport() throws SQLException;
}
