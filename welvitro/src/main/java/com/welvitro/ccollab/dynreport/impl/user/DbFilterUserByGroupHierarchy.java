/*
 * Builds conditions that restrict report users by group membership. Each variant tests the base
 * user id against a subquery over the group-users table. The variants differ only in which
 * base-class condition on the group id they plug in: the group itself, its children or its
 * descendants.
 */
package com.welvitro.ccollab.dynreport.impl.user;

import com.welvitro.ccollab.datamodel.GroupUsers;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.dynreport.impl.AbstractDbFilterGroupHierarchy;
import com.welvitro.database.DialectTable;
import com.welvitro.database.IDatabaseDialect;

/**
 * Filters users by a selected group and a filter operation (e.g. 'Group' or 'Group and Children').
 * Other users are skipped.
 */
public class DbFilterUserByGroupHierarchy extends AbstractDbFilterGroupHierarchy {

	public DbFilterUserByGroupHierarchy() {
		super("User", "Group");
	}

	@Override
	protected String getGroupIdSql(IDatabaseDialect dialect) {
		String userIdCol = getUserIdCol(dialect);
		DialectTable groupUsers = new DialectTable(dialect, GroupUsers.class);

		String selectSql = groupUsers.getField("userId");
		String tableSql = groupUsers.toString();
		String subSql = getGroupIdSqlCondition(dialect, groupUsers.getField("groupId"));

		// Produces "u.<id> IN (SELECT <userId> FROM <group users> WHERE <group condition>)".
		// Duplicate ids from the subquery do not change the IN result, so leaving out DISTINCT
		// here does not change which users match.
		return userIdCol + " IN (SELECT " + selectSql + " FROM " + tableSql + " WHERE " + subSql + ")";
	}

	@Override
	protected String getChildrenSql(IDatabaseDialect dialect) {
		String userIdCol = getUserIdCol(dialect);
		DialectTable groupUsers = new DialectTable(dialect, GroupUsers.class);

		String selectSql = groupUsers.getField("userId");
		String tableSql = groupUsers.toString();
		
		String subSql = getChildrenSqlCondition(dialect, groupUsers.getField("groupId"));

		return userIdCol + " IN (SELECT DISTINCT " + selectSql + " FROM " + tableSql + " WHERE " + subSql + ")";
	}

	@Override
	protected String getDescendantsSql(IDatabaseDialect dialect) {
		String userIdCol = getUserIdCol(dialect);
		DialectTable groupUsers = new DialectTable(dialect, GroupUsers.class);

		String selectSql = groupUsers.getField("userId");
		String tableSql = groupUsers.toString();
		
		String subSql = getDescendantsSqlCondition(dialect, groupUsers.getField("groupId"));

		return userIdCol + " IN (SELECT DISTINCT " + selectSql + " FROM " + tableSql + " WHERE " + subSql + ")";
	}

	/**
	 * Setting the shared base alias "u" makes the column refer to the outer query's user table
	 * rather than to the group-users table inside the subquery.
	 */
	protected String getUserIdCol(IDatabaseDialect dialect) {
		DialectTable userTable = new DialectTable(dialect, User.class);
		userTable.setAlias(DbTableBaseUser.SINGLETON.getAlias());
		
		return userTable.getFieldWithAlias("id");
	}

}
