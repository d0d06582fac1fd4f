/*
 * Names the database kinds the server can run on.
 */
package com.welvitro.ccollab.datamodel.client.unversioned;

/**
 * The kinds of database that the server can run on.
 */
public enum DatabaseDialectType
{
	/** The embedded database. */
	HYPERSONIC,
	MYSQL,
	ORACLE,
	SQLSERVER
}
