/*
 * Wraps a JDBC Connection and forwards each method, unchanged and with the same arguments, to the
 * connection given to the constructor. It returns that connection's results and lets its
 * exceptions through. Nothing is added around any call, so a subclass overrides only the methods
 * whose behaviour it changes and inherits plain forwarding for the rest. Objects the wrapper hands
 * out, such as statements, savepoints, metadata and large objects, are the inner connection's own
 * and are not wrapped in turn.
 */
package com.welvitro.database;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * A connection that hands every call on to another one; subclasses change the calls they need
 * to (e.g. close).
 */
public class ConnectionWrapper implements Connection
{
    /**
     * The connection every call goes to. It is final, so one wrapper always stands for the same
     * connection, and protected so an overriding subclass can still call through to it.
     */
    protected final Connection inner;

    /**
     * Takes the connection as given, with no null check; a null inner only fails, with a
     * NullPointerException, on the first forwarded call.
     */
    public ConnectionWrapper( Connection inner )
    {
        this.inner = inner;
    }

    /**
     * The executor is passed through unchanged, so the abort work runs on the caller's executor
     * against the inner connection.
     */
    public void abort( Executor executor ) throws SQLException
    {
        inner.abort( executor );
    }

    public void clearWarnings() throws SQLException
    {
        inner.clearWarnings();
    }

    /**
     * Closes the inner connection itself, so isClosed on the wrapper then reports true, as inner
     * does; overriding this is how a subclass changes what closing the wrapper means.
     */
    public void close() throws SQLException
    {
        inner.close();
    }

    public void commit() throws SQLException
    {
        // Transaction state lives entirely in inner: commit, rollback, auto-commit and isolation
        // all act on the inner connection's current transaction, and the wrapper keeps no copy of
        // it.
        inner.commit();
    }

    public Array createArrayOf( String typeName, Object[] elements ) throws SQLException
    {
        return inner.createArrayOf( typeName, elements );
    }

    /**
     * Large objects are created by inner and belong to it, so their lifetime follows the inner
     * connection and not the wrapper.
     */
    public Blob createBlob() throws SQLException
    {
        return inner.createBlob();
    }

    public Clob createClob() throws SQLException
    {
        return inner.createClob();
    }

    public NClob createNClob() throws SQLException
    {
        return inner.createNClob();
    }

    public SQLXML createSQLXML() throws SQLException
    {
        return inner.createSQLXML();
    }

    /**
     * Statements come straight from inner, so calls made on them later, their own close included,
     * never pass through any override in a subclass of this wrapper.
     */
    public Statement createStatement() throws SQLException
    {
        return inner.createStatement();
    }

    public Statement createStatement( int resultSetType, int resultSetConcurrency ) throws SQLException
    {
        return inner.createStatement( resultSetType, resultSetConcurrency );
    }

    public Statement createStatement( int resultSetType, int resultSetConcurrency, int resultSetHoldability ) throws SQLException
    {
        return inner.createStatement( resultSetType, resultSetConcurrency, resultSetHoldability );
    }

    public Struct createStruct( String typeName, Object[] attributes ) throws SQLException
    {
        return inner.createStruct( typeName, attributes );
    }

    public boolean getAutoCommit() throws SQLException
    {
        return inner.getAutoCommit();
    }

    public String getCatalog() throws SQLException
    {
        return inner.getCatalog();
    }

    public Properties getClientInfo() throws SQLException
    {
        return inner.getClientInfo();
    }

    public String getClientInfo( String name ) throws SQLException
    {
        return inner.getClientInfo( name );
    }

    public int getHoldability() throws SQLException
    {
        return inner.getHoldability();
    }

    /**
     * The metadata is inner's, so it describes the inner connection and its driver.
     */
    public DatabaseMetaData getMetaData() throws SQLException
    {
        return inner.getMetaData();
    }

    public int getNetworkTimeout() throws SQLException
    {
        return inner.getNetworkTimeout();
    }

    public String getSchema() throws SQLException
    {
        return inner.getSchema();
    }

    public int getTransactionIsolation() throws SQLException
    {
        return inner.getTransactionIsolation();
    }

    public Map<String, Class<?>> getTypeMap() throws SQLException
    {
        return inner.getTypeMap();
    }

    public SQLWarning getWarnings() throws SQLException
    {
        return inner.getWarnings();
    }

    public boolean isClosed() throws SQLException
    {
        return inner.isClosed();
    }

    public boolean isReadOnly() throws SQLException
    {
        return inner.isReadOnly();
    }

    public boolean isValid( int timeout ) throws SQLException
    {
        return inner.isValid( timeout );
    }

    /**
     * Answered entirely by inner, so only inner's own wrapping chain is asked about; this wrapper
     * and its subclasses are not counted.
     */
    public boolean isWrapperFor( Class<?> iface ) throws SQLException
    {
        return inner.isWrapperFor( iface );
    }

    public String nativeSQL( String sql ) throws SQLException
    {
        return inner.nativeSQL( sql );
    }

    public CallableStatement prepareCall( String sql ) throws SQLException
    {
        return inner.prepareCall( sql );
    }

    public CallableStatement prepareCall( String sql, int resultSetType, int resultSetConcurrency ) throws SQLException
    {
        return inner.prepareCall( sql, resultSetType, resultSetConcurrency );
    }

    public CallableStatement prepareCall( String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability ) throws SQLException
    {
        return inner.prepareCall( sql, resultSetType, resultSetConcurrency, resultSetHoldability );
    }

    public PreparedStatement prepareStatement( String sql ) throws SQLException
    {
        return inner.prepareStatement( sql );
    }

    public PreparedStatement prepareStatement( String sql, String[] columnNames ) throws SQLException
    {
        return inner.prepareStatement( sql, columnNames );
    }

    public PreparedStatement prepareStatement( String sql, int autoGeneratedKeys ) throws SQLException
    {
        return inner.prepareStatement( sql, autoGeneratedKeys );
    }

    public PreparedStatement prepareStatement( String sql, int[] columnIndexes ) throws SQLException
    {
        return inner.prepareStatement( sql, columnIndexes );
    }

    public PreparedStatement prepareStatement( String sql, int resultSetType, int resultSetConcurrency ) throws SQLException
    {
        return inner.prepareStatement( sql, resultSetType, resultSetConcurrency );
    }

    public PreparedStatement prepareStatement( String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability ) throws SQLException
    {
        return inner.prepareStatement( sql, resultSetType, resultSetConcurrency, resultSetHoldability );
    }

    /**
     * Savepoints are the inner connection's objects, so those from setSavepoint go back to inner
     * unchanged, here and in rollback(Savepoint).
     */
    public void releaseSavepoint( Savepoint savepoint ) throws SQLException
    {
        inner.releaseSavepoint( savepoint );
    }

    public void rollback() throws SQLException
    {
        inner.rollback();
    }

    public void rollback( Savepoint savepoint ) throws SQLException
    {
        inner.rollback( savepoint );
    }

    public void setAutoCommit( boolean autoCommit ) throws SQLException
    {
        inner.setAutoCommit( autoCommit );
    }

    public void setCatalog( String catalog ) throws SQLException
    {
        inner.setCatalog( catalog );
    }

    /**
     * Declares the narrower SQLClientInfoException, as Connection does for both setClientInfo
     * overloads, so a failure to set client info arrives in that type.
     */
    public void setClientInfo( Properties properties ) throws SQLClientInfoException
    {
        inner.setClientInfo( properties );
    }

    public void setClientInfo( String name, String value ) throws SQLClientInfoException
    {
        inner.setClientInfo( name, value );
    }

    public void setHoldability( int holdability ) throws SQLException
    {
        inner.setHoldability( holdability );
    }

    public void setNetworkTimeout( Executor executor, int milliseconds ) throws SQLException
    {
        inner.setNetworkTimeout( executor, milliseconds );
    }

    public void setReadOnly( boolean readOnly ) throws SQLException
    {
        inner.setReadOnly( readOnly );
    }

    public Savepoint setSavepoint() throws SQLException
    {
        return inner.setSavepoint();
    }

    public Savepoint setSavepoint( String name ) throws SQLException
    {
        return inner.setSavepoint( name );
    }

    public void setSchema( String schema ) throws SQLException
    {
        inner.setSchema( schema );
    }

    public void setTransactionIsolation( int level ) throws SQLException
    {
        inner.setTransactionIsolation( level );
    }

    public void setTypeMap( Map<String, Class<?>> map ) throws SQLException
    {
        inner.setTypeMap( map );
    }

    /**
     * Delegates to inner, so unwrap never returns this wrapper; asking for Connection.class gives
     * whatever inner answers for it.
     */
    public <T> T unwrap( Class<T> iface ) throws SQLException
    {
        return inner.unwrap( iface );
    }

}
