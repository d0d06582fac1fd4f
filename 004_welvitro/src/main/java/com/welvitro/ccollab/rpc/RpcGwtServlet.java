package com.welvitro.ccollab.rpc;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ListIterator;

import javax.imageio.ImageIO;

import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.datamodel.Assignment;
import com.welvitro.ccollab.datamodel.Comment;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.datamodel.Workflow;
import com.welvitro.ccollab.datamodel.client.DiffViewerDisplayMode;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.IUser;
import com.welvitro.ccollab.datamodel.client.impl.DMComment;
import com.welvitro.ccollab.datamodel.client.impl.DMContributor;
import com.welvitro.ccollab.datamodel.client.impl.DMConversation;
import com.welvitro.ccollab.datamodel.client.impl.DMDiffViewerOptions;
import com.welvitro.ccollab.datamodel.client.impl.DMReviewFile;
import com.welvitro.ccollab.datamodel.client.impl.DMUser;
import com.welvitro.ccollab.datamodel.client.impl.ReviewFileServerPlainTextCommentsDMFactory;
import com.welvitro.ccollab.datamodel.client.impl.ServerDMFactory;
import com.welvitro.ccollab.datamodel.client.unversioned.ColoredSafeHtml;
import com.welvitro.ccollab.datamodel.client.unversioned.DiffOrientation;
import com.welvitro.ccollab.datamodel.client.unversioned.DisplayOrder;
import com.welvitro.ccollab.datamodel.client.unversioned.ReviewDoesNotExistException;
import com.welvitro.ccollab.datamodel.client.unversioned.ReviewFileDoesNotExistException;
import com.welvitro.ccollab.datamodel.client.unversioned.TextDiff;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.DMUnversionedContributor;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.DMUnversionedReviewFile;
import com.welvitro.ccollab.datamodel.displaymodel.LogicalFileHistory;
import com.welvitro.ccollab.diff.TextDiffHtml;
import com.welvitro.ccollab.jsonrpc.impl.common.CollabJSON7001;
import com.welvitro.ccollab.service.api.v7001.ServiceException;
import com.welvitro.ccollab.service.api.v7001.data.CellLocation;
import com.welvitro.ccollab.service.api.v7001.data.ConversationLocation;
import com.welvitro.ccollab.service.api.v7001.data.CoordLocation;
import com.welvitro.ccollab.service.api.v7001.data.CustomField;
import com.welvitro.ccollab.service.api.v7001.data.LabelLocation;
import com.welvitro.ccollab.service.api.v7001.data.LineLocation;
import com.welvitro.ccollab.service.api.v7001.data.Location;
import com.welvitro.ccollab.service.api.v7001.data.OverallLocation;
import com.welvitro.ccollab.service.api.v7001.data.ReviewLocation;
import com.welvitro.collections.Pair;

/**
 * The server side of the web client's GWT-RPC service {@code IUnversionedClientApi}.
 */
public class RpcGwtServlet extends RpcGwtServletPending
{
	// Session, first run, dashboard (issue 20)

	// Review summary, participants, checklists, remote systems, materials (issue 21)

	// Review file, diffs, conversations (issue 22)

	@Override
	public DMUnversionedReviewFile getReviewFile( int reviewId, int versionId, ILocator initialLocator, boolean promote, boolean skipHidden,
			boolean fromCommentLocationLinks ) throws ServiceException
	{
		final User user = CollabReusable.getCurrentUser();
		return reviewFile( reviewId, versionId, promote, null, initialLocator, null, user.getDefaultVersionPreference() );
	}

	@Override
	public DMUnversionedReviewFile getReviewFileRefresh( int reviewId, int versionId, String updateToken, boolean active,
			DMDiffViewerOptions diffViewerOptions, DiffViewerDisplayMode displayMode ) throws ServiceException
	{
		final User user = CollabReusable.getCurrentUser();
		return reviewFile( reviewId, versionId, false, updateToken, null, diffViewerOptions,
				displayMode == null ? user.getDefaultVersionPreference() : displayMode );
	}

	/**
	 * The file of the version (with promote, of the latest version of its file) as the web client
	 * shows it to the current user: the versioned clients' review file
	 * (ReviewFileServerPlainTextCommentsDMFactory) with the review's phase and access, the
	 * participants, and the comments the user may edit.
	 */
	private DMUnversionedReviewFile reviewFile( int reviewId, int versionId, boolean promote, String updateToken, ILocator initialLocator,
			DMDiffViewerOptions options, DiffViewerDisplayMode displayMode )
	{
		final Engine engine = CollabReusable.getEngine( getThreadLocalRequest() );
		final User user = CollabReusable.getCurrentUser();
		final Review review = engine.loadEngineObjectById( Review.class, reviewId );
		if ( review == null )
			throw new ReviewDoesNotExistException( "The review " + reviewId + " does not exist." );
		new CollabJSON7001( engine, user ).getReview( reviewId, user );
		Version version = engine.loadEngineObjectById( Version.class, versionId );
		if ( version == null || !review.getAllVersions().contains( version ) )
			throw new ReviewFileDoesNotExistException( "The review " + reviewId + " has no file version " + versionId + "." );
		LogicalFileHistory history = review.getCanonicalLogicalFileHistory( version );
		if ( promote )
		{
			version = history.getCurrent().getRealVersion();
			history = review.getCanonicalLogicalFileHistory( version );
		}
		Workflow.registerUserActivity( user, review, "Web UI" );
		final DMReviewFile file = new ReviewFileServerPlainTextCommentsDMFactory( user, review, version, history, null, 0, updateToken, options,
				displayMode ).build();
		final ArrayList<DMConversation> conversations = new ArrayList<DMConversation>( file.getConversations() );
		conversations.add( file.getDMOverallConversation() );
		for ( DMConversation conversation : conversations )
			for ( ListIterator<DMComment> it = conversation.getComments().listIterator(); it.hasNext(); )
			{
				final DMComment comment = it.next();
				final Comment stored = engine.loadEngineObjectById( Comment.class, comment.getId() );
				if ( stored != null && Workflow.whyIsNotAllowedToEditComment( user, stored ) == null )
					it.set( new DMComment( comment.getId(), comment.getText(), comment.getType(), comment.getCreator(), comment.getCreationDate(),
							comment.isRead(), comment.isOutdated(), true, comment.getPublishState(), comment.getWhyNotAllowedToRedact() ) );
			}
		final ArrayList<DMUnversionedContributor> contributors = new ArrayList<DMUnversionedContributor>();
		for ( DMContributor contributor : file.getDMContributors() )
		{
			final User person = engine.loadEngineObjectById( User.class, contributor.getId() );
			contributors.add( new DMUnversionedContributor( contributor.getId(), contributor.getDisplayName(), contributor.getInitials(),
					person == null ? null : person.getEmail() ) );
		}
		final ArrayList<IUser> participants = new ArrayList<IUser>();
		for ( Assignment assignment : review.getUserAssignments() )
		{
			final DMUser participant = ServerDMFactory.newUser( assignment.getUser() );
			if ( !participants.contains( participant ) )
				participants.add( participant );
		}
		return new DMUnversionedReviewFile( reviewId, updateToken, file.getRefreshInterval(), review.getPhase(), review.getReviewAccess(),
				file.getChangeType(), file.getVersions(), file.getUpstreamVersions(), file.getReviewPathVersionIds(),
				file.getFileChangeInformation(), file.getAutomaticLinks(),
				file.getDiffViewerOptions() == null ? new DMDiffViewerOptions() : file.getDiffViewerOptions(), initialLocator,
				file.getDMOverallConversation(), file.getConversations(), file.getDefectCustomFields(), file.getReviewOverview(),
				file.getWhyNotAllowedToCreateComment(), file.getWhyNotAllowedToCreateDefect(), file.getWhyNotAllowedToMarkRead(), contributors,
				participants );
	}

	@Override
	public Integer createUserVersionAction( int versionId, int reviewId ) throws ServiceException
	{
		final Engine engine = CollabReusable.getEngine( getThreadLocalRequest() );
		final User user = CollabReusable.getCurrentUser();
		return engine.userVersionActionCreate( user, new CollabJSON7001( engine, user ).getReview( reviewId, user ),
				reviewVersion( reviewId, versionId ) );
	}

	/** The version of the review that the current user may see. */
	private Version reviewVersion( int reviewId, int versionId )
	{
		final Engine engine = CollabReusable.getEngine( getThreadLocalRequest() );
		final User user = CollabReusable.getCurrentUser();
		final Review review = new CollabJSON7001( engine, user ).getReview( reviewId, user );
		final Version version = engine.loadEngineObjectById( Version.class, versionId );
		if ( version == null || !review.getAllVersions().contains( version ) )
			throw new ReviewFileDoesNotExistException( "The review " + reviewId + " has no file version " + versionId + "." );
		return version;
	}

	/** The text diff of the review's versions, the lines compared as the options say. */
	private TextDiffHtml textDiff( int reviewId, int afterVersionId, int beforeVersionId, String charsetName, boolean ignoreWhitespace,
			boolean ignoreCapitalization, boolean ignoreSequenceNumber, boolean syntaxColoring )
	{
		final Version after = reviewVersion( reviewId, afterVersionId );
		final Version before = reviewVersion( reviewId, beforeVersionId );
		final Charset charset = charsetName == null || charsetName.isEmpty() ? null : Charset.forName( charsetName );
		return new TextDiffHtml( after.getEngine().getHighlightingSchemasManager(), before, after, charset,
				DMDiffViewerOptions.create( ignoreWhitespace, ignoreCapitalization, ignoreSequenceNumber ), syntaxColoring );
	}

	@Override
	public TextDiff<ColoredSafeHtml> getTextDiff( int reviewId, int afterVersionId, int beforeVersionId, DiffOrientation orientation,
			String charsetName, boolean ignoreWhitespace, boolean ignoreCapitalization, boolean ignoreSequenceNumber, boolean skipUnchanged,
			DisplayOrder displayOrder, int numLinesContext, boolean syntaxColoring, int tabWidth, boolean wrapLines ) throws ServiceException
	{
		final TextDiffHtml diff = textDiff( reviewId, afterVersionId, beforeVersionId, charsetName, ignoreWhitespace, ignoreCapitalization,
				ignoreSequenceNumber, syntaxColoring );
		final String html = diff.render( TextDiffHtml.table( orientation == DiffOrientation.OVER_UNDER, displayOrder, tabWidth, wrapLines ),
				skipUnchanged, numLinesContext );
		return new TextDiff<ColoredSafeHtml>( diff.getDiffs(), colored( html, diff ) );
	}

	private static ColoredSafeHtml colored( String html, TextDiffHtml diff )
	{
		return new ColoredSafeHtml( SafeHtmlUtils.fromTrustedString( html ), diff.isColored() );
	}

	@Override
	public ArrayList<ColoredSafeHtml> getTextDiffContexts( int reviewId, int afterVersionId, int beforeVersionId, DiffOrientation orientation,
			String charsetName, boolean ignoreWhitespace, boolean ignoreCapitalization, boolean ignoreSequenceNumber, DisplayOrder displayOrder,
			int numLinesContext, boolean syntaxColoring, int tabWidth, boolean wrapLines, String contextSpecs ) throws ServiceException
	{
		final TextDiffHtml diff = textDiff( reviewId, afterVersionId, beforeVersionId, charsetName, ignoreWhitespace, ignoreCapitalization,
				ignoreSequenceNumber, syntaxColoring );
		final ArrayList<ColoredSafeHtml> htmls = new ArrayList<ColoredSafeHtml>();
		for ( String html : diff.renderContexts( TextDiffHtml.table( orientation == DiffOrientation.OVER_UNDER, displayOrder, tabWidth,
				wrapLines ), contextSpecs, numLinesContext ) )
			htmls.add( colored( html, diff ) );
		return htmls;
	}

	@Override
	public ColoredSafeHtml getTextDiffContext( int reviewId, int afterVersionId, int beforeVersionId, int startCurrLine, int startPrevLine,
			int numLines, DiffOrientation orientation, String charsetName, boolean ignoreWhitespace, boolean ignoreCapitalization,
			boolean ignoreSequenceNumber, DisplayOrder displayOrder, boolean syntaxColoring, int tabWidth, boolean wrapLines )
			throws ServiceException
	{
		final TextDiffHtml diff = textDiff( reviewId, afterVersionId, beforeVersionId, charsetName, ignoreWhitespace, ignoreCapitalization,
				ignoreSequenceNumber, syntaxColoring );
		return colored( diff.renderContext( TextDiffHtml.table( orientation == DiffOrientation.OVER_UNDER, displayOrder, tabWidth, wrapLines ),
				startCurrLine, startPrevLine, numLines ), diff );
	}

	@Override
	public TextDiff<Pair<ColoredSafeHtml, ColoredSafeHtml>> getSideBySideNonWrappedTextDiff( int reviewId, int afterVersionId,
			int beforeVersionId, String charsetName, boolean ignoreWhitespace, boolean ignoreCapitalization, boolean ignoreSequenceNumber,
			boolean skipUnchanged, DisplayOrder displayOrder, int numLinesContext, boolean syntaxColoring, int tabWidth ) throws ServiceException
	{
		final TextDiffHtml diff = textDiff( reviewId, afterVersionId, beforeVersionId, charsetName, ignoreWhitespace, ignoreCapitalization,
				ignoreSequenceNumber, syntaxColoring );
		final ColoredSafeHtml after = colored( diff.render( TextDiffHtml.side( true, tabWidth ), skipUnchanged, numLinesContext ), diff );
		final ColoredSafeHtml before = colored( diff.render( TextDiffHtml.side( false, tabWidth ), skipUnchanged, numLinesContext ), diff );
		return new TextDiff<Pair<ColoredSafeHtml, ColoredSafeHtml>>( diff.getDiffs(),
				new Pair<>( displayOrder.getLeft( after, before ), displayOrder.getRight( after, before ) ) );
	}

	@Override
	public Pair<ArrayList<ColoredSafeHtml>, ArrayList<ColoredSafeHtml>> getSideBySideNonWrappedTextDiffContexts( int reviewId,
			int afterVersionId, int beforeVersionId, String charsetName, boolean ignoreWhitespace, boolean ignoreCapitalization,
			boolean ignoreSequenceNumber, DisplayOrder displayOrder, int numLinesContext, boolean syntaxColoring, int tabWidth,
			String contextSpecs ) throws ServiceException
	{
		final TextDiffHtml diff = textDiff( reviewId, afterVersionId, beforeVersionId, charsetName, ignoreWhitespace, ignoreCapitalization,
				ignoreSequenceNumber, syntaxColoring );
		final ArrayList<ColoredSafeHtml> after = new ArrayList<ColoredSafeHtml>();
		final ArrayList<ColoredSafeHtml> before = new ArrayList<ColoredSafeHtml>();
		for ( String html : diff.renderContexts( TextDiffHtml.side( true, tabWidth ), contextSpecs, numLinesContext ) )
			after.add( colored( html, diff ) );
		for ( String html : diff.renderContexts( TextDiffHtml.side( false, tabWidth ), contextSpecs, numLinesContext ) )
			before.add( colored( html, diff ) );
		return new Pair<>( displayOrder.getLeft( after, before ), displayOrder.getRight( after, before ) );
	}

	@Override
	public Pair<ColoredSafeHtml, ColoredSafeHtml> getSideBySideNonWrappedTextDiffContext( int reviewId, int afterVersionId,
			int beforeVersionId, int startCurrLine, int startPrevLine, int numLines, String charsetName, boolean ignoreWhitespace,
			boolean ignoreCapitalization, boolean ignoreSequenceNumber, DisplayOrder displayOrder, boolean syntaxColoring, int tabWidth )
			throws ServiceException
	{
		final TextDiffHtml diff = textDiff( reviewId, afterVersionId, beforeVersionId, charsetName, ignoreWhitespace, ignoreCapitalization,
				ignoreSequenceNumber, syntaxColoring );
		final ColoredSafeHtml after = colored( diff.renderContext( TextDiffHtml.side( true, tabWidth ), startCurrLine, startPrevLine, numLines ),
				diff );
		final ColoredSafeHtml before = colored( diff.renderContext( TextDiffHtml.side( false, tabWidth ), startCurrLine, startPrevLine,
				numLines ), diff );
		return new Pair<>( displayOrder.getLeft( after, before ), displayOrder.getRight( after, before ) );
	}

	/** Whether both versions of the review are images whose content can be read. */
	@Override
	public Boolean checkImageDiff( int reviewId, int afterVersionId, int beforeVersionId ) throws ServiceException
	{
		for ( Version version : Arrays.asList( reviewVersion( reviewId, afterVersionId ), reviewVersion( reviewId, beforeVersionId ) ) )
		{
			if ( !version.isImage() )
				throw new ServiceException( version.getFilePath() + " is not an image." );
			try ( InputStream content = version.getContentStream() )
			{
				if ( content == null || ImageIO.read( content ) == null )
					return false;
			}
			catch ( IOException e )
			{
				return false;
			}
		}
		return true;
	}

	/** The 7001 operations on the current user's behalf. */
	private CollabJSON7001 collab()
	{
		return new CollabJSON7001( CollabReusable.getEngine( getThreadLocalRequest() ), CollabReusable.getCurrentUser() );
	}

	/** The location as the 7001 operations take it: the conversation when one is given, else the location itself. */
	private static Location place( Location location, Integer conversationId )
	{
		if ( conversationId == null )
			return location;
		final ConversationLocation conversation = new ConversationLocation();
		conversation.setConversationID( conversationId );
		return conversation;
	}

	@Override
	public void createComment( int reviewId, String text ) throws ServiceException
	{
		collab().createComment( reviewId, requireText( text ) );
	}

	/** The text of a comment or defect: one that holds nothing but white space is refused. */
	private static String requireText( String text )
	{
		if ( text == null || text.trim().isEmpty() )
			throw new ServiceException( "A comment needs some text." );
		return text;
	}

	@Override
	public void createCommentAt( Location location, String text, Integer conversationId ) throws ServiceException
	{
		final CollabJSON7001 collab = collab();
		final Location place = place( location, conversationId );
		requireText( text );
		if ( place instanceof ConversationLocation )
			collab.createCommentAt( (ConversationLocation) place, text );
		else if ( place instanceof LineLocation )
			collab.createCommentAt( (LineLocation) place, text );
		else if ( place instanceof CoordLocation )
			collab.createCommentAt( (CoordLocation) place, text );
		else if ( place instanceof CellLocation )
			collab.createCommentAt( (CellLocation) place, text );
		else if ( place instanceof LabelLocation )
			collab.createCommentAt( (LabelLocation) place, text );
		else if ( place instanceof OverallLocation )
			collab.createCommentAt( (OverallLocation) place, text );
		else
			collab.createComment( ( (ReviewLocation) place ).getReviewID(), text );
	}

	@Override
	public void createDefectAt( Location location, String text, ArrayList<CustomField> customFields, Integer conversationId )
			throws ServiceException
	{
		final CollabJSON7001 collab = collab();
		final Location place = place( location, conversationId );
		requireText( text );
		if ( place instanceof ConversationLocation )
			collab.createDefectAt( (ConversationLocation) place, text, customFields );
		else if ( place instanceof LineLocation )
			collab.createDefectAt( (LineLocation) place, text, customFields );
		else if ( place instanceof CoordLocation )
			collab.createDefectAt( (CoordLocation) place, text, customFields );
		else if ( place instanceof CellLocation )
			collab.createDefectAt( (CellLocation) place, text, customFields );
		else if ( place instanceof LabelLocation )
			collab.createDefectAt( (LabelLocation) place, text, customFields );
		else if ( place instanceof OverallLocation )
			collab.createDefectAt( (OverallLocation) place, text, customFields );
		else
			collab.createDefectAt( (ReviewLocation) place, text, customFields );
	}

	@Override
	public void acceptAt( Location location, Integer conversationId ) throws ServiceException
	{
		final CollabJSON7001 collab = collab();
		final Location place = place( location, conversationId );
		if ( place instanceof ConversationLocation )
			collab.acceptAt( (ConversationLocation) place );
		else if ( place instanceof LineLocation )
			collab.acceptAt( (LineLocation) place );
		else if ( place instanceof CoordLocation )
			collab.acceptAt( (CoordLocation) place );
		else if ( place instanceof CellLocation )
			collab.acceptAt( (CellLocation) place );
		else if ( place instanceof LabelLocation )
			collab.acceptAt( (LabelLocation) place );
		else if ( place instanceof OverallLocation )
			collab.acceptAt( (OverallLocation) place );
		else
			collab.accept( ( (ReviewLocation) place ).getReviewID() );
	}

	/** The comment of a review the current user may see, if the user may edit or delete it (see Workflow.whyIsNotAllowedToEditComment). */
	private Comment editableComment( int commentId )
	{
		final Engine engine = CollabReusable.getEngine( getThreadLocalRequest() );
		final User user = CollabReusable.getCurrentUser();
		final Comment comment = engine.loadEngineObjectById( Comment.class, commentId );
		if ( comment == null )
			throw new ServiceException( "The comment with id " + commentId + " could not be found." );
		new CollabJSON7001( engine, user ).getReview( comment.getReviewId(), user );
		final String whyNot = Workflow.whyIsNotAllowedToEditComment( user, comment );
		if ( whyNot != null )
			throw new ServiceException( whyNot );
		return comment;
	}

	@Override
	public void editComment( Integer commentId, String text ) throws ServiceException
	{
		final Comment comment = editableComment( commentId );
		Workflow.editComment( CollabReusable.getCurrentUser(), comment, requireText( text ) );
	}

	@Override
	public void deleteComment( int commentId ) throws ServiceException
	{
		Workflow.deleteComment( CollabReusable.getCurrentUser(), editableComment( commentId ) );
	}

	@Override
	public void redactComment( int commentId ) throws ServiceException
	{
		collab().redactComment( commentId );
	}

	@Override
	public void updateDefect( int defectId, String text, ArrayList<CustomField> customFields ) throws ServiceException
	{
		collab().updateDefect( defectId, text, customFields );
	}

	@Override
	public void deleteDefect( int defectId ) throws ServiceException
	{
		collab().deleteDefect( defectId );
	}

	@Override
	public void markDefectFixed( int defectId ) throws ServiceException
	{
		collab().markDefectFixed( defectId );
	}

	@Override
	public void markDefectOpen( int defectId ) throws ServiceException
	{
		collab().markDefectOpen( defectId );
	}

	@Override
	public void markDefectExternal( int defectId, String externalName ) throws ServiceException
	{
		collab().markDefectExternal( defectId, externalName );
	}

	@Override
	public void markDefectNotExternal( int defectId ) throws ServiceException
	{
		collab().markDefectNotExternal( defectId );
	}

	@Override
	public void markConversationRead( int conversationId ) throws ServiceException
	{
		collab().markConversationRead( conversationId );
	}

	@Override
	public void markConversationsRead( ArrayList<Integer> conversationIds ) throws ServiceException
	{
		final CollabJSON7001 collab = collab();
		for ( Integer conversationId : conversationIds )
			collab.markConversationRead( conversationId );
	}

	// Administration (issue 20)
}
