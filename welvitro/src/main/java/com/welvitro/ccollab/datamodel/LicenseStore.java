/*
 * Persists the licence as key/value rows in systemglobals: the company key, the code list, the
 * product token and the server's Node ID. Every getter queries the database again, and a database
 * whose condition is NOT_INITIALIZED yields null for all of them. A write replaces a key by
 * deleting its row and inserting a new one, so a null value leaves the key absent. The class also
 * lists the active users who have logged in, which is the basis of fixed-seat counting.
 */
package com.welvitro.ccollab.datamodel;

import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Where the licence is kept: rows of table systemglobals under the keys below, read afresh on
 * each call. The settings' own getters for the licence (company key, codes, product, Node ID) read
 * through here.
 */
public final class LicenseStore {
    static final String KEY_COMPANY_KEY = "licenseCompanyKey";
    static final String KEY_LICENSE_LIST = "licenseList";
    static final String KEY_PRODUCT_TOKEN = "licenseProductToken";
    static final String KEY_NODE_ID = "licenseNodeId";

    private static final SecureRandom RANDOM = new SecureRandom();

    private LicenseStore() {
    }

    public static String getCompanyKey(Engine engine) {
        return read(engine, KEY_COMPANY_KEY);
    }

    public static String getLicenseList(Engine engine) {
        return read(engine, KEY_LICENSE_LIST);
    }

    public static String getProductToken(Engine engine) {
        return read(engine, KEY_PRODUCT_TOKEN);
    }

    /** The server's licence Node ID, e.g. 3F2A-9C01-77DE-B410; made when first asked for (none before the data model exists). */
    public static String getNodeId(Engine engine) {
        String nodeId = read(engine, KEY_NODE_ID);
        // read already returns null before the data model exists. The condition is checked again
        // here so that no Node ID is written into an uninitialised database.
        if (nodeId == null && engine.getDatabaseCondition() != DatabaseCondition.NOT_INITIALIZED) {
            nodeId = regenerateNodeId(engine);
        }
        return nodeId;
    }

    /** Makes and stores a new Node ID, which no earlier licence code names. */
    public static String regenerateNodeId(Engine engine) {
        StringBuilder nodeId = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            if (i > 0) {
                nodeId.append('-');
            }
            // Each group is a random value from 0 to 65535, printed as four upper-case hex digits
            // with zero padding (e.g. 255 becomes 00FF). Four groups are joined by hyphens.
            nodeId.append(String.format("%04X", RANDOM.nextInt(0x10000)));
        }
        // Overwrites any earlier ID, so previously stored codes no longer match in
        // LicenseManager.select.
        write(engine, KEY_NODE_ID, nodeId.toString());
        return nodeId.toString();
    }

    static void store(Engine engine, String companyKey, String licenseList, String productToken) {
        // Three separate writes. A null licenseList removes the code-list key, as the free licence
        // needs.
        write(engine, KEY_COMPANY_KEY, companyKey);
        write(engine, KEY_LICENSE_LIST, licenseList);
        write(engine, KEY_PRODUCT_TOKEN, productToken);
    }

    /** Ids of the active users who have logged in at least once. */
    static List<Integer> activeUsersLoggedInOnce(Engine engine) {
        List<Integer> ids = new ArrayList<Integer>();
        try (PreparedStatement query = engine.getImplData().getConnection().prepareStatement(
                "SELECT user_id FROM user WHERE user_active = ? AND user_lastlogin IS NOT NULL ORDER BY user_id")) {
            // Active users have Engine.CHAR_Y in user_active, passed as a one-character string.
            // ORDER BY returns the ids in ascending order.
            query.setString(1, String.valueOf(Engine.CHAR_Y));
            try (ResultSet rs = query.executeQuery()) {
                while (rs.next()) {
                    ids.add(rs.getInt(1));
                }
            }
        } catch (SQLException e) {
            throw new DataModelException("Could not read the users holding seats: " + e.getMessage(), e);
        }
        return ids;
    }

    private static String read(Engine engine, String key) {
        // A database without a data model yet holds no licence.
        if (engine.getDatabaseCondition() == DatabaseCondition.NOT_INITIALIZED) {
            return null;
        }
        try (PreparedStatement query = engine.getImplData().getConnection().prepareStatement(
                "SELECT systemglobals_value FROM systemglobals WHERE systemglobals_key = ?")) {
            query.setString(1, key);
            try (ResultSet rs = query.executeQuery()) {
                // No row yields null; a row's value goes through the dialect's conversion to a
                // String.
                return rs.next() ? engine.getImplData().getDialect().convertSqlToString(rs.getObject(1)) : null;
            }
        } catch (SQLException e) {
            throw new DataModelException("Could not read setting " + key + ": " + e.getMessage(), e);
        }
    }

    private static void write(Engine engine, String key, String value) {
        Connection connection = engine.getImplData().getConnection();
        try {
            // Delete-then-insert replaces any existing row without first checking whether one
            // exists.
            try (PreparedStatement delete = connection.prepareStatement("DELETE FROM systemglobals WHERE systemglobals_key = ?")) {
                delete.setString(1, key);
                delete.executeUpdate();
            }
            // A null value is not inserted, so the key reads back as null afterwards.
            if (value != null) {
                try (PreparedStatement insert = connection.prepareStatement(
                        "INSERT INTO systemglobals (systemglobals_key, systemglobals_value) VALUES (?, ?)")) {
                    insert.setString(1, key);
                    insert.setString(2, value);
                    insert.executeUpdate();
                }
            }
        } catch (SQLException e) {
            // SQLExceptions become unchecked DataModelExceptions that name the key.
            throw new DataModelException("Could not save setting " + key + ": " + e.getMessage(), e);
        }
    }
}
