/*
 * Filters reports to reviews in which a chosen user takes part. getDropDownItems offers one
 * ByUserChoice per possible review participant. Each choice's getSql builds a correlated subquery
 * that counts that user's assignments on the current review row. The count can be narrowed by
 * participant role, or by signature status and signature roles, all held in the enclosing filter.
 * The filter's own column is a DbFauxColumn, so all SQL comes from the choice.
 */
package com.welvitro.ccollab.dynreport.impl;

import com.google.common.collect.Lists;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.SystemGlobals;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.client.SignatureStatus;
import com.welvitro.ccollab.dynreport.IDbColumn;
import com.welvitro.ccollab.dynreport.impl.review.DbTableReview;
import com.welvitro.ccollab.dynreport.impl.review.ReviewDbColumnSingletons;
import com.welvitro.database.IDatabaseDialect;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * User filter that searches the assignment table for reviewers
 */
public class DbFilterByUser extends DbFilterUser
{
	/** Participant types to choose from*/
	public enum ParticipantType
	{
		/** Any of the types*/
		ANY( -1),
		/** Observers*/
		OBSERVER(0),
		/** Moderators*/
		MODERATOR(1),
		/** Authors*/
		AUTHOR(2),
		/** Reviewers*/
		REVIEWER(3);

		/**
		 * Matched in the generated SQL against the role id modulo 4; ANY's -1 never reaches SQL
		 * because ANY skips the role clause.
		 */
		private int roleTypeID;

		ParticipantType( int roleTypeID)
		{
			this.roleTypeID = roleTypeID;
		}

		int getRoleTypeID()
		{
			return roleTypeID;
		}
	}

	/**
	 * An inner, non-static class, so getSql reads the enclosing filter's participantType,
	 * signatureStatus and signatureRoles each time SQL is built.
	 */
	class ByUserChoice extends UserChoice
	{
		protected static final String USER_TABLENAME = "user";
		protected static final String USER_ID = "id";
		protected static final String USER_LOGIN = "login";

		protected static final String ROLE_TABLENAME = "role";
		protected static final String ROLE_ID = "id";

		protected static final String ASSIGNMENT_TABLENAME = "assignment";
		protected static final String ASSIGNMENT_ID = "id";
		protected static final String ASSIGNMENT_ROLE_ID = "roleid";
		protected static final String ASSIGNMENT_USER_ID = "userid";
		protected static final String ASSIGNMENT_REVIEW_ID = "reviewid";
		protected static final String ASSIGNMENT_SIGNATURE_STATUS = "signatureStatus";

		protected static final String REVIEW_TABLENAME = "review";
		protected static final String REVIEW_ID = "id";

		public ByUserChoice(User user)
		{
			super( user);
		}

		@Override
		public String getSql( IDatabaseDialect dialect, Engine engine)
		{
			final String userTable = dialect.getNormalizedTableName( USER_TABLENAME);
			final String userPrefix = dialect.getNormalizedTableNameForFields( USER_TABLENAME);
			final String userId = dialect.getNormalizedFieldName( userPrefix, USER_ID);
			final String userLogin = dialect.getNormalizedFieldName( userPrefix, USER_LOGIN);

			final String roleTable = dialect.getNormalizedTableName( ROLE_TABLENAME);
			final String rolePrefix = dialect.getNormalizedTableNameForFields( ROLE_TABLENAME);
			final String roleId = dialect.getNormalizedFieldName( rolePrefix, ROLE_ID);

			final String rPrefix = dialect.getNormalizedTableNameForFields( REVIEW_TABLENAME);
			final String rAlias = DbTableReview.SINGLETON.getAlias();
			final String rId = dialect.getNormalizedFieldName( rPrefix, REVIEW_ID);

			final String aTable = dialect.getNormalizedTableName( ASSIGNMENT_TABLENAME);
			final String aPrefix = dialect.getNormalizedTableNameForFields( ASSIGNMENT_TABLENAME);
			final String aRoleId = dialect.getNormalizedFieldName( aPrefix, ASSIGNMENT_ROLE_ID);
			final String aUserId = dialect.getNormalizedFieldName( aPrefix, ASSIGNMENT_USER_ID);
			final String aReviewId = dialect.getNormalizedFieldName( aPrefix, ASSIGNMENT_REVIEW_ID);
			final String aSignatureStatus = dialect.getNormalizedFieldName( aPrefix, ASSIGNMENT_SIGNATURE_STATUS);

			final String zero = dialect.getIntegerConstant( 0);
			final String numRoleTypes;
			final String loginName = dialect.getStringConstant( user.getLogin());

			// Four is the number of concrete participant types, OBSERVER through REVIEWER. A role
			// id modulo 4 gives its type: for example, role id 7 gives 3, which is REVIEWER.
			numRoleTypes = dialect.getIntegerConstant( 4);
			StringBuilder sql = new StringBuilder( 100);
			// Joins assignment to user and role for the user with this login. The condition on
			// rAlias.rId ties the subquery to each review row of the outer query.
			build( sql, "(SELECT ", dialect.getSqlCountFunction( "u." + userId), " FROM ", aTable, " a", " INNER JOIN ",
				userTable, " u ", " ON (a.", aUserId, "=u.", userId, ")", " INNER JOIN ",
				roleTable, " ro", " ON (a.", aRoleId, "=ro.", roleId, ")",
				" WHERE ",
				dialect.getStringComparisonExpression( "u." + userLogin, "=", loginName), " AND a.", aReviewId, "=", rAlias, ".", rId);

			// With ANY no role clause is added, so every assignment of the user counts.
			if( !participantType.equals( ParticipantType.ANY))
			{
				final String roleTypeId = dialect.getIntegerConstant( participantType.getRoleTypeID());
				build( sql, " AND ", dialect.getModuloFunction( "ro." + roleId, numRoleTypes), "=", roleTypeId);
			}

			// Only the signature constructor sets signatureStatus, and signatureRoles must then be
			// non-null because its size is read. The role-type IN list and the status match are
			// both added, so an assignment counts only when both hold.
			if( signatureStatus != null)
			{
				List<Integer> signatureRoleIds = Lists.newArrayListWithExpectedSize( signatureRoles.size());
				for( SystemGlobals.ESigRole signatureRole : signatureRoles)
					signatureRoleIds.add( Integer.valueOf( signatureRole.getRoleId()));

				build( sql, " AND ", dialect.getSqlInIntegers
				( dialect.getModuloFunction( "ro." + roleId, numRoleTypes), signatureRoleIds));

				final String signatureStatusConstant = dialect.getStringConstant( signatureStatus.getCharCode());

				build( sql, " AND ", dialect.getStringComparisonExpression
				( "a." + aSignatureStatus, "=", signatureStatusConstant));
			}

			// Closes the subquery and compares it with zero: a count of 2 passes, a count of 0
			// filters the review out.
			build( sql, ") > ", zero);

			return sql.toString();
		}

		/**
		 * Appends the string form of each argument in order, so one call can join literals and
		 * dialect-built fragments.
		 */
		private void build( StringBuilder sb, Object... args)
		{
			for( Object o : args)
				sb.append( o);
		}
	}

	/**
	 * Shared by every ByUserChoice this filter creates; set once in the private constructor.
	 */
	private ParticipantType participantType;
	private SignatureStatus signatureStatus;
	private Set< SystemGlobals.ESigRole> signatureRoles;

	public DbFilterByUser( ParticipantType pt, String columnTitle)
	{
		this( pt, columnTitle, null, null);
	}

	/**
	 * Public constructor for filtering by users matching signature status and signature roles.
	 * @param columnTitle The title to display in UI for this column
	 * @param signatureStatus The signature status to matching
	 * @param signatureRoles The signature roles to match within signatureStatus
	 */
	public DbFilterByUser( String columnTitle, SignatureStatus signatureStatus, Set< SystemGlobals.ESigRole> signatureRoles)
	{
		this( ParticipantType.ANY, columnTitle, signatureStatus, signatureRoles);
	}

	private DbFilterByUser( ParticipantType pt, String columnTitle, SignatureStatus signatureStatus, Set< SystemGlobals.ESigRole> signatureRoles)
	{
		// The faux column supplies only the title and token; its getFieldSql throws, which is why
		// ByUserChoice writes its own SQL.
		super( new DbFauxColumn (columnTitle));
		participantType = pt;
		this.signatureStatus = signatureStatus;
		this.signatureRoles = signatureRoles;
	}

	@Override
	protected List< ? extends AbstractFilterChoice> getDropDownItems( Engine engine)
	{
		// One choice per user the engine lists as a possible review participant; an empty list
		// gives an empty drop-down.
		List<User> users = engine.usersPossibleReviewParticipants( null);
		ArrayList< ByUserChoice> choices = new ArrayList< ByUserChoice>( users.size());

		for( User user : users)
			choices.add( new ByUserChoice( user));

		return choices;
	}

	/**
	 * @see AbstractDbFilterSingleColumn#getReferencedColumns() 
	 */
	@Override
	public IDbColumn[] getReferencedColumns()
	{
		// The subquery refers to the review table's alias and id, so the review ID column is
		// reported as referenced rather than the faux column.
		return new IDbColumn[]{ ReviewDbColumnSingletons.REVIEW_ID};
	}
}
