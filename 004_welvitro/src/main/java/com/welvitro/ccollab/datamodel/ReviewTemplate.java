package com.welvitro.ccollab.datamodel;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import com.welvitro.ccollab.datamodel.client.IDropDownItem;

/**
 * A review template (table reviewtemplate): the workflow rules a review follows. It names its role
 * template through one of the template's roles (the example role), and keeps whether reviews may
 * be rejected with a reason, whether remote system links and comments during rework or after the
 * deadline are allowed, and the automatic links it disables (table reviewtemplatelinks). A disabled
 * (inactive) template is not offered for new reviews.
 */
public class ReviewTemplate extends EngineObjectBase implements IDropDownItem
{
    static final String COLUMNS = "t.reviewtemplate_id, t.reviewtemplate_name, t.reviewtemplate_description, t.reviewtemplate_active, "
                                  + "t.reviewtemplate_roleid, t.reviewtemplate_rejectreason, t.reviewtemplate_remotesystemlinks, "
                                  + "t.reviewtemplate_commentsduringrework, t.reviewtemplate_commentsafterdeadline";

    private static final Comparator<ReviewTemplate> BY_DISPLAY_NAME = Comparator.comparing( ReviewTemplate::getDisplayName,
                                                                                            String.CASE_INSENSITIVE_ORDER );

    private Integer id;
    private String name;
    private String description;
    private boolean active = true;
    private int roleId;
    private boolean useReviewRejectReason;
    private boolean remoteSystemLinksEnabled = true;
    private boolean commentsDuringRework = true;
    private boolean commentsAfterDeadline = true;
    /** The automatic links the template disables, null until read. */
    private List<ExternalLink> disabledExternalLinks;

    ReviewTemplate( Engine engine, String name, String description, int roleId )
    {
        super( engine );
        this.name = name;
        this.description = description;
        this.roleId = roleId;
        this.disabledExternalLinks = new ArrayList<ExternalLink>();
    }

    /** Reads the row at the cursor (columns as COLUMNS lists them). */
    ReviewTemplate( Engine engine, ResultSet rs ) throws SQLException
    {
        super( engine );
        this.id = rs.getInt( 1 );
        this.name = rs.getString( 2 );
        this.description = rs.getString( 3 );
        this.active = Role.flag( rs, 4 );
        this.roleId = rs.getInt( 5 );
        this.useReviewRejectReason = Role.flag( rs, 6 );
        this.remoteSystemLinksEnabled = Role.flag( rs, 7 );
        this.commentsDuringRework = Role.flag( rs, 8 );
        this.commentsAfterDeadline = Role.flag( rs, 9 );
    }

    /** Orders templates by display name, ignoring case. */
    public static Comparator<ReviewTemplate> getComparatorByDisplayName()
    {
        return BY_DISPLAY_NAME;
    }

    @Override
    public Integer getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public void setName( String name )
    {
        this.name = name;
    }

    /** The name users see. */
    @Override
    public String getDisplayName()
    {
        return name;
    }

    /** The id, as drop-down lists submit it. */
    @Override
    public String getValue()
    {
        return String.valueOf( id );
    }

    @Override
    public String getHelpText()
    {
        return description;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription( String description )
    {
        this.description = description;
    }

    public boolean isActive()
    {
        return active;
    }

    public void setActive( boolean active )
    {
        this.active = active;
    }

    /** The id of the example role, which names the template's role template. */
    public int getRoleId()
    {
        return roleId;
    }

    /** The example role. */
    public Role getRole()
    {
        return getEngine().loadRoleById( roleId );
    }

    /** Uses the role template of the role with the id. */
    public void setRolesByExampleId( int roleId )
    {
        this.roleId = roleId;
    }

    /** The roles of the template's role template (only the enabled ones when onlyEnabled), by id. */
    public List<Role> getRoles( boolean onlyEnabled )
    {
        final Role example = getRole();
        return example == null ? new ArrayList<Role>() : getEngine().rolesFind( example.getTemplate(), onlyEnabled );
    }

    /** Whether rejecting a review of the template asks for a reason. */
    public boolean getUseReviewRejectReason()
    {
        return useReviewRejectReason;
    }

    public void setReviewRejectReason( boolean useReviewRejectReason )
    {
        this.useReviewRejectReason = useReviewRejectReason;
    }

    public boolean isRemoteSystemLinksEnabled()
    {
        return remoteSystemLinksEnabled;
    }

    public void setRemoteSystemLinksEnabled( boolean remoteSystemLinksEnabled )
    {
        this.remoteSystemLinksEnabled = remoteSystemLinksEnabled;
    }

    public boolean isCommentsDuringReworkEnabled()
    {
        return commentsDuringRework;
    }

    public void setCommentsDuringRework( boolean commentsDuringRework )
    {
        this.commentsDuringRework = commentsDuringRework;
    }

    public boolean isCommentsAfterDeadlineEnabled()
    {
        return commentsAfterDeadline;
    }

    public void setCommentsAfterDeadline( boolean commentsAfterDeadline )
    {
        this.commentsAfterDeadline = commentsAfterDeadline;
    }

    /** The automatic links that reviews of the template don't apply. */
    public List<ExternalLink> getDisabledExternalLinks()
    {
        if ( disabledExternalLinks == null )
            disabledExternalLinks = getEngine().externalLinksDisabledBy( this );
        return new ArrayList<ExternalLink>( disabledExternalLinks );
    }

    /** The links the template disables from now on (null elements are left out). */
    public void setDisabledExternalLinks( ExternalLink[] links )
    {
        disabledExternalLinks = new ArrayList<ExternalLink>();
        for ( ExternalLink link : Arrays.asList( links ) )
            if ( link != null && !disabledExternalLinks.contains( link ) )
                disabledExternalLinks.add( link );
    }

    /** Disables the link too, and saves the template (following the engine's save mode). */
    public void disableExternalLink( ExternalLink link )
    {
        final List<ExternalLink> links = getDisabledExternalLinks();
        if ( !links.contains( link ) )
            links.add( link );
        setDisabledExternalLinks( links.toArray( new ExternalLink[links.size()] ) );
        save();
    }

    @Override
    void write( Connection connection ) throws SQLException
    {
        final String sql = id == null
            ? "INSERT INTO reviewtemplate (reviewtemplate_name, reviewtemplate_description, reviewtemplate_active, reviewtemplate_roleid, "
              + "reviewtemplate_rejectreason, reviewtemplate_remotesystemlinks, reviewtemplate_commentsduringrework, "
              + "reviewtemplate_commentsafterdeadline) VALUES (?, ?, ?, ?, ?, ?, ?, ?)"
            : "UPDATE reviewtemplate SET reviewtemplate_name = ?, reviewtemplate_description = ?, reviewtemplate_active = ?, "
              + "reviewtemplate_roleid = ?, reviewtemplate_rejectreason = ?, reviewtemplate_remotesystemlinks = ?, "
              + "reviewtemplate_commentsduringrework = ?, reviewtemplate_commentsafterdeadline = ? WHERE reviewtemplate_id = ?";
        try ( PreparedStatement statement = connection.prepareStatement( sql, Statement.RETURN_GENERATED_KEYS ) )
        {
            statement.setString( 1, name );
            statement.setString( 2, description );
            statement.setString( 3, Role.flag( active ) );
            statement.setInt( 4, roleId );
            statement.setString( 5, Role.flag( useReviewRejectReason ) );
            statement.setString( 6, Role.flag( remoteSystemLinksEnabled ) );
            statement.setString( 7, Role.flag( commentsDuringRework ) );
            statement.setString( 8, Role.flag( commentsAfterDeadline ) );
            if ( id != null )
                statement.setInt( 9, id );
            statement.executeUpdate();
            if ( id == null )
                try ( ResultSet keys = statement.getGeneratedKeys() )
                {
                    keys.next();
                    id = keys.getInt( 1 );
                }
        }
        if ( disabledExternalLinks == null )
            return;
        try ( PreparedStatement delete = connection.prepareStatement( "DELETE FROM reviewtemplatelinks WHERE reviewtemplatelinks_templateid = ?" ) )
        {
            delete.setInt( 1, id );
            delete.executeUpdate();
        }
        for ( ExternalLink link : disabledExternalLinks )
        {
            if ( link.getId() == null )
                link.save( true );
            try ( PreparedStatement insert = connection.prepareStatement(
                "INSERT INTO reviewtemplatelinks (reviewtemplatelinks_templateid, reviewtemplatelinks_linkid) VALUES (?, ?)" ) )
            {
                insert.setInt( 1, id );
                insert.setInt( 2, link.getId() );
                insert.executeUpdate();
            }
        }
    }

    @Override
    public String toString()
    {
        return "review template " + id + " (" + name + ")";
    }
}
