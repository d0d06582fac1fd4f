/*
 * Wraps a JDBC connection in a dynamic proxy that passes every call through and puts a second
 * proxy around any statement a call returns. The statement proxy times only the methods whose
 * names begin with "execute". It registers each run with the shared QueryExecutionMonitor for as
 * long as it lasts and logs its SQL and time afterwards. The SQL of prepared and callable
 * statements is captured when they are created, because their execute methods take no SQL
 * argument.
 */
package com.welvitro.database;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Times the SQL run through a connection: each execute call is reported to the
 * QueryExecutionMonitor while it runs, and statements slower than a second are logged (at
 * DEBUG level every statement with its time).
 */
public final class DatabaseTimer
{
    private static final Log LOG = LogFactory.getLog( DatabaseTimer.class );
    /**
     * A statement taking 1,000 ms or more is logged at INFO rather than DEBUG.
     */
    static final long SLOW_QUERY_MILLIS = 1000L;

    private DatabaseTimer()
    {
    }

    /** The connection, with its statements timed. */
    public static Connection wrap( Connection connection )
    {
        // The proxy implements only Connection, so casting it to a driver class or to
        // ConnectionWrapper fails; unwrap still goes through to the real connection.
        return (Connection) Proxy.newProxyInstance( DatabaseTimer.class.getClassLoader(), new Class<?>[] { Connection.class },
            ( proxy, method, args ) -> {
                final Object result = invoke( connection, method, args );
                if ( result instanceof Statement )
                {
                    // prepareStatement and prepareCall take the SQL as their first argument; for
                    // createStatement this is null and the SQL comes from each execute call
                    // instead.
                    final String sql = method.getName().startsWith( "prepare" ) ? (String) args[ 0 ] : null;
                    // The proxy implements the most specific of the three interfaces the statement
                    // has, so a statement from prepareCall can still be cast to CallableStatement;
                    // any driver-specific interfaces are lost.
                    final Class<?> type = result instanceof java.sql.CallableStatement ? java.sql.CallableStatement.class
                        : result instanceof PreparedStatement ? PreparedStatement.class : Statement.class;
                    return Proxy.newProxyInstance( DatabaseTimer.class.getClassLoader(), new Class<?>[] { type },
                                                   new TimedStatement( (Statement) result, sql ) );
                }
                return result;
            } );
    }

    /**
     * One reflective call shared by both proxies.
     */
    private static Object invoke( Object target, Method method, Object[] args ) throws Throwable
    {
        try
        {
            return method.invoke( target, args );
        }
        catch ( InvocationTargetException e )
        {
            // Rethrows what the target method threw, so callers see the driver's SQLException
            // itself rather than the reflection wrapper, matching the method's throws clause.
            throw e.getCause();
        }
    }

    private static final class TimedStatement implements InvocationHandler
    {
        private final Statement statement;
        private final String preparedSql;

        TimedStatement( Statement statement, String preparedSql )
        {
            this.statement = statement;
            this.preparedSql = preparedSql;
        }

        @Override
        public Object invoke( Object proxy, Method method, Object[] args ) throws Throwable
        {
            // Setters, close, addBatch and every other non-execute method pass straight through
            // untimed, and the result sets they return are not wrapped.
            if ( !method.getName().startsWith( "execute" ) )
                return DatabaseTimer.invoke( statement, method, args );
            // execute(String), executeQuery(String) and the like bring their own SQL. Calls
            // without arguments, such as a PreparedStatement's executeQuery() or executeBatch(),
            // fall back to the SQL captured at creation, which is null for a plain statement.
            final String sql = args != null && args.length > 0 && args[ 0 ] instanceof String ? (String) args[ 0 ] : preparedSql;
            final QueryExecutionMonitor monitor = QueryExecutionMonitor.getInstance();
            final long id = monitor.queryStarted( sql );
            final long start = System.currentTimeMillis();
            try
            {
                return DatabaseTimer.invoke( statement, method, args );
            }
            finally
            {
                // Inside finally, so a statement that throws is still removed from the monitor and
                // still logged with its time.
                monitor.queryFinished( id );
                final long millis = System.currentTimeMillis() - start;
                // Example: 1,250 ms gives an INFO line, while 40 ms is logged only when DEBUG is
                // on.
                if ( millis >= SLOW_QUERY_MILLIS )
                    LOG.info( "Slow SQL (" + millis + " ms): " + sql );
                else if ( LOG.isDebugEnabled() )
                    LOG.debug( "SQL (" + millis + " ms): " + sql );
            }
        }
    }
}
