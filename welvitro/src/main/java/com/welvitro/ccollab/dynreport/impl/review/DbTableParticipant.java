package com.welvitro.ccollab.dynreport.impl.review;

import com.welvitro.ccollab.dynreport.IDbTable;
import com.welvitro.database.IDatabaseDialect;

import java.util.Collection;
import java.util.Collections;

/**
 * Singleton per role for the dynamic table that gives the participant of that role in each review,
 * or a "(multiple)" marker when there is more than one.
 */
public final class DbTableParticipant implements IDbTable {
    /**
     * Positions 0 to 3 are the possible remainders of a role id modulo 4, so these four tables
     * between them cover every non-negative role id.
     */
    public static final IDbTable SINGLETON_OBSERVER = new DbTableParticipant("rObserver", 0);
    public static final IDbTable SINGLETON_MODERATOR = new DbTableParticipant("rModerator", 1);
    public static final IDbTable SINGLETON_AUTHOR = new DbTableParticipant("rAuthor", 2);
    public static final IDbTable SINGLETON_REVIEWER = new DbTableParticipant("rReviewer", 3);
    /**
     * Put in both user_name and user_login when a role has more than one assignment in a review.
     */
    private static final String MULTIPLE_USERS = "(multiple)";
    private final int rolePosition;
    private final String alias;

    /**
     * rolePosition is compared to role id modulo 4; e.g. role id 5 gives 5 mod 4 = 1, so it
     * appears in the moderator table.
     */
    private DbTableParticipant(String alias, int rolePosition) {
        this.rolePosition = rolePosition;
        this.alias = alias;
    }

    @Override
    public Collection<IDbTable> getDependants() {
        return Collections.emptySet();
    }

    @Override
    public String getAlias() {
        return alias;
    }

    /**
     * @return true, since we're joining on this table, this table will not be listed in the from statement.
     */
    @Override
    public boolean isSubquery() {
        return true;
    }

    /**
     * Selects the participants whose role id modulo 4 equals this table's role position.
     */
    @Override
    public String getTableSql(IDatabaseDialect dialect) {
        // declare vars
        String assTable = dialect.getNormalizedTableName("assignment");
        String userTable = dialect.getNormalizedTableName("user");
        // Counts joined assignment rows, so one user assigned twice in the same role also yields
        // the marker; reviews with nobody in the role have no row.
        String onlyOneUser = dialect.getSqlCountFunction("u.user_id") + "= 1";
        String multipleUsers = dialect.getStringConstant(MULTIPLE_USERS);
        // With exactly one row MIN returns that user's value; an aggregate is needed because these
        // columns are not in the GROUP BY.
        String userLogin = dialect.getSqlMinFunction("u.user_login");
        String userName = dialect.getSqlMinFunction("u.user_name");
        // create statement
        return "(SELECT a.assignment_reviewid revid, "
                // if only one user, get username, else put a message
                + dialect.getSqlConditionalFunction(onlyOneUser, userName, multipleUsers)
                + " user_name, "
                // if only one user, get userlogin, else put a message
                + dialect.getSqlConditionalFunction(onlyOneUser, userLogin, multipleUsers)
                + " user_login "
                + "FROM " + assTable + " a "
                // get user info
                + "INNER JOIN " + userTable + " u ON (a.assignment_userid=u.user_id) "
                // only get user for this particular role
                + "WHERE " + rolePosition + "=" + dialect.getModuloFunction("a.assignment_roleid", "4") + " "
                // one row per review
                + "GROUP BY a.assignment_reviewid)";
    }

    @Override
    public String getTableJoinSql(IDatabaseDialect dialect) {
        return getAlias() + ".revid = " + DbTableReview.SINGLETON.getAlias() + ".review_id";
    }
}
