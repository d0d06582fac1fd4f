/*
 * Reads and writes rows of the users table through one private helper that runs each piece of SQL
 * on the caller's connection, or on a connection of its own opened from the server descriptor.
 * selectByRecordId copies a template record's inheritable columns into parameters shaped the way
 * insertUserEx takes its props. selectUser turns one row into a UserNode. Inserts and end-date
 * changes write to the host's request state log only after their statement has run, so a statement
 * that throws logs nothing.
 */
package inform.agent.mtd;

import inform.adt.NumberConverter;
import inform.agent.ServerSideHost;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.types.DataType;
import inform.agent.db.utils.SqlParameter;
import inform.agent.mtd.nodes.ServerNode;
import inform.agent.mtd.nodes.UserNode;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The server's users table (users, see agent-schema.sql). A method given no connection opens one
 * to the server's database for its own work.
 */
public class UsersTable {
    /** The fields of a user record that a template record hands on to a new user, by id. */
    private static final FieldDescriptor[] TEMPLATE_FIELDS = {
            new FieldDescriptor(2, "role_id", null, DataType.DOUBLE, null),
            new FieldDescriptor(4, "change_password", null, DataType.BOOLEAN, null),
            new FieldDescriptor(20, "server_managed", null, DataType.BOOLEAN, null),
            new FieldDescriptor(21, "end_date", null, DataType.DATETIME, null)};

    private interface Work<T> {
        T run(Connection connection) throws SQLException;
    }

    /**
     * Source of the connection whenever a caller passes null.
     */
    private final ServerNode.Descriptor descriptor;

    public UsersTable(ServerNode.Descriptor descriptor) {
        this.descriptor = descriptor;
    }

    /**
     * A connection from the caller stays open and stays the caller's. With null, a connection is
     * opened here, and try-with-resources closes it whether the work returns or throws.
     */
    private <T> T run(Connection connection, Work<T> work) throws SQLException {
        if (connection != null) {
            return work.run(connection);
        }
        try (Connection own = descriptor.connect()) {
            return work.run(own);
        }
    }

    /**
     * The template fields of the record with the id, or null when there is none.
     */
    public SqlParameter[] selectByRecordId(Connection connection, double recordId) throws SQLException {
        return run(connection, c -> {
            try (PreparedStatement st = c.prepareStatement(
                    "SELECT role_id, change_password, server_managed, end_date FROM users WHERE user_id = ?")) {
                st.setDouble(1, recordId);
                try (ResultSet rs = st.executeQuery()) {
                    if (!rs.next()) {
                        return null;
                    }
                    // The result holds one parameter per template field. For example, i = 0 pairs
                    // TEMPLATE_FIELDS[0] (role_id) with column 1 of the row.
                    SqlParameter[] props = new SqlParameter[TEMPLATE_FIELDS.length];
                    for (int i = 0; i < props.length; i++) {
                        props[i] = new SqlParameter(TEMPLATE_FIELDS[i], rs.getObject(i + 1));
                    }
                    return props;
                }
            }
        });
    }

    /**
     * Adds the user with the id, login and role; props (may be null) give the other fields, the
     * role among them is taken from roleId.
     */
    public void insertUserEx(Connection connection, ServerSideHost host, double userId, String userName, double roleId,
            SqlParameter[] props) throws SQLException {
        // The column list and the placeholder list grow in step, so column k always lines up with
        // placeholder k. Only field idents from props enter the SQL text; the values go through
        // placeholders.
        StringBuilder columns = new StringBuilder("user_id, user_name, role_id");
        StringBuilder values = new StringBuilder("?, ?, ?");
        if (props != null) {
            for (SqlParameter prop : props) {
                // Id 2 is role_id, which is already the third fixed column set from roleId. A role
                // in props would name the column twice.
                if (prop.getId() != 2) {
                    columns.append(", ").append(prop.getField().getIdent());
                    values.append(", ?");
                }
            }
        }
        run(connection, c -> {
            try (PreparedStatement st = c.prepareStatement("INSERT INTO users (" + columns + ") VALUES (" + values + ")")) {
                st.setDouble(1, userId);
                st.setString(2, userName);
                st.setDouble(3, roleId);
                // Indexes 1 to 3 are fixed. Props values follow from 4, in the order their columns
                // were appended, skipping id 2 in the same way. With props from selectByRecordId,
                // change_password, server_managed and end_date take indexes 4, 5 and 6.
                int i = 4;
                if (props != null) {
                    for (SqlParameter prop : props) {
                        if (prop.getId() != 2) {
                            st.setObject(i++, prop.getValue());
                        }
                    }
                }
                return st.executeUpdate();
            }
        });
        host.putRequestStateLog("Добавлен пользователь " + userName);
    }

    /**
     * Sets the last day of a user whose account the server manages; other users stay as they are.
     */
    public void updateServerManagedEndDate(Connection connection, ServerSideHost host, double userId, double endDate)
            throws SQLException {
        // The count is 0 when no row has this id, or when the row is not server-managed.
        int count = run(connection, c -> {
            try (PreparedStatement st = c.prepareStatement(
                    "UPDATE users SET end_date = ? WHERE user_id = ? AND server_managed = TRUE")) {
                st.setDouble(1, endDate);
                st.setDouble(2, userId);
                return st.executeUpdate();
            }
        });
        if (count != 0) {
            host.putRequestStateLog("Изменён срок действия пользователя " + NumberConverter.doubleToString(userId));
        }
    }

    public UserNode selectUser(Connection connection, double userId) throws SQLException {
        return run(connection, c -> {
            try (PreparedStatement st = c.prepareStatement(
                    "SELECT user_name, role_id, change_password, server_managed, end_date FROM users WHERE user_id = ?")) {
                st.setDouble(1, userId);
                try (ResultSet rs = st.executeQuery()) {
                    if (!rs.next()) {
                        return null;
                    }
                    // getDouble gives 0 for SQL NULL, so wasNull has to be checked right after
                    // reading column 5, before any other column is read. Otherwise an end date
                    // that is not set would look like date 0.
                    double endDate = rs.getDouble(5);
                    boolean noEndDate = rs.wasNull();
                    return new UserNode(userId, rs.getString(1), rs.getDouble(2), rs.getBoolean(3), rs.getBoolean(4),
                            noEndDate ? null : endDate);
                }
            }
        });
    }
}
