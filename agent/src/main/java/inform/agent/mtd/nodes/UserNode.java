/*
 * Immutable snapshot of one users row, built by UsersTable.selectUser. It does not follow later
 * changes to the table.
 */
package inform.agent.mtd.nodes;

/**
 * A user of the server as its record in the users table holds it.
 */
public class UserNode {
    private final double id;
    private final String name;
    private final double roleId;
    private final boolean changePassword;
    private final boolean serverManaged;
    /**
     * A boxed Double so that a NULL end_date stays distinct from a date value of 0.
     */
    private final Double endDate;

    /**
     * endDate is stored as given, and null means the account does not end.
     */
    public UserNode(double id, String name, double roleId, boolean changePassword, boolean serverManaged, Double endDate) {
        this.id = id;
        this.name = name;
        this.roleId = roleId;
        this.changePassword = changePassword;
        this.serverManaged = serverManaged;
        this.endDate = endDate;
    }

    public double getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public double getRoleId() {
        return roleId;
    }

    /** The user must set a new password at the next login. */
    public boolean isChangePassword() {
        return changePassword;
    }

    /** The server (not an administrator) manages the account, e.g. from LDAP. */
    public boolean isServerManaged() {
        return serverManaged;
    }

    /** Last day of the account (the agent's double date form), null when it does not end. */
    public Double getEndDate() {
        return endDate;
    }
}
