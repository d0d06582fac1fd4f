/*
 * Keeps a review template's settings row in ReviewTemplateData and, beside it, three relations
 * that are read lazily: disabled automatic links, disabled remote systems and custom fields per
 * kind. Getters read the row or, on first use, ask the engine for a relation and cache it; setters
 * change the row or replace a cached relation and then call save. write stores the row by insert
 * or update. It then rewrites only the relations that are loaded, deleting this template's rows
 * and inserting the current entries. cloneTemplate builds a second template from these pieces and
 * can swap it into groups.
 */
package com.welvitro.ccollab.datamodel;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.welvitro.ccollab.datamodel.client.IDropDownItem;

/**
 * A review template (table reviewtemplate): the workflow rules a review follows. It names its role
 * template through one of the template's roles (the example role), and keeps whether reviews may
 * be rejected with a reason, whether remote system links and comments during rework or after the
 * deadline are allowed (its row: ReviewTemplateData), the automatic links it disables (table
 * reviewtemplatelinks), the remote systems whose links it disables (table reviewtemplateremotesystems)
 * and the custom fields its reviews, participants and defects have (table reviewtemplatefields).
 * A disabled (inactive) template is not offered for new reviews.
 */
public class ReviewTemplate extends EngineObjectBase implements IDropDownItem
{
    /**
     * Ignores case, so "alpha" sorts before "Beta" rather than after it.
     */
    private static final Comparator<ReviewTemplate> BY_DISPLAY_NAME = Comparator.comparing( ReviewTemplate::getDisplayName,
                                                                                            String.CASE_INSENSITIVE_ORDER );

    /**
     * Holds the row's columns; setters write into it directly, and its id is null until the first
     * write.
     */
    private final ReviewTemplateData data;
    /** The automatic links the template disables, null until read. */
    private List<ExternalLink> disabledExternalLinks;
    /** The kinds of custom fields a template selects, as getMetaDataFieldDescriptions names them. */
    static final String[] FIELD_KINDS = { "ReviewFields", "ParticipantFields", "DefectFields" };

    /** The custom fields the template selects, by kind; a kind not read or set yet is missing. */
    private final Map<String, List<MetaDataDescription>> fieldsByKind = new HashMap<String, List<MetaDataDescription>>();
    /** The remote systems whose links reviews of the template don't get, null until read. */
    private List<RemoteSystem> disabledRemoteSystemsLinking;

    /**
     * A new template starts with empty link and remote-system lists instead of null, so its first
     * write runs both relation rewrites.
     */
    ReviewTemplate( Engine engine, String name, String description, int roleId )
    {
        super( engine );
        this.data = new ReviewTemplateData();
        data.name = name;
        data.description = description;
        data.roleId = roleId;
        this.disabledExternalLinks = new ArrayList<ExternalLink>();
        this.disabledRemoteSystemsLinking = new ArrayList<RemoteSystem>();
    }

    /**
     * A loaded template leaves both lists null and fieldsByKind empty, so each relation is read
     * from the engine only when first asked for, and write leaves unread relations untouched.
     */
    ReviewTemplate( Engine engine, ReviewTemplateData data )
    {
        super( engine );
        this.data = data;
    }

    /** Orders templates by display name, ignoring case. */
    public static Comparator<ReviewTemplate> getComparatorByDisplayName()
    {
        return BY_DISPLAY_NAME;
    }

    @Override
    public Integer getId()
    {
        return data.id;
    }

    public String getName()
    {
        return data.name;
    }

    public void setName( String name )
    {
        data.name = name;
        // Each setter calls save right after changing its field.
        save();
    }

    /** The name users see. */
    @Override
    public String getDisplayName()
    {
        return data.name;
    }

    /** The id, as drop-down lists submit it. */
    @Override
    public String getValue()
    {
        return String.valueOf( data.id );
    }

    @Override
    public String getHelpText()
    {
        return data.description;
    }

    public String getDescription()
    {
        return data.description;
    }

    public void setDescription( String description )
    {
        data.description = description;
        save();
    }

    public boolean isActive()
    {
        return data.active;
    }

    public void setActive( boolean active )
    {
        data.active = active;
        save();
    }

    /** The id of the example role, which names the template's role template. */
    public int getRoleId()
    {
        return data.roleId;
    }

    /** The example role. */
    public Role getRole()
    {
        return getEngine().loadRoleById( data.roleId );
    }

    /** Uses the role template of the role with the id. */
    public void setRolesByExampleId( int roleId )
    {
        data.roleId = roleId;
        save();
    }

    /** The roles of the template's role template (only the enabled ones when onlyEnabled), by id. */
    public List<Role> getRoles( boolean onlyEnabled )
    {
        final Role example = getRole();
        // Without an example role there is no role template, so the result is an empty list.
        return example == null ? new ArrayList<Role>() : getEngine().rolesFind( example.getTemplate(), onlyEnabled );
    }

    /** Whether rejecting a review of the template asks for a reason. */
    public boolean getUseReviewRejectReason()
    {
        return data.useReviewRejectReason;
    }

    public void setReviewRejectReason( boolean useReviewRejectReason )
    {
        data.useReviewRejectReason = useReviewRejectReason;
        save();
    }

    public boolean isRemoteSystemLinksEnabled()
    {
        return data.remoteSystemLinksEnabled;
    }

    public void setRemoteSystemLinksEnabled( boolean remoteSystemLinksEnabled )
    {
        data.remoteSystemLinksEnabled = remoteSystemLinksEnabled;
        save();
    }

    public boolean isCommentsDuringReworkEnabled()
    {
        return data.commentsDuringRework;
    }

    public void setCommentsDuringRework( boolean commentsDuringRework )
    {
        data.commentsDuringRework = commentsDuringRework;
        save();
    }

    public boolean isCommentsAfterDeadlineEnabled()
    {
        return data.commentsAfterDeadline;
    }

    public void setCommentsAfterDeadline( boolean commentsAfterDeadline )
    {
        data.commentsAfterDeadline = commentsAfterDeadline;
        save();
    }

    /** The automatic links that reviews of the template don't apply. */
    public List<ExternalLink> getDisabledExternalLinks()
    {
        // Reads once and caches the list; a copy is returned, so a caller's edits don't reach the
        // cache until they are passed back through setDisabledExternalLinks.
        if ( disabledExternalLinks == null )
            disabledExternalLinks = getEngine().externalLinksDisabledBy( this );
        return new ArrayList<ExternalLink>( disabledExternalLinks );
    }

    /** The links the template disables from now on (null elements are left out). */
    public void setDisabledExternalLinks( ExternalLink[] links )
    {
        // Replaces the cached list outright; duplicates are skipped with contains, which uses
        // ExternalLink.equals.
        disabledExternalLinks = new ArrayList<ExternalLink>();
        for ( ExternalLink link : Arrays.asList( links ) )
            if ( link != null && !disabledExternalLinks.contains( link ) )
                disabledExternalLinks.add( link );
        save();
    }

    /** Disables the link too, and saves the template (following the engine's save mode). */
    public void disableExternalLink( ExternalLink link )
    {
        // The returned list is a copy, so the link is added to it and the whole list is handed
        // back to the setter, which saves; the save call after it saves once more.
        final List<ExternalLink> links = getDisabledExternalLinks();
        if ( !links.contains( link ) )
            links.add( link );
        setDisabledExternalLinks( links.toArray( new ExternalLink[links.size()] ) );
        save();
    }

    /**
     * The custom fields of the kind ("ReviewFields", "ParticipantFields" or "DefectFields") that reviews
     * of the template have, in the order they were given; only the active ones when activeOnly.
     */
    public List<MetaDataDescription> getMetaDataFieldDescriptions( String kind, boolean activeOnly )
    {
        // Reads each kind from the engine once; later calls, active-only or not, filter the cached
        // list.
        if ( !fieldsByKind.containsKey( kind ) )
            fieldsByKind.put( kind, getEngine().metaDataDescriptionsOfTemplate( this, kind ) );
        final List<MetaDataDescription> fields = new ArrayList<MetaDataDescription>();
        for ( MetaDataDescription field : fieldsByKind.get( kind ) )
            if ( !activeOnly || field.isActive() )
                fields.add( field );
        return fields;
    }

    public List<MetaDataDescription> getReviewFieldDescriptions( boolean activeOnly )
    {
        return getMetaDataFieldDescriptions( FIELD_KINDS[0], activeOnly );
    }

    public List<MetaDataDescription> getParticipantFieldDescriptions( boolean activeOnly )
    {
        return getMetaDataFieldDescriptions( FIELD_KINDS[1], activeOnly );
    }

    /** The review custom fields of the template from now on, in this order. */
    public void setReviewFieldDescriptions( List<MetaDataDescription> fields )
    {
        // Stores a copy, so later changes to the caller's list don't alter the template.
        fieldsByKind.put( FIELD_KINDS[0], new ArrayList<MetaDataDescription>( fields ) );
        save();
    }

    /** The participant custom fields of the template from now on, in this order. */
    public void setParticipantFieldDescriptions( List<MetaDataDescription> fields )
    {
        fieldsByKind.put( FIELD_KINDS[1], new ArrayList<MetaDataDescription>( fields ) );
        save();
    }

    /** The defect custom fields of the template from now on, in this order. */
    public void setDefectFieldDescriptions( List<MetaDataDescription> fields )
    {
        fieldsByKind.put( FIELD_KINDS[2], new ArrayList<MetaDataDescription>( fields ) );
        save();
    }

    /** The checklists reviews of the template may use. */
    public List<Checklist> getChecklists()
    {
        final List<Checklist> checklists = new ArrayList<Checklist>();
        // An unsaved template has no id to look up, so it has no checklists.
        if ( data.id != null )
            for ( ReviewTemplateChecklists relation : getEngine().reviewTemplateChecklistsFind( false, data.id ) )
                checklists.add( relation.getChecklist() );
        return checklists;
    }

    /** The remote systems whose links (e.g. to issues) reviews of the template don't get automatically. */
    public List<RemoteSystem> getDisabledRemoteSystemsLinking()
    {
        if ( disabledRemoteSystemsLinking == null )
            disabledRemoteSystemsLinking = getEngine().remoteSystemsDisabledBy( this );
        return new ArrayList<RemoteSystem>( disabledRemoteSystemsLinking );
    }

    /** The remote systems the template disables from now on (null elements are left out). */
    public void setDisabledRemoteSystemsLinking( RemoteSystem[] remoteSystems )
    {
        disabledRemoteSystemsLinking = new ArrayList<RemoteSystem>();
        for ( RemoteSystem remoteSystem : remoteSystems )
            if ( remoteSystem != null && !disabledRemoteSystemsLinking.contains( remoteSystem ) )
                disabledRemoteSystemsLinking.add( remoteSystem );
        save();
    }

    /**
     * A copy of the template, saved at once, with its settings, disabled automatic links and
     * checklists. When replace, the copy takes the template's place: the template is disabled and
     * the groups that offer it (or have it as default) get the copy instead.
     */
    public ReviewTemplate cloneTemplate( boolean replace )
    {
        final Engine engine = getEngine();
        // Saves first so data.id exists for the checklist lookup further down.
        if ( data.id == null )
            save( true );
        // The constructor leaves the copy's id null and gives it empty relation lists, which the
        // next lines fill.
        final ReviewTemplate copy = new ReviewTemplate( engine, data.name, data.description, data.roleId );
        copy.data.active = data.active;
        copy.data.useReviewRejectReason = data.useReviewRejectReason;
        copy.data.remoteSystemLinksEnabled = data.remoteSystemLinksEnabled;
        copy.data.commentsDuringRework = data.commentsDuringRework;
        copy.data.commentsAfterDeadline = data.commentsAfterDeadline;
        final List<ExternalLink> links = getDisabledExternalLinks();
        copy.setDisabledExternalLinks( links.toArray( new ExternalLink[links.size()] ) );
        final List<RemoteSystem> remoteSystems = getDisabledRemoteSystemsLinking();
        copy.setDisabledRemoteSystemsLinking( remoteSystems.toArray( new RemoteSystem[remoteSystems.size()] ) );
        // Copies all fields of each kind, inactive ones too, so the copy selects the same set in
        // the same order.
        for ( String kind : FIELD_KINDS )
            copy.fieldsByKind.put( kind, getMetaDataFieldDescriptions( kind, false ) );
        // The copy must be stored before its checklist rows are created, because those rows need
        // its id.
        copy.save( true );
        for ( ReviewTemplateChecklists checklist : engine.reviewTemplateChecklistsFind( false, data.id ) )
            engine.reviewTemplateChecklistCreate( copy.getId(), checklist.getChecklistId(), checklist.isChecklistMandatory(),
                                                  checklist.isChecklistDefault() );
        if ( replace )
        {
            // The original is disabled and saved before the groups are switched to the copy.
            setActive( false );
            save( true );
            engine.reviewTemplateReplaceInGroups( this, copy );
        }
        return copy;
    }

    @Override
    void write( Connection connection ) throws SQLException
    {
        // The INSERT has eight placeholders and the UPDATE has one per name plus the id, so both
        // rely on FIELDS listing eight names in the order bind sets them.
        final String sql = data.id == null
            ? "INSERT INTO reviewtemplate (reviewtemplate_" + String.join( ", reviewtemplate_", ReviewTemplateData.FIELDS ) + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?)"
            : "UPDATE reviewtemplate SET reviewtemplate_" + String.join( " = ?, reviewtemplate_", ReviewTemplateData.FIELDS ) + " = ? WHERE reviewtemplate_id = ?";
        try ( PreparedStatement statement = connection.prepareStatement( sql, Statement.RETURN_GENERATED_KEYS ) )
        {
            // bind sets the field parameters and returns the next free index, which is where the
            // UPDATE's id goes.
            final int next = data.bind( statement );
            if ( data.id != null )
                statement.setInt( next, data.id );
            statement.executeUpdate();
            // Only an insert yields a key; the id is set here so the relation rows below can refer
            // to it.
            if ( data.id == null )
                try ( ResultSet keys = statement.getGeneratedKeys() )
                {
                    keys.next();
                    data.id = keys.getInt( 1 );
                }
        }
        // Only kinds present in the map are rewritten, so a kind never read or set keeps its
        // stored rows. Each kind is deleted and then inserted again with positions counted from 0,
        // so three fields get 0, 1 and 2.
        for ( Map.Entry<String, List<MetaDataDescription>> kind : fieldsByKind.entrySet() )
        {
            try ( PreparedStatement delete = connection.prepareStatement(
                "DELETE FROM reviewtemplatefields WHERE reviewtemplatefields_templateid = ? AND reviewtemplatefields_kind = ?" ) )
            {
                delete.setInt( 1, data.id );
                delete.setString( 2, kind.getKey() );
                delete.executeUpdate();
            }
            int position = 0;
            for ( MetaDataDescription field : kind.getValue() )
                try ( PreparedStatement insert = connection.prepareStatement( "INSERT INTO reviewtemplatefields (reviewtemplatefields_templateid, "
                    + "reviewtemplatefields_kind, reviewtemplatefields_fieldid, reviewtemplatefields_position) VALUES (?, ?, ?, ?)" ) )
                {
                    insert.setInt( 1, data.id );
                    insert.setString( 2, kind.getKey() );
                    // Stores only the field's id; the field's own row is not written here.
                    insert.setInt( 3, field.getId() );
                    insert.setInt( 4, position++ );
                    insert.executeUpdate();
                }
        }
        // Null means the list was never read or set, so the stored rows stay as they are.
        if ( disabledRemoteSystemsLinking != null )
        {
            try ( PreparedStatement delete = connection.prepareStatement(
                "DELETE FROM reviewtemplateremotesystems WHERE reviewtemplateremotesystems_templateid = ?" ) )
            {
                delete.setInt( 1, data.id );
                delete.executeUpdate();
            }
            for ( RemoteSystem remoteSystem : disabledRemoteSystemsLinking )
                try ( PreparedStatement insert = connection.prepareStatement(
                    "INSERT INTO reviewtemplateremotesystems (reviewtemplateremotesystems_templateid, reviewtemplateremotesystems_remotesystemid) VALUES (?, ?)" ) )
                {
                    insert.setInt( 1, data.id );
                    insert.setInt( 2, remoteSystem.getId() );
                    insert.executeUpdate();
                }
        }
        // The same rule holds for links: a list that is not loaded has nothing to rewrite, and
        // write ends here.
        if ( disabledExternalLinks == null )
            return;
        try ( PreparedStatement delete = connection.prepareStatement( "DELETE FROM reviewtemplatelinks WHERE reviewtemplatelinks_templateid = ?" ) )
        {
            delete.setInt( 1, data.id );
            delete.executeUpdate();
        }
        for ( ExternalLink link : disabledExternalLinks )
        {
            // A link not yet stored is saved first so it has an id to insert.
            if ( link.getId() == null )
                link.save( true );
            try ( PreparedStatement insert = connection.prepareStatement(
                "INSERT INTO reviewtemplatelinks (reviewtemplatelinks_templateid, reviewtemplatelinks_linkid) VALUES (?, ?)" ) )
            {
                insert.setInt( 1, data.id );
                insert.setInt( 2, link.getId() );
                insert.executeUpdate();
            }
        }
    }

    @Override
    public String toString()
    {
        // Before the first write the id shows as null.
        return "review template " + data.id + " (" + data.name + ")";
    }

    /** The values of the custom fields of the item's checklist for the item of a review of the template. */
    public MetaDataObject getUserDefinedChecklistItemsFields( ReviewChecklistItem item )
    {
        // The template's own fields are not consulted; the item supplies the values of its
        // checklist's fields.
        return item.getChecklistItemCustomFields();
    }

    /** The values of the review's custom fields that the template selects (its active review fields). */
    public MetaDataObject getUserDefinedReviewFields( Review review )
    {
        // Only the template's active review fields are read for the review.
        return MetaDataObject.createFromFields( getEngine(), getReviewFieldDescriptions( true ), review );
    }

    /** The participants' values (one per user) of the review's participant fields that the template selects (its active ones). */
    public MetaDataObject getUserDefinedParticipantFields( Review review )
    {
        return MetaDataObject.createFromFields( getEngine(), getParticipantFieldDescriptions( true ), review );
    }
}
