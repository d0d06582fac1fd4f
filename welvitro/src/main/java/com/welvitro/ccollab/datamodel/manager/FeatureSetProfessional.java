/*
 * The enterprise edition without single sign-on and with two databases. It overrides only its
 * token, its secondary name, the database list and supportsSSO, so every other flag and limit is
 * FeatureSetEnterprise's. FeatureSetFree extends this class and so inherits the SSO switch.
 */
package com.welvitro.ccollab.datamodel.manager;

import com.welvitro.ccollab.database.DatabaseManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The professional ("Team") edition: integrated or LDAP/AD authentication, the embedded database
 * or MySQL, full support. It is the enterprise edition without single sign-on and without the
 * other databases.
 */
public class FeatureSetProfessional extends FeatureSetEnterprise {
    public static final FeatureSetProfessional SINGLETON = new FeatureSetProfessional();

    protected FeatureSetProfessional() {
    }

    @Override
    public String getToken() {
        return "professional";
    }

    @Override
    public String getSecondaryName() {
        return "Team";
    }

    @Override
    public List<String> getSupportedDatabaseTokens() {
        // DB_HYPERSONIC and DB_MYSQL, in that order, as a new unmodifiable list on each call.
        return Collections.unmodifiableList(Arrays.asList(DatabaseManager.DB_HYPERSONIC.getDbName(),
                DatabaseManager.DB_MYSQL.getDbName()));
    }

    @Override
    public boolean supportsSSO() {
        return false;
    }
}
