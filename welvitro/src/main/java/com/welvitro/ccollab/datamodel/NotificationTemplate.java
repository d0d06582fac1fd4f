/*
 * Holds the editable title and message of one kind of notification and stores it in table
 * notificationtemplate, keyed by its type's name. A template not read from the database starts
 * from its type's default texts and is inserted on its first write; later writes update only the
 * texts and the suppressed flag. Dropping all rows through recreateDefaultNotificationTemplates
 * returns every type to its defaults.
 */
package com.welvitro.ccollab.datamodel;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import com.welvitro.ccollab.datamodel.client.IDropDownItem;

/**
 * The title and message of one kind of notification (table notificationtemplate), as e-mails and
 * the RSS feed show it, or that it is not sent at all (suppressed). A kind with no stored template
 * uses its type's default text. Texts name the values they show in braces: {reviewId},
 * {reviewTitle}, {phase}, {user} (who caused the notification) and {text} (of a comment or defect).
 */
public class NotificationTemplate extends EngineObjectBase
{
    /** The kinds of notifications, with their default texts. */
    public enum TemplateType implements IDropDownItem
    {
        /**
         * Each constant gives its code letter, the name shown in lists, and its default title and
         * message with placeholders.
         */
        REVIEW_INVITATION( 'I', "Invitation to a review", "Review #{reviewId}: You were added to \"{reviewTitle}\"",
                           "{user} added you to review #{reviewId} \"{reviewTitle}\", which is in the {phase} phase." ),
        REVIEW_PHASE_CHANGE( 'P', "Review phase change", "Review #{reviewId}: now in {phase}",
                             "Review #{reviewId} \"{reviewTitle}\" moved to the {phase} phase." ),
        REVIEW_WAITING( 'W', "Review waiting on you", "Review #{reviewId}: waiting on you",
                        "{user} is waiting on you in review #{reviewId} \"{reviewTitle}\" ({phase})." ),
        NEW_COMMENT( 'C', "New comment", "Review #{reviewId}: comment by {user}",
                     "{user} commented in review #{reviewId} \"{reviewTitle}\":\n\n{text}" ),
        NEW_DEFECT( 'D', "New defect", "Review #{reviewId}: defect by {user}",
                    "{user} opened a defect in review #{reviewId} \"{reviewTitle}\":\n\n{text}" ),
        REVIEW_FINISHED( 'F', "Review finished", "Review #{reviewId}: {phase}",
                         "Review #{reviewId} \"{reviewTitle}\" is finished: {phase}." );

        private final char typeCode;
        private final String displayName;
        private final String defaultTitle;
        private final String defaultMessage;

        TemplateType( char typeCode, String displayName, String defaultTitle, String defaultMessage )
        {
            this.typeCode = typeCode;
            this.displayName = displayName;
            this.defaultTitle = defaultTitle;
            this.defaultMessage = defaultMessage;
        }

        /** A letter for the type, unique among the types. */
        public char getTypeCode()
        {
            return typeCode;
        }

        @Override
        public String getDisplayName()
        {
            return displayName;
        }

        /** The type's name, as it is stored and submitted. */
        @Override
        public String getValue()
        {
            // Rows keep this name, and the ResultSet constructor turns it back with valueOf, so
            // renaming a constant makes existing rows for it unreadable.
            return name();
        }

        @Override
        public String getHelpText()
        {
            return null;
        }
    }

    static final String COLUMNS = "n.notificationtemplate_id, n.notificationtemplate_type, n.notificationtemplate_title, "
                                  + "n.notificationtemplate_message, n.notificationtemplate_suppressed";

    private Integer id;
    private final TemplateType templateType;
    private String titleTemplate;
    private String messageTemplate;
    /**
     * New templates are not suppressed; only stored rows or setSuppressed turn this on.
     */
    private boolean suppressed;

    /** The type's default template, not stored yet. */
    NotificationTemplate( Engine engine, TemplateType templateType )
    {
        super( engine );
        this.templateType = templateType;
        // Copies the defaults, so editing this template never alters the enum's texts.
        this.titleTemplate = templateType.defaultTitle;
        this.messageTemplate = templateType.defaultMessage;
    }

    /** Reads the row at the cursor (columns as COLUMNS lists them). */
    NotificationTemplate( Engine engine, ResultSet rs ) throws SQLException
    {
        super( engine );
        this.id = rs.getInt( 1 );
        // valueOf throws IllegalArgumentException when the stored name matches no constant.
        this.templateType = TemplateType.valueOf( rs.getString( 2 ) );
        this.titleTemplate = rs.getString( 3 );
        this.messageTemplate = rs.getString( 4 );
        this.suppressed = Role.flag( rs, 5 );
    }

    /** Drops every stored template, at once, so that each type has its default text again. */
    public static void recreateDefaultNotificationTemplates( Engine engine )
    {
        engine.notificationTemplatesDeleteAll();
    }

    @Override
    public Integer getId()
    {
        return id;
    }

    public TemplateType getTemplateType()
    {
        return templateType;
    }

    public String getTitleTemplate()
    {
        return titleTemplate;
    }

    public void setTitleTemplate( String titleTemplate )
    {
        this.titleTemplate = titleTemplate;
    }

    public String getMessageTemplate()
    {
        return messageTemplate;
    }

    public void setMessageTemplate( String messageTemplate )
    {
        this.messageTemplate = messageTemplate;
    }

    /** Whether notifications of the type are not sent. */
    public boolean isSuppressed()
    {
        return suppressed;
    }

    public void setSuppressed( boolean suppressed )
    {
        this.suppressed = suppressed;
    }

    @Override
    void write( Connection connection ) throws SQLException
    {
        // Both statements put title, message and suppressed at positions 1 to 3, so one set of
        // bindings serves either; the type is written only on insert because it is final.
        final String sql = id == null
            ? "INSERT INTO notificationtemplate (notificationtemplate_title, notificationtemplate_message, notificationtemplate_suppressed, "
              + "notificationtemplate_type) VALUES (?, ?, ?, ?)"
            : "UPDATE notificationtemplate SET notificationtemplate_title = ?, notificationtemplate_message = ?, notificationtemplate_suppressed = ? "
              + "WHERE notificationtemplate_id = ?";
        // Generated keys are requested for either statement but read only after an insert.
        try ( PreparedStatement statement = connection.prepareStatement( sql, Statement.RETURN_GENERATED_KEYS ) )
        {
            statement.setString( 1, titleTemplate );
            statement.setString( 2, messageTemplate );
            statement.setString( 3, Role.flag( suppressed ) );
            // Position 4 is the type name when inserting and the row's id in the WHERE clause when
            // updating.
            if ( id == null )
                statement.setString( 4, templateType.name() );
            else
                statement.setInt( 4, id );
            statement.executeUpdate();
            if ( id == null )
                try ( ResultSet keys = statement.getGeneratedKeys() )
                {
                    // One row was inserted, so its key becomes the id and later writes take the
                    // update path.
                    keys.next();
                    id = keys.getInt( 1 );
                }
        }
    }

    @Override
    public String toString()
    {
        return "notification template " + templateType;
    }
}
