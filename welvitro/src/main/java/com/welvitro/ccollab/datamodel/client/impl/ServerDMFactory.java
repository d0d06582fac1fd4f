/*
 * Converts the server's datamodel objects (groups, users, review templates and action items) into
 * the client model's DM objects. Every method is static and keeps no state, so nothing is shared
 * between calls and each call builds its lists fresh. newReviewTemplate hands each of its three
 * field lists to newCustomFields and each role to ConversationServerDMFactory. newClientActionItem
 * calls newClientScmMaterials only when a client GUID is given.
 */
package com.welvitro.ccollab.datamodel.client.impl;


import com.welvitro.ccollab.datamodel.GroupDescription;
import com.welvitro.ccollab.datamodel.User;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import com.welvitro.ccollab.datamodel.ActionItem;
import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.Defect;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.ExternalLink;
import com.welvitro.ccollab.datamodel.MetaDataDescription;
import com.welvitro.ccollab.datamodel.MetaDataObject;
import com.welvitro.ccollab.datamodel.MetaDataSelectItem;
import com.welvitro.ccollab.datamodel.MetaDataUtilities;
import com.welvitro.ccollab.datamodel.RemoteSystem;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.ReviewCustomFieldProperties;
import com.welvitro.ccollab.datamodel.ReviewTemplate;
import com.welvitro.ccollab.datamodel.Role;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.datamodel.client.IDropDownItem;

/**
 * Makes the client model's objects from the server's.
 */
public final class ServerDMFactory
{
    /**
     * The constructor is private and there is nothing to instantiate, so the class is used only
     * through its static methods.
     */
    private ServerDMFactory()
    {
    }

    /**
     * The group as the client sees it; a reporting-only group can't be associated with reviews.
     */
    public static DMGroup newGroup( GroupDescription group )
    {
        // The arguments must follow the order of InitData's constructor: guid, title and
        // description, then the negated reporting-only flag, then the pool, active and synced
        // flags.
        return new DMGroup( new DMGroup.InitData( group.getGuid(), group.getTitle(), group.getDescription(), !group.isReportingOnly(),
                                                  group.isReviewPool(), group.isActive(), group.syncedFromRemoteSystem() ) );
    }

    /**
     * The user as the client sees it: id and display name.
     */
    public static DMUser newUser( User user )
    {
        // Only the id and the display name are copied, so no other user detail reaches the client
        // through this path.
        return new DMUser( new DMUser.InitData( user.getId(), user.getDisplayName() ) );
    }

    /**
     * The template as the clients see it: its active custom fields of reviews, participants and
     * defects (fields shown in no phase, the administrators' own, only for administrators), its
     * enabled roles, the automatic links it leaves on (neither disabled by it nor of a remote
     * system it disables), and the reject reasons of the settings when it asks for one. The form
     * is the same for every client build that has templates.
     */
    public static DMReviewTemplate newReviewTemplate( User user, ReviewTemplate template, boolean isDefault, int clientBuild )
    {
        // One engine serves both lookups of external links below, so the disabled links and the
        // full list come from the same source.
        final Engine engine = template.getEngine();
        final ArrayList<DMRole> roles = new ArrayList<DMRole>();
        // Each role is converted by ConversationServerDMFactory.role and kept in the order
        // getRoles returns.
        for ( Role role : template.getRoles( true ) )
            roles.add( ConversationServerDMFactory.role( role ) );
        // The template's disabled links are copied into a new list because the links of disabled
        // remote systems are appended to it next, and the template's own collection must not
        // change.
        final List<ExternalLink> disabled = new ArrayList<ExternalLink>( template.getDisabledExternalLinks() );
        // Every link that externalLinksFind returns for a disabled remote system's id counts as
        // disabled, even though the template never lists that link itself.
        for ( RemoteSystem remoteSystem : template.getDisabledRemoteSystemsLinking() )
            disabled.addAll( engine.externalLinksFind( 0, remoteSystem.getId() ) );
        final ArrayList<DMAutomaticLink> links = new ArrayList<DMAutomaticLink>();
        // The lookup with null in place of a system id is walked, and contains matches links by
        // equals. Example: links A, B and C, with A disabled directly and C belonging to a
        // disabled remote system, yield only B.
        for ( ExternalLink link : engine.externalLinksFind( 0, null ) )
            if ( !disabled.contains( link ) )
                links.add( new DMAutomaticLink( link.getTitle(), link.getRegex(), link.isCaseSensitive(), link.getUrlFormat(), link.getTooltip() ) );
        // The list stays empty, never null, when the template doesn't ask for a reason.
        final ArrayList<String> rejectReasons = new ArrayList<String>();
        // The setting is one string with one reason per line, and each line is trimmed and dropped
        // when blank: "Too big\n\n  Wrong branch \n" gives [Too big, Wrong branch].
        if ( template.getUseReviewRejectReason() )
            for ( String reason : engine.getSystemGlobals().getReviewRejectReasons().split( "\n" ) )
                if ( !reason.trim().isEmpty() )
                    rejectReasons.add( reason.trim() );
        // The three field lists are filtered separately for the same user. The defect fields are
        // the metadata descriptions named DefectFields, and the trailing flags are copied
        // unchanged.
        return new DMReviewTemplate( template.getId(), template.getName(), template.getDescription(), template.isActive(), isDefault,
                                     newCustomFields( user, template.getReviewFieldDescriptions( true ) ),
                                     newCustomFields( user, template.getParticipantFieldDescriptions( true ) ),
                                     newCustomFields( user, template.getMetaDataFieldDescriptions( "DefectFields", true ) ), roles, links, rejectReasons,
                                     template.isRemoteSystemLinksEnabled(), template.isCommentsAfterDeadlineEnabled(),
                                     template.isCommentsDuringReworkEnabled() );
    }

    /** The fields as the clients see them, with their defaults; fields shown in no phase only for administrators. */
    private static ArrayList<DMCustomField> newCustomFields( User user, List<MetaDataDescription> fields )
    {
        final ArrayList<DMCustomField> result = new ArrayList<DMCustomField>();
        // An empty list returns at once because the engine for the defaults is read from the first
        // field, and fields.get(0) would fail on an empty list.
        if ( fields.isEmpty() )
            return result;
        // The defaults are built once for the whole list, with null as the third argument, and
        // each field's default is then read from them by the field's title.
        final MetaDataObject defaults = MetaDataObject.createFromFields( fields.get( 0 ).getEngine(), fields, null );
        for ( MetaDataDescription field : fields )
        {
            // Administrators get every field, and anyone else only the fields that pass
            // USER_VISIBLE_PREDICATE.
            if ( !user.isAdministrator() && !MetaDataUtilities.USER_VISIBLE_PREDICATE.apply( field ) )
                continue;
            final ReviewCustomFieldProperties properties = new ReviewCustomFieldProperties( field );
            // The phases are copied into new HashSets, so each field owns its sets apart from the
            // managers' collections.
            final HashSet<com.welvitro.ccollab.datamodel.client.Phase> visible =
                new HashSet<com.welvitro.ccollab.datamodel.client.Phase>( properties.getVisiblePhasesManager().getLogicalWorkingPhases() );
            final HashSet<com.welvitro.ccollab.datamodel.client.Phase> mandatory =
                new HashSet<com.welvitro.ccollab.datamodel.client.Phase>( properties.getMandatoryPhasesManager().getMandatoryPhases() );
            final com.welvitro.ccollab.datamodel.client.CustomFieldModifyRole modifyRole = properties.getModifyRoleManager().getModifyRole();
            final boolean rework = properties.isMandatoryAllowToRework();
            final String title = field.getTitle();
            final List<String> items = new ArrayList<String>();
            // Items are collected for every type, but only the selection, multi-selection and
            // tree-selection fields pass them on.
            for ( MetaDataSelectItem item : field.getDropDownItems( true ) )
                items.add( item.getTitle() );
            // A default choice is looked up only for single and tree selections. For any other
            // type defaultItem is null, so defaultChoice is null too.
            final IDropDownItem defaultItem = field.getType() == MetaDataDescription.Type.SELECTION
                                              || field.getType() == MetaDataDescription.Type.TREE_SELECTION ? defaults.getSelectItem( title ) : null;
            final String defaultChoice = defaultItem == null ? null : defaultItem.getDisplayName();
            // Every type not named in a case, the tree selection included, falls to the default
            // branch and is sent as a tree selection.
            switch ( field.getType() )
            {
                case STRING:
                    // A field is required exactly when its minimum is positive: a minimum of 1
                    // makes it required and 0 leaves it optional. The same minimum and maximum are
                    // also passed on as the length bounds.
                    result.add( new DMCustomFieldString( field.getId(), title, field.getDescription(), field.getMinimum() > 0, modifyRole, visible, mandatory,
                                                         rework, defaults.getObjectAsString( title ), field.getMinimum(), field.getMaximum(),
                                                         field.getValidatorText() ) );
                    break;
                case STRINGBIG:
                    // The same as STRING, except that no validator text is passed.
                    result.add( new DMCustomFieldStringBig( field.getId(), title, field.getDescription(), field.getMinimum() > 0, modifyRole, visible,
                                                            mandatory, rework, defaults.getObjectAsString( title ), field.getMinimum(), field.getMaximum() ) );
                    break;
                case SELECTION:
                    // The required flag is fixed at false for all three choice types, whatever the
                    // field's minimum.
                    result.add( new DMCustomFieldSelection( field.getId(), title, field.getDescription(), false, modifyRole, visible, mandatory, rework,
                                                            defaultChoice, items ) );
                    break;
                case MULTI_SELECTION:
                    // A multi-selection carries no default choice, only its items.
                    result.add( new DMCustomFieldMultiSelection( field.getId(), title, field.getDescription(), false, modifyRole, visible, mandatory,
                                                                 rework, items ) );
                    break;
                default:
                    result.add( new DMCustomFieldTreeSelection( field.getId(), title, field.getDescription(), false, modifyRole, visible, mandatory,
                                                                rework, defaultChoice, items ) );
                    break;
            }
        }
        return result;
    }

    /**
     * The action item as the dashboards and desktop clients show it: the review's texts, dates, the
     * user's part and the values of its template's fields that users see; and, for the client with
     * the GUID (none when null), what was uploaded to the review from it.
     */
    public static DMClientActionItem newClientActionItem( ActionItem item, String clientGuid, User user )
    {
        final Review review = item.getReview();
        // These display names are later joined with ", " into a single authors string.
        final List<String> authors = new ArrayList<String>();
        for ( User author : review.getAuthors() )
            authors.add( author.getDisplayName() );
        final HashMap<String, String> customFields = new HashMap<String, String>();
        final ReviewTemplate template = review.getTemplate();
        // Without a template the map stays empty. Unlike newCustomFields, only user-visible fields
        // go in here even for administrators, and because the keys are titles, two fields with the
        // same title keep only the later value.
        if ( template != null )
        {
            final MetaDataObject values = template.getUserDefinedReviewFields( review );
            for ( MetaDataDescription field : template.getReviewFieldDescriptions( true ) )
                if ( MetaDataUtilities.USER_VISIBLE_PREDICATE.apply( field ) )
                    customFields.put( field.getTitle(), values.getDisplayString( field.getTitle(), "", ", " ) );
        }
        // The two kinds of absence are encoded differently: a missing group gives a null title,
        // while a missing role gives an empty string.
        final GroupDescription group = review.getGroup();
        // The third argument is true when the user is among the review's authors. SCM materials
        // are built only for a non-null client GUID, and otherwise an empty list is sent.
        return new DMClientActionItem( review.getId(), item.getItemType(), review.getAuthors().contains( user ), item.getRelativeUrl(),
                                       review.getDisplayText( false ), item.getNextActionText(), String.join( ", ", authors ),
                                       item.getRole() == null ? "" : item.getRole().getDisplayName(), group == null ? null : group.getTitle(),
                                       review.getPhase(), review.getCreationDate(), review.getLastActivity(), review.getDeadline(), customFields,
                                       clientGuid == null ? new ArrayList<DMClientScmMaterials>() : newClientScmMaterials( review, clientGuid ) );
    }

    /**
     * What was uploaded to the review from the client with the GUID, per version-control system
     * (its token): the files uploaded from a local disk and the changelists of the system, each
     * file by its path on the client with the defects on its version.
     */
    private static ArrayList<DMClientScmMaterials> newClientScmMaterials( Review review, String clientGuid )
    {
        // The defects are read once and scanned again for every kept version.
        final List<Defect> defects = review.getDefects();
        // LinkedHashMap keeps the tokens in the order they first appear among the changelists, and
        // that order becomes the order of the returned list.
        final Map<String, DMClientScmMaterials> byToken = new LinkedHashMap<String, DMClientScmMaterials>();
        for ( Changelist changelist : review.getChangelists() )
        {
            // Changelists from other hosts are skipped. clientGuid sits on the left of equals, so
            // a changelist with a null host GUID simply doesn't match.
            if ( !clientGuid.equals( changelist.getHostGuid() ) )
                continue;
            final ArrayList<DMClientFile> files = new ArrayList<DMClientFile>();
            for ( Version version : changelist.getVersions() )
            {
                // Versions without a local path are left out, so only files that have a path on
                // the client appear.
                if ( version.getLocalFilePath() == null )
                    continue;
                final ArrayList<DMClientFileDefect> onVersion = new ArrayList<DMClientFileDefect>();
                // A defect is attached only when its version id equals this version's id, so
                // defects on other versions of the same file are not included.
                for ( Defect defect : defects )
                    if ( version.getId().equals( defect.getVersionId() ) )
                        onVersion.add( new DMClientFileDefect( defect.getId(), defect.getText(), defect.getState(), version.getId(), defect.getLocator(),
                                                               version.getContentMD5() ) );
                files.add( new DMClientFile( new DMLocalFile( version.getLocalFilePath() ), onVersion ) );
            }
            // The provider is upper-cased with Locale.ROOT, so "git" and "Git" share one entry,
            // GIT, whatever the server's default locale is.
            final String token = changelist.getScm().getProvider().toUpperCase( Locale.ROOT );
            // The first changelist with a given token creates that token's entry with two empty
            // lists.
            final DMClientScmMaterials materials = byToken.computeIfAbsent( token, key -> new DMClientScmMaterials(
                review.getId(), key, new ArrayList<DMClientFile>(), new ArrayList<DMClientAtomicChangelist>() ) );
            // Local changelists merge their files into the client files, and every other
            // changelist becomes an atomic changelist under its SCM identifier. Example: two local
            // git changelists and one git commit give one GIT entry holding both locals' files and
            // one atomic changelist. An entry is still created when all of a changelist's versions
            // were skipped.
            if ( changelist.isLocal() )
                materials.getClientFiles().addAll( files );
            else
                materials.getClientAtomicChangelists().add( new DMClientAtomicChangelist( changelist.getScmIdentifier(), files ) );
        }
        return new ArrayList<DMClientScmMaterials>( byToken.values() );
    }
}
