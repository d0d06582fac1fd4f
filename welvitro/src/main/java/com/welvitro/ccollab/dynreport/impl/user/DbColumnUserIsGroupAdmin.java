package com.welvitro.ccollab.dynreport.impl.user;

import com.welvitro.ccollab.datamodel.GroupAdmins;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.dynreport.IDbTable;
import com.welvitro.ccollab.dynreport.impl.AbstractDbColumn;
import com.welvitro.database.DialectTable;
import com.welvitro.database.IDatabaseDialect;
import com.welvitro.html.table.DataColumn;
import com.welvitro.html.table.IDataColumn;

import java.util.Collection;
import java.util.Collections;

/**
 * Y/N column showing whether a user administers a group. It is computed from a subquery of admin
 * user ids joined on the user id.
 */
public class DbColumnUserIsGroupAdmin extends AbstractDbColumn {

	private static final String USER_IS_GROUP_ADMIN_COLUMN_TOKEN = "groupAdmin";
	private static final String GROUP_ADMINS_TABLE_ALIAS = "groupAdmins";
	private static final String USER_IS_GROUP_ADMIN_COLUMN_TITLE = "Group Admin";
	
	private IDataColumn dataColumn;
	
	public DbColumnUserIsGroupAdmin() {
		super(USER_IS_GROUP_ADMIN_COLUMN_TOKEN, "User", new DbColumnUserGroupAdminsTable(GROUP_ADMINS_TABLE_ALIAS));
		this.dataColumn = new DataColumn(USER_IS_GROUP_ADMIN_COLUMN_TITLE);
	}
	
	/**
	 * Inject the group filter. This is only way to filter
	 * the list of the found both group admins and nongroupadmins for a nested query.
	 * Otherwise we lose information about the group user selected for the filter.
	 * 
	 * @param filter
	 */
	void registerFilter(DbFilterUserByGroupHierarchy filter) {
		// Lets the subquery count only admins of the groups the group filter selects.
		getUserGroupAdminsTable().registerFilter(filter);
	}
	
	private DbColumnUserGroupAdminsTable getUserGroupAdminsTable() {
		return (DbColumnUserGroupAdminsTable)getTable();
	}
	
	@Override
	public String getFieldSql(IDatabaseDialect dialect) {
		// A null admin id means the user has no row in the subquery and is shown as "N"; any match
		// is shown as "Y". These are the same values the group admin filter compares against.
		return dialect.getSqlConditionalFunction(
				getTable().getAlias() + "." + DbColumnUserGroupAdminsTable.ADMIN_USER_ID_ALIAS + " is null",
				dialect.getStringConstant("N"),
				dialect.getStringConstant("Y")
			);
	}

	@Override
	public IDataColumn getDataColumn() {
		return this.dataColumn;
	}
	
	/**
	 * Table Column class which contains admin user ids which were filtered by passed hierarchical group ids
	 */
	protected static class DbColumnUserGroupAdminsTable implements IDbTable {

		private static final String ADMIN_USER_ID_ALIAS = "userid";
		private String alias;
		/**
		 * The group filter is held per thread: queries built from this table use the filter
		 * registered on their own thread.
		 */
		private final ThreadLocal<DbFilterUserByGroupHierarchy> userByGroupHierarhchyFilter = new ThreadLocal<DbFilterUserByGroupHierarchy>();

		public DbColumnUserGroupAdminsTable(String alias) {
			this.alias = alias;
		}

		/**
		 * Inject the group filter. This is only way to filter
		 * the list of the found group admins for a nested query which selects
		 * the distinct admin user ids.
		 * Otherwise we lose information about the group user selected for the filter.
		 * 
		 * @param filter
		 */
		public void registerFilter(DbFilterUserByGroupHierarchy filter) {
			userByGroupHierarhchyFilter.set(filter);
		}
		
		@Override
		public String getAlias() {
			return this.alias;
		}

		@Override
		public Collection<IDbTable> getDependants()  {
			return Collections.singletonList(DbTableBaseUser.SINGLETON);
		}

		@Override
		public String getTableJoinSql(IDatabaseDialect dialect) {
			DialectTable user = new DialectTable(dialect, User.class);
			user.setAlias(DbTableBaseUser.SINGLETON.getAlias());

			String userId = user.getFieldWithAlias("id");
			String groupAdminsUserId = getAlias() + "." + ADMIN_USER_ID_ALIAS;

			return userId + "=" + groupAdminsUserId;
		}

		@Override
		public boolean isSubquery() {
			return true;
		}

		@Override
		public String getTableSql(IDatabaseDialect dialect) {
			DialectTable groupAdmins = new DialectTable(dialect, GroupAdmins.class);
			// "ga" is visible only inside the subquery; the outer query refers to the subquery by
			// getAlias().
			groupAdmins.setAlias("ga");
			
			String adminUserIdField = groupAdmins.getFieldWithAlias("adminUserId");
			String groupIdField = groupAdmins.getFieldWithAlias("groupId");
			
			StringBuilder sql = build(new StringBuilder(),
					"(SELECT ", adminUserIdField, " ", ADMIN_USER_ID_ALIAS,
					" FROM ", groupAdmins.getNameWithAlias());
			
			// With no filter, or no group selected, admins of any group count.
			DbFilterUserByGroupHierarchy groupFilter = userByGroupHierarhchyFilter.get();
			if(groupFilter != null && groupFilter.isFilterSpecified()) {
				String whereClause = groupFilter.getGroupIdColumnSqlCondition(dialect, groupIdField);
				
				sql.append(" WHERE ").append(whereClause);
			}
			
			// GROUP BY collapses a user who administers several groups into one row, so the join
			// yields at most one match per user.
			build(sql, " GROUP BY ", adminUserIdField, ")");
			
			return sql.toString();
		}
		
		private static StringBuilder build(StringBuilder builder, String...args) {
			for (String arg: args)
				builder.append(arg);
			return builder;
		}
	}

}
