/*
 * Wraps a JDBC Connection so that only the first close() reaches the wrapped connection, while
 * later calls just log a warning. A fresh exception is attached to the warning so its stack trace
 * shows where the repeat call came from.
 */
package com.welvitro.ccollab;

import com.welvitro.annotations.NotThreadSafe;
import com.welvitro.database.ConnectionWrapper;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A ConnectionWrapper that will log a warning and otherwise not do anything if
 * close() is called twice.
 */
@NotThreadSafe
public class CloseOnceConnection extends ConnectionWrapper
{
    private static final Log log = LogFactory.getLog( CloseOnceConnection.class );
    private boolean hasClosed = false;

    public CloseOnceConnection( Connection inner )
    {
        super( inner );
    }

    @Override
    public void close() throws SQLException
    {
        if ( hasClosed )
        {
            log.warn( "close() called after already closed", new IllegalStateException() );
        }
        else
        {
            try
            {
                super.close();
            }
            finally
            {
                // Set in finally, so even a first close that throws counts as closed, and a retry
                // will not reach the inner connection again.
                hasClosed = true;
            }
        }
    }
}
