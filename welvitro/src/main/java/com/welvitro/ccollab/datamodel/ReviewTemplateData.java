/*
 * Holds one reviewtemplate row as plain fields for the engine's ReviewTemplate. read fills them
 * from a cursor in COLUMNS order, and bind sets them on a statement in FIELDS order, returning the
 * next free index so the caller can bind further parameters after them.
 */
package com.welvitro.ccollab.datamodel;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * One row of table reviewtemplate.
 */
public class ReviewTemplateData implements IEngineObjectData<ReviewTemplate>
{
    static final String TABLE = "reviewtemplate";
    /** The columns but the id, in the order bind binds them. */
    static final String[] FIELDS = { "name", "description", "active", "roleid", "rejectreason", "remotesystemlinks", "commentsduringrework",
                                     "commentsafterdeadline" };
    /**
     * Built from FIELDS with the id first, giving nine columns t.reviewtemplate_id,
     * t.reviewtemplate_name through t.reviewtemplate_commentsafterdeadline that match read's
     * indexes 1 to 9; adding a field means changing FIELDS, read and bind together.
     */
    static final String COLUMNS = "t.reviewtemplate_id, t.reviewtemplate_" + String.join( ", t.reviewtemplate_", FIELDS );

    Integer id;
    String name;
    String description;
    /**
     * These defaults hold only for data built without reading a row; read overwrites every field.
     */
    boolean active = true;
    int roleId;
    boolean useReviewRejectReason;
    boolean remoteSystemLinksEnabled = true;
    boolean commentsDuringRework = true;
    boolean commentsAfterDeadline = true;

    /** Reads the row at the cursor (columns as COLUMNS lists them). */
    static ReviewTemplateData read( ResultSet rs ) throws SQLException
    {
        final ReviewTemplateData data = new ReviewTemplateData();
        data.id = rs.getInt( 1 );
        data.name = rs.getString( 2 );
        data.description = rs.getString( 3 );
        data.active = Role.flag( rs, 4 );
        data.roleId = rs.getInt( 5 );
        data.useReviewRejectReason = Role.flag( rs, 6 );
        data.remoteSystemLinksEnabled = Role.flag( rs, 7 );
        data.commentsDuringRework = Role.flag( rs, 8 );
        data.commentsAfterDeadline = Role.flag( rs, 9 );
        return data;
    }

    /** Binds every column but the id, from parameter 1 on; returns the next parameter index. */
    int bind( PreparedStatement statement ) throws SQLException
    {
        int i = 1;
        statement.setString( i++, name );
        statement.setString( i++, description );
        statement.setString( i++, Role.flag( active ) );
        statement.setInt( i++, roleId );
        statement.setString( i++, Role.flag( useReviewRejectReason ) );
        statement.setString( i++, Role.flag( remoteSystemLinksEnabled ) );
        statement.setString( i++, Role.flag( commentsDuringRework ) );
        statement.setString( i++, Role.flag( commentsAfterDeadline ) );
        // With eight values bound at 1 to 8, i is 9 here, so a caller can bind, say, an id at 9.
        return i;
    }
}
