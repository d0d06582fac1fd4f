/*
 * Classifies how the database's tables stand against the data model this server needs. Each case
 * carries a message for users and says whether upgradeDataStore may proceed. Only COMPATIBLE needs
 * no action and carries no message.
 */
package com.welvitro.ccollab.datamodel;

/**
 * The state of the database's tables compared with the data model this server needs.
 */
public enum DatabaseCondition
{
    /** The tables match the data model. */
    COMPATIBLE( null, false ),
    /** The database has none of the server's tables yet. */
    NOT_INITIALIZED( "The database has not been initialized.", true ),
    /** The tables are from an older version of the server. */
    NEEDS_UPGRADE( "The database must be upgraded to this version of the server.", true ),
    /** The tables are from an older version, and the stored licence doesn't cover this one. */
    NEEDS_UPGRADE_BUT_NOT_LICENSED( "The database must be upgraded, but the licence does not cover this version of the server.", false ),
    /** The tables are from a newer version of the server. */
    TOO_NEW( "The database was set up by a newer version of the server.", false );

    /**
     * Null only for COMPATIBLE, so a non-null error always means the tables don't fit the data
     * model.
     */
    private final String error;
    /**
     * True only for NOT_INITIALIZED and NEEDS_UPGRADE; a licence gap or tables from a newer server
     * both block the upgrade.
     */
    private final boolean upgradeAllowed;

    DatabaseCondition( String error, boolean upgradeAllowed )
    {
        this.error = error;
        this.upgradeAllowed = upgradeAllowed;
    }

    public boolean isDataModelCompatible()
    {
        // Identity comparison is enough here because each enum constant exists exactly once.
        return this == COMPATIBLE;
    }

    /** Whether upgradeDataStore may bring the database to the data model. */
    public boolean isUpgradeAllowed()
    {
        return upgradeAllowed;
    }

    /** What is wrong, null when compatible. */
    public String getError()
    {
        return error;
    }
}
