/*
 * Holds one row of table role and keeps it in step with the database. The ResultSet constructor
 * reads a row in COLUMNS order; the other constructor builds an unsaved role with only template,
 * system name and display name set. Every setter calls changed, which saves at once when the role
 * already has an id, while a new role is saved explicitly and then takes its id from write's
 * generated key. The static flag helpers convert between booleans and the engine's Y/N text and
 * are shared by the other data-model classes here. The two enums map one-character stored codes to
 * display values.
 */
package com.welvitro.ccollab.datamodel;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import com.welvitro.ccollab.datamodel.client.IDropDownItem;

/**
 * A role of review participants (table role). Roles come in role templates: named sets of four
 * roles, one for each system name (moderator, author, reviewer, observer, in the order they are
 * created). A review template names its role template through one of its roles. The display
 * name is what users see; a disabled role takes no part in new reviews.
 */
public class Role extends EngineObjectBase
{
    /** What a role may do to defects: verify them fixed, also edit them, also delete them. */
    public enum DefectPrivilege implements IDropDownItem
    {
        /**
         * The code letter is what role_owndefects and role_otherdefects hold; changing it would
         * leave stored rows unreadable by fromCode.
         */
        NONE( 'N', "No" ),
        FIX( 'F', "Verify fixed" ),
        EDIT( 'E', "Verify fixed, edit" ),
        DELETE( 'D', "Verify fixed, edit, delete" );

        private final char code;
        private final String displayName;

        DefectPrivilege( char code, String displayName )
        {
            this.code = code;
            this.displayName = displayName;
        }

        /** How the privilege is stored and sent. */
        public char getCode()
        {
            return code;
        }

        @Override
        public String getDisplayName()
        {
            return displayName;
        }

        @Override
        public String getValue()
        {
            // The drop-down value is the code as a one-character string, e.g. "E" for EDIT.
            return String.valueOf( code );
        }

        @Override
        public String getHelpText()
        {
            // No privilege has help text, so every constant returns null here.
            return null;
        }

        /**
         * The privilege of the code.
         *
         * @throws IllegalArgumentException for a code of no privilege
         */
        public static DefectPrivilege fromCode( char code )
        {
            // A linear scan over the four constants; e.g. 'F' returns FIX, while a lowercase 'f'
            // throws, since the characters compare exactly.
            for ( DefectPrivilege privilege : values() )
                if ( privilege.code == code )
                    return privilege;
            throw new IllegalArgumentException( "no defect privilege " + code );
        }
    }

    /** The system names of a role template's roles, in the order they are created. */
    static final String[] SYSTEM_NAMES = { "Moderator", "Author", "Reviewer", "Observer" };

    /**
     * The r alias must be used in the query; the order sets the indexes 1 to 19 that the ResultSet
     * constructor reads.
     */
    static final String COLUMNS = "r.role_id, r.role_template, r.role_systemname, r.role_displayname, r.role_description, r.role_enabled, "
                                  + "r.role_minrequired, r.role_maxallowed, r.role_minrequiredtofinish, r.role_canfinish, r.role_requiredtofinish, "
                                  + "r.role_owndefects, r.role_otherdefects, r.role_readallcomments, r.role_modifygeneralinfo, r.role_modifychecklist, "
                                  + "r.role_modifyparticipants, r.role_signature, r.role_redact";

    /**
     * Null until the first write; changed and write both use it to tell a stored role from a new
     * one.
     */
    private Integer id;
    private String template;
    /**
     * Fixed for the role's life; write stores it only on insert, and an update never sets
     * role_systemname.
     */
    private final String systemName;
    private String displayName;
    private String description;
    private boolean enabled = true;
    private int minimumRequiredInReview;
    private int maximumAllowedInReview;
    private int minimumNumberRequiredToFinish;
    private boolean allowedToFinishReviews;
    private boolean requiredToFinishReviews;
    /**
     * Has no default, so after the four-argument constructor it is null until set; write calls
     * getCode on it, so it must be set before a new role is written.
     */
    private DefectPrivilege ownDefectPrivileges;
    private DefectPrivilege otherDefectPrivileges;
    private boolean forcedToReadAllComments;
    private boolean allowedToModifyReviewGeneralInfo;
    private boolean allowedToModifyChecklist;
    private boolean allowedToModifyParticipants;
    private boolean requiredElectronicSignature;
    /**
     * Defaults to NONE for a new role; only the reading constructor sets anything else.
     */
    private RedactPrivilege redactPrivileges = RedactPrivilege.NONE;

    /**
     * Leaves every other setting at its field default: numbers 0, flags false except enabled,
     * defect privileges null. id stays null, so the setters do not save until the role is written.
     */
    Role( Engine engine, String template, String systemName, String displayName )
    {
        super( engine );
        this.template = template;
        this.systemName = systemName;
        this.displayName = displayName;
    }

    /** Reads the row at the cursor (columns as COLUMNS lists them). */
    Role( Engine engine, ResultSet rs ) throws SQLException
    {
        super( engine );
        this.id = rs.getInt( 1 );
        this.template = rs.getString( 2 );
        this.systemName = rs.getString( 3 );
        this.displayName = rs.getString( 4 );
        this.description = rs.getString( 5 );
        // Y/N columns go through flag; the integer columns come straight from getInt, which gives
        // 0 for SQL NULL.
        this.enabled = flag( rs, 6 );
        this.minimumRequiredInReview = rs.getInt( 7 );
        this.maximumAllowedInReview = rs.getInt( 8 );
        this.minimumNumberRequiredToFinish = rs.getInt( 9 );
        this.allowedToFinishReviews = flag( rs, 10 );
        this.requiredToFinishReviews = flag( rs, 11 );
        // charAt(0) takes the first character of the stored code, and fromCode throws for an
        // unknown one; a null or empty column also throws, so one bad row fails the whole read.
        this.ownDefectPrivileges = DefectPrivilege.fromCode( rs.getString( 12 ).charAt( 0 ) );
        this.otherDefectPrivileges = DefectPrivilege.fromCode( rs.getString( 13 ).charAt( 0 ) );
        this.forcedToReadAllComments = flag( rs, 14 );
        this.allowedToModifyReviewGeneralInfo = flag( rs, 15 );
        this.allowedToModifyChecklist = flag( rs, 16 );
        this.allowedToModifyParticipants = flag( rs, 17 );
        this.requiredElectronicSignature = flag( rs, 18 );
        this.redactPrivileges = RedactPrivilege.fromCode( rs.getString( 19 ).charAt( 0 ) );
    }

    /** Saves a stored role after a change (following the engine's save mode); roleCreate saves a new one once it is complete. */
    private void changed()
    {
        // The save runs on every setter call, so setting three fields of a stored role writes it
        // three times.
        if ( id != null )
            save();
    }

    static boolean flag( ResultSet rs, int column ) throws SQLException
    {
        // Only the exact Y text counts as true; N, any other text and SQL NULL (getString returns
        // null) give false.
        return Engine.CHAR_Y.toString().equals( rs.getString( column ) );
    }

    static String flag( boolean value )
    {
        // The inverse of the reader above: true is stored as Y and false as N.
        return ( value ? Engine.CHAR_Y : Engine.CHAR_N ).toString();
    }

    @Override
    public Integer getId()
    {
        return id;
    }

    /** The name of the role template the role belongs to. */
    public String getTemplate()
    {
        return template;
    }

    public void setTemplate( String template )
    {
        this.template = template;
        changed();
    }

    /** Moderator, Author, Reviewer or Observer. */
    public String getSystemName()
    {
        return systemName;
    }

    public boolean isModerator()
    {
        // equals is case sensitive, so a row whose system name differs in case matches none of the
        // four checks.
        return SYSTEM_NAMES[0].equals( systemName );
    }

    public boolean isAuthor()
    {
        return SYSTEM_NAMES[1].equals( systemName );
    }

    public boolean isReviewer()
    {
        return SYSTEM_NAMES[2].equals( systemName );
    }

    public boolean isObserver()
    {
        return SYSTEM_NAMES[3].equals( systemName );
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public void setDisplayName( String displayName )
    {
        this.displayName = displayName;
        changed();
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription( String description )
    {
        this.description = description;
        changed();
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    /** Takes the role out of new reviews; its settings stay. */
    public void disable()
    {
        this.enabled = false;
    }

    public int getMinimumRequiredInReview()
    {
        return minimumRequiredInReview;
    }

    public void setMinimumRequiredInReview( int minimumRequiredInReview )
    {
        this.minimumRequiredInReview = minimumRequiredInReview;
        changed();
    }

    public int getMaximumAllowedInReview()
    {
        return maximumAllowedInReview;
    }

    public void setMaximumAllowedInReview( int maximumAllowedInReview )
    {
        this.maximumAllowedInReview = maximumAllowedInReview;
        changed();
    }

    /** How many participants of the role must finish a review; 0: all of them. */
    public int getMinimumNumberRequiredToFinish()
    {
        return minimumNumberRequiredToFinish;
    }

    public void setMinimumNumberRequiredToFinish( int minimumNumberRequiredToFinish )
    {
        this.minimumNumberRequiredToFinish = minimumNumberRequiredToFinish;
        changed();
    }

    public boolean isAllowedToFinishReviews()
    {
        return allowedToFinishReviews;
    }

    public void setAllowedToFinishReviews( boolean allowedToFinishReviews )
    {
        this.allowedToFinishReviews = allowedToFinishReviews;
        changed();
    }

    /** Whether a phase change waits for the participants of the role to finish. */
    public boolean isRequiredToFinishReviews()
    {
        return requiredToFinishReviews;
    }

    public void setRequiredToFinishReviews( boolean requiredToFinishReviews )
    {
        this.requiredToFinishReviews = requiredToFinishReviews;
        changed();
    }

    /** 'C': required to finish (complete) reviews, 'F': allowed to finish them, 'N': neither. */
    public char getFinishReviewCode()
    {
        // Required wins over allowed: a role that is both yields 'C', and a role that is only
        // allowed yields 'F'.
        if ( requiredToFinishReviews )
            return 'C';
        return allowedToFinishReviews ? 'F' : 'N';
    }

    public DefectPrivilege getOwnDefectPrivileges()
    {
        return ownDefectPrivileges;
    }

    public void setOwnDefectPrivileges( DefectPrivilege ownDefectPrivileges )
    {
        this.ownDefectPrivileges = ownDefectPrivileges;
        changed();
    }

    public DefectPrivilege getOtherDefectPrivileges()
    {
        return otherDefectPrivileges;
    }

    public void setOtherDefectPrivileges( DefectPrivilege otherDefectPrivileges )
    {
        this.otherDefectPrivileges = otherDefectPrivileges;
        changed();
    }

    public boolean forcedToReadAllComments()
    {
        return forcedToReadAllComments;
    }

    public void setForcedToReadAllComments( boolean forcedToReadAllComments )
    {
        this.forcedToReadAllComments = forcedToReadAllComments;
        changed();
    }

    public boolean isAllowedToModifyReviewGeneralInfo()
    {
        return allowedToModifyReviewGeneralInfo;
    }

    public void setAllowedToModifyReviewGeneralInfo( boolean allowedToModifyReviewGeneralInfo )
    {
        this.allowedToModifyReviewGeneralInfo = allowedToModifyReviewGeneralInfo;
        changed();
    }

    public boolean isAllowedToModifyChecklist()
    {
        return allowedToModifyChecklist;
    }

    public void setAllowedToModifyChecklist( boolean allowedToModifyChecklist )
    {
        this.allowedToModifyChecklist = allowedToModifyChecklist;
        changed();
    }

    public boolean isAllowedToModifyParticipants()
    {
        return allowedToModifyParticipants;
    }

    public void setAllowedToModifyParticipants( boolean allowedToModifyParticipants )
    {
        this.allowedToModifyParticipants = allowedToModifyParticipants;
        changed();
    }

    public boolean isRequiredElectronicSignature()
    {
        return requiredElectronicSignature;
    }

    public void setRequiredElectronicSignature( boolean requiredElectronicSignature )
    {
        this.requiredElectronicSignature = requiredElectronicSignature;
        changed();
    }

    @Override
    void write( Connection connection ) throws SQLException
    {
        // Both forms bind the same sixteen values at 1 to 16; the seventeenth parameter is
        // role_systemname on insert and the WHERE id on update.
        final String sql = id == null
            ? "INSERT INTO role (role_template, role_displayname, role_description, role_enabled, role_minrequired, role_maxallowed, "
              + "role_minrequiredtofinish, role_canfinish, role_requiredtofinish, role_owndefects, role_otherdefects, role_readallcomments, "
              + "role_modifygeneralinfo, role_modifychecklist, role_modifyparticipants, role_signature, role_systemname) "
              + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"
            : "UPDATE role SET role_template = ?, role_displayname = ?, role_description = ?, role_enabled = ?, role_minrequired = ?, "
              + "role_maxallowed = ?, role_minrequiredtofinish = ?, role_canfinish = ?, role_requiredtofinish = ?, role_owndefects = ?, "
              + "role_otherdefects = ?, role_readallcomments = ?, role_modifygeneralinfo = ?, role_modifychecklist = ?, "
              + "role_modifyparticipants = ?, role_signature = ? WHERE role_id = ?";
        // RETURN_GENERATED_KEYS is requested in both cases, though only the insert reads the key.
        try ( PreparedStatement statement = connection.prepareStatement( sql, Statement.RETURN_GENERATED_KEYS ) )
        {
            statement.setString( 1, template );
            statement.setString( 2, displayName );
            statement.setString( 3, description );
            statement.setString( 4, flag( enabled ) );
            statement.setInt( 5, minimumRequiredInReview );
            statement.setInt( 6, maximumAllowedInReview );
            statement.setInt( 7, minimumNumberRequiredToFinish );
            statement.setString( 8, flag( allowedToFinishReviews ) );
            statement.setString( 9, flag( requiredToFinishReviews ) );
            // Stored as the one-letter code, the same form that the reading constructor passes to
            // fromCode.
            statement.setString( 10, String.valueOf( ownDefectPrivileges.getCode() ) );
            statement.setString( 11, String.valueOf( otherDefectPrivileges.getCode() ) );
            statement.setString( 12, flag( forcedToReadAllComments ) );
            statement.setString( 13, flag( allowedToModifyReviewGeneralInfo ) );
            statement.setString( 14, flag( allowedToModifyChecklist ) );
            statement.setString( 15, flag( allowedToModifyParticipants ) );
            statement.setString( 16, flag( requiredElectronicSignature ) );
            if ( id == null )
                statement.setString( 17, systemName );
            else
                statement.setInt( 17, id );
            statement.executeUpdate();
            // After the first write id is set, so the next write takes the UPDATE branch and later
            // setters save through changed.
            if ( id == null )
                try ( ResultSet keys = statement.getGeneratedKeys() )
                {
                    keys.next();
                    id = keys.getInt( 1 );
                }
        }
    }

    @Override
    public String toString()
    {
        // A new role shows its system name in place of the id, e.g. "role Author (Standard:
        // Writer)"; a stored one shows its id.
        return "role " + ( id != null ? id : systemName ) + " (" + template + ": " + displayName + ")";
    }

    /** Which comments a role may redact (hide their text from the review): none, its own, or anyone's. */
    public enum RedactPrivilege
    {
        /**
         * These letters are what role_redact holds; unlike DefectPrivilege, this enum is not a
         * drop-down item.
         */
        NONE( 'N', "No" ),
        OWN( 'O', "Own comments" ),
        ALL( 'A', "All comments" );

        private final char code;
        private final String displayName;

        RedactPrivilege( char code, String displayName )
        {
            this.code = code;
            this.displayName = displayName;
        }

        /** How the privilege is stored (role_redact) and sent. */
        public char getCode()
        {
            return code;
        }

        public String getDisplayName()
        {
            return displayName;
        }

        /**
         * The privilege of the code.
         *
         * @throws IllegalArgumentException for a code of no privilege
         */
        public static RedactPrivilege fromCode( char code )
        {
            // Matches the character exactly; an unknown code throws rather than falling back to
            // NONE.
            for ( RedactPrivilege privilege : values() )
                if ( privilege.code == code )
                    return privilege;
            throw new IllegalArgumentException( "no redact privilege " + code );
        }
    }

    /** Which comments participants of the role may redact (stored in role_redact; a new role may redact none). */
    public RedactPrivilege getRedactPrivileges()
    {
        return redactPrivileges;
    }
}
