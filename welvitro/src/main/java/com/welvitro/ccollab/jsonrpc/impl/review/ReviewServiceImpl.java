/*
 * Serves the JSON-RPC review operations: creating reviews and uploading changelists or URLs into
 * them, editing review properties and custom fields, managing user and pool participants, adding
 * comments and defects at review, file, line, cell, label, coordinate or conversation locations,
 * searching reviews, and building read-only summaries. Most public methods share one shape: they
 * resolve the caller and the review through the inherited requireUser and requireReview, run a
 * permission check whose text is reported through returnError, and then delegate to Workflow, the
 * Engine or the CollabJSON7001 helper from getCollabService. Their results come back as JSON
 * interfaces made by JsonUtils.create. Location requests pass through the overloaded
 * convertLocation methods, which call resolveVersion to turn a file path into a version id. The
 * class holds only static constants; each request's state comes from the inherited context and
 * engine.
 */
package com.welvitro.ccollab.jsonrpc.impl.review;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Predicate;
import com.google.common.base.Throwables;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.welvitro.ccollab.binary.BinaryFileConversionException;
import com.welvitro.ccollab.binary.DocumentProvider;
import com.welvitro.ccollab.binary.NonDocumentException;
import com.welvitro.ccollab.datamodel.Assignment;
import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.Checklist;
import com.welvitro.ccollab.datamodel.Comment;
import com.welvitro.ccollab.datamodel.Defect;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.GroupDescription;
import com.welvitro.ccollab.datamodel.IFeatures;
import com.welvitro.ccollab.datamodel.LicenseManager;
import com.welvitro.ccollab.datamodel.MetaDataDescription;
import com.welvitro.ccollab.datamodel.MetaDataObject;
import com.welvitro.ccollab.datamodel.PageCoordinate;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.ProductView;
import com.welvitro.ccollab.datamodel.RemoteSystem;
import com.welvitro.ccollab.datamodel.RemoteSystemReviewRelation;
import com.welvitro.ccollab.datamodel.RemoteSystemReviewRelationData;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.ReviewChecklistItemData;
import com.welvitro.ccollab.datamodel.ReviewCustomFieldProperties;
import com.welvitro.ccollab.datamodel.ReviewTemplate;
import com.welvitro.ccollab.datamodel.Role;
import com.welvitro.ccollab.datamodel.Scm;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.datamodel.Workflow;
import com.welvitro.ccollab.datamodel.client.ActivityType;
import com.welvitro.ccollab.datamodel.client.CommentType;
import com.welvitro.ccollab.datamodel.client.CoordinateLocator;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.LocatorType;
import com.welvitro.ccollab.datamodel.client.NoLicenseAvailableException;
import com.welvitro.ccollab.datamodel.client.OverallLocator;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.ccollab.datamodel.client.ReviewAccess;
import com.welvitro.ccollab.datamodel.client.ScmConsolidationMethod;
import com.welvitro.ccollab.datamodel.client.impl.DMReviewFile;
import com.welvitro.ccollab.datamodel.client.impl.DMReviewMaterials;
import com.welvitro.ccollab.datamodel.client.impl.DMReviewSummary;
import com.welvitro.ccollab.datamodel.client.impl.DMReviewTemplate;
import com.welvitro.ccollab.datamodel.client.impl.DMUser;
import com.welvitro.ccollab.datamodel.client.impl.LocatorParamCodec;
import com.welvitro.ccollab.datamodel.client.impl.ReviewFileServerPlainTextCommentsDMFactory;
import com.welvitro.ccollab.datamodel.client.impl.ReviewSummaryServerDMFactory;
import com.welvitro.ccollab.datamodel.client.impl.ReviewSummaryServerPlainTextCommentsDMFactory;
import com.welvitro.ccollab.datamodel.client.impl.ServerDMFactory;
import com.welvitro.ccollab.datamodel.client.unversioned.GroupsList;
import com.welvitro.ccollab.datamodel.client.unversioned.PhaseHelper;
import com.welvitro.ccollab.datamodel.customfields.MandatoryPhasesManager;
import com.welvitro.ccollab.datamodel.displaymodel.CoordinateLocatorPromoter;
import com.welvitro.ccollab.datamodel.displaymodel.LogicalFileHistory;
import com.welvitro.ccollab.datamodel.displaymodel.LogicalVersion;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemIntegrationException;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemType;
import com.welvitro.ccollab.datamodel.remotesystem.azure.api.AzureAPI;
import com.welvitro.ccollab.datamodel.remotesystem.azure.domain.workitem.AzureWorkItem;
import com.welvitro.ccollab.datamodel.remotesystem.azure.domain.workitem.AzureWorkItemChangeset;
import com.welvitro.ccollab.datamodel.remotesystem.azure.workitem.AzureWorkItemConfig;
import com.welvitro.ccollab.datamodel.triggers.TriggerFactory;
import com.welvitro.ccollab.datamodel.utils.TempVersionsStorage;
import com.welvitro.ccollab.gwt.safehtml.ExtendedSafeHtmlUtils;
import com.welvitro.ccollab.jsonrpc.impl.common.CollabJSON7001;
import com.welvitro.ccollab.jsonrpc.impl.common.ConvertUtility;
import com.welvitro.ccollab.jsonrpc.impl.common.JsonError;
import com.welvitro.ccollab.jsonrpc.impl.common.Service;
import com.welvitro.ccollab.jsonrpc.impl.common.ServiceImpl;
import com.welvitro.ccollab.jsonrpc.impl.utils.FindReviewsByTextHelper;
import com.welvitro.ccollab.jsonrpc.impl.utils.LocalFilesCacheValidator;
import com.welvitro.ccollab.jsonrpc.impl.utils.ReviewServiceHelper;
import com.welvitro.ccollab.service.api.v7001.ServiceException;
import com.welvitro.ccollab.service.api.v7001.data.CoordLocation;
import com.welvitro.ccollab.service.api.v7001.data.Location;
import com.welvitro.ccollab.service.api.v7001.data.OverallLocation;
import com.welvitro.ccollab.service.impl.v7001.Collab7001DMConverter;
import com.welvitro.ccollab.statistic.AddMaterialsStatistic;
import com.welvitro.ccollab.statistic.StatisticCollectionSystemService;
import com.welvitro.collaborator.json.interfaces.HasGuid;
import com.welvitro.collaborator.json.interfaces.group.response.GroupListResponse;
import com.welvitro.collaborator.json.interfaces.review.HasReviewId;
import com.welvitro.collaborator.json.interfaces.review.ReviewChecklistItem;
import com.welvitro.collaborator.json.interfaces.review.ReviewPhase;
import com.welvitro.collaborator.json.interfaces.review.conversation.CommentInfo;
import com.welvitro.collaborator.json.interfaces.review.conversation.ConversationLocation;
import com.welvitro.collaborator.json.interfaces.review.conversation.DefectInfo;
import com.welvitro.collaborator.json.interfaces.review.conversation.HasCommentId;
import com.welvitro.collaborator.json.interfaces.review.conversation.HasDefectId;
import com.welvitro.collaborator.json.interfaces.review.conversation.Locator;
import com.welvitro.collaborator.json.interfaces.review.conversation.request.CellCommentRequest;
import com.welvitro.collaborator.json.interfaces.review.conversation.request.CellDefectRequest;
import com.welvitro.collaborator.json.interfaces.review.conversation.request.ConversationCommentRequest;
import com.welvitro.collaborator.json.interfaces.review.conversation.request.ConversationDefectRequest;
import com.welvitro.collaborator.json.interfaces.review.conversation.request.CoordinateCommentRequest;
import com.welvitro.collaborator.json.interfaces.review.conversation.request.CoordinateDefectRequest;
import com.welvitro.collaborator.json.interfaces.review.conversation.request.DeleteDefectRequest;
import com.welvitro.collaborator.json.interfaces.review.conversation.request.EditDefectRequest;
import com.welvitro.collaborator.json.interfaces.review.conversation.request.LabelCommentRequest;
import com.welvitro.collaborator.json.interfaces.review.conversation.request.LabelDefectRequest;
import com.welvitro.collaborator.json.interfaces.review.conversation.request.LineCommentRequest;
import com.welvitro.collaborator.json.interfaces.review.conversation.request.LineDefectRequest;
import com.welvitro.collaborator.json.interfaces.review.conversation.request.MarkDefectRequest;
import com.welvitro.collaborator.json.interfaces.review.conversation.request.PinCoordinateRequest;
import com.welvitro.collaborator.json.interfaces.review.conversation.request.RedactCommentRequest;
import com.welvitro.collaborator.json.interfaces.review.conversation.request.ReviewCommentRequest;
import com.welvitro.collaborator.json.interfaces.review.conversation.request.ReviewCommentsRequest;
import com.welvitro.collaborator.json.interfaces.review.conversation.request.ReviewDefectRequest;
import com.welvitro.collaborator.json.interfaces.review.conversation.request.VersionCommentRequest;
import com.welvitro.collaborator.json.interfaces.review.conversation.request.VersionDefectRequest;
import com.welvitro.collaborator.json.interfaces.review.conversation.response.CellLocation;
import com.welvitro.collaborator.json.interfaces.review.conversation.response.CoordinateLocation;
import com.welvitro.collaborator.json.interfaces.review.conversation.response.LabelLocation;
import com.welvitro.collaborator.json.interfaces.review.conversation.response.LineLocation;
import com.welvitro.collaborator.json.interfaces.review.conversation.response.PinCoordinateResponse;
import com.welvitro.collaborator.json.interfaces.review.conversation.response.ReviewCommentsResponse;
import com.welvitro.collaborator.json.interfaces.review.conversation.response.ReviewDefectsResponse;
import com.welvitro.collaborator.json.interfaces.review.conversation.response.ReviewLocation;
import com.welvitro.collaborator.json.interfaces.review.conversation.response.VersionLocation;
import com.welvitro.collaborator.json.interfaces.review.materials.Action;
import com.welvitro.collaborator.json.interfaces.review.materials.BaseVersionDescriptor;
import com.welvitro.collaborator.json.interfaces.review.materials.ChangelistDescriptor;
import com.welvitro.collaborator.json.interfaces.review.materials.CommitInfo;
import com.welvitro.collaborator.json.interfaces.review.materials.HasChangelistId;
import com.welvitro.collaborator.json.interfaces.review.materials.HasVersionId;
import com.welvitro.collaborator.json.interfaces.review.materials.ReviewChangelist;
import com.welvitro.collaborator.json.interfaces.review.materials.ReviewVersion;
import com.welvitro.collaborator.json.interfaces.review.materials.ScmToken;
import com.welvitro.collaborator.json.interfaces.review.materials.Source;
import com.welvitro.collaborator.json.interfaces.review.materials.VersionDescriptor;
import com.welvitro.collaborator.json.interfaces.review.materials.request.AddFilesRequest;
import com.welvitro.collaborator.json.interfaces.review.materials.request.AddUrlsRequest;
import com.welvitro.collaborator.json.interfaces.review.materials.request.LocalFilesRequest;
import com.welvitro.collaborator.json.interfaces.review.materials.response.LocalFilesResponse;
import com.welvitro.collaborator.json.interfaces.review.materials.response.ReviewVersionsResponse;
import com.welvitro.collaborator.json.interfaces.review.request.AccessPolicy;
import com.welvitro.collaborator.json.interfaces.review.request.AssignReviewPoolRequest;
import com.welvitro.collaborator.json.interfaces.review.request.AssignmentsRequest;
import com.welvitro.collaborator.json.interfaces.review.request.BaseReview;
import com.welvitro.collaborator.json.interfaces.review.request.CommitDatabaseRequest;
import com.welvitro.collaborator.json.interfaces.review.request.CopyReviewRequest;
import com.welvitro.collaborator.json.interfaces.review.request.CreateReviewRequest;
import com.welvitro.collaborator.json.interfaces.review.request.CustomField;
import com.welvitro.collaborator.json.interfaces.review.request.DeleteReviewRequest;
import com.welvitro.collaborator.json.interfaces.review.request.EditReviewRequest;
import com.welvitro.collaborator.json.interfaces.review.request.MoveReviewToAnnotatePhaseRequest;
import com.welvitro.collaborator.json.interfaces.review.request.ParticipantFilterRequest;
import com.welvitro.collaborator.json.interfaces.review.request.PokeParticipantsRequest;
import com.welvitro.collaborator.json.interfaces.review.request.RecentParticipantRequest;
import com.welvitro.collaborator.json.interfaces.review.request.RejectReviewRequest;
import com.welvitro.collaborator.json.interfaces.review.request.RemoteSystemLinkRequest;
import com.welvitro.collaborator.json.interfaces.review.request.ReviewActivityType;
import com.welvitro.collaborator.json.interfaces.review.request.ReviewChecklistRequest;
import com.welvitro.collaborator.json.interfaces.review.request.ReviewFileRequest;
import com.welvitro.collaborator.json.interfaces.review.request.ReviewFindByIdRequest;
import com.welvitro.collaborator.json.interfaces.review.request.ReviewPhaseRequest;
import com.welvitro.collaborator.json.interfaces.review.request.ReviewSummaryRequest;
import com.welvitro.collaborator.json.interfaces.review.request.ReviewTemplateRequest;
import com.welvitro.collaborator.json.interfaces.review.request.ReviewsFindByCustomFieldValueRequest;
import com.welvitro.collaborator.json.interfaces.review.request.ReviewsFindByScmChangelistRequest;
import com.welvitro.collaborator.json.interfaces.review.request.ReviewsFindByTextRequest;
import com.welvitro.collaborator.json.interfaces.review.response.ParticipantResponse;
import com.welvitro.collaborator.json.interfaces.review.response.RecentParticipantsResponse;
import com.welvitro.collaborator.json.interfaces.review.response.RemoteSystemsResponse;
import com.welvitro.collaborator.json.interfaces.review.response.ReviewChecklistItemsResponse;
import com.welvitro.collaborator.json.interfaces.review.response.ReviewFile;
import com.welvitro.collaborator.json.interfaces.review.response.ReviewInfo;
import com.welvitro.collaborator.json.interfaces.review.response.ReviewMaterials;
import com.welvitro.collaborator.json.interfaces.review.response.ReviewParticipantsResponse;
import com.welvitro.collaborator.json.interfaces.review.response.ReviewRemoteSystem;
import com.welvitro.collaborator.json.interfaces.review.response.ReviewSummary;
import com.welvitro.collaborator.json.interfaces.review.response.ReviewTemplateResponse;
import com.welvitro.collaborator.json.interfaces.review.response.ReviewsFindResponse;
import com.welvitro.collaborator.json.interfaces.session.Metadata;
import com.welvitro.collaborator.json.interfaces.session.request.ClientBuildRequest;
import com.welvitro.collaborator.json.interfaces.user.response.UserInfo;
import com.welvitro.collaborator.json.services.review.ReviewService;
import com.welvitro.collaborator.json.utils.JsonUtils;
import com.welvitro.collections.Pair;
import com.welvitro.jsonrpc.review.FindPlace;
import com.welvitro.scm.IScmConnectionParameters;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.ScmUtils;
import com.welvitro.scm.impl.common.ScmConnectionParameters;
import com.welvitro.scm.impl.none.NoneSystem;
import com.welvitro.upload.ZipProcessor;
import com.welvitro.util.ArrayLists;
import com.welvitro.util.FilePatternList;
import com.welvitro.util.WelvitroUtils;
import com.welvitro.util.Strings;
import com.welvitro.util.commons.ObjectUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ReviewServiceImpl extends ServiceImpl implements ReviewService
{

	private static final Log log = LogFactory.getLog( ReviewServiceImpl.class );

	/**
	 * Property names passed to notNull and notEmpty, so a missing value is reported under the
	 * request field name the client used.
	 */
	private static final String COMMENT_PROPERTY = "comment";
	private static final String COMMENT_ID_PROPERTY = "commentId";

	private static final String DEFECT_PROPERTY = "defect";
	private static final String DEFECT_ID_PROPERTY = "defectId";

	private static final String REVIEW_ID_PROPERTY = "reviewId";

	/**
	 * Action keys that processChecklist compares ignoring case; any other action passes its checks
	 * and then changes nothing.
	 */
	private static final String ACTION_ADD = "add";

	private static final String ACTION_REMOVE = "remove";

	/**
	 * Format for the default branch of markDefect, where %d receives the defect id.
	 */
	private static final String ERROR_UNKNOWN_MARK_TYPE_DEFECT_ID_FORMAT = "Unknown mark type for request against defect id %d.";

	// The max number of participants when filtering.
	private static final int MAX_FILTER_PARTICIPANT_RECORDS = 100;

	// The max number of participants used when retrieving the whole list of
	// participants.
	private static final int MAX_PARTICIPANT_RECORDS = 10000;

	/**
	 * Uploads changelists into an existing review or a newly created one. A new review gets the
	 * caller as author before any file is processed and is deleted again if doAddFiles throws
	 * anything, so a failed upload leaves no empty review behind. An existing review must instead
	 * pass validateCanUpload for the caller.
	 */
	public HasReviewId addFiles( AddFilesRequest request )
	{
		User user = requireUser();

		Review review = null;
		// A null reviewId selects the create path; any non-null id must name an existing review.
		boolean newReview = request.getReviewId() == null;
		if ( newReview )
		{
			try
			{
				// The collab service creates the review for the caller's login and returns its id,
				// which requireReview turns into the Review object; the creation statistic is
				// counted only after that succeeds.
				review = requireReview( getCollabService().createReview( user.getLogin() ) );

				StatisticCollectionSystemService.registerReviewCreatedEvent();
			}
			catch ( Exception e )
			{
				// Any exception from creation is reported as an InternalError carrying the
				// exception message.
				returnError( "InternalError", e.getMessage() );
			}

			// Covers creation yielding no review without an exception, so the author assignment
			// below never sees a null review.
			if ( review == null )
				returnError( "InternalError", "Could not create review!" );

			// Gives the caller the author role on the fresh review while keeping whatever user
			// assignments the review already has.
			addAuthorToReview( user, review );
		}
		else
		{
			review = requireReview( request.getReviewId() );
			// The existing-review path adds no author assignment; it only checks that the caller
			// may attach materials.
			validateCanUpload( review, user );
		}

		try
		{
			doAddFiles( review, user, request );
		}
		catch ( Throwable t )
		{
			// Make sure that if we create a review we delete it if upload
			// fails
			if ( newReview )
				review.delete();
			// Throwables.propagate rethrows unchecked exceptions and errors unchanged and wraps
			// checked ones in a RuntimeException, so the original failure still reaches the caller
			// after the cleanup above.
			Throwables.propagate( t );
		}

		// The same response shape is returned for created and existing reviews, so clients always
		// learn which review received the files.
		HasReviewId response = JsonUtils.create( HasReviewId.class );
		response.setReviewId( review.getId() );
		return response;
	}

	/**
	 * Retrieves the active client string based on the current session metadata
	 * of the ticket used to call this method. If the client string cannot be
	 * retrieved {@link ProductView#UNKNOWN} is returned.
	 * 
	 * @return The active {@link ProductView}
	 */
	private ProductView getProductView()
	{
		ProductView defaultProductView = ProductView.UNKNOWN;
		Service.Context context = getContext();
		// Calls without a context or without session metadata fall back to UNKNOWN instead of
		// failing; in this class the value only labels the AddMaterialsStatistic.
		if ( context == null )
		{
			return defaultProductView;
		}
		Metadata metadata = context.getMetaData();
		if ( metadata == null )
		{
			return defaultProductView;
		}

		return ProductView.getByClientString( metadata.getClientStringId() );
	}

	/**
	 * Finds the right base version for a Version that is to be added to the
	 * Review.
	 * 
	 * @param isClearCaseActivity {@code true} if the upload is from ClearCase
	 * @param changelistsOfReview the Changelists that are already included in
	 *        the Review
	 * @param scmIdentifier the SCM ID of the Changelist that is to be uploaded
	 * @param version the version that is to be added to the Review
	 * @param review the {@link Review} to which the version is to be added
	 * @param user the current user.
	 * @param change A description of the uploaded Changelist
	 * @param scm the {@link Scm} used
	 * @param ver a description of the version to be added
	 * @param tempVersionsStorage a temporary {@link TempVersionsStorage} to
	 *        store versions created for comparison purposes
	 * 
	 * @return A best match to a previous revision that exists in the Review
	 *         (ClearCase only) or the previous file version found otherwise
	 */
	private Version
		findBaseVersion( boolean isClearCaseActivity, List<Changelist> changelistsOfReview, String scmIdentifier,
						Version version, Review review, User user, ChangelistDescriptor change, Scm scm,
						VersionDescriptor ver, TempVersionsStorage tempVersionsStorage )
	{
		Version baseVersion = null;
		// For a clearcase activity a version already in the review is preferred as the base. The
		// review's changelists are scanned in the order given, which doAddFiles sorts newest
		// upload first, and the first changelist with the same SCM identifier that holds a version
		// at the same file path supplies it.
		if ( isClearCaseActivity )
		{
			for ( Changelist changelistOfReview : changelistsOfReview )
			{
				// Checking the scm system is not enough!
				if ( !scmIdentifier.equals( changelistOfReview.getScmIdentifier() ) )
					continue;

				baseVersion = changelistOfReview.getVersionByFilePath( version.getFilePath() );
				if ( baseVersion != null )
					break;
			}
		}

		// When the activity check is off, or no review changelist held that path, the base comes
		// from the SCM lookup using the descriptor's base version and SCM path; that lookup may
		// also yield null, which leaves the new version without a previous version.
		if ( baseVersion == null )
			// Get the SCM previous version.
			baseVersion = ReviewServiceHelper.findPreviousFileVersion( this, change, scm, ver.getBaseVersion(), user,
							review, ver.getScmPath(), tempVersionsStorage );

		return baseVersion;
	}

	/**
	 * Turns every changelist descriptor into Changelist and Version objects, links each version to
	 * its base, merges the changelist log into the review, and only after all of that attaches the
	 * changelists and saves. Any error raised during the descriptor loop stops the call before a
	 * single changelist is added, and addFiles then removes a review it created.
	 */
	private void
		doAddFiles( Review review, User user, AddFilesRequest request )
	{
		// A request-level zip is expanded into the large object store before any version is built,
		// so versions referring to uploaded content can find it.
		if ( request.getZipName() != null )
			processZip( request.getZipName() );

		// The validator collects cache problems instead of failing at once; they are reported
		// together after every descriptor has been processed.
		LocalFilesCacheValidator localFilesCacheValidator =
						new LocalFilesCacheValidator( getEngine().getLargeObjectStore() );

		// Holds the base and new version pairs created for comparison while this upload runs.
		TempVersionsStorage tempVersionsStorage = ReviewServiceHelper.createTempVersionsStorage( review );

		// This list will collect all the changelists we obtain from the list of
		// ChangelistDescriptor inputs
		List<Changelist> changelistsToAssociateWithReview = new LinkedList<Changelist>();

		// SCM systems the product edition allows. A descriptor naming another system is rejected,
		// while a descriptor without a token maps to NoneSystem, which passes this check.
		Set<IScmSystem> supportedSCMs = new HashSet<IScmSystem>();
		for ( String token : Product.getFeatures().getSupportedScmTokens() )
			supportedSCMs.add( ScmUtils.getScmSystemFromToken( token ) );

		ProductView productView = getProductView();
		AddMaterialsStatistic statistic = new AddMaterialsStatistic( productView );

		// Newest upload first, so findBaseVersion picks the most recently uploaded clearcase
		// version of a path. Example: changelists uploaded at 10:00 and 11:00 are visited in the
		// order 11:00, 10:00.
		List<Changelist> changelistsOfReview = review.getChangelists();
		Collections.sort( changelistsOfReview, new Comparator<Changelist>()
		{
			@Override
			public int compare( Changelist o1, Changelist o2 )
			{
				return o2.getUploadedDate().compareTo( o1.getUploadedDate() );
			}
		} );

		// Longest changelist log seen among the descriptors. It starts empty, so the first
		// non-empty log always replaces it.
		List<String> finalChangelistLog = new ArrayList<String>();

		for ( ChangelistDescriptor change : request.getChangelists() )
		{
			// A missing token means the upload has no SCM and uses NoneSystem.
			IScmSystem system =
							change.getScmToken() == null ? NoneSystem.INSTANCE : ScmUtils.getScmSystemFromCode( change
											.getScmToken() );

			if ( system != NoneSystem.INSTANCE && !supportedSCMs.contains( system ) )
				returnError( "RequestError", Product.getFeatures().getName()
					+ " does not support " + system.getName() + ". Please consider upgrading to an edition that does." );

			// Each descriptor may carry its own zip, expanded before its versions are built.
			if ( change.getZipName() != null )
				processZip( change.getZipName() );
			ScmConnectionParameters parameters = ScmConnectionParameters.fromList( change.getScmConnectionParameters() );
			Scm scm = getScm( system, parameters );
			CommitInfo info = change.getCommitInfo();

			// Builds the Changelist for this descriptor's SCM and commit info; its SCM identifier
			// feeds the clearcase base search.
			Changelist changelist = ReviewServiceHelper.getChangelist( getEngine(), change, user, scm, info );
			String scmIdentifier = changelist.getScmIdentifier();
			// Both conditions are needed: the token compared ignoring case, and a non-empty SCM
			// identifier, without which no review changelist could be matched and the SCM lookup
			// is used directly.
			boolean isClearCaseActivity = "clearcase".equalsIgnoreCase( system.getToken() )
							&& !StringUtils.isEmpty( scmIdentifier );

			// A version whose SCM path, or local path when the SCM path is blank, matches a
			// restricted pattern is skipped entirely: no Version, no base, no statistic.
			FilePatternList restrictedPatternList =
							FilePatternList.fromString( getEngine().getSystemGlobals().getRestrictedFilePatterns() );

			for ( VersionDescriptor ver : change.getVersions() )
			{
				if ( restrictedPatternList.matches( StringUtils.isBlank( ver.getScmPath() ) ? ver.getLocalPath() : ver
								.getScmPath() ) )
					continue;

				// The version is built before the base search because that search needs the
				// version's file path.
				Version version = ReviewServiceHelper.getVersion( this, changelist, ver.getChangelistCommitId(), ver );
				Version baseVersion =
								findBaseVersion( isClearCaseActivity, changelistsOfReview, scmIdentifier, version,
												review, user, change, scm, ver, tempVersionsStorage );
				// Failures are only recorded here; they become a RequestError after the loop,
				// before any changelist joins the review.
				localFilesCacheValidator.verifyLocalFileCache( version );

				// A null base leaves the version's previous version untouched, yet the pair is
				// still stored for comparison below.
				if ( baseVersion != null )
					version.setPreviousVersion( baseVersion );

				tempVersionsStorage.addVersions( baseVersion, version );

				// Statistics use the SCM path, or the local path when the SCM path is blank,
				// matching the choice made for the restricted-pattern test.
				String filePath = StringUtils.defaultIfBlank( ver.getScmPath(), ver.getLocalPath() );
				statistic.addFile( system, filePath );
			}

			// Changelists are collected rather than attached now, so nothing reaches the review
			// until every descriptor and cache check has passed.
			changelistsToAssociateWithReview.add( changelist );

			// Work item linking runs inside the loop, before the changelists are attached; it acts
			// only on tfs tokens and logs its failures instead of failing the upload.
			processTfsWorkItem( change, review );

			// For detectable changelist, collect the changelist log
			List<String> changelistLog = ListUtils.emptyIfNull( change.getChangelistLog() );
			if ( log.isDebugEnabled() )
				log.debug( "Changelist #" + change.getChangelistId() + " changelistLog: " + Joiner.on( "," ).join( changelistLog ) );
			// Keep the largest changelist log seen so far as the
			// finalChangelistLog.
			if ( changelistLog.size() > finalChangelistLog.size() )
			{
				// Replaces the contents rather than the list object, so later comparisons keep
				// using the same list.
				finalChangelistLog.clear();
				finalChangelistLog.addAll( changelistLog );
			}
			if ( log.isDebugEnabled() )
				log.debug( "finalChangelistLog: " + Joiner.on( "," ).join( finalChangelistLog ) );
		}

		// Truncate each changelist log entry to 32 characters.
		if ( !finalChangelistLog.isEmpty() )
		{
			// Each entry is cut to 32 characters by Strings.getLimitedLengthString before
			// comparison; the logs this method stores are cut the same way, so entries compare on
			// equal terms.
			for ( int i = 0; i < finalChangelistLog.size(); i++ )
				finalChangelistLog.set( i, Strings.getLimitedLengthString( finalChangelistLog.get( i ), 32 ) );
			List<String> reviewChangelistLog = review.getChangelistLog();
			if ( log.isDebugEnabled() )
				log.debug( "reviewChangelistLog: " + Joiner.on( "," ).join( reviewChangelistLog ) );
			// Two merge cases. First, a strictly longer new log that contains every stored entry
			// replaces the stored log; example: stored [b,a] and new [c,b,a] give [c,b,a]. Second,
			// when the stored log's first entry equals the new log's last entry, the stored
			// entries after the first are appended; in any other case the stored log stays as it
			// is.
			if ( finalChangelistLog.size() > reviewChangelistLog.size() && finalChangelistLog.containsAll( reviewChangelistLog ) )
			{
				// The new log already contains the review's log
				review.setChangelistLog( finalChangelistLog );
			}
			else if ( reviewChangelistLog.get( 0 ).equals( Iterables.getLast( finalChangelistLog ) ) )
			{
				// This changelist is newer than the last changelist of the
				// review
				finalChangelistLog.addAll( reviewChangelistLog.subList( 1, reviewChangelistLog.size() ) );
				// Example of the second case: stored [c,b,a] and new [e,d,c] give [e,d,c,b,a],
				// since the shared entry c appears once.
				review.setChangelistLog( finalChangelistLog );
			}
		}

		// Cache errors from any version fail the request here, after all versions were built but
		// before anything is attached or saved.
		if ( localFilesCacheValidator.containsError() )
			returnError( "RequestError", localFilesCacheValidator.getErrorMessage() );

		// Handle Statistic collection
		StatisticCollectionSystemService.registerAddMaterialsEvent( statistic );

		// Absent flags count as false.
		boolean postCommit = request.getPostCommit() == null ? false : request.getPostCommit();
		boolean skipIfExists = request.getSkipIfExists() == null ? false : request.getSkipIfExists();

		// Adding the changelists to the review
		for ( Changelist changelist : changelistsToAssociateWithReview )
		{
			// addChangelist reports a problem as returned text rather than an exception; the first
			// text ends the request, so changelists earlier in the list may already have been
			// added to the review object.
			String errorMsg = review.addChangelist( changelist, user, postCommit, skipIfExists, true, true );
			if ( errorMsg != null )
				returnError( "RequestError", errorMsg );
		}

		// Persists the changelists, versions and log changes made during this request in one call.
		getEngine().saveAll();
	}

	// For TFS changelists, links the Azure work items of the changeset or
	// shelveset to the review.
	private void
		processTfsWorkItem( ChangelistDescriptor change, Review review )
	{
		// The token is resolved again here so the method needs only the descriptor.
		IScmSystem system =
						change.getScmToken() == null ? NoneSystem.INSTANCE : ScmUtils.getScmSystemFromCode( change
										.getScmToken() );
		if ( "tfs".equalsIgnoreCase( system.getToken() ) )
		{
			// Requires at least one connection parameter: the first one is treated as the
			// collection URL, used both to find the configured remote system and to build the API
			// client.
			String collectionUrl = change.getScmConnectionParameters().get( 0 );
			String owner = change.getCommitInfo().getAuthor();
			List<AzureWorkItem> workItems = new ArrayList<AzureWorkItem>();
			RemoteSystem remoteSystem = getEngine().remoteSystemByRepo( collectionUrl );

			// An unknown collection URL is logged and the upload continues without work item
			// links.
			if ( remoteSystem == null )
			{
				log.error( "Error while processing work item for collection URL: " + collectionUrl
					+ ": remote system not found" );
				return;
			}

			// The remote system's JSON config is read as an AzureWorkItemConfig, and its user and
			// password build the API client.
			AzureWorkItemConfig config = (AzureWorkItemConfig)remoteSystem.getJsonConfig();
			AzureAPI api = AzureAPI.build( collectionUrl, config.getUser(), config.getPassword() );

			try
			{
				// The first version's source picks the lookup: CHECKEDIN treats the SCM id as a
				// changeset number, parsed with Integer.parseInt; LOCAL treats it as a shelveset
				// id with the commit author as owner. Any other source links nothing.
				if ( Source.CHECKEDIN.equals( change.getVersions().get( 0 ).getSource() ) )
				{
					AzureWorkItemChangeset changeset =
									api.getChangeset( Integer.parseInt( change.getCommitInfo().getScmId() ), true );
					workItems.addAll( changeset.getWorkItems() );
				}
				else if ( Source.LOCAL.equals( change.getVersions().get( 0 ).getSource() ) )
				{
					List<AzureWorkItem> shelvesetWorkItems =
									api.getShelvesetWorkItems( change.getCommitInfo().getScmId(), owner );
					workItems.addAll( shelvesetWorkItems );
				}
			}
			catch ( IOException e )
			{
				// An IOException from the lookup is logged and no links are added; the upload
				// itself is not failed.
				log.error( e, e );
				return;
			}

			// Each work item becomes a link request handled by addRemoteSystemLink, so the same
			// participation and argument checks apply; a JsonError for one item is logged and the
			// remaining items are still linked.
			for ( AzureWorkItem workItem : workItems )
			{
				RemoteSystemLinkRequest remoteSystemLinkRequest =
								JsonUtils.create( RemoteSystemLinkRequest.class );
				remoteSystemLinkRequest.setRef( String.valueOf( workItem.getId() ) );
				remoteSystemLinkRequest.setRemoteSystemId( remoteSystem.getId() );
				remoteSystemLinkRequest.setReviewId( review.getId() );

				try
				{
					addRemoteSystemLink( remoteSystemLinkRequest );
				}
				catch ( JsonError e )
				{
					log.error( e, e );
				}
			}
		}
	}

	/**
	 * Attaches URLs to an existing review or to one created for the caller, using the same
	 * create-or-reuse steps as addFiles; tag brackets are stripped from the comment before
	 * Workflow.addURLs stores it.
	 */
	public HasReviewId addUrls( AddUrlsRequest request )
	{
		User user = requireUser();

		Review review = null;
		boolean newReview = request.getReviewId() == null;
		if ( newReview )
		{
			try
			{
				review = requireReview( getCollabService().createReview( user.getLogin() ) );
				StatisticCollectionSystemService.registerReviewCreatedEvent();
			}
			catch ( Exception e )
			{
				returnError( "InternalError", e.getMessage() );
			}

			if ( review == null )
				returnError( "InternalError", "Could not create review!" );

			addAuthorToReview( user, review );
		}
		else
		{
			review = requireReview( request.getReviewId() );
			validateCanUpload( review, user );
		}

		Workflow.addURLs( user, review, request.getUrls(),
						ExtendedSafeHtmlUtils.removeTagBrackets( request.getComment() ) );

		HasReviewId response = JsonUtils.create( HasReviewId.class );
		response.setReviewId( review.getId() );
		return response;
	}

	/**
	 * Builds the Changelist for a descriptor without attaching it to any review and returns only
	 * its id.
	 */
	public HasChangelistId createChangelist( ChangelistDescriptor request )
	{
		User user = requireUser();
		IScmSystem system =
						request.getScmToken() == null ? NoneSystem.INSTANCE : ScmUtils.getScmSystemFromCode( request
										.getScmToken() );
		ScmConnectionParameters parameters = ScmConnectionParameters.fromList( request.getScmConnectionParameters() );
		Scm scm = getScm( system, parameters );
		CommitInfo info = request.getCommitInfo();

		Changelist changelist = ReviewServiceHelper.getChangelist( getEngine(), request, user, scm, info );

		HasChangelistId response = JsonUtils.create( HasChangelistId.class );
		response.setChangelistId( changelist.getId() );
		return response;
	}

	/**
	 * Like createChangelist, then adds the single version described by getVersionCreated; without
	 * one the response is returned with no version id.
	 */
	public HasVersionId createVersionInChangeList( ChangelistDescriptor request )
	{
		HasVersionId response = JsonUtils.create( HasVersionId.class );

		User user = requireUser();
		IScmSystem system =
						request.getScmToken() == null ? NoneSystem.INSTANCE : ScmUtils.getScmSystemFromCode( request
										.getScmToken() );
		ScmConnectionParameters parameters = ScmConnectionParameters.fromList( request.getScmConnectionParameters() );
		Scm scm = getScm( system, parameters );
		CommitInfo info = request.getCommitInfo();

		Changelist changelist = ReviewServiceHelper.getChangelist( getEngine(), request, user, scm, info );
		BaseVersionDescriptor ver = request.getVersionCreated();
		if ( ver == null )
		{
			// No version was in the request - this is an empty changelist
			return response;
		}

		Version version = ReviewServiceHelper.getVersion( this, changelist, ver.getChangelistCommitId(), ver );

		response.setVersionId( version.getId() );

		return response;
	}

	/**
	 * Creates a review for the login named in the request, which need not be the caller, then
	 * applies the request's properties with the caller as actor. A JsonError from those checks
	 * deletes the new review and is rethrown, so an invalid create request leaves nothing behind.
	 */
	public HasReviewId createReview( CreateReviewRequest request )
	{
		Review newReview = null;

		try
		{
			newReview = requireReview( getCollabService().createReview( request.getCreator() ) );

			StatisticCollectionSystemService.registerReviewCreatedEvent();
		}
		catch ( Exception e )
		{
			returnError( "InternalError", e.getMessage() );
		}

		if ( newReview == null )
			returnError( "InternalError", "Could not create review!" );

		try
		{
			// Properties are checked against the authenticated caller, while the author role goes
			// to the creator login; an unknown creator login yields null and addAuthorToReview
			// then assigns the caller instead.
			HasReviewId response = validateAndSetReviewProperties( request, getAuthedUser(), newReview );
			addAuthorToReview( getEngine().userByLogin( request.getCreator() ), newReview );
			return response;
		}
		catch ( JsonError e )
		{
			// Only JsonError triggers this cleanup; any other runtime exception passes through
			// with the review left in place.
			newReview.delete();
			throw e;
		}
	}

	/**
	 * Rebuilds the review's user assignments with the author first, followed by every existing
	 * assignment that has a user, and replaces the assignments with that list.
	 */
	private void addAuthorToReview( User author, Review review )
	{
		// A null author falls back to the current user, which is how createReview handles an
		// unknown creator login.
		if ( author == null )
			author = requireUser();
		if ( review == null )
			returnError( "InternalError", "null review given to author assignment method" );

		// Attempt to find author role among the possible roles in this review.
		List<Role> roles = review.getPossibleRoles();
		// Used only when none of the review's possible roles reports isAuthor; the first role that
		// does replaces it.
		Role authorRole = getEngine().loadRoleById( 2 );

		for ( Role role : roles )
		{
			if ( role.isAuthor() )
			{
				authorRole = role;
				break;
			}
		}

		// Create a list of existing assignments for this review, and add the
		// new author to it.
		List<Review.AssignmentInfo> assignments =
						Lists.newArrayList( new Review.AssignmentInfo( author, authorRole ) );
		// Assignments without a user, such as untaken pool assignments, are left out of this list.
		for ( Assignment assignment : review.getAllAssignments() )
		{
			if ( assignment.getUser() != null )
				assignments.add( new Review.AssignmentInfo( assignment.getUser(), assignment.getRole() ) );
		}
		review.setAssignments( author, assignments );
	}

	/**
	 * Deletes a review only while it is in PLANNING and only for a user allowed to cancel it. The
	 * delete trigger runs first; an exception from it is logged and the deletion still goes ahead.
	 */
	public void deleteReview( DeleteReviewRequest request )
	{
		User actor = requireUser();
		Review review = requireReview( request.getReviewId() );

		if ( review.getPhase() != Phase.PLANNING )
			returnError( "RequestError", "Reviews can only be deleted if they're still in the planning phase. ("
				+ review.getDisplayText( true ) + " is in the " + review.getPhase().getName() + " phase)" );

		if ( !review.isAllowedToCancelReview( actor ) )
			returnError( "AccessError", review.whyIsNotAllowedToCancelReview( actor ) );

		try
		{
			TriggerFactory.getTriggers().reviewDeleted( review );
		}
		catch ( Exception e )
		{
			log.warn( "Phase changing trigger threw an exception: ", e );
		}

		// Review is found and can be deleted - let's go!
		review.delete();
	}

	public void moveReviewToAnnotatePhase( MoveReviewToAnnotatePhaseRequest request )
	{
		User actor = requireUser();
		Review review = requireReview( request.getReviewId() );

		String accessError = review.whyIsNotAllowedToAnnotateReview( actor );
		// A blank reason means the caller may annotate; any text is returned as an AccessError and
		// the phase stays unchanged.
		if ( StringUtils.isNotBlank( accessError ) )
			returnError( "AccessError", accessError );
		else
			Workflow.changeReviewPhase( actor, review, Phase.ANNOTATING );
	}

	/**
	 * Applies only the properties present in the request, with the authenticated user as actor,
	 * through the same path createReview uses.
	 */
	public HasReviewId editReview( EditReviewRequest request )
	{
		Review review = requireReview( request.getReviewId() );

		return validateAndSetReviewProperties( request, getAuthedUser(), review );
	}

	/**
	 * Applies each non-null property of a create or edit request in a fixed order: title, template
	 * by name, template by id, deadline, group, access policy, then the four kinds of custom
	 * fields, and saves once at the end. A failing check partway through ends the call before
	 * saveAll, although setters already called have changed the in-memory review.
	 */
	private HasReviewId validateAndSetReviewProperties( BaseReview request, User actor, Review review )
	{
		// if some of these checks fail, an exception will be raised and we won't save.
		String errorMessage = review.whyIsNotAllowedToModify( actor );
		if ( !StringUtils.isEmpty( errorMessage ) )
			returnError( "RequestError", errorMessage );

		// Update title, if necessary
		String reviewTitle = request.getTitle();
		if ( null != reviewTitle )
			review.setTitle( reviewTitle );

		// Update template, if necessary
		String templateName = request.getTemplateName();
		if ( templateName != null )
		{
			// A template name is refused on a COMPLETED review. When both a name and an id are
			// given, both templates are applied in turn and the one chosen by id is left set.
			Phase phase = review.getPhase();
			if ( Phase.COMPLETED == phase )
			{
				returnError( "RequestError",
							"Could not modify template to a review after it has been completed." );
			}
			else
			{
				ReviewTemplate reviewTemplate = getReviewTemplateByName( templateName );
				review.setTemplate( reviewTemplate, actor );
			}
		}
		Integer templateId = request.getTemplateId();
		if ( templateId != null )
		{
			ReviewTemplate reviewTemplate = getReviewTemplateById( templateId );
			review.setTemplate( reviewTemplate, actor );
		}

		// Deadlines
		if ( request.getDeadline() != null )
		{
			// Deadlines are accepted only when the system globals enable them; otherwise the
			// request fails with DeadlinesNotSupported.
			if ( getEngine().getSystemGlobals().getDeadlinesSupported() == true )
			{
				Date deadline = request.getDeadline();
				review.setDeadline( deadline );
			}
			else
			{
				returnError( "DeadlinesNotSupported", "Review deadlines are not enabled,  please reset the "
					+ "default review deadline to a non-zero value to enable them! " );
			}
		}

		// Group
		if ( request.getGroupGuid() != null )
		{
			String groupGuid = request.getGroupGuid();
			// An unknown group GUID fails with InvalidGroup before the group is set.
			GroupDescription gd = getEngine().groupByGuid( groupGuid );
			if ( gd == null )
				returnError( "InvalidGroup", "Group not found with GUID " + groupGuid );
			review.setGroup( gd );
		}

		// Access policy
		if ( request.getAccessPolicy() != null )
		{
			AccessPolicy ap = request.getAccessPolicy();
			// fromAccessPolicy maps any unlisted policy to ANYONE, and the mapped value must be
			// one of the system's allowed review-specific access settings.
			ReviewAccess ra = fromAccessPolicy( ap );

			Set<ReviewAccess> allowed = getEngine().getSystemGlobals().getAllowedReviewSpecificAccess();
			if ( !allowed.contains( ra ) )
				returnError( "InvalidAccessPolicy", "Cannot set access policy: " + ra.getDisplayName() );

			review.setReviewAccess( ra );
		}

		// If a custom field was included in the request, process it.
		IFeatures features = Product.getFeatures();

		// Review custom fields are applied only when the list is non-empty; editions without the
		// feature log a warning and ignore them instead of failing the request.
		if ( !isNullOrEmpty( request.getCustomFields() ) )
		{
			if ( features.supportsReviewCustomFields() )
				setCustomFields( review, request.getCustomFields(), actor );
			else
				log.warn( "This product edition does not support review custom fields." );
		}

		// Internal custom fields are applied without an edition check.
		if ( !isNullOrEmpty( request.getInternalCustomFields() ) )
			setInternalCustomFields( review, request.getInternalCustomFields(), actor );

		if ( !isNullOrEmpty( request.getParticipantCustomFields() ) )
		{
			if ( features.supportsParticipantCustomFields() )
				setParticipantCustomFields( review, request.getParticipantCustomFields(), actor );
			else
				log.warn( "This product edition does not support review custom fields." );
		}

		// Checklist item fields pass the participant custom field feature check here and the
		// checklist feature check inside setChecklistItemCustomFields.
		if ( !isNullOrEmpty( request.getChecklistItemCustomFields() ) )
		{
			if ( features.supportsParticipantCustomFields() )
				setChecklistItemCustomFields( review, request.getChecklistItemCustomFields() );
			else
				log.warn( "This product edition does not support review custom fields." );
		}

		HasReviewId response = JsonUtils.create( HasReviewId.class );
		response.setReviewId( review.getId() );

		// A single save covers every property set above.
		getEngine().saveAll();

		return response;
	}

	/**
	 * Returns the local file paths stored for the review for one client host, identified by
	 * hostGuid; a blank hostGuid is rejected before the lookup.
	 */
	public LocalFilesResponse getLocalFiles( LocalFilesRequest request )
	{
		Review review = requireReview( request.getReviewId() );
		if ( StringUtils.isBlank( request.getHostGuid() ) )
			returnError( "RequestError", "No hostGuid was provided" );

		List<String> paths = review.getEngine().reviewLocalFilePaths( review, request.getHostGuid() );
		LocalFilesResponse response = JsonUtils.create( LocalFilesResponse.class );
		response.setPaths( paths );
		return response;
	}

	/**
	 * Describes every changelist of the review with its commit info and versions, where each
	 * version carries its full chain of previous versions; the caller needs content access.
	 */
	public ReviewVersionsResponse getVersions( HasReviewId request )
	{
		User user = requireUser();
		Review review = requireReview( request.getReviewId() );
		validateHasAccess( review, user );

		ReviewVersionsResponse response = JsonUtils.create( ReviewVersionsResponse.class );
		response.setChangelists( new ArrayList<ReviewChangelist>() );

		List<Changelist> changelistsInReview = review.getChangelists();

		for ( Changelist changelistInReview : changelistsInReview )
		{
			ReviewChangelist changelist = JsonUtils.create( ReviewChangelist.class );
			changelist.setId( changelistInReview.getId() );
			// The JSON token is derived from the changelist's SCM system rather than stored
			// separately.
			changelist.setScmToken( ScmUtils.getScmTokenFromSystem( changelistInReview.getScm().getScmSystem() ) );

			CommitInfo info = JsonUtils.create( CommitInfo.class );
			info.setScmId( changelistInReview.getScmIdentifier() );
			info.setAuthor( changelistInReview.getAuthor() );
			info.setComment( changelistInReview.getComment() );
			info.setDate( changelistInReview.getDate() );
			// isLocal yields a primitive, mapped explicitly to the Boolean constants the JSON
			// field holds.
			info.setLocal( changelistInReview.isLocal() ? Boolean.TRUE : Boolean.FALSE );
			info.setHostGuid( changelistInReview.getHostGuid() );

			changelist.setCommitInfo( info );

			changelist.setVersions( new ArrayList<ReviewVersion>() );

			List<Version> versions = changelistInReview.getVersions();
			for ( Version version : versions )
			{
				changelist.getVersions().add( getReviewVersionInfo( version ) );
			}

			response.getChangelists().add( changelist );
		}

		return response;
	}

	public com.welvitro.collaborator.json.interfaces.review.response.ReviewTemplate
		getReviewTemplate( ReviewTemplateRequest request )
	{
		User currentUser = requireUser();

		// Both values are checked for null before they are unboxed into int, since unboxing null
		// would throw a NullPointerException instead of giving a RequestError.
		if ( request.getReviewId() == null )
		{
			returnError( "RequestError", "Review ID is required." );
		}

		int reviewId = request.getReviewId();
		if ( request.getClientBuild() == null )
		{
			returnError( "RequestError", "Client build number is required." );
		}

		int clientBuild = request.getClientBuild();

		Review review = requireReview( reviewId );
		validateHasAccess( review, currentUser );

		// The template is built for the requested client build and with the default-template flag
		// false, whatever the user's default is.
		return ConvertUtility.getReviewTemplate( ServerDMFactory.newReviewTemplate( currentUser,
						review.getTemplate(), false, clientBuild ) );
	}

	/**
	 * Records a status change only when the checked flag differs from the stored one or when the
	 * stored actor's display name differs, ignoring case, from the full name the client sent;
	 * otherwise nothing is written.
	 */
	public void setChecklistItemStatus( ReviewChecklistItem reviewChecklistItem )
	{
		Review review = requireReview( reviewChecklistItem.getReviewId() );
		User currentUser = requireUser();

		// The JSON item's id selects the data model item that holds the stored checked flag and
		// actor.
		com.welvitro.ccollab.datamodel.ReviewChecklistItem reviewChecklistItemData =
						review.getEngine().loadEngineObjectById(
										com.welvitro.ccollab.datamodel.ReviewChecklistItem.class,
										reviewChecklistItem.getId() );

		boolean userChanged = false;

		User user = reviewChecklistItemData.getActor();
		UserInfo userInfo = reviewChecklistItem.getUserInfo();

		// The name comparison is skipped when the stored actor, its display name or the client's
		// userInfo is missing, leaving only the checked flag to decide.
		if ( user != null && userInfo != null && user.getDisplayName() != null )
		{
			if ( !user.getDisplayName().equalsIgnoreCase( userInfo.getFullName() ) )
				userChanged = true;
		}

		if ( userChanged || reviewChecklistItem.isChecked() != reviewChecklistItemData.isChecked() )
			Workflow.changeChecklistItemStatus( review, currentUser, reviewChecklistItemData,
							reviewChecklistItem.isChecked() );

	}

	@Override
	public ReviewChecklistItemsResponse getReviewChecklistItems( HasReviewId request )
	{
		// Loads the review's checklist items with a null second filter and converts each one,
		// giving the modification date as text and the last actor's user info.
		Engine engine = getEngine();
		List<com.welvitro.ccollab.datamodel.ReviewChecklistItem> reviewChecklistItems =
						engine.getReviewChecklistItems( request.getReviewId(), null );
		List<ReviewChecklistItem> jsonReviewChecklistItems =
						Lists.newArrayListWithCapacity( reviewChecklistItems.size() );

		ReviewChecklistItemsResponse response =
						JsonUtils.create( ReviewChecklistItemsResponse.class );

		for ( com.welvitro.ccollab.datamodel.ReviewChecklistItem reviewChecklistItem : reviewChecklistItems )
		{
			ReviewChecklistItem jsonReviewChecklistItem = JsonUtils.create( ReviewChecklistItem.class );
			jsonReviewChecklistItem.setId( reviewChecklistItem.getId() );
			jsonReviewChecklistItem.setReviewId( reviewChecklistItem.getReview().getId() );
			jsonReviewChecklistItem.setTitle( reviewChecklistItem.getTitle() );
			jsonReviewChecklistItem.setDateModified( ConvertUtility.dateToString( reviewChecklistItem.getDateModified() ) );
			jsonReviewChecklistItem.setChecked( reviewChecklistItem.isChecked() );
			jsonReviewChecklistItem.setUserInfo( ConvertUtility.getUserInfo( reviewChecklistItem.getActor() ) );

			jsonReviewChecklistItems.add( jsonReviewChecklistItem );
		}

		response.setReviewChecklistItems( jsonReviewChecklistItems );
		return response;
	}

	/**
	 * Requires a non-null, non-empty Review ID parameter (the "reviewId" key)
	 * 
	 * @returns An array of DefectInfo objects, one for each Defect in the
	 *          Review. An empty array will be returned if there are none.
	 */
	public ReviewDefectsResponse getDefects( HasReviewId request )
	{
		Review review = requireReview( request.getReviewId() );

		ReviewDefectsResponse response = JsonUtils.create( ReviewDefectsResponse.class );
		List<DefectInfo> defects = new LinkedList<DefectInfo>();
		// Each defect is converted by defectToDefectInfoHelper, so state, creator and location
		// follow its rules.
		for ( Defect d : review.getDefects() )
		{
			defects.add( defectToDefectInfoHelper( d ) );
		}
		response.setDefects( defects );

		return response;
	}

	/**
	 * Requires a Review ID parameter (the "reviewId" key), and allows the
	 * optional inclusion of a "type" parameter, which is used to filter the
	 * Comments in the Review, such that only objects matching the filter will
	 * be returned. The "type" parameter should be a string value, containing
	 * the pipe symbol (|) to delimit multiple comment types.
	 * 
	 * @returns An array of CommentInfo objects, which will match the type
	 *          filter if provided. An empty array will be returned if no
	 *          Comments match.
	 */
	public ReviewCommentsResponse getComments( ReviewCommentsRequest request )
	{
		Review review = requireReview( request.getReviewId() );
		Engine engine = getEngine();

		String desiredType = request.getType();
		String desiredUser = request.getUser();
		List<Comment> comments = null;
		// The user filter is optional; when given, an unknown login fails with InternalError
		// instead of returning an empty list.
		if ( !com.google.common.base.Strings.isNullOrEmpty( desiredUser ) )
		{
			User desiredDMUser = engine.userByLogin( desiredUser );
			if ( desiredDMUser == null )
				returnError( "InternalError", "Could not retrieve user record for '" + desiredUser + "'." );
			// Integer.MAX_VALUE is passed as the first argument, the same search used without a
			// user filter apart from the user.
			comments = engine.commentsFind( Integer.MAX_VALUE, review, desiredDMUser, null, null );
		}
		else
			comments = engine.commentsFind( Integer.MAX_VALUE, review, null, null, null );

		ReviewCommentsResponse response = JsonUtils.create( ReviewCommentsResponse.class );
		List<CommentInfo> responseComments = new LinkedList<CommentInfo>();

		Set<CommentType> desiredCommentTypes = new HashSet<CommentType>();

		if ( !com.google.common.base.Strings.isNullOrEmpty( desiredType ) )
		{
			// Example: type "USER|DEFECT_NEW" splits on the pipe into USER and DEFECT_NEW, each
			// trimmed; one unknown code such as "FOO" fails the whole request with InternalError.
			for ( String code : desiredType.split( "\\|" ) )
			{
				try
				{
					desiredCommentTypes.add( convertJsonCommentTypeCodeToCommentType( code.trim() ) );
				}
				catch ( IllegalArgumentException e )
				{
					returnError( "InternalError", e.getMessage() );
				}
			}
		}

		for ( Comment c : comments )
		{
			CommentType type = c.getType();
			// Without a type filter only user comments and file annotations (NOTE) are returned,
			// so upload, defect and checklist events stay hidden by default.
			if ( desiredCommentTypes.isEmpty() )
			{
				if ( type == CommentType.USER_COMMENT || type == CommentType.FILE_ANNOTATION )
					responseComments.add( commentToCommentInfoHelper( c ) );
			}
			else
			{
				if ( desiredCommentTypes.contains( c.getType() ) )
					responseComments.add( commentToCommentInfoHelper( c ) );
			}
		}

		response.setComments( responseComments );

		return response;
	}

	/**
	 * Flattens a defect for JSON. The state is EXTERNAL with its external name when marked
	 * external, otherwise FIXED or OPEN with an empty external name; creator info is a map of
	 * userId, login, trimmed name and trimmed email; location is Overall, the file path plus
	 * locator text, or UNKNOWN.
	 */
	public static DefectInfo defectToDefectInfoHelper( Defect d )
	{
		DefectInfo di = JsonUtils.create( DefectInfo.class );
		di.setReviewId( d.getReviewId() );
		di.setDefectId( d.getId() );
		di.setText( d.getText() );
		di.setName( d.getName() );
		// Dates are rendered with the shared JsonUtils format so defects and comments use the same
		// text form.
		di.setCreationDate( JsonUtils.getDateFormat().format( d.getCreationDate() ) );
		di.setOutdated( d.isOutdated() );

		// External takes precedence, so a defect that is both marked external and fixed is
		// reported as EXTERNAL.
		if ( d.isMarkedExternal() )
		{
			di.setState( "EXTERNAL" );
			di.setExternalName( d.getExternalName() );
		}
		else
		{
			if ( d.isMarkedFixed() )
				di.setState( "FIXED" );
			else
				di.setState( "OPEN" );
			di.setExternalName( "" );
		}
		User u = d.getCreator();
		Map<String, String> creatorInfoMap = new HashMap<String, String>();
		creatorInfoMap.put( "userId", u.getId().toString() );
		creatorInfoMap.put( "login", u.getLogin() );
		creatorInfoMap.put( "name", StringUtils.trimToEmpty( u.getDisplayName() ) );
		creatorInfoMap.put( "email", StringUtils.trimToEmpty( u.getEmail() ) );
		di.setCreatorInfo( creatorInfoMap );

		if ( Product.getFeatures().supportsDefectCustomFields() )
		{
			// Add any user-defined fields
			Map<String, String> userDefinedFields = new HashMap<String, String>();
			// Only active user-defined fields are included, each turned into its display string.
			MetaDataObject mdo = d.getUserDefinedFields();
			for ( String key : mdo.getKeys() )
			{
				if ( mdo.getField( key ).isActive() )
					userDefinedFields.put( key, mdo.getDisplayString( key, "", "|" ) );
			}
			di.setUserDefinedFields( userDefinedFields );
		}
		else
		{
			log.warn( "This product edition does not support defect custom fields." );
		}

		if ( d.getLocatorType() == LocatorType.OVERALL )
			di.setLocation( "Overall" );
		else
		{
			// Any exception while reading the version's path or the locator gives UNKNOWN instead
			// of failing the whole listing.
			try
			{
				String filePath = d.getVersion().getFilePath();
				di.setLocation( filePath + ", " + d.getLocator().toString() );
			}
			catch ( Exception e )
			{
				di.setLocation( "UNKNOWN" );
			}
		}
		return di;
	}

	/**
	 * Builds CommentInfo the same way the defect helper builds DefectInfo; a comment type without
	 * a JSON code becomes a JsonError InternalError rather than an IllegalArgumentException.
	 */
	public static CommentInfo commentToCommentInfoHelper( Comment c )
	{
		CommentInfo ci = JsonUtils.create( CommentInfo.class );
		ci.setReviewId( c.getReviewId() );
		ci.setCommentId( c.getId() );
		ci.setConversationId( c.getConversationId() );
		ci.setCreationDate( JsonUtils.getDateFormat().format( c.getCreationDate() ) );
		ci.setText( c.getText() );
		ci.setOutdated( c.isOutdated() );
		try
		{
			ci.setType( convertCommentTypeToJsonCommentTypeCode( c.getType() ) );
		}
		catch ( IllegalArgumentException e )
		{
			throw new JsonError( "InternalError", e.getMessage() );
		}

		User u = c.getCreator();
		Map<String, String> creatorInfoMap = new HashMap<String, String>();
		creatorInfoMap.put( "userId", u.getId().toString() );
		creatorInfoMap.put( "login", u.getLogin() );
		creatorInfoMap.put( "name", StringUtils.trimToEmpty( u.getDisplayName() ) );
		creatorInfoMap.put( "email", StringUtils.trimToEmpty( u.getEmail() ) );
		ci.setCreatorInfo( creatorInfoMap );

		if ( c.getLocatorType() == LocatorType.OVERALL )
			ci.setLocation( "Overall" );
		else
		{
			try
			{
				String filePath = c.getVersion().getFilePath();
				ci.setLocation( filePath + ", " + c.getLocator().toString() );
			}
			catch ( Exception e )
			{
				ci.setLocation( "UNKNOWN" );
			}
		}
		return ci;
	}

	/**
	 * @returns the appropriate CommentType for the indicated code.
	 * @throws IllegalArgumentException if no CommentType matches the provided
	 *         code.
	 */
	public static CommentType convertJsonCommentTypeCodeToCommentType( String code )
		throws IllegalArgumentException
	{
		// Codes are matched case-sensitively. This switch and the one in
		// convertCommentTypeToJsonCommentTypeCode are inverses case by case; example: NOTE maps to
		// FILE_ANNOTATION, which maps back to NOTE. Keep both in step so a type filter in
		// getComments matches the codes that comments are reported with.
		switch ( code )
		{
		case "USER":
			return CommentType.USER_COMMENT;
		case "NOTE":
			return CommentType.FILE_ANNOTATION;
		case "MOVED":
			return CommentType.COMMENT_MOVED;
		case "ACCEPT":
			return CommentType.ACCEPT;
		case "READ":
			return CommentType.MARK_READ;
		case "FILE_UPLOAD":
			return CommentType.FILE_UPLOAD;
		case "FILE_REMOVE":
			return CommentType.FILES_REMOVED;
		case "DEFECT_NEW":
			return CommentType.DEFECT_NEW;
		case "DEFECT_CHANGE":
			return CommentType.DEFECT_CHANGE;
		case "DEFECT_DELETE":
			return CommentType.DEFECT_DELETE;
		case "DEFECT_FIXED":
			return CommentType.DEFECT_MARK_FIXED;
		case "DEFECT_OPEN":
			return CommentType.DEFECT_MARK_OPEN;
		case "DEFECT_EXTERNAL":
			return CommentType.DEFECT_MARK_EXTERNAL;
		case "DEFECT_NOTEXTERNAL":
			return CommentType.DEFECT_MARK_NOT_EXTERNAL;
		case "CHECKLIST_CHANGED":
			return CommentType.CHECKLIST_CHANGED;
		case "CHECKLIST_CHECKED":
			return CommentType.CHECKLIST_ITEM_CHECKED;
		case "CHECKLIST_UNCHECKED":
			return CommentType.CHECKLIST_ITEM_UNCHECKED;
		case "ESIG_SIGNED":
			return CommentType.SIGNED;
		case "ESIG_DECLINED":
			return CommentType.DECLINED_TO_SIGN;
		}

		throw new IllegalArgumentException( "Unknown comment type code '" + code + "'" );
	}

	/**
	 * @return the appropriate JSON comment type code for the indicated
	 *         CommentType.
	 * @throws IllegalArgumentException if no JSON comment type matches the
	 *         provided CommentType.
	 */
	public static String convertCommentTypeToJsonCommentTypeCode( CommentType type )
		throws IllegalArgumentException
	{
		// A type without a case falls through to the IllegalArgumentException below; a null type
		// makes the switch itself throw a NullPointerException.
		switch ( type )
		{
			case USER_COMMENT:
				return "USER";
			case FILE_ANNOTATION:
				return "NOTE";
			case COMMENT_MOVED:
				return "MOVED";
			case ACCEPT:
				return "ACCEPT";
			case MARK_READ:
				return "READ";
			case FILE_UPLOAD:
				return "FILE_UPLOAD";
			case FILES_REMOVED:
				return "FILE_REMOVE";
			case DEFECT_NEW:
				return "DEFECT_NEW";
			case DEFECT_CHANGE:
				return "DEFECT_CHANGE";
			case DEFECT_DELETE:
				return "DEFECT_DELETE";
			case DEFECT_MARK_FIXED:
				return "DEFECT_FIXED";
			case DEFECT_MARK_OPEN:
				return "DEFECT_OPEN";
			case DEFECT_MARK_EXTERNAL:
				return "DEFECT_EXTERNAL";
			case DEFECT_MARK_NOT_EXTERNAL:
				return "DEFECT_NOTEXTERNAL";
			case CHECKLIST_CHANGED:
				return "CHECKLIST_CHANGED";
			case CHECKLIST_ITEM_CHECKED:
				return "CHECKLIST_CHECKED";
			case CHECKLIST_ITEM_UNCHECKED:
				return "CHECKLIST_UNCHECKED";
			case SIGNED:
				return "ESIG_SIGNED";
			case DECLINED_TO_SIGN:
				return "ESIG_DECLINED";
		}

		throw new IllegalArgumentException( "Unknown comment type '" + type.toString() + "'" );
	}

	/**
	 * Requires a non-null, non-empty reviewId
	 * 
	 * @returns a ReviewParticipantsResponse (which contains an Array of
	 *          Assignments).
	 */
	public ReviewParticipantsResponse getParticipants( HasReviewId request )
	{
		// Lists every assignment: pool assignments carry the group GUID plus the user's login once
		// taken, user assignments carry only the login, and the role is mapped from its system
		// name.
		ReviewParticipantsResponse response =
						JsonUtils.create( ReviewParticipantsResponse.class );
		response.setAssignments( new LinkedList<com.welvitro.collaborator.json.interfaces.review.response.Assignment>() );

		for ( com.welvitro.ccollab.datamodel.Assignment dmAssignment : requireReview( request.getReviewId() ).getAllAssignments() )
		{
			com.welvitro.collaborator.json.interfaces.review.response.Assignment jsonAssignment =
							JsonUtils.create( com.welvitro.collaborator.json.interfaces.review.response.Assignment.class );

			if ( dmAssignment.getPoolGroup() != null )
			{
				jsonAssignment.setPoolGuid( dmAssignment.getPoolGroup().getGuid() );
				if ( dmAssignment.getUser() != null )
					jsonAssignment.setUser( dmAssignment.getUser().getLogin() );
			}
			else
				jsonAssignment.setUser( dmAssignment.getUser().getLogin() );

			jsonAssignment.setRole( com.welvitro.collaborator.json.interfaces.review.response.Role.fromSystemName( dmAssignment.getRole().getSystemName() ) );

			response.getAssignments().add( jsonAssignment );
		}
		return response;
	}

	/**
	 * updateAssignments(reviewId, assignments) - Update the list of
	 * participants for this review, adding the new assignments to the current
	 * list of assignments. Only users allowed to modify participants can
	 * modify the list of review participants.
	 */
	public void updateAssignments( AssignmentsRequest request )
	{
		User user = requireUser();
		Review review = requireReview( request.getReviewId() );
		validateCanModifyParticipants( review, user );

		// User map so we can look up old assignments by user and update.
		Map<com.welvitro.collaborator.json.interfaces.review.response.Role, Role> roleMap = getReviewRoleMap( review );
		// Starts from the review's current user assignments and untaken pool assignments; request
		// entries are merged into these lists, which then replace the review's assignments.
		List<Review.AssignmentInfo> userAssignmentInfos = review.getUserAssignmentInfos();
		Map<User, Review.AssignmentInfo> assignedUsers = getAssignmentInfosPerUser( userAssignmentInfos );

		List<Review.PoolAssignmentInfo> poolAssignmentInfos = review.getUnassignedReviewPoolAssignmentInfos();

		Review.AssignmentInfo info;
		for ( com.welvitro.collaborator.json.interfaces.review.response.Assignment assignment : request.getAssignments() )
		{
			// The role is resolved before the entry kind is looked at, so an unknown role fails
			// the request even for an entry with neither user nor pool.
			Role role = resolveRoleFromAssignment( roleMap, assignment );

			// An entry with a user is treated as a user assignment even if it also names a pool;
			// entries with neither are skipped.
			if ( assignment.getUser() != null )
			{
				User assignmentUser = resolveUserFromAssignment( assignment );
				validateCanParticipate( review, assignmentUser );

				info = assignedUsers.get( assignmentUser );

				// An already assigned user only gets the new role. A new user is appended and
				// indexed, so a second entry for that user in the same request updates this entry
				// instead of adding another.
				if ( info != null )
				{
					if ( !info.role.equals( role ) )
						info.role = role;
				}
				else
				{
					info = new Review.AssignmentInfo( assignmentUser, role );
					userAssignmentInfos.add( info );
					assignedUsers.put( assignmentUser, info );
				}
			}
			else if ( assignment.getPoolGuid() != null )
			{
				GroupDescription group = resolveGroupFromAssignment( assignment );
				// Pool creation rights are checked for the caller on each pool entry, and the
				// group must be allowed to participate.
				validateCanCreateReviewPool( review, user );
				validateCanParticipate( review, group );

				// Pool entries are always appended, so naming a group and role that already have
				// an untaken pool assignment adds another one.
				poolAssignmentInfos.add( new Review.PoolAssignmentInfo( group, role ) );
			}
		}

		setAssignments( user, review, userAssignmentInfos, poolAssignmentInfos );
	}

	/**
	 * setAssignments(reviewId, assignments) - Replace the list of participants
	 * for this review with the given list. The new list of assignments will
	 * completely replace the old list of participants. Only users allowed to
	 * modify participants can modify the list of review participants.
	 */
	public void setAssignments( AssignmentsRequest request )
	{
		User user = requireUser();
		Review review = requireReview( request.getReviewId() );
		validateCanModifyParticipants( review, user );

		// Both lists start empty, so assignments the request does not name are not carried over
		// into what is set.
		List<Review.AssignmentInfo> assignmentsToSet = Lists.newArrayList();
		List<Review.PoolAssignmentInfo> poolAssignmentsToSet = Lists.newArrayList();

		Map<com.welvitro.collaborator.json.interfaces.review.response.Role, Role> roleMap = getReviewRoleMap( review );

		for ( com.welvitro.collaborator.json.interfaces.review.response.Assignment assignment : request.getAssignments() )
		{
			Role role = resolveRoleFromAssignment( roleMap, assignment );

			if ( assignment.getUser() != null )
			{
				User assignmentUser = resolveUserFromAssignment( assignment );
				validateCanParticipate( review, assignmentUser );

				assignmentsToSet.add( new Review.AssignmentInfo( assignmentUser, role ) );
			}
			else if ( assignment.getPoolGuid() != null )
			{
				GroupDescription group = resolveGroupFromAssignment( assignment );
				validateCanCreateReviewPool( review, user );
				validateCanParticipate( review, group );

				poolAssignmentsToSet.add( new Review.PoolAssignmentInfo( group, role ) );
			}
		}

		setAssignments( user, review, assignmentsToSet, poolAssignmentsToSet );
	}

	/**
	 * removeAssignments(reviewId, assignments) - Remove a list of participants
	 * from a review. Only users allowed to modify participants can modify the
	 * list of participants.
	 */
	public void removeAssignments( AssignmentsRequest request )
	{
		User user = requireUser();
		Review review = requireReview( request.getReviewId() );
		validateCanModifyParticipants( review, user );

		Map<com.welvitro.collaborator.json.interfaces.review.response.Role, Role> roleMap = getReviewRoleMap( review );
		List<Review.AssignmentInfo> userAssignmentInfos = review.getUserAssignmentInfos();
		Map<User, Review.AssignmentInfo> assignedUsers = getAssignmentInfosPerUser( userAssignmentInfos );

		List<Review.PoolAssignmentInfo> poolAssignmentInfos = review.getUnassignedReviewPoolAssignmentInfos();

		Review.AssignmentInfo info;
		for ( com.welvitro.collaborator.json.interfaces.review.response.Assignment assignment : request.getAssignments() )
		{
			// User entries match by user alone, whatever role they give; pool entries must match
			// both group and role of an untaken pool assignment. An entry without a match fails
			// the request before setAssignments runs, so nothing is removed.
			if ( assignment.getUser() != null )
			{
				User assignmentUser = resolveUserFromAssignment( assignment );
				info = assignedUsers.get( assignmentUser );

				if ( info != null )
				{
					userAssignmentInfos.remove( info );
					assignedUsers.remove( assignmentUser );
				}
				else
					returnError( "InvalidUser", "User " + assignment.getUser()
						+ " is not assigned to Review #" + review.getId() );
			}
			else if ( assignment.getPoolGuid() != null )
			{
				Role role = resolveRoleFromAssignment( roleMap, assignment );
				GroupDescription group = resolveGroupFromAssignment( assignment );

				Review.PoolAssignmentInfo found = null;
				for ( Review.PoolAssignmentInfo poolInfo : poolAssignmentInfos )
				{
					// Only the first matching pool assignment is removed per entry; removing two
					// identical pool assignments needs two entries.
					if ( poolInfo.pool.equals( group ) && poolInfo.role.equals( role ) )
					{
						found = poolInfo;
						break;
					}
				}
				if ( found != null )
					poolAssignmentInfos.remove( found );
				else
					returnError( "InvalidGroup", "There is no assignment for group "
						+ group.getDisplayName() + " as role '" + role.getDisplayName() + "' in Review #"
						+ review.getId() );
			}
		}

		setAssignments( user, review, userAssignmentInfos, poolAssignmentInfos );
	}

	/**
	 * assignReviewPool(reviewId, assignmentToTake) - Allows a user to
	 * explicitly take an assignment to a pool, if that pool is not already
	 * taken. <B>Requirements:</B>
	 * <UL>
	 * <LI>Matching assignment assignmentToTake must be previously assigned to
	 * reviewId</LI>
	 * <LI>assignmentToTake must be a pool assignment (poolGuid is included)</LI>
	 * <LI>authedUser must be a member of the indicated pool or one of its
	 * child groups</LI>
	 * <LI>The matching ReviewPool assignment (guid and role the same) must not
	 * already be taken by a user</LI>
	 * </UL>
	 */
	public void assignReviewPool( AssignReviewPoolRequest request )
	{
		User user = requireUser();
		Review review = requireReview( request.getReviewId() );

		if ( request.getAssignment() == null )
			returnError( "RequestError", "No assignment sent in request" );

		String groupGuid = request.getAssignment().getPoolGuid();
		if ( groupGuid == null )
			returnError( "RequestError", "The assignment is not a pool assignment" );

		com.welvitro.collaborator.json.interfaces.review.response.Role systemRole =
						request.getAssignment().getRole();
		if ( systemRole == null )
			returnError( "RequestError", "The assignment role must be specified." );

		// The JSON role's enum name is compared, ignoring case, with each assignment's role system
		// name.
		String systemRoleName = systemRole.name();
		Engine eng = getEngine();

		boolean foundMatchingAssignment = false;
		for ( Assignment assignment : review.getAllAssignments() )
		{
			GroupDescription poolGroup = assignment.getPoolGroup();
			if ( poolGroup != null )
			{
				// TODO: Update this to look at other groups and users assigned
				// to groups above this one
				Set<User> poolGroupUsers = new HashSet<User>();
				poolGroupUsers.addAll( eng.usersByGroup( poolGroup ) );

				// The pool group is marked visited before the search so a descendant that lists it
				// as a child does not expand it again.
				Set<GroupDescription> visitedGroups = new HashSet<GroupDescription>();
				visitedGroups.add( poolGroup );

				// BFS to add child groups and the child group's child groups to the poolGroupSet
				Queue<GroupDescription> childGroups = new ArrayDeque<GroupDescription>();
				childGroups.addAll( eng.groupsByParentGroup( poolGroup ) );

				// Breadth-first walk over descendant groups. Example: pool A with child B and B's
				// child C collects the users of A, B and C; if C also listed A as a child, A is
				// skipped as already visited.
				while ( !childGroups.isEmpty() )
				{
					GroupDescription childGroup = childGroups.remove();
					if ( !visitedGroups.contains( childGroup ) )
					{
						poolGroupUsers.addAll( eng.usersByGroup( childGroup ) );
						childGroups.addAll( eng.groupsByParentGroup( childGroup ) );

						visitedGroups.add( childGroup );
					}
				}

				// All three must hold: same GUID, same role, and the caller among the eligible
				// users. A match already taken by a user only sets foundMatchingAssignment and the
				// scan continues, so another untaken assignment for the same pool and role can
				// still be claimed.
				if ( Objects.equal( groupGuid, poolGroup.getGuid() ) )
					if ( StringUtils.equalsIgnoreCase( systemRoleName, assignment.getRole().getSystemName() ) )
						if ( poolGroupUsers.contains( user ) )
						{
							foundMatchingAssignment = true;

							if ( assignment.getUser() == null )
							{
								// We found this group, this role, this user in
								// this group - so let's claim it!
								Workflow.takeReviewPoolAssignment( user, assignment );
								return;
							}
						}
			}
		}
		// A match that was already taken yields ReviewPoolUnavailable; no match at all yields
		// ReviewPoolNotFound.
		if ( foundMatchingAssignment )
			returnError( "ReviewPoolUnavailable", "This Review Pool selection has already been taken." );
		else
			returnError( "ReviewPoolNotFound", "No Review Pool assignments with Group guid '" + groupGuid + "' and "
				+ "Role " + systemRole + " were found in Review " + review.getId()
				+ ", or the given user does not have the right group membership to get that assignment." );
	}

	/**
	 * Reminds individuals to take part in a review by poking each assignment
	 * indicated in participants and poolParticipants.
	 * 
	 * <p>
	 * <b>Requirements:</b>
	 * </p>
	 * 
	 * <UL>
	 * <LI>authedUser must be allowed to poke every indicated assignment</LI>
	 * <LI>Every user listed in participants must have a user-oriented
	 * assignment in reviewId</LI>
	 * <LI>Every group listed in poolParticipants must have an unassigned
	 * pool-oriented assignment in reviewId</LI>
	 * </UL>
	 */
	public void pokeParticipants( PokeParticipantsRequest request )
	{
		User user = requireUser();
		Review review = requireReview( request.getReviewId() );

		List<Assignment> assignmentsToPoke = Lists.newArrayList();

		// Every named participant and pool is validated before any poke is sent, so one bad entry
		// means nobody is poked.
		if ( request.getParticipants() != null )
		{
			Map<User, Assignment> userAssignments = Maps.newHashMap();
			for ( Assignment a : review.getUserAssignments() )
				userAssignments.put( a.getUser(), a );

			for ( String str : request.getParticipants() )
			{
				User participant = null;
				// A numeric string is read as a user id, anything else as a login. Example: "42"
				// loads user 42, while "reviewer1" is looked up by login.
				// resolveUserFromAssignment uses the opposite order.
				if ( StringUtils.isNumeric( str ) )
				{
					int userId = Integer.parseInt( str );
					participant = getEngine().loadEngineObjectById( User.class, userId );
				}
				else
					participant = getEngine().userByLogin( str );

				if ( participant == null )
					returnError( "InvalidUser", "Invalid User " + str );

				Assignment assignment = userAssignments.get( participant );
				if ( assignment == null )
				{
					returnError( "InvalidUser", "User " + str
						+ " is not a participant in review #" + request.getReviewId() );
				}
				else
				{
					String whyNot = assignment.whyIsNotAllowedToBePokedBy( user );
					if ( StringUtils.isNotBlank( whyNot ) )
						returnError( "AccessError", whyNot );
					assignmentsToPoke.add( assignment );
				}
			}
		}

		if ( request.getPoolParticipants() != null )
		{
			Map<GroupDescription, Assignment> poolAssignments = Maps.newHashMap();
			// Only untaken pool assignments are indexed, so a pool already claimed by a user
			// cannot be poked by its GUID.
			for ( Assignment a : review.getUnassignedReviewPoolAssignments() )
				poolAssignments.put( a.getPoolGroup(), a );

			for ( String groupGuid : request.getPoolParticipants() )
			{
				GroupDescription poolParticipant = getEngine().groupByGuid( groupGuid );
				if ( poolParticipant == null )
					returnError( "InvalidGroup", "Invalid Group " + groupGuid );

				Assignment assignment = poolAssignments.get( poolParticipant );
				if ( assignment == null )
				{
					returnError( "InvalidGroup", "Group " + groupGuid
						+ " is not a pool participant in review #" + request.getReviewId() );
				}
				else
				{
					String whyNot = assignment.whyIsNotAllowedToBePokedBy( user );
					if ( StringUtils.isNotBlank( whyNot ) )
						returnError( "AccessError", whyNot );
					assignmentsToPoke.add( assignment );
				}
			}
		}

		for ( Assignment assignment : assignmentsToPoke )
			assignment.poke( user );

		HasReviewId response = JsonUtils.create( HasReviewId.class );
		response.setReviewId( review.getId() );
	}

	/**
	 * finishReviewPhase(reviewId, activity) - Finishes the planning phase if
	 * the review is still before inspection; otherwise marks authedUser's
	 * assignment as completed until the given activity.
	 */
	public void finishReviewPhase( ReviewPhaseRequest request )
	{
		User actor = requireUser();
		Review review = requireReview( request.getReviewId() );

		// Before inspection this finishes planning for the whole review and ignores until;
		// afterwards it finishes only the caller's assignment, and until must then be present
		// since switching on a null enum throws a NullPointerException.
		if ( review.getPhase().isPreInspection() )
			Workflow.finishPlanningPhase( actor, review );
		else
		{
			Assignment assignment = review.getAssignmentForUser( actor );
			ActivityType until = fromReviewActivityType( request.getUntil() );

			Workflow.finishReview( assignment, until );
		}
	}

	/**
	 * waitOnPhase(reviewId, activity) - Marks authedUser's assignment as
	 * pending for completion. It's meant to undo
	 * <code>finishReviewPhase()</code>
	 */
	public void waitOnPhase( ReviewPhaseRequest request )
	{
		User actor = requireUser();
		Review review = requireReview( request.getReviewId() );

		Assignment assignment = review.getAssignmentForUser( actor );
		// until must be present here for the same reason as in finishReviewPhase.
		ActivityType until = fromReviewActivityType( request.getUntil() );

		Workflow.waitForResponse( assignment, until );
	}

	/**
	 * findReviewById(reviewId) - Finds the Review object by its full, unique
	 * review id
	 */
	public ReviewInfo findReviewById( ReviewFindByIdRequest request )
	{
		Review review = requireReview( request.getReviewId() );

		return FindReviewsByTextHelper.convertReviewToReviewInfo( review, getAuthedUser(), true );
	}

	/**
	 * findReviewsByScmChangelist(scmToken, scmConnectionParameters, scmId,
	 * ReviewPhase, reviewIdRegex) - Searches for all Reviews which contain a
	 * Changelist with the given SCM id at the given repository path. The
	 * required review phase, if specified, is used to further filter reviews
	 * when searching by SCM. Also performs the additional task of filtering
	 * reviews down to the subset of reviews whose ids match the regex if a
	 * non-null, non-empty regex was specified.
	 * 
	 * <p>
	 * <b>Requirements:</b>
	 * </p>
	 * 
	 * <UL>
	 * <LI>Must have an argument scmToken</LI>
	 * <LI>Must have an argument scmConnectionParameters</LI>
	 * <LI>Must have an argument scmId</LI>
	 * </UL>
	 * 
	 * @return A {{@link ReviewsFindResponse}} object - the list is not sorted
	 */
	public ReviewsFindResponse findReviewsByScmChangelist( ReviewsFindByScmChangelistRequest request )
	{
		// notNull and notEmpty return the checked value, so validation and extraction happen
		// together; a missing scmToken, connection parameter list or scmId fails with that
		// property name.
		IScmSystem system =
						ScmUtils.getScmSystemFromCode( notNull( "scmToken", request.getScmToken() ) );
		ScmConnectionParameters parameters =
						ScmConnectionParameters.fromList( notEmpty( "scmConnectionParameters",
										request.getScmConnectionParameters() ) );
		Scm scm = getScm( system, parameters );
		String scmIdentifier = notEmpty( "scmId", request.getScmId() );

		Engine engine = getEngine();
		ReviewPhase reviewPhase = request.getReviewPhase();
		User authedUser = getAuthedUser();
		String reviewIdRegex = request.getReviewIdRegex();

		ReviewsFindResponse response =
						FindReviewsByTextHelper.findReviewsByScmChangelist( engine, reviewPhase, reviewIdRegex,
										scm, scmIdentifier, authedUser );

		return response;
	}

	/**
	 * Deprecated - use findReviews instead findReviewsByCustomFieldValue(search,
	 * [customFieldName]) - Finds all reviews by a particular custom field
	 * property and a search key.
	 * 
	 * <p>
	 * <b>Requirements:</b>
	 * </p>
	 * 
	 * <UL>
	 * <LI>search must be present</LI>
	 * </UL>
	 */
	@Deprecated
	public ReviewsFindResponse findReviewsByCustomFieldValue( ReviewsFindByCustomFieldValueRequest request )
	{
		User actor = requireUser();
		notEmpty( "searchText", request.getSearchText() );

		Engine engine = getEngine();
		// emptyToNull makes an empty name and a missing one equivalent before the search.
		String customFieldName =
						com.google.common.base.Strings.emptyToNull( request.getCustomFieldName() );
		String searchText = request.getSearchText();

		ReviewsFindResponse response =
						FindReviewsByTextHelper.findReviewsByCustomFieldValue( engine, searchText, customFieldName,
										actor );

		return response;
	}

	/**
	 * findReviews(searchText, findPlace, customFieldName) - Finds all reviews
	 * that match searchText, searching in findPlace (EVERYWHERE if not
	 * given).
	 * 
	 * <p>
	 * <b>Requirements:</b>
	 * </p>
	 * 
	 * <UL>
	 * <LI>searchText must be present</LI>
	 * </UL>
	 */
	public ReviewsFindResponse findReviews( ReviewsFindByTextRequest request )
	{
		User authedUser = requireUser();
		notEmpty( "searchText", request.getSearchText() );

		// MAX_PARTICIPANT_RECORDS also serves as the review result cap, so at most 10000 reviews
		// are requested.
		final int maxResults = MAX_PARTICIPANT_RECORDS;
		String searchString = request.getSearchText();
		// EVERYWHERE is the fallback passed to FindPlace.getFrom for the requested place.
		FindPlace findPlace =
						FindPlace.getFrom( request.getFindPlace(), FindPlace.EVERYWHERE );
		String customFieldName = request.getCustomFieldName();

		ReviewsFindResponse response =
						FindReviewsByTextHelper.findReviews( maxResults, getEngine(), findPlace,
										searchString, customFieldName, authedUser );

		return response;
	}

	public void cancel( HasReviewId request )
	{
		// The review id must be present; the collab service performs the cancel itself.
		getCollabService().cancelReview( notNull( REVIEW_ID_PROPERTY, request.getReviewId() ) );
	}

	public void uncancel( HasReviewId request )
	{
		getCollabService().uncancelReview( notNull( REVIEW_ID_PROPERTY, request.getReviewId() ) );
	}

	public void reject( RejectReviewRequest request )
	{
		getCollabService().rejectReview(	notNull( REVIEW_ID_PROPERTY, request.getReviewId() ),
											request.getReason() );
	}

	public HasReviewId copy( CopyReviewRequest request )
	{
		User owner = requireUser();
		Engine engine = getEngine();
		Review review = requireReview( request.getReviewId() );
		// Only content access to the source review is required; the copy is owned by the caller,
		// and each copy flag in the request selects which parts are carried over.
		validateHasAccess( review, owner );

		// Create a new Review that is a copy of the existing one
		int targetReviewId =
						engine.copyReview( review.getId(), owner.getId(), request.getTitle(),
										request.getCopyParticipants(), request.getCopyCustomFields(),
										request.getCopyParticipantCustomFields(), request.getCopyMaterials(),
										request.getCopyRemoteSystemLinks(), request.getCopySubcriptions() );

		HasReviewId response = JsonUtils.create( HasReviewId.class );
		response.setReviewId( targetReviewId );
		return response;
	}

	public void reopen( HasReviewId request )
	{
		getCollabService().reopenReview( notNull( REVIEW_ID_PROPERTY, request.getReviewId() ) );
	}

	/**
	 * Annotates one version: an explicit versionId wins over a path, and a path is turned into the
	 * latest version of that file in the review by the collab service. The version must belong to
	 * the review, and the error text tells which of the two inputs failed.
	 */
	public void setFileAnnotation( VersionCommentRequest request )
	{
		CollabJSON7001 svcHelper = getCollabService();

		User actor = requireUser();
		Review review = requireReview( request.getReviewId() );

		String reason = review.whyIsNotAllowedToModify( actor );
		// Any non-null reason blocks the annotation, even an empty one.
		if ( reason != null )
			returnError( "RequestError", reason );

		// The -1 value survives only on the error paths below.
		int versionID = -1;
		if ( request.getVersionId() != null )
			versionID = request.getVersionId();
		else if ( StringUtils.isNotBlank( request.getPath() ) )
		{
			try
			{
				versionID = svcHelper.findLatestVersion( review.getId(), request.getPath() );
			}
			catch ( Exception e )
			{
				returnError( "InternalError", e.getMessage() );
			}
		}
		else
			returnError( "RequestError", "You must provide either a file path or version id to setFileAnnotation." );

		Version version = review.getVersion( versionID );
		if ( version == null )
		{
			if ( request.getVersionId() != null )
				returnError( "RequestError", "Version #" + versionID + " not found in Review: "
					+ review.getDisplayText( true ) );
			else
				returnError( "RequestError", "File path \"" + request.getPath() + "\", which maps to Version #"
					+ versionID + ", not found in Review: " + review.getDisplayText( true ) );
		}

		Workflow.annotateVersion( review, actor, version, request.getComment() );
	}

	public HasCommentId createReviewComment( ReviewCommentRequest request )
	{
		// Tag brackets are stripped before the notEmpty check, so the check applies to the text
		// that would be stored.
		HasCommentId commentId = JsonUtils.create( HasCommentId.class );
		commentId.setCommentId( getCollabService().createComment(	notNull( REVIEW_ID_PROPERTY, request.getReviewId() ),
																	notEmpty( COMMENT_PROPERTY,
																				ExtendedSafeHtmlUtils.removeTagBrackets( request.getComment() ) ) ) );
		return commentId;
	}

	public HasCommentId createOverallComment( VersionCommentRequest request )
	{
		// resolveVersion runs here and again inside convertLocation; this first call makes a bad
		// path or missing version fail before the comment text is checked.
		notNull( REVIEW_ID_PROPERTY, request.getReviewId() );
		resolveVersion( request );

		HasCommentId commentId = JsonUtils.create( HasCommentId.class );
		commentId.setCommentId( getCollabService().createCommentAt(	convertLocation( request ),
																	notEmpty( COMMENT_PROPERTY,
																				ExtendedSafeHtmlUtils.removeTagBrackets( request.getComment() ) ) ) );
		return commentId;
	}

	/**
	 * Each located create-comment method differs only in the convertLocation overload chosen by
	 * the request's static type; Java evaluates the arguments left to right, so the location is
	 * checked before the comment text.
	 */
	public HasCommentId createLineComment( LineCommentRequest request )
	{
		HasCommentId commentId = JsonUtils.create( HasCommentId.class );
		commentId.setCommentId( getCollabService().createCommentAt(	convertLocation( request ),
																	notEmpty( COMMENT_PROPERTY,
																				ExtendedSafeHtmlUtils.removeTagBrackets( request.getComment() ) ) ) );
		return commentId;
	}

	public HasCommentId createCoordinateComment( CoordinateCommentRequest request )
	{
		HasCommentId commentId = JsonUtils.create( HasCommentId.class );
		commentId.setCommentId( getCollabService().createCommentAt(	convertLocation( request ),
																	notEmpty( COMMENT_PROPERTY,
																				ExtendedSafeHtmlUtils.removeTagBrackets( request.getComment() ) ) ) );
		return commentId;
	}

	public HasCommentId createCellComment( CellCommentRequest request )
	{
		HasCommentId commentId = JsonUtils.create( HasCommentId.class );
		commentId.setCommentId( getCollabService().createCommentAt(	convertLocation( request ),
																	notEmpty( COMMENT_PROPERTY,
																				ExtendedSafeHtmlUtils.removeTagBrackets( request.getComment() ) ) ) );
		return commentId;
	}

	public HasCommentId createLabelComment( LabelCommentRequest request )
	{
		HasCommentId commentId = JsonUtils.create( HasCommentId.class );
		commentId.setCommentId( getCollabService().createCommentAt(	convertLocation( request ),
																	notEmpty( COMMENT_PROPERTY,
																				ExtendedSafeHtmlUtils.removeTagBrackets( request.getComment() ) ) ) );
		return commentId;
	}

	public HasCommentId createCommentAtConversation( ConversationCommentRequest request )
	{
		HasCommentId commentId = JsonUtils.create( HasCommentId.class );
		commentId.setCommentId( getCollabService().createCommentAt(	convertLocation( request ),
																	notEmpty( COMMENT_PROPERTY,
																				ExtendedSafeHtmlUtils.removeTagBrackets( request.getComment() ) ) ) );
		return commentId;
	}

	public void redactComment( RedactCommentRequest request )
	{
		getCollabService().redactComment( notNull( COMMENT_ID_PROPERTY, request.getCommentId() ) );
	}

	/**
	 * A review-level accept needs only the review id; the located variants below go through
	 * acceptAt with a converted location.
	 */
	public void acceptReviewConversation( ReviewLocation request )
	{
		getCollabService().accept( notNull( REVIEW_ID_PROPERTY, request.getReviewId() ) );
	}

	public void acceptOverallConversation( VersionLocation request )
	{
		getCollabService().acceptAt( convertLocation( request ) );
	}

	public void acceptConversation( ConversationLocation request )
	{
		getCollabService().acceptAt( convertLocation( request ) );
	}

	public void acceptLabel( LabelLocation request )
	{
		getCollabService().acceptAt( convertLocation( request ) );
	}

	public void acceptLine( LineLocation request )
	{
		getCollabService().acceptAt( convertLocation( request ) );
	}

	public void acceptCell( CellLocation request )
	{
		getCollabService().acceptAt( convertLocation( request ) );
	}

	public void acceptCoordinate( CoordinateLocation request )
	{
		getCollabService().acceptAt( convertLocation( request ) );
	}

	public void markReviewConversationRead( ReviewLocation request )
	{
		Review review = requireReview( request.getReviewId() );
		User user = requireUser();

		// Review-level read marks use no version and the overall locator.
		Workflow.markConversationRead( 	review, user, null, OverallLocator.INSTANCE,
										null /* TODO: Get the right conversation */);
	}

	public void markOverallConversationRead( VersionLocation request )
	{
		Review review = requireReview( request.getReviewId() );
		User user = requireUser();
		// The version id may come from a path via resolveVersion; requireVersion then loads it.
		Version version = requireVersion( resolveVersion( request ) );

		Workflow.markConversationRead( 	review, user, version, OverallLocator.INSTANCE,
										null /* TODO: Get the right conversation */);
	}

	public void markConversationRead( ConversationLocation request )
	{
		// A conversation is marked read by its id alone, without resolving a review or version.
		getCollabService().markConversationRead( notNull( "conversationId", request.getConversationId() ) );
	}

	public void markLabelRead( LabelLocation request )
	{
		Review review = requireReview( request.getReviewId() );
		Version version = requireVersion( resolveVersion( request ) );
		// The JSON location is first converted to a service API location, then through
		// Collab7001DMConverter into the data model locator that Workflow expects.
		ILocator locator = convertToILocator( convertLocation( request ) );

		markRead( review, version, locator );
	}

	public void markLineRead( LineLocation request )
	{
		Review review = requireReview( request.getReviewId() );
		Version version = requireVersion( resolveVersion( request ) );
		ILocator locator = convertToILocator( convertLocation( request ) );

		markRead( review, version, locator );
	}

	public void markCellRead( CellLocation request )
	{
		Review review = requireReview( request.getReviewId() );
		Version version = requireVersion( resolveVersion( request ) );
		ILocator locator = convertToILocator( convertLocation( request ) );

		markRead( review, version, locator );
	}

	public void markCoordinateRead( CoordinateLocation request )
	{
		Review review = requireReview( request.getReviewId() );
		Version version = requireVersion( resolveVersion( request ) );
		ILocator locator = convertToILocator( convertLocation( request ) );

		markRead( review, version, locator );
	}

	private void markRead( Review review, Version version, ILocator locator )
	{
		User user = requireUser();

		Workflow.markConversationRead(	review, user, version, locator,
										null /*TODO: Get the right conversation*/);
	}

	/**
	 * Collab7001DMConverter resolves the location against the engine and only the locator part is
	 * kept.
	 */
	private ILocator convertToILocator( Location location )
	{
		Collab7001DMConverter.LocationData ld =
						Collab7001DMConverter.convert( location, getEngine() );

		return ld.getLocator();
	}

	private com.welvitro.ccollab.service.api.v7001.data.ReviewLocation
		convertLocation( ReviewLocation request )
	{
		com.welvitro.ccollab.service.api.v7001.data.ReviewLocation location =
						new com.welvitro.ccollab.service.api.v7001.data.ReviewLocation();

		location.setReviewID( notNull( REVIEW_ID_PROPERTY, request.getReviewId() ) );

		return location;
	}

	/**
	 * The version id comes from resolveVersion, so a path in the request works the same as an
	 * explicit versionId.
	 */
	private OverallLocation convertLocation( VersionLocation request )
	{
		OverallLocation location = new OverallLocation();
		location.setReviewID( notNull( REVIEW_ID_PROPERTY, request.getReviewId() ) );
		location.setVersionID( resolveVersion( request ) );
		return location;
	}

	private com.welvitro.ccollab.service.api.v7001.data.LineLocation
		convertLocation( LineLocation request )
	{
		com.welvitro.ccollab.service.api.v7001.data.LineLocation location =
						new com.welvitro.ccollab.service.api.v7001.data.LineLocation();

		location.setReviewID( notNull( REVIEW_ID_PROPERTY, request.getReviewId() ) );
		location.setVersionID( resolveVersion( request ) );
		location.setLineNumber( notNull( "lineNumber", request.getLineNumber() ) );

		return location;
	}

	/**
	 * Besides copying the fields, checks that the page lies between 1 and the file's page count; a
	 * version that is not a document counts as one page, so only page 1 is accepted for it.
	 * Example: a 5-page document accepts pages 1 to 5 and rejects 6.
	 */
	private CoordLocation convertLocation( CoordinateLocation request )
	{
		CoordLocation location = new CoordLocation();

		location.setReviewID( notNull( REVIEW_ID_PROPERTY, request.getReviewId() ) );
		location.setVersionID( resolveVersion( request ) );
		requireReview( notNull( REVIEW_ID_PROPERTY, request.getReviewId() ) );
		Version version = getEngine().loadEngineObjectById( Version.class, location.getVersionID() );
		DocumentProvider documentProvider = getEngine().getDocumentProvider();
		int page = request.getPage();
		if ( page <= 0 )
			returnError( "The Page can't be negative or 0", "The page  " + page
				+ " does not exist for file " + version.getFilePath() );

		int pageCount = 1;
		if ( version.isDocument() )
		{
			// Any failure while reading the page count is reported as Error in Document;
			// NonDocumentException gets a message naming the file instead of the exception text.
			try
			{
				pageCount = documentProvider.getPageCount( version );
			}
			catch ( NonDocumentException e )
			{
				returnError( "Error in Document", "The document " + version.getFilePath() + " does not exist" );
			}
			catch ( BinaryFileConversionException e )
			{
				returnError( "Error in Document", e.getMessage() );
			}
			catch ( Exception e )
			{
				returnError( "Error in Document", e.getMessage() );
			}
		}
		// The upper bound is checked after the count is known, so for documents the real page
		// count applies.
		if ( page > pageCount )
			returnError( "The Page does not exist", "The page  " + page + " does not exist for file "
				+ version.getFilePath() );

		location.setPage( notNull( "page", request.getPage() ) );
		location.setX( notNull( "x", request.getX() ) );
		location.setY( notNull( "y", request.getY() ) );

		return location;
	}

	private com.welvitro.ccollab.service.api.v7001.data.CellLocation
		convertLocation( CellLocation request )
	{
		com.welvitro.ccollab.service.api.v7001.data.CellLocation location =
						new com.welvitro.ccollab.service.api.v7001.data.CellLocation();
		// Sheet must be non-empty and row and column present; all of them are copied unchanged.
		location.setReviewID( notNull( REVIEW_ID_PROPERTY, request.getReviewId() ) );
		location.setVersionID( resolveVersion( request ) );
		location.setSheet( notEmpty( "sheet", request.getSheet() ) );
		location.setRow( notNull( "row", request.getRow() ) );
		location.setColumn( notNull( "column", request.getColumn() ) );

		return location;
	}

	private com.welvitro.ccollab.service.api.v7001.data.LabelLocation
		convertLocation( LabelLocation request )
	{
		com.welvitro.ccollab.service.api.v7001.data.LabelLocation location =
						new com.welvitro.ccollab.service.api.v7001.data.LabelLocation();
		location.setReviewID( notNull( REVIEW_ID_PROPERTY, request.getReviewId() ) );
		location.setVersionID( resolveVersion( request ) );
		location.setLabel( notEmpty( "label", request.getLabel() ) );

		return location;
	}

	private com.welvitro.ccollab.service.api.v7001.data.ConversationLocation
		convertLocation( ConversationLocation request )
	{
		com.welvitro.ccollab.service.api.v7001.data.ConversationLocation location =
						new com.welvitro.ccollab.service.api.v7001.data.ConversationLocation();
		// A conversation location carries only the conversation id; no review or version is
		// resolved for it.
		location.setConversationID( notNull( "conversationId", request.getConversationId() ) );

		return location;
	}

	/**
	 * Copies each JSON custom field's name and values into a service API CustomField. On editions
	 * without defect custom fields it logs and returns an empty list, so the defect is still
	 * created or edited without fields.
	 */
	private ArrayList<com.welvitro.ccollab.service.api.v7001.data.CustomField>
		convertDefectCustomFields( List<CustomField> jsonRpcCustomFieldList )
	{

		ArrayList<com.welvitro.ccollab.service.api.v7001.data.CustomField> customFields =
						new ArrayList<com.welvitro.ccollab.service.api.v7001.data.CustomField>();

		if ( Product.getFeatures().supportsDefectCustomFields() )
		{
			if ( jsonRpcCustomFieldList != null && !jsonRpcCustomFieldList.isEmpty() )
			{
				// Translate the jsonRpc CustomField list into a service API CustomField
				// list that the other methods know how to deal with
				for ( CustomField cf : jsonRpcCustomFieldList )
				{
					com.welvitro.ccollab.service.api.v7001.data.CustomField cfNew =
									new com.welvitro.ccollab.service.api.v7001.data.CustomField();

					cfNew.setKey( cf.getName() );
					// The values are copied into a new list rather than shared with the JSON
					// object.
					cfNew.setValue( new ArrayList<String>( cf.getValue() ) );
					customFields.add( cfNew );
				}
			}
		}
		else
			log.warn( "This product edition does not support defect custom fields." );

		return customFields;
	}

	/**
	 * Maps a location to a version id. With a path, only the review's most recent versions are
	 * searched in four passes: exact, exact ignoring case, suffix, suffix ignoring case. The first
	 * pass with exactly one match wins, more than one match fails with MultipleVersionsFound, and
	 * no match in any pass gives NoVersionsFound. Without a path, versionId must be present.
	 */
	private Integer resolveVersion( VersionLocation location )
	{
		// The review is required even when only versionId is used.
		final Review review = requireReview( notNull( REVIEW_ID_PROPERTY, location.getReviewId() ) );

		if ( !com.google.common.base.Strings.isNullOrEmpty( location.getPath() ) )
		{

			final String path = location.getPath();
			List<Version> mostRecentVersions = review.getMostRecentVersions();

			// Find files with exact path matches
			Collection<Version> matches = Collections2.filter( mostRecentVersions, new Predicate<Version>()
			{
				public boolean apply( Version version )
				{
					return path.equals( version.getFilePath() );
				}
			} );

			if ( matches.size() > 1 )
				returnError( "MultipleVersionsFound", "Multiple (" + matches.size()
					+ ") files in this review have the exact path '" + path
					+ "' - specify 'version' instead of 'file' to disambiguate" );

			// Reached only with exactly one match, since two or more failed above.
			if ( !matches.isEmpty() )
				return WelvitroUtils.getFirstObject( matches ).getId();

			// Find files with path matches ignoring case
			matches = Collections2.filter( mostRecentVersions, new Predicate<Version>()
			{
				public boolean apply( Version version )
				{
					return path.equalsIgnoreCase( version.getFilePath() );
				}
			} );

			if ( matches.size() > 1 )
				returnError( "MultipleVersionsFound", "Multiple (" + matches.size()
					+ ") files in this review have the path '" + path
					+ "' - specify 'version' instead of 'file' to disambiguate" );

			if ( !matches.isEmpty() )
				return WelvitroUtils.getFirstObject( matches ).getId();

			// Find files whose path ends with the given path
			matches = Collections2.filter( mostRecentVersions, new Predicate<Version>()
			{
				public boolean apply( Version version )
				{
					return StringUtils.defaultString( version.getFilePath() ).endsWith( path );
				}
			} );

			// The suffix test is a plain string suffix, not a path-segment match, so "A.java" also
			// matches "BA.java". Example: path "util/A.java" with files "src/util/A.java" and
			// "test/util/A.java" fails here with two matches; with only the first file it returns
			// that file's version id.
			if ( matches.size() > 1 )
				returnError( "MultipleVersionsFound", "Multiple (" + matches.size()
					+ ") files in this review end with the path '" + path
					+ "' - specify the full path to disambiguate" );

			if ( !matches.isEmpty() )
				return WelvitroUtils.getFirstObject( matches ).getId();

			// Find files that end with path  ignoring case
			matches = Collections2.filter( mostRecentVersions, new Predicate<Version>()
			{
				public boolean apply( Version version )
				{
					return Strings.endsWithIgnoreCase( StringUtils.defaultString( version.getFilePath() ),
									path );
				}
			} );

			if ( matches.size() > 1 )
				returnError( "MultipleVersionsFound", "Multiple (" + matches.size()
					+ ") files in this review end with the path '" + path
					+ "' (case insensitive) - specify correct case of path to disambiguate" );

			if ( !matches.isEmpty() )
				return WelvitroUtils.getFirstObject( matches ).getId();

			// No file in the review matches the path
			returnError( "NoVersionsFound", "Could not find file in " + review.getDisplayText( true )
				+ " with path '" + path + "'" );
		}
		else
		{
			// Validate and return the versionId parameter
			return notNull( "versionId", location.getVersionId() );
		}
		// Satisfies the compiler after the final error report in the path branch; every other
		// route returns earlier.
		return null;
	}

	/**
	 * Throws {@link JsonError} if the given User is not allowed to either
	 * create a new Review by uploading materials or to attach further materials
	 * to the given Review.
	 * 
	 * @param review the Review to be added to
	 * @param user a User allowed to access the given Review
	 */
	private void validateCanUpload( Review review, User user )
	{
		String accessError = review.getNoChangelistAttachMessage( user, null );
		if ( StringUtils.isNotBlank( accessError ) )
			returnError( "AccessError", accessError );
	}

	/**
	 * Throws {@link JsonError} if the given User is not allowed to access the
	 * contents of the given Review.
	 * 
	 * @param review the Review to be accessed
	 * @param user the User who must be allowed to access the Review
	 */
	private void validateHasAccess( Review review, User user )
	{
		String accessError = review.whyIsNotAllowedToAccessContent( user );
		if ( StringUtils.isNotBlank( accessError ) )
			returnError( "AccessError", accessError );
	}

	/**
	 * Throws {@link JsonError} if the given User is not allowed to modify the
	 * list of participants of the given Review.
	 * 
	 * @param review the Review to be accessed
	 * @param user the User who must be allowed to modify the list of
	 *        participants of the given Review
	 */
	private void validateCanModifyParticipants( Review review, User user )
	{
		String error = review.whyIsNotAllowedToModifyParticipants( user );
		if ( StringUtils.isNotBlank( error ) )
			returnError( "AccessError", error );
	}

	/**
	 * Expands a zip file that has been uploaded into the large object store so
	 * its contents are accessible through normal operations.
	 * 
	 * @param name the name of the uploaded zip file
	 */
	private void processZip( String name )
	{
		// A blank name is ignored, so optional zip fields need no check at the call sites.
		if ( StringUtils.isNotBlank( name ) )
		{
			try
			{
				// The stream comes from the request context's file stream provider and is unpacked
				// into the large object store; an IOException becomes an IOError.
				InputStream zipStream = getContext().getFileStreamProvider().getStream( name );
				ZipProcessor.process( zipStream, getEngine().getLargeObjectStore() );
			}
			catch ( IOException e )
			{
				returnError( "IOError", e.getMessage() );
			}
		}
	}

	/**
	 * Returns the Scm object for the given SCM system and connection
	 * parameters.
	 * 
	 * @param system
	 * @param parameters
	 * @return the {@link Scm} object represent the given arguments
	 */
	private Scm getScm( IScmSystem system, IScmConnectionParameters parameters )
	{
		// A null system and NoneSystem both map to the engine's scmNone; any other system is
		// looked up by its server configuration.
		if ( system == null || NoneSystem.INSTANCE.equals( system ) )
			return getEngine().scmNone();
		else
			return getEngine().scmByServerConfiguration( system, parameters );
	}

	/**
	 * Validations for setting or updating custom fields
	 * 
	 * @param review
	 * @param customFields
	 * @param mdo
	 * @return
	 */
	private Map<String, Object>
		convertFromCustomField( Review review, List<CustomField> customFields, MetaDataObject mdo )
	{
		// Problems are collected across all fields and reported together as one InternalError, one
		// line per problem; the map is returned only when every field converted.
		List<String> errors = new ArrayList<String>( 5 );
		Map<String, Object> metaData = new HashMap<String, Object>( 10 );

		final Phase phase = review.getPhase();

		// Check each custom field for validity
		for ( CustomField cf : customFields )
		{

			String key = cf.getName();
			if ( key == null )
			{
				errors.add( "CustomField.key may not be empty." );
				continue;
			}

			MetaDataDescription field = mdo.getField( key );
			if ( field == null )
			{
				// An unknown field named Overview is skipped silently; any other unknown name is
				// an error.
				if ( !key.equals( "Overview" ) )
					errors.add( "No such custom field: " + key );
				continue;
			}
			ReviewCustomFieldProperties customFieldProperties =
							new ReviewCustomFieldProperties( field );

			// Find mandatory phases for this custom field
			final MandatoryPhasesManager mandatoryPhasesManager =
							customFieldProperties.getMandatoryPhasesManager();
			final Set<Phase> mandatoryPhases = mandatoryPhasesManager.getMandatoryPhases();

			try
			{
				ArrayList<String> values = new ArrayList<String>();
				for ( String value : cf.getValue() )
					values.add( value );

				// Empty values are accepted unless the review's current phase is one of the
				// field's mandatory phases.
				boolean acceptedEmpty = !PhaseHelper.isPhaseMandatory( phase, mandatoryPhases );
				Object value = Collab7001DMConverter.convert( field, values, acceptedEmpty );

				// Each converted value passes through correctMultiLine before it is stored.
				metaData.put( key, correctMultiLine( value ) );
			}
			catch ( ServiceException e )
			{
				errors.add( e.getMessage() );
			}
		}

		// If there were any problems listed, throw an exception with
		// the combined text of all the problems
		if ( errors.size() > 0 )
			returnError( "InternalError", Joiner.on( "\n" ).join( errors ) );

		return metaData;
	}

	/**
	 * Turns the two characters backslash and n inside string values into a real newline; other
	 * values pass through. Example: the five-character text a\nb (a, backslash, n, b) becomes a
	 * and b on two lines.
	 */
	private Object correctMultiLine( Object value )
	{
		return value instanceof String ? ( (String)value ).replace( "\\n", "\n" ) : value;
	}

	// Process the given list of custom fields and set them for the given
	// review and user
	private void setCustomFields( Review review, List<CustomField> customFields, User user )
	{
		// Assert that product supports review custom fields
		if ( Product.getFeatures().supportsReviewCustomFields() )
		{
			// Fields are validated against the template's user-defined review fields for this
			// review, then stored through Workflow with the user as actor.
			MetaDataObject mdo = review.getTemplate().getUserDefinedReviewFields( review );

			Map<String, Object> metaData = convertFromCustomField( review, customFields, mdo );
			Workflow.updateReviewCustomFields( user, review, metaData );
		}
	}

	private void
		setInternalCustomFields( Review review, List<CustomField> internalCustomFields, User user )
	{
		// Internal fields are validated against the review's internal field set and stored without
		// an edition check.
		MetaDataObject mdo = review.getInternalReviewFields();
		Map<String, Object> metaData = convertFromCustomField( review, internalCustomFields, mdo );
		Workflow.updateInternalReviewFields( user, review, metaData );
	}

	/**
	 * Add participant custom fields to the review. The custom fields that are
	 * supplied may belong to an existing user in the review, or they may also
	 * belong to the user who is currently carrying out this operation.<br/>
	 * 
	 * @param review
	 * @param customFields
	 * @param currentUser The user carrying out this operation
	 */
	private void
		setParticipantCustomFields(	Review review, List<CustomField> customFields, User currentUser )
	{
		// Each field is converted on its own through a one-element list, so its single converted
		// value can be taken with getOnlyElement and saved for its own target user.
		if ( Product.getFeatures().supportsParticipantCustomFields() )
		{
			// Different custom fields might belong to different users.
			final MetaDataObject mdo =
							review.getTemplate().getUserDefinedParticipantFields( review );

			for ( CustomField customField : customFields )
			{
				Map<String, Object> metaData =
								convertFromCustomField( review, ArrayLists.singletonArrayList( customField ),
												mdo );

				final User targetUser;
				final String targetUserName = customField.getUser();
				// A field without a user name targets the caller; a named user must exist or the
				// request fails.
				if ( com.google.common.base.Strings.isNullOrEmpty( targetUserName ) )
				{
					targetUser = currentUser;
				}
				else
				{
					targetUser = review.getEngine().userByLogin( targetUserName );
					if ( targetUser == null )
						returnError( "InternalError", "Could not retrieve user record for '"
							+ targetUserName + "'." );
				}

				Object customFieldValue = Iterables.getOnlyElement( metaData.values() );
				Workflow.saveParticipantCustomField(	review, targetUser, currentUser,
														customField.getName(), customFieldValue );
			}
		}
		else
		{
			log.warn( "This product edition does not support participant custom fields." );
		}
	}

	private void
		setChecklistItemCustomFields( Review review, List<CustomField> customFields )
	{
		if ( Product.getFeatures().supportsChecklists() && customFields.size() > 0 )
		{
			// The checklist item is chosen by the first field's reviewChecklistItemId, and every
			// field in the list is written into that item's metadata.
			int reviewChecklistItemId = customFields.get( 0 ).getReviewChecklistItemId();
			com.welvitro.ccollab.datamodel.ReviewChecklistItem reviewChecklistItemData = (com.welvitro.ccollab.datamodel.ReviewChecklistItem)getEngine().loadById(
							ReviewChecklistItemData.class, reviewChecklistItemId );

			final MetaDataObject mdo =
							review.getTemplate().getUserDefinedChecklistItemsFields( reviewChecklistItemData );

			for ( CustomField customField : customFields )
			{
				Map<String, Object> metaData =
								convertFromCustomField( review, ArrayLists.singletonArrayList( customField ),
												mdo );

				Object customFieldValue = Iterables.getOnlyElement( metaData.values() );
				mdo.setObject( customField.getName(), customFieldValue );
			}
		}
		else
			log.warn( "This product edition does not support participant custom fields." );
	}

	/**
	 * From a Version, constructs a convenient data model to uniquely identify a
	 * version
	 * 
	 * @param version a version of a file included in a review
	 * @return a {@link ReviewVersion} which contains unique identification of
	 *         the given version
	 */
	private ReviewVersion getReviewVersionInfo( Version version )
	{
		// Builds a linked chain of descriptors, each one's base version being the descriptor of
		// the previous version, until getPreviousVersion returns null. Example: v3 with previous
		// v2, whose previous is v1, gives v3 with base v2 with base v1.
		ReviewVersion descriptor = from( version );

		Version prev = version.getPreviousVersion();
		ReviewVersion current = descriptor;

		while ( prev != null )
		{
			ReviewVersion base = from( prev );
			current.setBaseVersion( base );
			prev = prev.getPreviousVersion();
			current = current.getBaseVersion();
		}

		return descriptor;
	}

	private ReviewVersion from( Version version )
	{
		ReviewVersion descriptor = JsonUtils.create( ReviewVersion.class );
		descriptor.setId( version.getId() );
		descriptor.setScmPath( version.getFilePath() );
		descriptor.setScmVersionName( version.getScmVersion() );
		descriptor.setLocalPath( version.getLocalFilePath() );
		// valueOf needs a JSON enum constant with the same name as the data model value; any other
		// name throws IllegalArgumentException.
		descriptor.setAction( Action.valueOf( version.getChangeType().name() ) );
		descriptor.setSource( Source.valueOf( version.getFileSource().name() ) );
		descriptor.setMd5( version.getContentMD5() );

		return descriptor;
	}

	private Map<com.welvitro.collaborator.json.interfaces.review.response.Role, Role>
		getReviewRoleMap( Review review )
	{
		List<Role> roles = review.getTemplate().getRoles( true );
		Map<com.welvitro.collaborator.json.interfaces.review.response.Role, Role> roleMap =
						new HashMap<com.welvitro.collaborator.json.interfaces.review.response.Role, Role>();

		for ( Role role : roles )
		{
			// Keyed by the JSON role matching each template role's system name; if two template
			// roles map to the same JSON role, the later one in the list wins.
			roleMap.put(	com.welvitro.collaborator.json.interfaces.review.response.Role.fromSystemName( role.getSystemName() ),
							role );
		}
		return roleMap;
	}

	private Map<User, Review.AssignmentInfo>
		getAssignmentInfosPerUser( List<Review.AssignmentInfo> assignmentInfos )
	{
		Map<User, Review.AssignmentInfo> assignedUsers = Maps.newHashMap();
		// One entry per user; if the list named a user twice, the later entry wins.
		for ( Review.AssignmentInfo a : assignmentInfos )
			assignedUsers.put( a.user, a );
		return assignedUsers;
	}

	private Role
		resolveRoleFromAssignment(	Map<com.welvitro.collaborator.json.interfaces.review.response.Role, Role> roleMap,
									com.welvitro.collaborator.json.interfaces.review.response.Assignment assignment )
	{
		// A role not among the template's roles, including a missing one, fails with InvalidRole.
		Role role = roleMap.get( assignment.getRole() );
		if ( role == null )
			returnError( "InvalidRole", "Invalid Role " + assignment.getRole() );
		return role;
	}

	private User resolveUserFromAssignment( com.welvitro.collaborator.json.interfaces.review.response.Assignment assignment )
	{
		String userName = assignment.getUser();
		User user = null;
		// The login is tried first; only when no user has that login and the text is all digits is
		// it read as a user id. Example: "1001" names the user with login 1001 if one exists,
		// otherwise user id 1001.
		user = getEngine().userByLogin( assignment.getUser() );
		if ( user == null && StringUtils.isNumeric( userName ) )
		{
			int userId = Integer.parseInt( userName );
			user = getEngine().loadEngineObjectById( User.class, userId );
		}
		if ( user == null )
			returnError( "InvalidUser", "Invalid User " + assignment.getUser() );
		return user;
	}

	private GroupDescription resolveGroupFromAssignment( com.welvitro.collaborator.json.interfaces.review.response.Assignment assignment )
	{
		GroupDescription group = getEngine().groupByGuid( assignment.getPoolGuid() );
		if ( group == null )
			returnError( "InvalidGroup", "Invalid Group " + assignment.getPoolGuid() );
		return group;
	}

	private void validateCanParticipate( Review review, User user )
	{
		if ( !review.isAllowedToParticipate( user ) )
			returnError( "AccessError", "User " + user.getDisplayName()
				+ " is not allowed to participate in Review #" + review.getId() );
	}

	private void validateCanParticipate( Review review, GroupDescription group )
	{
		if ( !review.isAllowedToParticipate( group ) )
			returnError( "AccessError", "Users from Review Pool Group " + group.getDisplayName()
				+ " are not allowed to participate on Review " + review.getId() );
	}

	private void validateCanCreateReviewPool( Review review, User user )
	{
		String whyNot = review.whyIsNotAllowedToCreateReviewPoolAssignment( user );
		if ( StringUtils.isNotEmpty( whyNot ) )
			returnError( "AccessError", whyNot );
	}

	private void
		setAssignments( User user, Review review, List<Review.AssignmentInfo> userAssignmentInfos,
						List<Review.PoolAssignmentInfo> poolAssignmentInfos )
	{
		// A null list leaves that kind of assignment untouched; an empty list is passed on as it
		// is.
		if ( userAssignmentInfos != null )
			review.setAssignments( user, userAssignmentInfos );

		if ( poolAssignmentInfos != null )
			review.setPoolAssignments( user, poolAssignmentInfos );
	}

	private ReviewAccess fromAccessPolicy( AccessPolicy accessPolicy )
	{
		// Any policy without a case maps to ReviewAccess.ANYONE.
		switch ( accessPolicy )
		{
		case GROUP:
			return ReviewAccess.GROUP;
		case GROUP_AND_PARTICIPANTS:
			return ReviewAccess.GROUP_PARTICIPANTS;
		case GROUP_OR_PARTICIPANTS:
			return ReviewAccess.GROUP_OR_PARTICIPANTS;
		case PARTICIPANTS:
			return ReviewAccess.PARTICIPANTS;
		default:
			return ReviewAccess.ANYONE;
		}
	}

	private ActivityType fromReviewActivityType( ReviewActivityType until )
	{
		// Unlisted values map to Any; a null value makes the switch throw a NullPointerException.
		switch ( until )
		{
		case AUTHOR:
			return ActivityType.Author;
		case FILE:
			return ActivityType.File;
		case POKE:
			return ActivityType.Poke;
		default:
			return ActivityType.Any;
		}
	}

	/**
	 * Each create-defect method builds its location first, then checks the stripped text, then
	 * converts the custom fields. A ServiceException from the collab service becomes a
	 * RequestError, while errors from the location and text checks surface as they are.
	 */
	public HasDefectId createLineDefect( LineDefectRequest request )
	{
		HasDefectId defectId = JsonUtils.create( HasDefectId.class );
		try
		{
			defectId.setDefectId( getCollabService().createDefectAt(	convertLocation( request ),
																		notEmpty( DEFECT_PROPERTY,
																					ExtendedSafeHtmlUtils.removeTagBrackets( request.getComment() ) ),
																		convertDefectCustomFields( request.getCustomFields() ) ) );
		}
		catch ( ServiceException se )
		{
			returnError( "RequestError", se.getMessage() );
		}

		return defectId;
	}

	public HasDefectId createCoordinateDefect( CoordinateDefectRequest request )
	{
		HasDefectId defectId = JsonUtils.create( HasDefectId.class );
		try
		{
			defectId.setDefectId( getCollabService().createDefectAt(	convertLocation( request ),
																		notEmpty( DEFECT_PROPERTY,
																					ExtendedSafeHtmlUtils.removeTagBrackets( request.getComment() ) ),
																		convertDefectCustomFields( request.getCustomFields() ) ) );
		}
		catch ( ServiceException se )
		{
			returnError( "RequestError", se.getMessage() );
		}
		return defectId;
	}

	public HasDefectId createCellDefect( CellDefectRequest request )
	{
		HasDefectId defectId = JsonUtils.create( HasDefectId.class );
		try
		{
			defectId.setDefectId( getCollabService().createDefectAt(	convertLocation( request ),
																		notEmpty( DEFECT_PROPERTY,
																					ExtendedSafeHtmlUtils.removeTagBrackets( request.getComment() ) ),
																		convertDefectCustomFields( request.getCustomFields() ) ) );
		}
		catch ( ServiceException se )
		{
			returnError( "RequestError", se.getMessage() );
		}
		return defectId;
	}

	public HasDefectId createLabelDefect( LabelDefectRequest request )
	{
		HasDefectId defectId = JsonUtils.create( HasDefectId.class );
		try
		{
			defectId.setDefectId( getCollabService().createDefectAt(	convertLocation( request ),
																		notEmpty( DEFECT_PROPERTY,
																					ExtendedSafeHtmlUtils.removeTagBrackets( request.getComment() ) ),
																		convertDefectCustomFields( request.getCustomFields() ) ) );
		}
		catch ( ServiceException se )
		{
			returnError( "RequestError", se.getMessage() );
		}
		return defectId;
	}

	public HasDefectId createReviewDefect( ReviewDefectRequest request )
	{
		HasDefectId defectId = JsonUtils.create( HasDefectId.class );
		try
		{
			defectId.setDefectId( getCollabService().createDefectAt(	convertLocation( request ),
																		notEmpty( DEFECT_PROPERTY,
																					ExtendedSafeHtmlUtils.removeTagBrackets( request.getComment() ) ),
																		convertDefectCustomFields( request.getCustomFields() ) ) );
		}
		catch ( ServiceException se )
		{
			returnError( "RequestError", se.getMessage() );
		}
		return defectId;
	}

	public HasDefectId createOverallDefect( VersionDefectRequest request )
	{
		HasDefectId defectId = JsonUtils.create( HasDefectId.class );
		try
		{
			defectId.setDefectId( getCollabService().createDefectAt(	convertLocation( request ),
																		notEmpty( DEFECT_PROPERTY,
																					ExtendedSafeHtmlUtils.removeTagBrackets( request.getComment() ) ),
																		convertDefectCustomFields( request.getCustomFields() ) ) );
		}
		catch ( ServiceException se )
		{
			returnError( "RequestError", se.getMessage() );
		}
		return defectId;
	}

	public HasDefectId createDefectAtConversation( ConversationDefectRequest request )
	{
		HasDefectId defectId = JsonUtils.create( HasDefectId.class );
		try
		{
			defectId.setDefectId( getCollabService().createDefectAt(	convertLocation( request ),
																		notEmpty( DEFECT_PROPERTY,
																					ExtendedSafeHtmlUtils.removeTagBrackets( request.getComment() ) ),
																		convertDefectCustomFields( request.getCustomFields() ) ) );
		}
		catch ( ServiceException se )
		{
			returnError( "RequestError", se.getMessage() );
		}
		return defectId;
	}

	public void editDefect( EditDefectRequest request )
	{
		// Replaces the defect's text and custom fields; the defect id must be present and the new
		// text non-empty after stripping.
		getCollabService().updateDefect(	notNull( DEFECT_ID_PROPERTY, request.getDefectId() ),
											notEmpty(	DEFECT_PROPERTY,
														ExtendedSafeHtmlUtils.removeTagBrackets( request.getComment() ) ),
											convertDefectCustomFields( request.getCustomFields() ) );
	}

	public void deleteDefect( DeleteDefectRequest request )
	{
		getCollabService().deleteDefect( notNull( DEFECT_ID_PROPERTY, request.getDefectId() ) );
	}

	public void markDefect( MarkDefectRequest request )
	{
		final int defectId = notNull( DEFECT_ID_PROPERTY, request.getDefectId() );

		// EXTERNAL additionally requires externalName. A null mark type makes the switch throw a
		// NullPointerException before any case; the default branch covers any other value.
		switch ( request.getDefectMarkType() )
		{
		case FIXED:
			getCollabService().markDefectFixed( defectId );
			break;
		case OPEN:
			getCollabService().markDefectOpen( defectId );
			break;
		case EXTERNAL:
			getCollabService().markDefectExternal( defectId,
							notNull( "externalName", request.getExternalName() ) );
			break;
		case NOT_EXTERNAL:
			getCollabService().markDefectNotExternal( defectId );
			break;
		default:
			throw new JsonError( "RequiredValue", String.format(
							ERROR_UNKNOWN_MARK_TYPE_DEFECT_ID_FORMAT, defectId ) );
		}
	}

	/**
	 * Starts from the reviews the caller may upload changelists to for the SCM id, keeps those
	 * passing the optional id regex, SCM token and connection parameter tests, converts them to
	 * ReviewInfo and then filters them by phase.
	 */
	public ReviewsFindResponse
		getReviewsCanUploadChangelists( ReviewsFindByScmChangelistRequest request )
	{
		User actor = requireUser();

		List<Review> reviews = actor.getReviewsCanUploadChangelists( request.getScmId() );

		List<ReviewInfo> reviewInfos =
						ImmutableList.copyOf( Collections2.transform(	Collections2.filter(	reviews,
																								new Predicate<Review>()
														{
															public boolean apply( Review review )
															{
																String reviewIdRegex =
																				request.getReviewIdRegex();
																// String.matches anchors both ends, so the regex
																// must match the whole decimal id. Example: "12.*"
																// keeps review 123 but not review 512.
																if ( !com.google.common.base.Strings.isNullOrEmpty( reviewIdRegex ) )
																	if ( !review.getId().toString().matches( reviewIdRegex ) )
																		return false;

																ScmToken scmToken = request.getScmToken();

																// With a token, every changelist of the review needs
																// an SCM whose provider, upper-cased, equals the
																// token's string form; a review with no changelists
																// passes this test.
																if ( scmToken != null )
																	for ( Changelist c : review.getChangelists() )
																	{
																		if ( c.getScm() != null )
																		{
																			if ( c.getScm().getProvider() != null )
																			{
																				if ( !c.getScm().getProvider().toUpperCase().equals( scmToken.toString() ) )
																					return false;
																			}
																			else
																				return false;
																		}
																		else
																			return false;
																	}

																List<String> connParams =
																				request.getScmConnectionParameters();

																// Connection parameters must match element by
																// element and in order for every changelist; a null
																// or empty request list skips the test.
																if ( connParams != null
																	&& ( !connParams.isEmpty() ) )
																	for ( Changelist c : review.getChangelists() )
																	{
																		if ( c.getScm() != null )
																		{
																			if ( c.getScm().getConnectionParams() != null )
																			{
																				List<String> theseParams =
																								c.getScm().getConnectionParams().asList();
																				if ( theseParams.size() != connParams.size() )
																					return false;
																				for ( int i =
																								0; i < theseParams.size(); i++ )
																					if ( !connParams.get( i ).equals(
																									theseParams.get( i ) ) )
																						return false;
																			}
																			else
																				return false;
																		}
																		else
																			return false;
																	}

																return true;
															}
														} ), new Function<Review, ReviewInfo>()
													{
														public ReviewInfo apply( Review review )
														{
															return FindReviewsByTextHelper.convertReviewToReviewInfo(	review,
																														getAuthedUser(),
																														true );
														}
													} ) );

		// The phase test runs after conversion because it reads the phase from ReviewInfo; no
		// phase in the request keeps every review.
		List<ReviewInfo> filteredReviewInfos =
						ImmutableList.copyOf( Collections2.filter( reviewInfos,
										new Predicate<ReviewInfo>()
										{
											public boolean apply( ReviewInfo review )
											{
												boolean include = true;
												ReviewPhase phase = request.getReviewPhase();

												if ( phase != null )
													if ( phase != review.getReviewPhase() )
														include = false;

												return include;
											}
										} ) );

		ReviewsFindResponse response = JsonUtils.create( ReviewsFindResponse.class );
		response.setReviews( filteredReviewInfos );
		return response;
	}

	public void saveAllandClose( CommitDatabaseRequest request )
	{
		// An aborted request skips saveAll and passes false to close; otherwise the engine is
		// saved and closed with true.
		if ( !request.getAborted() )
			getEngine().saveAll();
		getEngine().close( !request.getAborted() );
	}

	@Override
	public ParticipantResponse getFilterParticipants( ParticipantFilterRequest participantFilterRequest )
	{
		// A null filter text becomes an empty query, and results are capped at
		// MAX_FILTER_PARTICIPANT_RECORDS.
		String query =
						participantFilterRequest.getFilterText() != null ? participantFilterRequest.getFilterText()
										: "";
		return getPossibleParticipants( participantFilterRequest.getGuid(), query,
						MAX_FILTER_PARTICIPANT_RECORDS );
	}

	@Override
	public ParticipantResponse getPossibleParticipants( HasGuid request )
	{
		String groupFilterGuid = request.getGuid();
		// An empty query with the larger cap lists every possible participant up to 10000 users.
		return getPossibleParticipants( groupFilterGuid, "", MAX_PARTICIPANT_RECORDS );
	}

	/**
	 * Users come from getParticipantDropdownData rows, where element 0 is read as the user id and
	 * element 1 as the display name. Pool groups are every active group flagged as a review pool,
	 * whatever the group filter is.
	 */
	private ParticipantResponse
		getPossibleParticipants( String groupFilterGuid, String query, int maxResults )
	{
		ArrayList<UserInfo> userInfos = null;
		Engine engine = getEngine();

		GroupDescription group = null;
		if ( groupFilterGuid != null )
		{
			// A GUID that names no group fails with GroupNotFoundError rather than silently
			// dropping the filter.
			group = getEngine().groupByGuid( notNull( "guid", groupFilterGuid ) );
			if ( group == null )
			{
				returnError( "GroupNotFoundError", "The system does not contain a group with guid \""
								+ groupFilterGuid + "\"." );
			}
		}

		Object[][] users = engine.getParticipantDropdownData( query, group, maxResults );

		userInfos = Lists.newArrayListWithCapacity( users.length );
		for ( Object[] user : users )
		{
			UserInfo userInfo = JsonUtils.create( UserInfo.class );
			userInfo.setFullName( (String)user[1] );
			userInfo.setId( (Integer)user[0] );
			userInfos.add( userInfo );
		}

		// Retrieve pool map list
		Predicate<GroupDescription> include = new Predicate<GroupDescription>()
		{
			// Only active groups that are review pools are kept in the returned group list.
			public boolean apply( GroupDescription group )
			{
				return group.isActive() && group.isReviewPool();
			}
		};

		Set<GroupDescription> groups = Sets.newHashSet( engine.groupsFind() );
		GroupsList groupsList = getCollabService().buildGroupsList( groups, include, true );

		ParticipantResponse response = JsonUtils.create( ParticipantResponse.class );
		response.setUserInfos( userInfos );

		// Convert it into json object
		GroupListResponse groupListResponse =
						JsonUtils.create( GroupListResponse.class );
		List<com.welvitro.collaborator.json.interfaces.group.response.GroupDescription> groupList =
						ConvertUtility.getGroupDescriptionList( groupsList );
		groupListResponse.setGroupList( groupList );

		response.setGroupListResponse( groupListResponse );

		return response;
	}

	@Override
	public RecentParticipantsResponse getRecentParticipants( RecentParticipantRequest request )
	{
		// A templateId of 0 means no template filter and a null GUID no group filter.
		int templateFilterId = request.getTemplateId();
		String groupFilterGuid = request.getGuid();
		Engine engine = getEngine();

		User currentUser = getCollabService().requireTicketedUser();
		ReviewTemplate templateFilter =
						( templateFilterId == 0 ) ? null : engine.loadEngineObjectById(
										ReviewTemplate.class, templateFilterId );
		GroupDescription groupFilter =
						( groupFilterGuid == null ) ? null : engine.groupByGuid( groupFilterGuid );

		final List<Pair<Role, User>> recentAssignments =
						engine.assignmentsRecent(	13, currentUser, templateFilter,
													groupFilter );
		ArrayList<UserInfo> moderators = Lists.newArrayListWithCapacity( recentAssignments.size() );
		ArrayList<UserInfo> authors = Lists.newArrayListWithCapacity( recentAssignments.size() );
		ArrayList<UserInfo> reviewers = Lists.newArrayListWithCapacity( recentAssignments.size() );
		ArrayList<UserInfo> observers = Lists.newArrayListWithCapacity( recentAssignments.size() );

		for ( Pair<Role, User> assignment : recentAssignments )
		{
			Role role = assignment.getA();
			DMUser user = ServerDMFactory.newUser( assignment.getB() );

			UserInfo userInfo = JsonUtils.create( UserInfo.class );
			// TODO: Do we need first name and last name as well?
			userInfo.setFullName( user.getDisplayName() );
			userInfo.setId( user.getId() );

			// Each pair goes to one list, checked in the order moderator, author, reviewer,
			// observer; a role that is none of these aborts the request with a RuntimeException.
			if ( role.isModerator() )
				moderators.add( userInfo );
			else if ( role.isAuthor() )
				authors.add( userInfo );
			else if ( role.isReviewer() )
				reviewers.add( userInfo );
			else if ( role.isObserver() )
				observers.add( userInfo );
			else
				throw new RuntimeException( "Unrecognized role type: " + role );
		}

		RecentParticipantsResponse response =
						JsonUtils.create( RecentParticipantsResponse.class );
		response.setModerators( moderators );
		response.setAuthors( authors );
		response.setObervers( observers );
		response.setReviewers( reviewers );
		return response;
	}

	@Override
	public ReviewTemplateResponse getReviewTemplates( ClientBuildRequest request )
	{
		Engine engine = getEngine();

		final User currentUser = getCollabService().requireTicketedUser();
		final int clientBuild = request.getClientBuild();
		List<ReviewTemplate> templates =
						// If the product edition does not support multiple
						// workflows, return the default review template
						!Product.getFeatures().supportsMultipleWorkflows() ? Collections.singletonList( engine.reviewTemplateGetDefault() )
										: engine.getReviewTemplatesList( currentUser );
		// ObjectUtils.equals tolerates nulls, so a user without a default template gets no
		// template marked as default.
		ReviewTemplate defaultTemplate = currentUser.getDefaultTemplate();
		List<com.welvitro.collaborator.json.interfaces.review.response.ReviewTemplate> reviewTemplates =
						Lists.newArrayListWithCapacity( templates.size() );
		for ( ReviewTemplate template : templates )
		{
			DMReviewTemplate dmReviewTemplate =
							ServerDMFactory.newReviewTemplate( currentUser, template,
											ObjectUtils.equals( template, defaultTemplate ), clientBuild );
			reviewTemplates.add( ConvertUtility.getReviewTemplate( dmReviewTemplate ) );
		}
		ReviewTemplateResponse response =
						JsonUtils.create( ReviewTemplateResponse.class );
		response.setReviewTemplates( reviewTemplates );
		return response;
	}

	/**
	 * Loads the review directly and reports a missing review or lack of content access as
	 * InternalError. With active set, the caller must hold a license for the JSON API before the
	 * activity is registered; a missing license throws NoLicenseAvailableException instead of a
	 * JSON error.
	 */
	@Override
	public ReviewSummary getReviewSummary( ReviewSummaryRequest request )
	{
		final User currentUser = getCollabService().requireTicketedUser();

		final int reviewId = request.getReviewId();
		final String clientGuid = request.getClientGuid();
		final int clientBuild = request.getClientBuild();
		final String updateToken = request.getUpdateToken();
		final boolean active = request.getActive();

		final Review review = currentUser.getEngine().loadEngineObjectById( Review.class, reviewId );

		if ( review == null )
		{
			returnError( "InternalError", "The review " + reviewId + " does not exist" );
		}
		if ( !review.canAccessContent( currentUser ) )
		{
			returnError(	"InternalError", "The current user " + currentUser.getDisplayName()
				+ " could not access review " + reviewId );
		}

		// The license check and activity registration happen only after the access checks pass.
		if ( active )
		{
			String licenseErrorMsg =
							LicenseManager.checkLicenseForUserLogin( currentUser, "JSON API" );
			if ( licenseErrorMsg != null )
			{
				throw new NoLicenseAvailableException( licenseErrorMsg );
			}
			Workflow.registerUserActivity( currentUser, review, "JSON API" );
		}

		final Map<String, ScmConsolidationMethod> consolidationMethods =
						ConvertUtility.getConsolidationMethods( request.getConsolidationMethods() );

		final DMReviewSummary dmReviewSummary =
						new ReviewSummaryServerPlainTextCommentsDMFactory(	review,
																			consolidationMethods,
																			currentUser,
																			clientGuid,
																			clientBuild,
																			updateToken ).build();
		dmReviewSummary.initAfterDeserialize();

		final ReviewSummary reviewSummary =
						ConvertUtility.getReviewSummary( dmReviewSummary, clientBuild );

		return reviewSummary;
	}

	/**
	 * Same checks as getReviewSummary, but builds only the materials with
	 * ReviewSummaryServerDMFactory and converts them without initAfterDeserialize.
	 */
	@Override
	public ReviewMaterials getReviewMaterials( ReviewSummaryRequest request )
	{
		final User currentUser = getCollabService().requireTicketedUser();

		final int reviewId = request.getReviewId();
		final String clientGuid = request.getClientGuid();
		final int clientBuild = request.getClientBuild();
		final String updateToken = request.getUpdateToken();
		final boolean active = request.getActive();

		final Review review = currentUser.getEngine().loadEngineObjectById( Review.class, reviewId );

		if ( review == null )
		{
			returnError( "InternalError", "The review " + reviewId + " does not exist" );
		}
		if ( !review.canAccessContent( currentUser ) )
		{
			returnError(	"InternalError", "The current user " + currentUser.getDisplayName()
				+ " could not access review " + reviewId );
		}

		if ( active )
		{
			String licenseErrorMsg =
							LicenseManager.checkLicenseForUserLogin( currentUser, "JSON API" );
			if ( licenseErrorMsg != null )
			{
				throw new NoLicenseAvailableException( licenseErrorMsg );
			}
			Workflow.registerUserActivity( currentUser, review, "JSON API" );
		}

		final Map<String, ScmConsolidationMethod> consolidationMethods =
						ConvertUtility.getConsolidationMethods( request.getConsolidationMethods() );

		final DMReviewMaterials dmReviewMaterials =
						new ReviewSummaryServerDMFactory(	review, consolidationMethods, currentUser,
															clientGuid, clientBuild, updateToken ).buildMaterials();

		return ConvertUtility.getReviewMaterials( dmReviewMaterials );
	}

	/**
	 * The version must exist and belong to a file history of the review;
	 * getCanonicalLogicalFileHistory signals a foreign version with IllegalArgumentException,
	 * reported as file not in review. Activity is registered under Review File rather than JSON
	 * API.
	 */
	@Override
	public ReviewFile getReviewFile( ReviewFileRequest request )
	{
		final User currentUser = getCollabService().requireTicketedUser();

		final int reviewId = request.getReviewId();
		final int versionId = request.getVersionId();
		final String clientGuid = request.getClientGuid();
		final int clientBuild = request.getClientBuild();
		final String updateToken = request.getUpdateToken();
		final boolean active = request.getActive();

		final Review review = currentUser.getEngine().loadEngineObjectById( Review.class, reviewId );

		if ( review == null )
		{
			returnError( "InternalError", "The review " + reviewId + " does not exist" );
		}
		if ( !review.canAccessContent( currentUser ) )
		{
			returnError(	"InternalError", "The current user " + currentUser.getDisplayName()
				+ " could not access review " + reviewId );
		}

		final Version version =
						currentUser.getEngine().loadEngineObjectById( Version.class, versionId );
		if ( version == null )
		{
			returnError(	"InternalError", "No file with Version ID " + versionId
				+ " exists  in the Review " + reviewId );
		}

		LogicalFileHistory history = null;
		try
		{
			// The history lookup comes before the license check, so a file outside the review is
			// reported without touching the license.
			history = review.getCanonicalLogicalFileHistory( version );
		}
		catch ( IllegalArgumentException e )
		{
			returnError( "InternalError", FilenameUtils.getName( version.getFilePath() )
				+ " does not exist in " + review.getDisplayText( false ) );
		}

		if ( active )
		{
			String licenseErrorMsg =
							LicenseManager.checkLicenseForUserLogin( currentUser, "JSON API" );
			if ( licenseErrorMsg != null )
			{
				throw new NoLicenseAvailableException( licenseErrorMsg );
			}
			Workflow.registerUserActivity( currentUser, review, "Review File" );
		}

		final DMReviewFile dmReviewFile =
						new ReviewFileServerPlainTextCommentsDMFactory(	currentUser, review, version, history,
																		clientGuid, clientBuild, updateToken,
																		null, currentUser.getDefaultVersionPreference() ).build();
		dmReviewFile.initAfterDeserialize();

		return ConvertUtility.getReviewFile( dmReviewFile );
	}

	/**
	 * Looks up pushpins by the file's initial version in this review rather than the requested
	 * one, optionally narrowed by page and pin number. Each pin found on a different version is
	 * promoted to the requested version's coordinates, and every result gets a link into the web
	 * UI.
	 */
	@Override
	public PinCoordinateResponse getPinCoordinates( PinCoordinateRequest request )
	{
		final User currentUser = getCollabService().requireTicketedUser();

		final Integer reviewId = request.getReviewId();
		final Integer versionId = request.getVersionId();
		final Integer pinNumber = request.getPinNumber();
		final Integer page = request.getPage();

		final Review review = currentUser.getEngine().loadEngineObjectById( Review.class, reviewId );

		if ( review == null )
		{
			returnError( "InternalError", "The review " + reviewId + " does not exist" );
		}
		if ( !review.canAccessContent( currentUser ) )
		{
			returnError(	"InternalError", "The current user " + currentUser.getDisplayName()
				+ " could not access review " + reviewId );
		}

		final Version version =
						currentUser.getEngine().loadEngineObjectById( Version.class, versionId );
		if ( version == null )
		{
			returnError(	"InternalError", "No file with Version ID " + versionId
				+ " exists  in the Review " + reviewId );
		}

		// Initial version of the file in the current review
		final Integer initialVersion = review.getInitialVersion( version, true );
		// A one-element list, since pageCoordinatesFind takes a list of version ids.
		final List<Integer> versions = Arrays.asList( initialVersion );

		List<PageCoordinate> pageCoordinates =
						currentUser.getEngine().pageCoordinatesFind(	Integer.MAX_VALUE, null,
																		request.getPage(), null, null,
																		versions, request.getPinNumber() );
		// No pins at all fails with a message naming the filters that were used.
		if ( pageCoordinates.isEmpty() )
			returnError(	"InternalError", "No pushpins were found for Review ID "
				+ reviewId + ";  Version ID " + versionId
				+ ( pinNumber != null ? "; Pin Number " + pinNumber : "" )
				+ ( page != null ? "; Page " + page : "" ) );
		// Link prefix is the external URL followed by /ui#file:review=R/version=V/location=.
		// Example: review 7 and version 12 give the prefix ending
		// /ui#file:review=7/version=12/location= before the encoded locator.
		StringBuilder locatorLinkBuilder = new StringBuilder();
		String urlExternalGlobal =
						currentUser.getEngine().getSystemGlobals().getUrlExternal( false );
		locatorLinkBuilder.append( urlExternalGlobal );
		locatorLinkBuilder.append( "/ui#file:" );
		locatorLinkBuilder.append( "review=" ).append( reviewId );
		locatorLinkBuilder.append( "/version=" ).append( versionId );
		locatorLinkBuilder.append( "/location=" );

		List<Locator> pinCoordinates = new ArrayList<Locator>( pageCoordinates.size() );
		CoordinateLocatorPromoter coordLocatorPromoter = new CoordinateLocatorPromoter();
		try
		{
			for ( PageCoordinate pageCoordinate : pageCoordinates )
			{
				CoordinateLocator coordLocator =
								new CoordinateLocator(	pageCoordinate.getPage(), pageCoordinate.getX(),
														pageCoordinate.getY(), pageCoordinate.getPinNumber() );
				Version pageCoordinateVersion = pageCoordinate.getVersion();
				// Pins without a version are skipped.
				if ( pageCoordinateVersion == null )
					continue;

				Locator locator = null;
				// A pin on the requested version needs no translation; otherwise it is promoted
				// between the two logical versions, and an IOException drops that pin after
				// logging.
				if ( version.getId().equals( pageCoordinateVersion.getId() ) )
				{
					locator = ConvertUtility.getLocator( coordLocator );
				}
				else
				{
					LogicalVersion fromVersion =
									LogicalVersion.fromVersion(	review.getCanonicalLogicalFileHistory( pageCoordinateVersion ), pageCoordinateVersion );
					LogicalVersion toVersion =
									LogicalVersion.fromVersion(	review.getCanonicalLogicalFileHistory( version ), version );
					try
					{
						locator =
										ConvertUtility.getLocator( coordLocatorPromoter.promote(	fromVersion, toVersion,
																									coordLocator ) );
					}
					catch ( IOException e )
					{
						log.error( "Can't calculate pushpin coordinates for Review ID " + review.getId()
							+ ";  Version ID  " + versionId
							+ ( pinNumber != null ? "; Pin Number " + pinNumber : "" )
							+ ( page != null ? "; Page " + page : "" ), e );
					}
				}
				if ( locator != null )
				{
					// The link encodes the pin's stored coordinates, not the promoted ones.
					locator.setLocatorLink( String.format(	"%s%s", locatorLinkBuilder,
															LocatorParamCodec.encodeParam( coordLocator ) ) );
					pinCoordinates.add( locator );
				}
			}
		}
		finally
		{
			// The promoter's cache is cleared even when the loop throws.
			coordLocatorPromoter.clearCache();
		}

		PinCoordinateResponse response =
						JsonUtils.create( PinCoordinateResponse.class );
		response.setPinCoordinates( pinCoordinates );

		return response;
	}

	/**
	 * The link is found by its own id; the caller must be allowed to participate in the linked
	 * review, and a review in a terminal phase refuses removal.
	 */
	@Override
	public void removeRemoteSystemLink( RemoteSystemLinkRequest request )
	{
		final User currentUser = getCollabService().requireTicketedUser();
		final Integer itemId = request.getId();

		if ( itemId == null )
		{
			returnError( "RequestError", "Remote system link ID was not provided." );
		}

		final RemoteSystemReviewRelation remoteSystemItem =
						(RemoteSystemReviewRelation)currentUser.getEngine().loadById(	RemoteSystemReviewRelationData.class,
																						itemId );
		if ( remoteSystemItem == null )
		{
			final String errorMessage =
							String.format( "Remote system item with ID %d does not exist.", itemId );
			returnError( "InternalError", errorMessage );
		}

		final Review review = remoteSystemItem.getReview();
		validateCanParticipate( review, currentUser );

		final Phase reviewPhase = review.getPhase();
		if ( reviewPhase.isTerminal() )
		{
			final String errorMessage =
							String.format(	"Cannot remove remote system with ID %d, because review "
												+ "'%s' is already completed.", itemId,
											review.getTitle() );
			returnError( "InternalError", errorMessage );
		}

		try
		{
			getEngine().removeRemoteSystemLink( itemId );
		}
		catch ( RemoteSystemIntegrationException e )
		{
			log.error( e.getMessage(), e );
			returnError( "InternalError", e.getMessage() );
		}
	}

	@Override
	public void addRemoteSystemLink( RemoteSystemLinkRequest request )
	{
		// Checks run in order: review exists, caller may participate, ref present, remote system
		// id present; integration failures are logged and reported as InternalError.
		// processTfsWorkItem creates its work item links through this method.
		final Review review = requireReview( request.getReviewId() );

		final User currentUser = getCollabService().requireTicketedUser();
		validateCanParticipate( review, currentUser );

		final String ref = request.getRef();
		if ( StringUtils.isEmpty( ref ) )
		{
			returnError( "RequestError", "Reference was not provided." );
		}

		final Integer remoteSystemId = request.getRemoteSystemId();
		if ( remoteSystemId == null )
		{
			returnError( "RequestError", "Remote system ID was not provided." );
		}

		final Engine engine = getEngine();
		try
		{
			engine.addRemoteSystemLink( review, remoteSystemId, ref );
		}
		catch ( RemoteSystemIntegrationException e )
		{
			log.error( e.getMessage(), e );
			returnError( "InternalError", e.getMessage() );
		}
	}

	@Override
	public void refreshRemoteSystemLink( RemoteSystemLinkRequest request )
	{
		// Same lookup and participation check as removeRemoteSystemLink, without the phase
		// restriction.
		final User currentUser = getCollabService().requireTicketedUser();
		final Integer itemId = request.getId();

		if ( itemId == null )
		{
			returnError( "RequestError", "Remote system link ID was not provided." );
		}

		final RemoteSystemReviewRelation remoteSystemItem =
						(RemoteSystemReviewRelation)currentUser.getEngine().loadById(	RemoteSystemReviewRelationData.class,
																						itemId );
		if ( remoteSystemItem == null )
		{
			final String errorMessage =
							String.format( "Remote system item with ID %d does not exist.", itemId );
			returnError( "InternalError", errorMessage );
		}

		final Review review = remoteSystemItem.getReview();
		validateCanParticipate( review, currentUser );

		try
		{
			getEngine().refreshRemoteSystemLink( itemId );
		}
		catch ( RemoteSystemIntegrationException e )
		{
			log.error( e.getMessage(), e );
			returnError( "InternalError", e.getMessage() );
		}
	}

	@Override
	public RemoteSystemsResponse getRemoteSystems()
	{
		final RemoteSystemsResponse response =
						JsonUtils.create( RemoteSystemsResponse.class );

		final Engine engine = getEngine();
		// Only remote systems of type WORKITEM are fetched, and those with integration disabled
		// are dropped before the response is built.
		final List<RemoteSystem> remoteSystems =
						engine.remoteSystemsFind( 1000, null, null, RemoteSystemType.WORKITEM.name() );

		final ArrayList<ReviewRemoteSystem> remoteSystemsJson =
						new ArrayList<ReviewRemoteSystem>( remoteSystems.size() );
		for ( RemoteSystem remoteSystem : remoteSystems )
		{
			if ( remoteSystem.isIntegrationEnabled() )
			{
				ReviewRemoteSystem remoteSystemJson =
								JsonUtils.create( ReviewRemoteSystem.class );
				remoteSystemJson.setId( remoteSystem.getId() );
				remoteSystemJson.setTitle( remoteSystem.getTitle() );
				remoteSystemsJson.add( remoteSystemJson );
			}
		}
		response.setRemoteSystems( remoteSystemsJson );
		return response;
	}

	/**
	 * Adds or removes one of the template's checklists on the review.
	 */
	private void processChecklist( ReviewChecklistRequest request, String action )
	{
		int reviewId = request.getReviewId();
		int checklistId = request.getChecklistId();

		Review review = requireReview( reviewId );
		User currentUser = getCollabService().requireTicketedUser();

		String whyCanNotModify = review.whyIsNotAllowedToModifyChecklist( currentUser );
		// A refusal reason throws a RuntimeException carrying that text rather than a JsonError.
		if ( !( StringUtils.isEmpty( whyCanNotModify ) ) )
		{
			throw new RuntimeException( whyCanNotModify );
		}

		Checklist checklist = getEngine().checklistById( checklistId );
		// A checklist that does not exist, or one that is not part of the review's template,
		// throws a ServiceException naming the id and review.
		if ( checklist == null || !review.getTemplate().getChecklists().contains( checklist ) )
		{
			throw new ServiceException( "Checklist with id '" + checklistId
				+ "' does not exist in review " + reviewId );
		}

		// Any action other than add or remove, compared ignoring case, changes nothing.
		if ( ACTION_ADD.equalsIgnoreCase( action ) )
		{
			review.addChecklist( checklist, currentUser );
		}
		else if ( ACTION_REMOVE.equalsIgnoreCase( action ) )
		{
			review.removeChecklist( checklist, currentUser );
		}
	}

	@Override
	public void addChecklist( ReviewChecklistRequest request )
	{
		processChecklist( request, ACTION_ADD );
	}

	@Override
	public void removeChecklist( ReviewChecklistRequest request )
	{
		processChecklist( request, ACTION_REMOVE );
	}

}
