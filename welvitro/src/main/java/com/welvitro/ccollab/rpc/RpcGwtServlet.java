/*
 * Answers each web client RPC on the thread of its HTTP request. A POST is decoded by the GWT base
 * servlet and a GET by doGet. Both end in processCall, which checks the XSRF token, runs the
 * interface method reflectively, encodes the result or the failure, adds timing headers and feeds
 * the debug client's log. The service methods read the request and the logged-in user from
 * thread-local state. Most review calls first resolve the review through reviewFor (the 7001
 * operations' visibility check) and then pass a "why not allowed" text to refuse. After that they
 * delegate to Workflow, the engine or the 7001 operations.
 */
package com.welvitro.ccollab.rpc;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import javax.imageio.ImageIO;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.NullProgressMonitor;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.rpc.RpcTokenException;
import com.google.gwt.user.client.rpc.SerializationException;
import com.google.gwt.user.server.rpc.NoXsrfProtect;
import com.google.gwt.user.server.rpc.RPC;
import com.google.gwt.user.server.rpc.RPCRequest;
import com.google.gwt.user.server.rpc.RPCServletUtils;
import com.google.gwt.user.server.rpc.XsrfProtectedServiceServlet;
import com.welvitro.beans.NullAskUser;
import com.welvitro.ccollab.AuthTicketFilter;
import com.welvitro.ccollab.CollabException;
import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.CollabUtils;
import com.welvitro.ccollab.Mailer;
import com.welvitro.ccollab.auth.UserAuthenticator;
import com.welvitro.ccollab.auth.UserAuthenticators;
import com.welvitro.ccollab.binary.SpreadsheetProvider;
import com.welvitro.ccollab.binary.WorkbookDiff;
import com.welvitro.ccollab.controllers.AdminStarter;
import com.welvitro.ccollab.controllers.PasswordReset;
import com.welvitro.ccollab.datamodel.ActionItem;
import com.welvitro.ccollab.datamodel.Assignment;
import com.welvitro.ccollab.datamodel.BooleanOption;
import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.Checklist;
import com.welvitro.ccollab.datamodel.CollabConfig;
import com.welvitro.ccollab.datamodel.Comment;
import com.welvitro.ccollab.datamodel.Conversation;
import com.welvitro.ccollab.datamodel.DataModelException;
import com.welvitro.ccollab.datamodel.DatabaseCondition;
import com.welvitro.ccollab.datamodel.Defect;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.FunFact;
import com.welvitro.ccollab.datamodel.GroupDescription;
import com.welvitro.ccollab.datamodel.IFeatures;
import com.welvitro.ccollab.datamodel.LicenseCode;
import com.welvitro.ccollab.datamodel.LicenseManager;
import com.welvitro.ccollab.datamodel.LicenseUtils;
import com.welvitro.ccollab.datamodel.MetaDataDescription;
import com.welvitro.ccollab.datamodel.MetaDataObject;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.RemoteSystem;
import com.welvitro.ccollab.datamodel.RemoteSystemReviewRelation;
import com.welvitro.ccollab.datamodel.RemoteSystemReviewRelationData;
import com.welvitro.ccollab.datamodel.RemoteSystemReviewTemplateRelation;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.ScmConfig;
import com.welvitro.ccollab.datamodel.ReviewTemplate;
import com.welvitro.ccollab.datamodel.Role;
import com.welvitro.ccollab.datamodel.SystemGlobals;
import com.welvitro.ccollab.datamodel.Todo;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.datamodel.Workflow;
import com.welvitro.ccollab.datamodel.client.DiffViewerDisplayMode;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.ActivityType;
import com.welvitro.ccollab.datamodel.client.ChangeType;
import com.welvitro.ccollab.datamodel.client.FileSource;
import com.welvitro.ccollab.datamodel.client.IGroup;
import com.welvitro.ccollab.datamodel.client.LocatorType;
import com.welvitro.ccollab.datamodel.client.IExternalIssueFieldInfo;
import com.welvitro.ccollab.datamodel.client.IExternalIssueInfo;
import com.welvitro.ccollab.datamodel.client.IRemoteSystem;
import com.welvitro.ccollab.datamodel.client.IReviewTemplate;
import com.welvitro.ccollab.datamodel.client.IUser;
import com.welvitro.ccollab.datamodel.client.NoLicenseAvailableException;
import com.welvitro.ccollab.datamodel.client.PagedImageDiffZoomLevel;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.ccollab.datamodel.client.ProductInfo;
import com.welvitro.ccollab.datamodel.client.ReviewAccess;
import com.welvitro.ccollab.datamodel.client.ReviewUploadPermissionException;
import com.welvitro.ccollab.datamodel.client.ScmConsolidationMethod;
import com.welvitro.ccollab.datamodel.client.impl.DMClientActionItem;
import com.welvitro.ccollab.datamodel.client.impl.DMComment;
import com.welvitro.ccollab.datamodel.client.impl.DMContributor;
import com.welvitro.ccollab.datamodel.client.impl.DMConversation;
import com.welvitro.ccollab.datamodel.client.impl.DMDiffViewerOptions;
import com.welvitro.ccollab.datamodel.client.impl.DMExternalIssueFieldAllowedValueInfo;
import com.welvitro.ccollab.datamodel.client.impl.DMExternalIssueFieldInfo;
import com.welvitro.ccollab.datamodel.client.impl.DMExternalIssueInfo;
import com.welvitro.ccollab.datamodel.client.impl.DMLicenseInfo;
import com.welvitro.ccollab.datamodel.client.impl.DMReviewFile;
import com.welvitro.ccollab.datamodel.client.impl.DMRecentParticipants;
import com.welvitro.ccollab.datamodel.client.impl.DMRemoteSystem;
import com.welvitro.ccollab.datamodel.client.impl.DMUser;
import com.welvitro.ccollab.datamodel.client.impl.ReviewFileServerPlainTextCommentsDMFactory;
import com.welvitro.ccollab.datamodel.client.impl.ServerDMFactory;
import com.welvitro.ccollab.datamodel.client.unversioned.ActionItemColumn;
import com.welvitro.ccollab.datamodel.client.unversioned.AddParticipantsData;
import com.welvitro.ccollab.datamodel.client.unversioned.Cache;
import com.welvitro.ccollab.datamodel.client.unversioned.ColoredSafeHtml;
import com.welvitro.ccollab.datamodel.client.unversioned.DatabaseDialectType;
import com.welvitro.ccollab.datamodel.client.unversioned.DiffOrientation;
import com.welvitro.ccollab.datamodel.client.unversioned.DisplayOrder;
import com.welvitro.ccollab.datamodel.client.unversioned.ExternalIssueRequiredFieldType;
import com.welvitro.ccollab.datamodel.client.unversioned.IDashboardData;
import com.welvitro.ccollab.datamodel.client.unversioned.IExternalIssueRequiredFieldData;
import com.welvitro.ccollab.datamodel.client.unversioned.IFunFactData;
import com.welvitro.ccollab.datamodel.client.unversioned.ILoginData;
import com.welvitro.ccollab.datamodel.client.unversioned.INewsData;
import com.welvitro.ccollab.datamodel.client.unversioned.IPullRequestInfo;
import com.welvitro.ccollab.datamodel.client.unversioned.IScmConfig;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedActionItem;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientApi;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientSystemGlobals;
import com.welvitro.ccollab.datamodel.client.unversioned.IWorkbookDiff;
import com.welvitro.ccollab.datamodel.client.unversioned.IWorksheetDiff;
import com.welvitro.ccollab.datamodel.client.unversioned.QualifiedLocator;
import com.welvitro.ccollab.datamodel.client.unversioned.ReviewDoesNotExistException;
import com.welvitro.ccollab.datamodel.client.unversioned.ReviewFileDoesNotExistException;
import com.welvitro.ccollab.datamodel.client.unversioned.ServerNotInitializedReason;
import com.welvitro.ccollab.datamodel.client.unversioned.TextDiff;
import com.welvitro.ccollab.datamodel.client.unversioned.UserNotInitializedReason;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.DMDashboardData;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.DMFunFactData;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.DMLoginData;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.DMNewsData;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.DMScmConfig;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.DMSelfUser;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.DMUnversionedClientSystemGlobals;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.DMUnversionedContributor;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.DMUnversionedReviewFile;
import com.welvitro.ccollab.datamodel.displaymodel.LogicalFileHistory;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.DMUnversionedReviewMaterials;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.DMUnversionedReviewSummary;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.ExternalIssueData;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.ReviewSummaryServerUnversionedDMFactory;
import com.welvitro.ccollab.datamodel.images.LogoType;
import com.welvitro.ccollab.datamodel.periodic.ApplicationStateCacheManager;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemIntegrationException;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemToken;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemType;
import com.welvitro.ccollab.datamodel.remotesystem.jira.JiraConfigJson;
import com.welvitro.ccollab.datamodel.remotesystem.jira.service.JiraService;
import com.welvitro.ccollab.datamodel.remotesystem.service.PullRequestProcessor;
import com.welvitro.ccollab.datamodel.search.CtxIndexOptimizeMaxTime;
import com.welvitro.ccollab.datamodel.search.CtxIndexOptimizeMode;
import com.welvitro.ccollab.datamodel.search.CtxIndexSyncInterval;
import com.welvitro.ccollab.datamodel.search.CtxIndexSyncType;
import com.welvitro.ccollab.datamodel.search.SearchSettings;
import com.welvitro.ccollab.datamodel.themes.IWebUITheme;
import com.welvitro.ccollab.diff.TextDiffHtml;
import com.welvitro.ccollab.datamodel.triggers.TriggerFactory;
import com.welvitro.ccollab.datamodel.utils.LocalFileVersion;
import com.welvitro.ccollab.feeds.CollabFeedNotifications;
import com.welvitro.ccollab.gwt.safehtml.ExtendedSafeHtmlUtils;
import com.welvitro.ccollab.jsonrpc.impl.common.CollabJSON7001;
import com.welvitro.ccollab.scm.ServerScmRegistry;
import com.welvitro.ccollab.service.api.v7001.NotAuthorizedException;
import com.welvitro.ccollab.service.api.v7001.ServiceException;
import com.welvitro.ccollab.service.api.v7001.ServiceRuntimeException;
import com.welvitro.ccollab.service.api.v7001.data.CellLocation;
import com.welvitro.ccollab.service.api.v7001.data.ConversationLocation;
import com.welvitro.ccollab.service.api.v7001.data.CoordLocation;
import com.welvitro.ccollab.service.api.v7001.data.CustomField;
import com.welvitro.ccollab.service.api.v7001.data.LabelLocation;
import com.welvitro.ccollab.service.api.v7001.data.LineLocation;
import com.welvitro.ccollab.service.api.v7001.data.Location;
import com.welvitro.ccollab.service.api.v7001.data.OverallLocation;
import com.welvitro.ccollab.service.api.v7001.data.ReviewLocation;
import com.welvitro.ccollab.service.api.v7001.data.Group;
import com.welvitro.ccollab.service.api.v7001.data.GroupsList;
import com.welvitro.ccollab.service.api.v7001.data.User;
import com.welvitro.ccollab.service.api.v7001.data.spec.ActivityTypeSpec;
import com.welvitro.ccollab.service.impl.ServerNotInitializedExceptionProxy;
import com.welvitro.ccollab.service.impl.v7001.Collab7001;
import com.welvitro.ccollab.service.impl.v7001.Collab7001DMConverter;
import com.welvitro.ccollab.statistic.MixPanelStatisticCollectionSystemHelper;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collaborator.json.services.NoAuthRequired;
import com.welvitro.collections.Pair;
import com.welvitro.feeds.IFeedItem;
import com.welvitro.license.LicenseProduct;
import com.welvitro.scm.IScmChangelist;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.ScmConfigurationException;
import com.welvitro.scm.ScmUtils;
import com.welvitro.util.NumberUtils;

/**
 * The server side of the web client's GWT-RPC service {@code IUnversionedClientApi}.
 * <p>
 * Every call but those marked {@link NoAuthRequired} needs a server that is ready and a logged-in
 * user (the one {@code AuthTicketFilter} put on the request's thread); calls marked {@link Cache}
 * may come as GET requests. A failure that is none of the service exceptions reaches the client
 * as a {@link ServiceRuntimeException} with its message.
 */
public class RpcGwtServlet extends XsrfProtectedServiceServlet implements IUnversionedClientApi
{
	private static final long serialVersionUID = 1L;

	private static final Log LOG = LogFactory.getLog( RpcGwtServlet.class );

	/** The session attribute that holds the debug client's log (see data/server?clientLog). */
	static final String CLIENT_LOG_HANDLER = "clientLogHandler";

	/**
	 * Callable.call is looked up once, so processCall can hand the proxy a Method to invoke. A
	 * lookup failure would surface as an error when the class loads.
	 */
	private static final Method CALL;
	static
	{
		try
		{
			CALL = Callable.class.getMethod( "call" );
		}
		catch ( NoSuchMethodException e )
		{
			throw new IllegalStateException( e );
		}
	}

	/** A call marked {@link Cache}, sent as GET with the method and its arguments in the URL. */
	@Override
	protected void doGet( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException
	{
		// The thread-local holders belong to the GWT base servlet, which creates them lazily on
		// the first POST. A GET may arrive first, so they are created here under the servlet's
		// lock.
		synchronized ( this )
		{
			if ( perThreadRequest == null )
			{
				perThreadRequest = new ThreadLocal<HttpServletRequest>();
				perThreadResponse = new ThreadLocal<HttpServletResponse>();
			}
		}
		// Setting them lets getThreadLocalRequest and getThreadLocalResponse in processCall and in
		// every service method see this GET's request.
		perThreadRequest.set( request );
		perThreadResponse.set( response );
		try
		{
			// Turns the method and arguments carried in the URL into the same RPCRequest a POST
			// body would give, checked against this servlet's class.
			final RPCRequest rpcRequest = GwtRpcGetDecoder.decodeRequest( request, getClass(), this );
			// The false flag sends the payload uncompressed.
			RPCServletUtils.writeResponse( getServletContext(), response, processCall( rpcRequest ), false );
		}
		catch ( Throwable e )
		{
			// Any failure here is handled by the base servlet's handler for failures outside a
			// call, which answers with a server error rather than an RPC payload.
			doUnexpectedFailure( e );
		}
		finally
		{
			// Cleared in finally so a pooled container thread does not carry this request into its
			// next one.
			perThreadRequest.set( null );
			perThreadResponse.set( null );
		}
	}

	/** GET requests carry no XSRF token, so only the calls marked {@link Cache} may come that way without one. */
	@Override
	protected boolean shouldValidateXsrfToken( Method method )
	{
		// Example: a method marked only with Cache returns false, so its token is not checked. A
		// method with neither annotation returns true.
		return !method.isAnnotationPresent( NoXsrfProtect.class ) && !method.isAnnotationPresent( Cache.class );
	}

	@Override
	public String processCall( final RPCRequest rpcRequest ) throws SerializationException
	{
		// The start time feeds the server processing time header set after encoding.
		final long start = System.currentTimeMillis();
		final HttpServletRequest request = getThreadLocalRequest();
		final HttpServletResponse response = getThreadLocalResponse();
		final Method method = rpcRequest.getMethod();
		// The client's timestamp header is copied back unchanged onto the response.
		response.setHeader( "X-SmartBear-ClientTimestamp", request.getHeader( "X-SmartBear-ClientTimestamp" ) );
		String payload;
		Throwable failure = null;
		try
		{
			// XsrfProtectedServiceServlet validates the token in this hook (asking
			// shouldValidateXsrfToken). A refusal arrives as the RpcTokenException caught below,
			// before the method runs.
			onAfterRequestDeserialized( rpcRequest );
			// Wraps the login check and the reflective call together, so the proxy runs both.
			// Without a current user the call fails with NotAuthorizedException before the method
			// body is reached.
			final Callable<Object> call = new Callable<Object>()
			{
				@Override
				public Object call() throws Exception
				{
					if ( CollabReusable.getCurrentUser() == null )
						throw new NotAuthorizedException( "You are not logged in." );
					return method.invoke( RpcGwtServlet.this, rpcRequest.getParameters() );
				}
			};
			// Methods marked NoAuthRequired are invoked directly, with neither the login check nor
			// the proxy. All others go through ServerNotInitializedExceptionProxy, whose
			// getRequest returns this call's request and whose invoke is handed CALL with no
			// arguments.
			final Object result = method.isAnnotationPresent( NoAuthRequired.class )
					? method.invoke( this, rpcRequest.getParameters() )
					: new ServerNotInitializedExceptionProxy( call )
					{
						@Override
						protected HttpServletRequest getRequest()
						{
							return request;
						}
					}.invoke( null, CALL, null );
			// Encoded against the method's declared return type with the serialization policy and
			// flags the client sent.
			payload = RPC.encodeResponseForSuccess( method, result, rpcRequest.getSerializationPolicy(), rpcRequest.getFlags() );
		}
		catch ( RpcTokenException e )
		{
			LOG.warn( "XSRF token refused for " + method.getName() + ": " + e.getMessage() );
			failure = e;
			// No method is passed, so the token exception is encoded without being checked against
			// the called method's throws clause.
			payload = RPC.encodeResponseForFailure( null, e );
		}
		catch ( Throwable e )
		{
			// Other failures are first turned into a client exception (reflection layers removed,
			// unknown types replaced) so the encoded failure is one the interface declares.
			failure = toClientException( e );
			payload = RPC.encodeResponseForFailure( method, failure, rpcRequest.getSerializationPolicy(), rpcRequest.getFlags() );
		}
		// Set after encoding, so the time covers the login check, the call and the encoding.
		response.setHeader( "X-SmartBear-ServerProcessingTime", Long.toString( System.currentTimeMillis() - start ) );
		// A null failure means success, which becomes a FINE record; a failure becomes a WARNING.
		logForDebugClient( request, method, failure );
		return payload;
	}

	/** The exception the client's callbacks handle for a failure of a call. */
	static Throwable toClientException( Throwable e )
	{
		// Peels reflection layers. InvocationTargetException wrapping InvocationTargetException
		// wrapping ServiceException yields the ServiceException. The loop stops at a layer without
		// a cause.
		while ( e instanceof InvocationTargetException && e.getCause() != null )
			e = e.getCause();
		// The two service exception types reach the client unchanged and are not logged.
		if ( e instanceof ServiceException || e instanceof ServiceRuntimeException )
			return e;
		// Any other failure is logged with its stack trace here, because the client only receives
		// its message.
		LOG.error( "Web client call failed", e );
		// A failure with no message falls back to toString. A bare NullPointerException becomes
		// ServiceRuntimeException("java.lang.NullPointerException").
		return new ServiceRuntimeException( e.getMessage() != null ? e.getMessage() : e.toString() );
	}

	/** A call of the debug client (uiDebug) goes into its log, in the order of the client's own records. */
	private static void logForDebugClient( HttpServletRequest request, Method method, Throwable failure )
	{
		// Nothing is logged unless all three hold: the debug header is exactly "true", a marker
		// header is present, and a session already exists. getSession(false) never creates one.
		final String marker = request.getHeader( "X-SmartBear-LogAlignmentMarker" );
		final HttpSession session = request.getSession( false );
		if ( !"true".equals( request.getHeader( "X-SmartBear-Debug" ) ) || marker == null || session == null )
			return;
		// The handler is whatever is stored under CLIENT_LOG_HANDLER. When the debug client has
		// not put one in the session, the call is not logged.
		final ClientLogHandler handler = (ClientLogHandler) session.getAttribute( CLIENT_LOG_HANDLER );
		if ( handler == null )
			return;
		// Only the method name and, on failure, the client exception's toString go into the
		// record, never arguments or results.
		final LogRecord record = new LogRecord( failure == null ? Level.FINE : Level.WARNING,
				method.getName() + ( failure == null ? " answered" : " failed: " + failure ) );
		record.setLoggerName( RpcGwtServlet.class.getName() );
		// The marker is read as an int. It places the server's record among the client's own
		// records in the handler.
		handler.publishServer( record, Integer.parseInt( marker ) );
	}

	private static Engine engine( HttpServletRequest request )
	{
		// The engine that CollabReusable ties to the request.
		return CollabReusable.getEngine( request );
	}

	// Session, first run, dashboard

	@Override
	public Boolean login( String login, String password ) throws ServiceException, ServiceRuntimeException
	{
		final HttpServletRequest request = getThreadLocalRequest();
		// The authenticator is given the administrator role names, so it can take role membership
		// into account.
		final UserAuthenticator.AuthenticationResult result = UserAuthenticators.getUserAuthenticator()
				.authenticateUser( login, password, CollabConfig.instance.getAdminRolesArray() );
		// The engine user is only looked up after a successful authentication. A successful login
		// with no engine user, or with an inactive one, is refused like a wrong password.
		final com.welvitro.ccollab.datamodel.User user = result.isSuccess() ? CollabReusable.getEngineUser( login ) : null;
		if ( user == null || !user.isActive() )
		{
			// The remote address is logged with the login so repeated failures can be traced; the
			// password is not logged.
			LOG.warn( "Login failed for user: '" + login + "' with ip " + request.getRemoteAddr() );
			// a NotAuthorizedException would send the client's login page into another login for this call
			throw new ServiceException( result.isSuccess() || result.getErrorMessage() == null
					? "Invalid login or password." : result.getErrorMessage() );
		}
		try
		{
			// Recording the login from the web UI and its address may fail with
			// DataModelException. It reaches the client as NoLicenseAvailableException with the
			// same message, and the user is then neither saved nor put in the session.
			user.setLastLogin( LicenseUtils.getWebUISourceWithAddress( request.getRemoteAddr() ), true );
		}
		catch ( DataModelException e )
		{
			throw new NoLicenseAvailableException( e.getMessage() );
		}
		// Saved before the session is updated, so the recorded last login persists even if the
		// session step fails.
		user.save( true );
		// Binds the session to the user's id, replacing the session when needed. The next line
		// makes the same user current for the rest of this call.
		AuthTicketFilter.RequestAuthenticator.updateOrRecreateSessionUserId( request, user.getId() );
		CollabReusable.setCurrentUser( user );
		// The answer tells the client whether to show the first-run page to this user.
		return AdminStarter.showAdminStarter( user );
	}

	@Override
	public void logout() throws ServiceException, ServiceRuntimeException
	{
		// The logout is recorded with the web UI source and the caller's address, as login records
		// them.
		new AuthTicketFilter.RequestAuthenticator( getThreadLocalRequest(), getThreadLocalResponse() )
				.logoutUser( LicenseUtils.getWebUISourceWithAddress( getThreadLocalRequest().getRemoteAddr() ) );
	}

	@Override
	public User getCurrentUser() throws ServiceException, ServiceRuntimeException
	{
		// The proxy's login check has already run, so current is set here.
		final com.welvitro.ccollab.datamodel.User current = CollabReusable.getCurrentUser();
		final User user = new User();
		user.setLogin( current.getLogin() );
		user.setDisplayName( current.getDisplayName() );
		user.setAdministrator( current.isSystemAdministrator() );
		user.setDateFormatPattern( current.getDateFormatPattern() );
		user.setTimeFormatPattern( current.getTimeFormatPattern() );
		return user;
	}

	@Override
	public ILoginData getLoginData() throws ServiceException, ServiceRuntimeException
	{
		final SystemGlobals globals = engine( getThreadLocalRequest() ).getSystemGlobals();
		final IFeatures features = Product.getFeatures();
		// The create-account link is offered only when the front-page setting is on and the server
		// authenticates users itself.
		return new DMLoginData( features.getPrimaryName(), features.getSecondaryName(), features.getToken(), features.getFavoritesIconPath(),
				globals.getShowCreateUserOnFrontPage() && CollabConfig.instance.isCollaboratorAuthentication(),
				CollabConfig.instance.isCollaboratorAuthentication(), globals.getUserLoginPromptText() );
	}

	@Override
	public String resetPassword( String login ) throws ServiceException, ServiceRuntimeException
	{
		// Resetting a password is refused whenever users are authenticated elsewhere.
		if ( !CollabConfig.instance.isCollaboratorAuthentication() )
			throw new ServiceException( "Password reset not available when using LDAP authentication." );
		try
		{
			// The answer is PasswordReset's message for the client. A CollabException becomes a
			// ServiceException with the same message.
			return PasswordReset.resetPassword( engine( getThreadLocalRequest() ), login, getThreadLocalRequest().getRemoteAddr() );
		}
		catch ( CollabException e )
		{
			throw new ServiceException( e.getMessage() );
		}
	}

	@Override
	public String createAccount( String login, String email, String password ) throws ServiceException, ServiceRuntimeException
	{
		final Engine engine = engine( getThreadLocalRequest() );
		// Self sign-up needs both the front-page setting and built-in authentication, the same
		// pair getLoginData checks.
		if ( !engine.getSystemGlobals().getShowCreateUserOnFrontPage() || !CollabConfig.instance.isCollaboratorAuthentication() )
			throw new ServiceException( "User account must be created by an administrator." );
		// isBlank rejects null, empty and whitespace-only values.
		if ( StringUtils.isBlank( login ) || StringUtils.isBlank( password ) )
			throw new ServiceException( "A login and a password are needed." );
		// The login is trimmed both for the duplicate check and for creation, so "  ann " is
		// checked and created as "ann".
		if ( engine.userByLogin( login.trim() ) != null )
			throw new ServiceException( "The login " + login.trim() + " is taken already." );
		// The email is stored as given; it may be null or blank.
		final com.welvitro.ccollab.datamodel.User user = engine.userCreate( login.trim() );
		user.setEmail( email );
		user.setPasswordPlainText( password );
		// Saved once with both the email and the password set.
		user.save( true );
		return "Your account " + user.getLogin() + " has been created; you can log in now.";
	}

	@Override
	public ServerNotInitializedReason getWhyServerNotInitialized() throws ServiceException, ServiceRuntimeException
	{
		final DatabaseCondition condition = engine( getThreadLocalRequest() ).getDatabaseCondition();
		// Three database conditions have their own reason. Every other condition answers OTHER.
		switch ( condition )
		{
			case NOT_INITIALIZED:
				return ServerNotInitializedReason.INITIALIZE;
			case NEEDS_UPGRADE:
				return ServerNotInitializedReason.UPGRADE;
			case NEEDS_UPGRADE_BUT_NOT_LICENSED:
				return ServerNotInitializedReason.NEEDS_UPGRADE_BUT_NOT_LICENSED;
			default:
				return ServerNotInitializedReason.OTHER;
		}
	}

	@Override
	public UserNotInitializedReason getWhyUserNotInitialized() throws ServiceException, ServiceRuntimeException
	{
		// getSession() creates a session when there is none, so this call never fails for a
		// missing session.
		final HttpSession session = getThreadLocalRequest().getSession();
		// Returns the first reason, in enum order, whose session attribute is Boolean.TRUE. With
		// none set the answer is OTHER.
		for ( UserNotInitializedReason reason : UserNotInitializedReason.values() )
			if ( Boolean.TRUE.equals( session.getAttribute( reason.getSessionTitle() ) ) )
				return reason;
		return UserNotInitializedReason.OTHER;
	}

	/** The user is set up as far as this server can: the session no longer asks for the reason. */
	@Override
	public void initUser( UserNotInitializedReason reason ) throws ServiceException, ServiceRuntimeException
	{
		// After removal, getWhyUserNotInitialized no longer reports this reason for the session.
		getThreadLocalRequest().getSession().removeAttribute( reason.getSessionTitle() );
	}

	@Override
	public void initializeServer() throws ServiceException, ServiceRuntimeException
	{
		// Initialises the database through the request's engine, with the engine's current state.
		CollabUtils.initDatabase( engine( getThreadLocalRequest() ) );
	}

	@Override
	public IUnversionedClientSystemGlobals getClientSystemGlobals() throws ServiceException, ServiceRuntimeException
	{
		final Engine engine = engine( getThreadLocalRequest() );
		final SystemGlobals globals = engine.getSystemGlobals();
		final com.welvitro.ccollab.datamodel.User user = CollabReusable.getCurrentUser();
		// The stored license code may be null. The support date and the license message below both
		// handle that case.
		final LicenseCode licence = LicenseManager.getStoredLicenseCode( engine );
		final IFeatures features = Product.getFeatures();
		final DMUnversionedClientSystemGlobals result = new DMUnversionedClientSystemGlobals();
		result.setSelf( new DMSelfUser( new DMUser.InitData( user.getId(), user.getDisplayName() ), user.getLogin(), user.getEmail(), user.getGuid() ) );
		result.setProductName( Product.current.getProductName() );
		result.setProductPrimaryName( features.getPrimaryName() );
		result.setProductSecondaryName( features.getSecondaryName() );
		result.setProductStyleName( features.getToken() );
		result.setProductVersionNumber( Product.current.getProductVersionNumber() );
		result.setProductBuildDescription( Product.current.getVersionInfo() );
		result.setProductCopyrightYears( Product.current.getCopyrightYears() );
		result.setFavoritesIconPath( features.getFavoritesIconPath() );
		result.setCompanyUrl( Product.current.getCompanyUrl() );
		result.setCompanyLegalName( Product.current.getCompanyLegalName() );
		result.setCompanyKey( globals.getLicenseCompanyKey() );
		// %tF formats the expiration date as year-month-day joined by dashes. It is null when
		// there is no code or no expiration date.
		result.setSupportUntilDate( licence == null || licence.getUpgradeExpirationDate() == null ? null
				: String.format( "%tF", licence.getUpgradeExpirationDate() ) );
		// A message is present only when no license code is stored.
		result.setLicenseStatusMessage( licence == null ? "This server has no valid license." : null );
		result.setReceivesSupport( features.receivesSupport() );
		result.setSupportsInProductManual( features.supportsInProductManual() );
		result.setSystemWideMessage( features.supportsSystemWideMessage() ? globals.getSystemWideMessage() : null );
		// The warning appears exactly when the first-run page would be shown to this user. Its
		// link opens the client's init page.
		result.setSystemWideWarnings( AdminStarter.showAdminStarter( user )
				? "This server has no valid license. <a href=\"#init:\">Choose the edition</a> to use." : null );
		// Only two dialects are told apart: a Hypersonic database, and every other database
		// reported as MYSQL.
		result.setDatabaseDialectType( engine.isDatabaseHypersonic() ? DatabaseDialectType.HYPERSONIC : DatabaseDialectType.MYSQL );
		result.setCompactView( user.getCompactViewSetting() == BooleanOption.ENABLED );
		result.setSsoEnabled( globals.isSSOEnabled() );
		// The system property's value is sent as is. The default is "show" when it is unset.
		result.setSsoLogoutRedirectURL( System.getProperty( "smartbear.ccollab.sso.logout.redirect.url", "show" ) );
		result.setReportsAccess( features.supportsReports() && globals.getShowReportsAccess().hasAccess( user ) );
		result.setAdminMenu( user.isAdministrator() );
		result.setSystemDump( user.isAdministrator() || globals.getShowSystemDumpToUsers() );
		result.setDefectLabelSingularCapitalized( StringUtils.capitalize( globals.getDefectLabelSingular() ) );
		result.setDefectsLabelPlural( globals.getDefectsLabelPlural() );
		result.setDefectsLabelPluralCapitalized( StringUtils.capitalize( globals.getDefectsLabelPlural() ) );
		result.setGroupLabelSingular( globals.getGroupLabelSingular() );
		result.setEmailInviteEnabled( globals.getEmailInviteEnabled() );
		result.setEmailInviteRegex( globals.getEmailInviteRegex() );
		result.setDiffViewerDefaultScale( PagedImageDiffZoomLevel.PAGE_WIDTH );
		result.setEnableUserFileActivityLog( globals.getEnableUserFileActivityLog() );
		result.setAllowMarkAllRead( globals.getAllowMarkAllRead() );
		result.setDefaultTabWidth( globals.getDefaultTabWidth() );
		// Every charset the JVM offers, by canonical name and in the sorted order
		// availableCharsets gives.
		result.setTextDiffCharsets( new ArrayList<String>( Charset.availableCharsets().keySet() ) );
		result.setExternalUrl( CollabReusable.getExternalUrlFromRequest( getThreadLocalRequest() ) );
		// The same external URL serves as the iframe target origin.
		result.setIframeTargetOrigin( CollabReusable.getExternalUrlFromRequest( getThreadLocalRequest() ) );
		result.setCreateBugUrlTemplate( globals.getBugCreateUrlTemplate() );
		result.setWhyNotAllowedToCreateReview( whyMayNotCreateReview( engine, user ) );
		result.setDeadlineEnabled( features.supportsReviewDeadlines() && globals.getDeadlinesSupported() );
		// The community page flag is fixed off.
		result.setCommunityPageEnabled( false );
		final ArrayList<IScmConfig> scmConfigs = new ArrayList<IScmConfig>();
		// Each configuration is sent as id, title and the token of its version control system.
		for ( ScmConfig config : engine.scmConfigsFind( null, true ) )
			scmConfigs.add( new DMScmConfig( config.getId(), config.getTitle(), config.getScmSystem().getToken() ) );
		result.setScmConfigs( scmConfigs );
		result.setUrlUploadSupported( features.supportsAttachUrl() );
		result.setSimulinkEnabled( globals.isSimulinkEnabled() );
		result.setArchiveToZipSupported( features.supportsFileArchiving() );
		result.setChecklistsSupported( features.supportsChecklists() );
		result.setMultipleWorkflowsSupported( features.supportsMultipleWorkflows() );
		// True when the engine lists at least one group for the user.
		result.setMemberOfGroups( !engine.groupsByUser( user ).isEmpty() );
		// The status is packed into one letter: NO becomes 'N', GLOBAL becomes 'Y', and any other
		// status becomes 'T'.
		result.setESignatureEnableStatus( globals.getESignatureEnableStatus() == SystemGlobals.ESigEnableStatus.NO ? 'N'
				: globals.getESignatureEnableStatus() == SystemGlobals.ESigEnableStatus.GLOBAL ? 'Y' : 'T' );
		result.setESigsEnabled( features.supportsElectronicSignatures() && globals.getEnableESigs() );
		result.setReviewUploadRestricted( globals.getReviewUploadRestricted() );
		result.setReviewUploadRestrictable( features.canRestrictUploadToReviewContent() );
		result.setReviewAccessRestrictable( features.canRestrictAccessToReviewContent() );
		result.setAllowedReviewSpecificAccess( new ArrayList<ReviewAccess>( globals.getAllowedReviewSpecificAccess() ) );
		return result;
	}

	/** Why the user may not create reviews (as Collab7001.createReview checks it), null when the user may. */
	private static String whyMayNotCreateReview( Engine engine, com.welvitro.ccollab.datamodel.User user )
	{
		// Global permission or administrator rights decide at once, before any group is examined.
		if ( engine.getSystemGlobals().getAllowCreateReviews() || user.isAdministrator() )
			return null;
		// Any membership in a group other than the all-users one is enough. A user only in the
		// all-users group, or in none, gets the message.
		for ( GroupDescription group : engine.groupsByUser( user ) )
			if ( group.getType() != GroupDescription.GroupType.ALL_USERS )
				return null;
		// Example: user "ann" in no real group gets "...; ann is a member of none."
		return "Only members of a group may create reviews; " + user.getLogin() + " is a member of none.";
	}

	@Override
	public DMLicenseInfo getServerLicenseInfos() throws ServiceException, ServiceRuntimeException
	{
		final SystemGlobals globals = engine( getThreadLocalRequest() ).getSystemGlobals();
		// The node id is the one sales asks for in the activation messages below.
		return new DMLicenseInfo( globals.getServerLicenseNodeIDString(), globals.getLicenseCompanyKey() );
	}

	/** An empty answer: the codes are installed; else why not. */
	@Override
	public String setLicenseCodes( String companyKey, String licenseCodes ) throws ServiceException, ServiceRuntimeException
	{
		final String error = LicenseManager.setLicenseCodes( engine( getThreadLocalRequest() ), companyKey, licenseCodes );
		// The empty string stands for success, so the client receives a string either way.
		return error == null ? "" : error;
	}

	/** The editions that the first-run page (AdminStarter) offers on this server's database. */
	@Override
	public ArrayList<ProductInfo> getProductList() throws ServiceException, ServiceRuntimeException
	{
		final ArrayList<ProductInfo> products = new ArrayList<ProductInfo>();
		// Each product keeps its token, which the client sends back to activateProductFirstRun.
		for ( AdminStarter.ProductChoice choice : AdminStarter.getProductItems( engine( getThreadLocalRequest() ) ) )
			products.add( new ProductInfo( choice.getFeatures().getPrimaryName(), choice.getFeatures().getSecondaryName(), choice.getDetails(),
					choice.getProduct().getProductToken() ) );
		return products;
	}

	/**
	 * Activates the edition as the first-run page does: the free one needs no code; for another a
	 * trial code is asked for, unless the user typed one (the client sends it as the second
	 * argument). A refusal starts with the first-run page's sentence, on which the client offers
	 * its manual entry. An initialised server refuses every edition with the sentence of InitManager.
	 */
	@Override
	public void activateProductFirstRun( String licenseToken, String email ) throws ServiceException, ServiceRuntimeException
	{
		final Engine engine = engine( getThreadLocalRequest() );
		// The token is mapped to a product before the offer check, so a token that names no
		// offered edition is refused below.
		final LicenseProduct product = LicenseProduct.fromToken( licenseToken );
		boolean offered = false;
		// The whole list is checked, so only editions the first-run page offers can be activated.
		for ( AdminStarter.ProductChoice choice : AdminStarter.getProductItems( engine ) )
			offered |= choice.getProduct() == product;
		if ( !offered )
			throw new ServiceException( "This server does not offer the edition " + licenseToken + "." );
		// The free edition is activated without a license code and skips the stored-code check.
		if ( product == LicenseProduct.FREE_FIXED )
			engine.getInitManager().activateProductFirstRun( "free", null );
		else if ( LicenseManager.getStoredLicenseCode( engine ) != null )
			throw new ServiceException( Product.current.getProductName() + " has already been initialized" );
		else
		{
			// The client puts a code the user typed into the email argument. A non-blank value is
			// installed as a code under the "trial" company key; a blank one asks for a new trial
			// code for the product.
			final boolean typed = StringUtils.isNotBlank( email );
			// Both setters return null on success and an error text otherwise.
			final String error = typed ? LicenseManager.setLicenseCodes( engine, "trial", email ) : LicenseManager.setNewTrialLicenseCode( engine, product );
			// The raw error is only logged. The client gets a sentence that starts as the
			// first-run page's refusal does, plus the node id.
			if ( error != null )
			{
				LOG.error( error );
				// The first sentence differs between a typed code and an automatic request. The
				// sales contacts and the node id follow in both cases.
				throw new ServiceException( ( typed ? "Unfortunately, that does not appear to be a valid license code." : "Unfortunately, we were unable to automatically acquire a trial license." )
						+ "<br>Please contact sales support for a trial license code at " + Product.current.getProductSalesEmail() + " or " + Product.current.getProductSalesPhone()
						+ ".<br>They will need your Node ID: <b>" + engine.getSystemGlobals().getServerLicenseNodeIDString() + "</b>." );
			}
		}
	}

	/** The settings of the server's VM that the web client reads: the document view's zoom and the auto merge chat message. */
	private static final Set<String> CLIENT_VM_OPTIONS = new HashSet<String>( Arrays.asList( "com.welvitro.web.diffviewer.zoom.scale.min",
			"com.welvitro.web.diffviewer.zoom.scale.max", "com.welvitro.web.diffviewer.zoom.scale.increments",
			"com.welvitro.web.review.enable.auto.merge.not.allowed.chat.message" ) );

	@Override
	public String getVMOption( String name ) throws ServiceException, ServiceRuntimeException
	{
		// Any other name gives null, so the client can read no other system property. A listed
		// property that is unset also gives null.
		return CLIENT_VM_OPTIONS.contains( name ) ? System.getProperty( name ) : null;
	}

	@Override
	public String getInitializeMixPanelJavaScript() throws ServiceException, ServiceRuntimeException
	{
		// The statistics helper's initialization script is returned as is.
		return MixPanelStatisticCollectionSystemHelper.getInitializeScript();
	}

	@Override
	public String getInitializeDriftJavaScript() throws ServiceException, ServiceRuntimeException
	{
		// The engine's script content is returned as is.
		return engine( getThreadLocalRequest() ).getDriftJavaScriptContent();
	}

	/**
	 * The logo (LOGIN_LOGO or CUSTOM_LOGO) that the image service serves, as a data URL of a PNG
	 * image (small: half its size); "" when no logo is shown.
	 */
	@Override
	public String getLogoImageBase64( String imageId, boolean small ) throws ServiceException, ServiceRuntimeException
	{
		// LOGIN_LOGO maps to image id 1 and any other logo type to 2. An unknown name makes
		// valueOf throw, which reaches the client as a ServiceRuntimeException.
		BufferedImage image = new ImageServiceServlet().getImageById( LogoType.valueOf( imageId ) == LogoType.LOGIN_LOGO ? 1 : 2, false,
				getThreadLocalRequest() );
		// No image means no logo is shown, so the client gets "" rather than a data URL.
		if ( image == null )
			return "";
		if ( small )
		{
			// Halves each side but keeps at least one pixel. A 3×1 logo becomes 1×1. ARGB keeps
			// the logo's transparency.
			final BufferedImage half = new BufferedImage( Math.max( 1, image.getWidth() / 2 ), Math.max( 1, image.getHeight() / 2 ), BufferedImage.TYPE_INT_ARGB );
			// drawImage scales the whole logo into the smaller image.
			half.createGraphics().drawImage( image, 0, 0, half.getWidth(), half.getHeight(), null );
			image = half;
		}
		final ByteArrayOutputStream png = new ByteArrayOutputStream();
		try
		{
			// PNG is written whatever format the logo was stored in.
			ImageIO.write( image, "png", png );
		}
		catch ( IOException e )
		{
			throw new ServiceRuntimeException( "The logo could not be written: " + e.getMessage() );
		}
		// Prefixed so the client can use the answer directly as an image source.
		return "data:image/png;base64," + Base64.getEncoder().encodeToString( png.toByteArray() );
	}

	@Override
	public IDashboardData getDashboardData( boolean includeNews, boolean includeFunFact ) throws ServiceException, ServiceRuntimeException
	{
		final Engine engine = engine( getThreadLocalRequest() );
		final SystemGlobals globals = engine.getSystemGlobals();
		final com.welvitro.ccollab.datamodel.User user = CollabReusable.getCurrentUser();
		// A null filter takes all the user's action items.
		final ArrayList<DMClientActionItem> items = actionItems( user, null );
		final TreeSet<String> customFields = new TreeSet<String>();
		// Collects only the prefixed keys that actionItems added. The sorted set removes
		// duplicates across items and orders the column names.
		for ( DMClientActionItem item : items )
			for ( String key : item.getCustomFieldMap().keySet() )
				if ( key.startsWith( CUSTOM_FIELD_COLUMN ) )
					customFields.add( key );
		final LinkedHashMap<String, String> links = new LinkedHashMap<String, String>();
		// Each line "title - target" becomes a link. The line is split at the first " - " and both
		// sides are trimmed.
		for ( String line : globals.getExtraDashboardLinks() )
		{
			final int dash = line.indexOf( " - " );
			// Lines without " - ", or starting with it, are skipped. A repeated title keeps its
			// first position but takes the later value.
			if ( dash > 0 )
				links.put( line.substring( 0, dash ).trim(), line.substring( dash + 3 ).trim() );
		}
		// A null memento starts the rotation, so the dashboard shows the first fact.
		final IFunFactData funFact = includeFunFact ? getFunFactData( null ) : null;
		// The news list and both fun-fact parts are null when they were not asked for.
		return new DMDashboardData( userColumns( globals, user ), new ArrayList<String>( customFields ), items, links, globals.getClientInstallerLink(),
				includeNews ? getNewsData().getNewsItems() : null, funFact == null ? null : funFact.getFunFact(),
				funFact == null ? null : funFact.getRefreshMemento() );
	}

	/** The key prefix of the custom field columns of the action item table. */
	private static final String CUSTOM_FIELD_COLUMN = "cf_";

	/** The user's action items that match the filter (all when null), each custom field also under its column key. */
	private static ArrayList<DMClientActionItem> actionItems( com.welvitro.ccollab.datamodel.User user, String filter )
	{
		// Each stored action item is converted for the current user before it is filtered.
		final ArrayList<DMClientActionItem> items = new ArrayList<DMClientActionItem>();
		for ( ActionItem item : user.getActionItems() )
		{
			final DMClientActionItem dm = ServerDMFactory.newClientActionItem( item, null, user );
			// Copied first, so the loop does not change the map it iterates. Afterwards each field
			// is present twice: {Priority=High} becomes {Priority=High, cf_Priority=High}.
			final Map<String, String> fields = new HashMap<String, String>( dm.getCustomFieldMap() );
			for ( Map.Entry<String, String> field : fields.entrySet() )
				dm.getCustomFieldMap().put( CUSTOM_FIELD_COLUMN + field.getKey(), field.getValue() );
			// An item matches when the filter is found in any of its texts, its phase name or any
			// custom field value.
			if ( filter == null || matches( filter, dm.getReviewText(), dm.getNextActionText(), dm.getAuthorText(), dm.getRoleText(), dm.getGroupTitle(),
					item.getReview().getPhase().getName() ) || matches( filter, fields.values().toArray( new String[ 0 ] ) ) )
				items.add( dm );
		}
		return items;
	}

	private static boolean matches( String filter, String... texts )
	{
		for ( String text : texts )
			if ( text != null && StringUtils.containsIgnoreCase( text, filter.trim() ) )
				return true;
		return false;
	}

	/** The columns the user chose, else all but the review column. */
	private static ArrayList<String> userColumns( SystemGlobals globals, com.welvitro.ccollab.datamodel.User user )
	{
		// Null means the user never chose columns.
		final String[] chosen = globals.getUserDashboardColumns( user.getId() );
		// Copied into a new list, so callers may change it without touching the stored columns or
		// the defaults.
		return new ArrayList<String>( chosen == null ? ActionItemColumn.getConfigurableColumns() : Arrays.asList( chosen ) );
	}

	/** The user's notifications (the same as the RSS feed's), newest first. */
	@Override
	public INewsData getNewsData() throws ServiceException, ServiceRuntimeException
	{
		final ArrayList<HashMap<String, String>> news = new ArrayList<HashMap<String, String>>();
		// At most NEWS_ITEMS items are asked of the feed.
		for ( IFeedItem item : new CollabFeedNotifications( CollabReusable.getCurrentUser() ).getItems( NEWS_ITEMS ) )
		{
			// Each item becomes a map with only "title" and "description".
			final HashMap<String, String> entry = new HashMap<String, String>();
			entry.put( "title", item.getTitle() );
			entry.put( "description", item.getDescription() );
			news.add( entry );
		}
		return new DMNewsData( news );
	}

	private static final int NEWS_ITEMS = 20;

	/**
	 * The administrator's fun facts in turn (with those the server works out, when the settings ask
	 * for them); the memento is the index of the fact shown last.
	 */
	@Override
	public IFunFactData getFunFactData( String refreshMemento ) throws ServiceException, ServiceRuntimeException
	{
		final Engine engine = engine( getThreadLocalRequest() );
		// Copied into a mutable list so the computed facts can be appended.
		final List<String> facts = new ArrayList<String>( Arrays.asList( FunFact.getFunFactsPlainText( engine ) ) );
		// Computed facts are added only when the setting allows them.
		if ( engine.getSystemGlobals().getFunFactsAutoEnabled() )
		{
			final ApplicationStateCacheManager.Snapshot state = ApplicationStateCacheManager.INSTANCE.getSnapshot();
			// A null snapshot means no computed state is available yet, and only the
			// administrator's facts rotate.
			if ( state != null )
			{
				// The two computed sentences come after the administrator's facts, so they take
				// the last indexes.
				facts.add( state.getNumReviews() + " reviews have been made on this server, " + state.getNumReviewsCompleted() + " of them completed." );
				facts.add( state.getNumUsersActivePast30Days() + " of the server's " + state.getNumUsers() + " users were active in the past 30 days." );
			}
		}
		// With no facts the memento comes back unchanged and the fact is null.
		if ( facts.isEmpty() )
			return new DMFunFactData( null, refreshMemento );
		// An unreadable or null memento counts as -1, so the first fact is index 0. With three
		// facts, memento "2" wraps to index 0.
		final int next = ( NumberUtils.parseInteger( refreshMemento, -1 ) + 1 ) % facts.size();
		return new DMFunFactData( facts.get( next ), Integer.toString( next ) );
	}

	@Override
	public List<? extends IUnversionedActionItem> filterCurrentUserActionItems( int userId, String filter ) throws ServiceException,
			ServiceRuntimeException
	{
		// The items are the current user's, found and filtered by actionItems.
		return actionItems( CollabReusable.getCurrentUser(), filter );
	}

	@Override
	public void addUserDashboardColumn( int userId, String column ) throws ServiceException, ServiceRuntimeException
	{
		final SystemGlobals globals = engine( getThreadLocalRequest() ).getSystemGlobals();
		final com.welvitro.ccollab.datamodel.User user = ownUser( userId );
		final ArrayList<String> columns = userColumns( globals, user );
		// An existing column is not added twice. A new one goes to the end.
		if ( !columns.contains( column ) )
			columns.add( column );
		// The whole list is stored, so from now on userColumns returns it instead of the defaults.
		globals.setUserDashboardColumns( user.getId(), columns.toArray( new String[ 0 ] ) );
	}

	@Override
	public void removeUserDashboardColumn( int userId, String column ) throws ServiceException, ServiceRuntimeException
	{
		final SystemGlobals globals = engine( getThreadLocalRequest() ).getSystemGlobals();
		final com.welvitro.ccollab.datamodel.User user = ownUser( userId );
		final ArrayList<String> columns = userColumns( globals, user );
		// Removing from the default columns stores the defaults minus this one. A column not in
		// the list leaves it unchanged, but the list is still stored.
		columns.remove( column );
		globals.setUserDashboardColumns( user.getId(), columns.toArray( new String[ 0 ] ) );
	}

	/** The current user, who must be the user with the id. */
	private static com.welvitro.ccollab.datamodel.User ownUser( int userId )
	{
		final com.welvitro.ccollab.datamodel.User user = CollabReusable.getCurrentUser();
		// Equal ids pass. Any other id is refused, even for an administrator.
		if ( user.getId() != userId )
			throw new ServiceException( "You may change only your own dashboard." );
		return user;
	}

	@Override
	public Map<Integer, String> getRecentReviewInfo( int userId ) throws ServiceException, ServiceRuntimeException
	{
		final Engine engine = engine( getThreadLocalRequest() );
		final com.welvitro.ccollab.datamodel.User user = ownUser( userId );
		final Map<Integer, String> titles = new LinkedHashMap<Integer, String>();
		// The recent order is kept by the LinkedHashMap.
		for ( Integer id : user.getRecentReviewIds() )
		{
			final Review review = engine.loadEngineObjectById( Review.class, id );
			// Deleted reviews and reviews the user can no longer see are left out silently.
			if ( review != null && review.canAccessContent( user ) )
				titles.put( id, review.getTitle() );
		}
		return titles;
	}

	@Override
	public void dismissCommitTodo( Integer reviewId ) throws ServiceException, ServiceRuntimeException
	{
		final Engine engine = engine( getThreadLocalRequest() );
		final Review review = collab().getReview( reviewId, CollabReusable.getCurrentUser() );
		for ( Todo todo : engine.todoFind( CollabReusable.getCurrentUser(), review, Todo.Status.OPEN, Todo.Action.COMMIT_REVIEWED_MATERIALS, 0 ) )
		{
			todo.markClosed();
			todo.save( true );
		}
	}

	@Override
	public Integer createReview( String title ) throws ServiceException, ServiceRuntimeException
	{
		// The review is created by the 7001 operations under the current user's login.
		final Integer id = collab().createReview( CollabReusable.getCurrentUser().getLogin() );
		// A blank title leaves the title the 7001 operations gave. Otherwise the trimmed title is
		// saved in a second save.
		if ( StringUtils.isNotBlank( title ) )
		{
			final Review review = engine( getThreadLocalRequest() ).loadEngineObjectById( Review.class, id );
			review.setTitle( title.trim() );
			review.save( true );
		}
		return id;
	}

	/** The 7001 review operations on behalf of the current user (as the JSON API runs them). */
	protected Collab7001 collab()
	{
		// A new operations object is built for each call, bound to the request's engine and the
		// current user.
		return new CollabJSON7001( engine( getThreadLocalRequest() ), CollabReusable.getCurrentUser() );
	}

	// Review summary, participants, checklists, remote systems, materials

	/**
	 * The Jira system that external defects of the review's template go to (the template's
	 * relation to it creates work items), with the relation's default project; null when there is
	 * none, or it or its kind of integration is switched off.
	 */
	private static Pair<RemoteSystem, String> externalIssueTracker( Review review )
	{
		// Without a template there are no relations to look through.
		if ( review.getTemplate() == null )
			return null;
		// The first relation whose system passes all the checks wins.
		for ( RemoteSystemReviewTemplateRelation relation : review.getEngine().getRemoteSystemReviewTemplateRelations( 0, review.getTemplate().getId(), null, true ) )
		{
			final RemoteSystem system = review.getEngine().loadEngineObjectById( RemoteSystem.class, relation.getRemoteSystemId() );
			// The system must exist, be active, have its integration on, and have a Jira
			// configuration.
			if ( system != null && system.isActive() && system.isIntegrationEnabled() && system.getJsonConfig() instanceof JiraConfigJson )
				return new Pair<RemoteSystem, String>( system, relation.getDefaultProject() );
		}
		return null;
	}

	/** The projects, issue types and required fields of the review's issue tracker, as its create-meta gives them; null when the review has none. */
	@Override
	public IExternalIssueInfo getRemoteSystemExternalIssueInfo( int reviewId ) throws ServiceException, ServiceRuntimeException
	{
		final Pair<RemoteSystem, String> tracker = externalIssueTracker( reviewFor( reviewId ) );
		// A null answer tells the client the review has no external tracker.
		if ( tracker == null )
			return null;
		final JiraConfigJson config = (JiraConfigJson) tracker.getA().getJsonConfig();
		final ArrayList<String> projects = new ArrayList<String>();
		final HashMap<String, ArrayList<String>> issueTypes = new HashMap<String, ArrayList<String>>();
		final HashMap<String, ArrayList<IExternalIssueFieldInfo>> requiredFields = new HashMap<String, ArrayList<IExternalIssueFieldInfo>>();
		try
		{
			// path returns a missing node when a key is absent, and iterating it yields nothing,
			// so a reply without projects gives empty lists.
			for ( JsonNode project : new JiraService().getCreateMeta( config, config.getProjectList() ).path( "projects" ) )
			{
				// Projects are keyed by their key, and each gets its own list of issue type names.
				final String key = project.path( "key" ).asText();
				projects.add( key );
				issueTypes.put( key, new ArrayList<String>() );
				for ( JsonNode type : project.path( "issuetypes" ) )
				{
					final ArrayList<IExternalIssueFieldInfo> fields = new ArrayList<IExternalIssueFieldInfo>();
					for ( Iterator<Map.Entry<String, JsonNode>> it = type.path( "fields" ).fields(); it.hasNext(); )
					{
						final Map.Entry<String, JsonNode> field = it.next();
						// Only fields marked required are offered. Optional fields are left out.
						if ( field.getValue().path( "required" ).asBoolean() )
							fields.add( externalIssueField( field.getKey(), field.getValue() ) );
					}
					issueTypes.get( key ).add( type.path( "name" ).asText() );
					// Required fields are keyed by project and type name joined with "|", for
					// example "ABC|Bug".
					requiredFields.put( key + "|" + type.path( "name" ).asText(), fields );
				}
			}
		}
		catch ( RemoteSystemIntegrationException e )
		{
			throw new ServiceException( e.getMessage() );
		}
		final RemoteSystem system = tracker.getA();
		// The relation's default project is kept when listed or when nothing is listed; otherwise
		// the first listed project is used. Default "ABC" with projects [X, Y] gives "X".
		return new DMExternalIssueInfo( new DMRemoteSystem( system.getId(), system.getTitle(), system.getType() ),
				projects.contains( tracker.getB() ) || projects.isEmpty() ? tracker.getB() : projects.get( 0 ), projects, issueTypes, requiredFields );
	}

	/** A field of Jira's create-meta: its kind by its schema, with the values it allows. */
	private static DMExternalIssueFieldInfo externalIssueField( String id, JsonNode field )
	{
		final JsonNode schema = field.path( "schema" );
		final String custom = schema.path( "custom" ).asText();
		final ExternalIssueRequiredFieldType kind;
		// The custom schema's suffix decides first, so a custom text area is TEXT_AREA whatever
		// its type.
		if ( custom.endsWith( ":textarea" ) )
			kind = ExternalIssueRequiredFieldType.TEXT_AREA;
		else if ( custom.endsWith( ":url" ) )
			kind = ExternalIssueRequiredFieldType.URL;
		else if ( custom.endsWith( ":radiobuttons" ) )
			kind = ExternalIssueRequiredFieldType.RADIOBUTTON;
		else if ( custom.endsWith( ":multicheckboxes" ) )
			kind = ExternalIssueRequiredFieldType.CHECKBOX;
		else
			switch ( schema.path( "type" ).asText() )
			{
				case "user": kind = ExternalIssueRequiredFieldType.USER_PICKER; break;
				case "number": kind = ExternalIssueRequiredFieldType.NUMBER; break;
				case "date": kind = ExternalIssueRequiredFieldType.DATE; break;
				case "datetime": kind = ExternalIssueRequiredFieldType.DATE_TIME; break;
				case "priority": kind = ExternalIssueRequiredFieldType.PRIORITY; break;
				case "option": kind = ExternalIssueRequiredFieldType.SINGLE_OPTION; break;
				case "array":
					// For arrays the item type decides: "option" gives MULTI_OPTION, "string"
					// gives STRING_ARRAY, and anything else gives OBJECT_ARRAY.
					kind = "option".equals( schema.path( "items" ).asText() ) ? ExternalIssueRequiredFieldType.MULTI_OPTION
						: "string".equals( schema.path( "items" ).asText() ) ? ExternalIssueRequiredFieldType.STRING_ARRAY
						: ExternalIssueRequiredFieldType.OBJECT_ARRAY;
					break;
				// Any other or missing type, such as a plain string, is entered as a text field.
				default: kind = ExternalIssueRequiredFieldType.TEXT_FIELD;
			}
		final ArrayList<DMExternalIssueFieldAllowedValueInfo> allowed = new ArrayList<DMExternalIssueFieldAllowedValueInfo>();
		// A missing allowedValues node yields an empty list.
		for ( JsonNode value : field.path( "allowedValues" ) )
			allowed.add( new DMExternalIssueFieldAllowedValueInfo( value.path( "id" ).asText(), value.has( "value" ) ? value.path( "value" ).asText() : value.path( "name" ).asText() ) );
		// A field without a name shows its id instead.
		return new DMExternalIssueFieldInfo( id, field.path( "name" ).asText( id ), kind, allowed );
	}

	/** Creates the issue in the review's issue tracker, when the user may take part in the review; the result is its key. */
	@Override
	public String createExternalDefect( ExternalIssueData issue ) throws ServiceException, ServiceRuntimeException
	{
		final Review review = reviewFor( issue.getReviewId() );
		mayParticipate( review );
		final Pair<RemoteSystem, String> tracker = externalIssueTracker( review );
		// The id the client sends must be that of the review's tracker, so the client cannot pick
		// another remote system.
		if ( tracker == null || tracker.getA().getId() != issue.getRemoteSystemId() )
			throw new ServiceException( "Review #" + review.getId() + " creates no issues in the remote system with ID " + issue.getRemoteSystemId() + "." );
		final Map<String, Object> fields = new LinkedHashMap<String, Object>();
		// The project and issue type are wrapped in objects keyed by "key" and "name".
		fields.put( "project", Collections.singletonMap( "key", issue.getProject() ) );
		fields.put( "issuetype", Collections.singletonMap( "name", issue.getIssueType() ) );
		fields.put( "summary", issue.getSummary() );
		fields.put( "description", issue.getDescription() );
		// Required fields are optional in the request. A missing list sends only the four base
		// fields.
		if ( issue.getRequiredFields() != null )
			for ( IExternalIssueRequiredFieldData field : issue.getRequiredFields() )
				fields.put( field.getFieldId(), jiraFieldValue( field.getFieldType(), field.getValue() ) );
		try
		{
			// The answer is the key the tracker returns for the new issue. Integration failures
			// become ServiceException.
			return new JiraService().createIssue( (JiraConfigJson) tracker.getA().getJsonConfig(), fields );
		}
		catch ( RemoteSystemIntegrationException e )
		{
			throw new ServiceException( e.getMessage() );
		}
	}

	/** The value entered for a field of the kind, as Jira takes it. */
	private static Object jiraFieldValue( ExternalIssueRequiredFieldType kind, Object value )
	{
		switch ( kind )
		{
			// Users are referenced by name and priorities by id.
			case USER_PICKER: return Collections.singletonMap( "name", value );
			case PRIORITY: return Collections.singletonMap( "id", value );
			// Single options and radio buttons are both referenced by their value.
			case SINGLE_OPTION:
			case RADIOBUTTON: return Collections.singletonMap( "value", value );
			// The value must be a Date. It is formatted in the server's default time zone; a value
			// of another type fails and reaches the client as ServiceRuntimeException.
			case DATE: return new SimpleDateFormat( "yyyy-MM-dd" ).format( (Date) value );
			// Date-times carry milliseconds and a numeric zone offset.
			case DATE_TIME: return new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss.SSSZ" ).format( (Date) value );
			case MULTI_OPTION:
			case CHECKBOX:
			case OBJECT_ARRAY:
				// The value must be a list. Each item is wrapped, so ["a","b"] as MULTI_OPTION
				// becomes [{value:a}, {value:b}].
				final List<Object> items = new ArrayList<Object>();
				for ( Object item : (List<?>) value )
					items.add( Collections.singletonMap( kind == ExternalIssueRequiredFieldType.OBJECT_ARRAY ? "name" : "value", item ) );
				return items;
			// Text, number, URL and string-array values go to the tracker unchanged.
			default: return value;
		}
	}

	/**
	 * Creates a task in the project of the legacy Jira integration for each participant (by user
	 * id) of the review, naming the review and the participant, when the user may take part in the
	 * review; the result holds the links of the tasks, in the order of the users.
	 */
	@Override
	public String[] createJiraTicket( int reviewId, String projectKey, int[] userIds ) throws ServiceException, ServiceRuntimeException
	{
		final Review review = reviewFor( reviewId );
		mayParticipate( review );
		// A null configuration and a switched-off legacy integration are refused alike.
		final JiraConfigJson config = new JiraService().checkConfiguration( review.getEngine() );
		if ( config == null || !RemoteSystemToken.JIRA_LEGACY.isIntegrationEnabled( review.getEngine().getSystemGlobals() ) )
			throw new ServiceException( "The Jira integration is not configured." );
		// Links parallel userIds, so the client can match each link to a user by position.
		final String[] links = new String[userIds.length];
		for ( int i = 0; i < userIds.length; i++ )
		{
			Assignment participant = null;
			// When a user holds several assignments, the last one found supplies the role in the
			// description.
			for ( Assignment assignment : review.getAllAssignments() )
				if ( assignment.getUser() != null && assignment.getUser().getId() == userIds[i] )
					participant = assignment;
			// An id that is not a participant stops the loop. Tasks already created for earlier
			// ids stay created.
			if ( participant == null )
				throw new ServiceException( "User with ID " + userIds[i] + " is not a participant of Review #" + reviewId + "." );
			final String name = participant.getUser().getDisplayName();
			final Map<String, Object> fields = new LinkedHashMap<String, Object>();
			fields.put( "project", Collections.singletonMap( "key", projectKey ) );
			fields.put( "issuetype", Collections.singletonMap( "name", "Task" ) );
			// The summary names the review number, its title in quotes, and the participant.
			fields.put( "summary", "Review #" + reviewId + " \"" + review.getTitle() + "\": " + name );
			fields.put( "description", name + " takes part in Review #" + reviewId + " \"" + review.getTitle() + "\" as "
					+ participant.getRole().getDisplayName() + ": " + CollabReusable.getUrl( "go?page=ReviewDisplay&reviewid=" + reviewId ) );
			try
			{
				// The created key is turned into the task's browsable link.
				links[i] = JiraService.getIssueUrl( config, new JiraService().createIssue( config, fields ) );
			}
			catch ( RemoteSystemIntegrationException e )
			{
				throw new ServiceException( e.getMessage() );
			}
		}
		return links;
	}

	/** The operations of the service API for the user of the call. */
	private CollabJSON7001 operations()
	{
		// Built like collab(), bound to the request's engine and the current user.
		return new CollabJSON7001( CollabReusable.getEngine( getThreadLocalRequest() ), CollabReusable.getCurrentUser() );
	}

	/** The review, when the user may see it. */
	private Review reviewFor( int reviewId )
	{
		// The 7001 getReview fails for a review the user may not see, so later checks can assume
		// visibility.
		return operations().getReview( reviewId, CollabReusable.getCurrentUser() );
	}

	/** The review, when the user may change it (Review.whyIsNotAllowedToModify). */
	private Review reviewToModify( int reviewId )
	{
		final Review review = reviewFor( reviewId );
		// Visibility is checked first, then the modify check with the review's own reason.
		refuse( review.whyIsNotAllowedToModify( CollabReusable.getCurrentUser() ) );
		return review;
	}

	/** Refuses the call with the reason, when there is one. */
	private static void refuse( String whyNot )
	{
		// A null reason means the action is allowed.
		if ( whyNot != null )
			throw new ServiceException( whyNot );
	}

	@Override
	public ArrayList<IReviewTemplate> getTemplateList( String groupGuid, int reviewId ) throws ServiceException, ServiceRuntimeException
	{
		final com.welvitro.ccollab.datamodel.User user = CollabReusable.getCurrentUser();
		final Engine engine = CollabReusable.getEngine( getThreadLocalRequest() );
		final GroupDescription group = groupGuid == null ? null : engine.groupByGuid( groupGuid );
		// An edition with a single workflow offers only the default template. A group limited to
		// chosen templates offers those; otherwise the user's template list is offered.
		final List<ReviewTemplate> templates = !Product.getFeatures().supportsMultipleWorkflows()
			? Collections.singletonList( engine.reviewTemplateGetDefault() )
			: group != null && !group.isAllTemplates() ? group.getEnabledTemplates() : engine.getReviewTemplatesList( user );
		final ArrayList<IReviewTemplate> result = new ArrayList<IReviewTemplate>();
		for ( ReviewTemplate template : templates )
			result.add( ServerDMFactory.newReviewTemplate( user, template, template.equals( user.getDefaultTemplate() ), 0 ) );
		return result;
	}

	/** The argument names follow the client's call and Engine.copyReview (the interface names them otherwise). */
	@Override
	public Integer doCopyReview( int reviewId, int ownerId, String title, boolean copyParticipants, boolean copyCustomFields,
			boolean copyParticipantCustomFields, boolean copyMaterials, boolean copyRemoteSystemLinks, boolean copySubscriptions )
			throws ServiceException, ServiceRuntimeException
	{
		final Review review = reviewFor( reviewId );
		// The review is resolved first, so only a review the user may see can be copied. The flags
		// pass straight to the engine.
		return review.getEngine().copyReview( review.getId(), ownerId, title, copyParticipants, copyCustomFields,
				copyParticipantCustomFields, copyMaterials, copyRemoteSystemLinks, copySubscriptions );
	}

	/** The review summary with its materials, which the page merges into its copy (a full copy; the update token is not compared). */
	@Override
	public DMUnversionedReviewSummary getReviewSummary( int reviewId, HashMap<String, ScmConsolidationMethod> consolidationMethods,
			float changelistTableCharWidth, String updateToken, boolean active ) throws ServiceException, ServiceRuntimeException
	{
		final Review review = reviewFor( reviewId );
		// Only an active page records the user's activity on the review.
		if ( active )
			Workflow.registerUserActivity( CollabReusable.getCurrentUser(), review, "Web Client" );
		final ReviewSummaryServerUnversionedDMFactory factory =
				new ReviewSummaryServerUnversionedDMFactory( review, CollabReusable.getCurrentUser(), consolidationMethods );
		// The summary is built first, and the materials are built by the same factory and attached
		// to it.
		final DMUnversionedReviewSummary summary = factory.build();
		// Materials come without edit mode here.
		summary.setFiles( factory.buildMaterials( changelistTableCharWidth, false ) );
		return summary;
	}

	@Override
	public DMUnversionedReviewSummary getReviewSummaryEverythingButFiles( int reviewId, float changelistTableCharWidth )
			throws ServiceException, ServiceRuntimeException
	{
		final Review review = reviewFor( reviewId );
		// The page opens the review: it becomes the user's latest, as the header's recent reviews list it
		Workflow.registerUserActivity( CollabReusable.getCurrentUser(), review, "Web Client" );
		// No consolidation methods are passed for this summary.
		return new ReviewSummaryServerUnversionedDMFactory( review, CollabReusable.getCurrentUser(), null ).build();
	}

	@Override
	public DMUnversionedReviewMaterials getReviewMaterials( int reviewId, float changelistTableCharWidth )
			throws ServiceException, ServiceRuntimeException
	{
		return getReviewMaterials( reviewId, changelistTableCharWidth, false, null );
	}

	@Override
	public DMUnversionedReviewMaterials getReviewMaterials( int reviewId, float changelistTableCharWidth, boolean editMode,
			HashMap<String, ScmConsolidationMethod> consolidationMethods ) throws ServiceException, ServiceRuntimeException
	{
		// The review is resolved for visibility, then only the materials are built, with the given
		// edit mode.
		return new ReviewSummaryServerUnversionedDMFactory( reviewFor( reviewId ), CollabReusable.getCurrentUser(), consolidationMethods )
				.buildMaterials( changelistTableCharWidth, editMode );
	}

	@Override
	public ArrayList<Integer> getReviewSummaryFileVersions( int reviewId ) throws ServiceException, ServiceRuntimeException
	{
		final ArrayList<Integer> ids = new ArrayList<Integer>();
		// The ids of the review's most recent version of each file.
		for ( Version version : reviewFor( reviewId ).getMostRecentVersions() )
			ids.add( version.getId() );
		return ids;
	}

	/** The names of the review's group, template and access, as the copy dialog shows them. */
	@Override
	public HashMap<String, String> getReviewGeneralInfo( int reviewId ) throws ServiceException, ServiceRuntimeException
	{
		final Review review = reviewFor( reviewId );
		final HashMap<String, String> info = new HashMap<String, String>();
		// A missing group or template shows as "" rather than null.
		info.put( "GROUP_NAME", review.getGroup() == null ? "" : review.getGroup().getTitle() );
		info.put( "TEMPLATE_NAME", review.getTemplate() == null ? "" : review.getTemplate().getName() );
		info.put( "RESTRICT_ACCESS", review.getReviewAccess().getDisplayName() );
		return info;
	}

	@Override
	public void setReviewTitle( int reviewId, String title ) throws ServiceException, ServiceRuntimeException
	{
		// The title is changed only after the modify check.
		reviewToModify( reviewId ).setTitle( title );
	}

	@Override
	public void setReviewTemplate( int reviewId, int templateId ) throws ServiceException, ServiceRuntimeException
	{
		final Review review = reviewToModify( reviewId );
		// A completed review keeps its template even when the user may modify it.
		if ( review.getPhase() == Phase.COMPLETED )
			throw new ServiceException( "Could not modify template to a review after it has been completed." );
		final ReviewTemplate template = review.getEngine().reviewTemplateById( templateId );
		if ( template == null )
			throw new ServiceException( "There is no review template with id " + templateId + "." );
		// The user is passed along with the template.
		review.setTemplate( template, CollabReusable.getCurrentUser() );
	}

	@Override
	public void setReviewGroup( int reviewId, String groupGuid ) throws ServiceException, ServiceRuntimeException
	{
		final Review review = reviewToModify( reviewId );
		final GroupDescription group = groupGuid == null ? null : review.getEngine().groupByGuid( groupGuid );
		// A null guid clears the group. An unknown guid is refused rather than treated as
		// clearing.
		if ( groupGuid != null && group == null )
			throw new ServiceException( "Group not found with GUID " + groupGuid );
		// Here group is null only when the client asked to clear it.
		review.setGroup( group );
	}

	@Override
	public void setReviewAccess( int reviewId, ReviewAccess reviewAccess ) throws ServiceException, ServiceRuntimeException
	{
		final Review review = reviewToModify( reviewId );
		// Only the access policies the server allows for single reviews can be set.
		if ( !review.getEngine().getSystemGlobals().getAllowedReviewSpecificAccess().contains( reviewAccess ) )
			throw new ServiceException( "Cannot set access policy: " + reviewAccess.getDisplayName() );
		review.setReviewAccess( reviewAccess );
	}

	/** Gives the review its own upload restriction (none given: the system's), when the user created it or administers the server. */
	@Override
	public void setReviewRestrictUpload( int reviewId, Boolean restrictUpload ) throws ServiceException, ServiceRuntimeException
	{
		final Review review = reviewToModify( reviewId );
		if ( !Product.getFeatures().canRestrictUploadToReviewContent() )
			throw new ServiceException( "This edition does not restrict uploads to reviews." );
		// Administrators and the review's creator pass. Other users who may modify the review are
		// still refused.
		if ( !CollabReusable.getCurrentUser().isAdministrator() && !CollabReusable.getCurrentUser().equals( review.getCreator() ) )
			throw new ServiceException( "Only the creator of " + review.getDisplayText( false ) + " may change who can upload to it." );
		// Null restores the system-wide setting current at this moment.
		review.setUploadRestricted( restrictUpload != null ? restrictUpload : review.getEngine().getSystemGlobals().getReviewUploadRestricted() );
	}

	@Override
	public void setReviewDeadLine( int reviewId, Date deadline ) throws ServiceException, ServiceRuntimeException
	{
		final Review review = reviewToModify( reviewId );
		// Deadlines must be enabled server-wide before any review gets one.
		if ( !review.getEngine().getSystemGlobals().getDeadlinesSupported() )
			throw new ServiceException( "Review deadlines are not enabled,  please reset the default review deadline to a non-zero value to enable them! " );
		review.setDeadline( deadline );
	}

	@Override
	public void setReviewCustomField( int reviewId, CustomField customField ) throws ServiceException, ServiceRuntimeException
	{
		final Review review = reviewToModify( reviewId );
		if ( !Product.getFeatures().supportsReviewCustomFields() )
			throw new ServiceException( "This product edition does not support review custom fields." );
		// The client names the field by key. It is stored under the field's title below.
		final MetaDataDescription field = review.getUserDefinedFields().getField( customField.getKey() );
		if ( field == null )
			throw new ServiceException( "There is no review custom field '" + customField.getKey() + "'." );
		// A null value is sent as an empty list, so the field is emptied.
		Workflow.updateReviewCustomFields( CollabReusable.getCurrentUser(), review, Collections.singletonMap( field.getTitle(),
				Collab7001DMConverter.convert( field, customField.getValue() == null ? new ArrayList<String>() : customField.getValue(), true ) ) );
	}

	/** Deletes a review in planning, when the user may cancel it. */
	@Override
	public void deleteReview( int reviewId ) throws ServiceException, ServiceRuntimeException
	{
		final Review review = reviewFor( reviewId );
		// Only a review in planning can be deleted, and the phase is checked before permissions.
		if ( review.getPhase() != Phase.PLANNING )
			throw new ServiceException( "Reviews can only be deleted if they're still in the planning phase. (" + review.getDisplayText( true )
					+ " is in the " + review.getPhase().getName() + " phase)" );
		// Deleting needs the same permission as cancelling.
		refuse( review.whyIsNotAllowedToCancelReview( CollabReusable.getCurrentUser() ) );
		// Triggers run before the delete, while the review still exists.
		TriggerFactory.getTriggers().reviewDeleted( review );
		review.delete();
	}

	@Override
	public void cancelReview( int reviewId ) throws ServiceException, ServiceRuntimeException
	{
		// Cancel, uncancel, reject and reopen run the 7001 operations' own checks and steps.
		operations().cancelReview( reviewId );
	}

	@Override
	public void uncancelReview( int reviewId ) throws ServiceException, ServiceRuntimeException
	{
		operations().uncancelReview( reviewId );
	}

	@Override
	public void rejectReview( int reviewId, String reason ) throws ServiceException, ServiceRuntimeException
	{
		operations().rejectReview( reviewId, reason );
	}

	@Override
	public void reopenReview( int reviewId ) throws ServiceException, ServiceRuntimeException
	{
		operations().reopenReview( reviewId );
	}

	@Override
	public void startAnnotatingPhase( int reviewId ) throws ServiceException, ServiceRuntimeException
	{
		final Review review = reviewFor( reviewId );
		// The annotating check is the only one made before the phase change.
		refuse( review.whyIsNotAllowedToAnnotateReview( CollabReusable.getCurrentUser() ) );
		Workflow.changeReviewPhase( CollabReusable.getCurrentUser(), review, Phase.ANNOTATING );
	}

	/** Finishes planning (or annotating), else the user's part of the phase; the review's phase code. */
	@Override
	public Integer finishReviewPhase( int reviewId, ActivityTypeSpec until ) throws ServiceException, ServiceRuntimeException
	{
		final Review review = reviewFor( reviewId );
		// Before inspection (planning or annotating) finishing means ending planning and needs the
		// modify permission. Later it ends the user's own part, checked on the user's assignment.
		if ( review.getPhase().isPreInspection() )
		{
			refuse( review.whyIsNotAllowedToModify( CollabReusable.getCurrentUser() ) );
			Workflow.finishPlanningPhase( CollabReusable.getCurrentUser(), review );
		}
		else
		{
			// The assignment may be null for a non-participant. Workflow's reason check then
			// decides.
			final Assignment assignment = review.getAssignmentForUser( CollabReusable.getCurrentUser() );
			refuse( Workflow.whyIsNotAllowedToFinishReview( assignment ) );
			Workflow.finishReview( assignment, activityType( until ) );
		}
		// The review is read again, so the phase code is the one after the change.
		return reviewFor( reviewId ).getPhase().getDbCode();
	}

	@Override
	public Integer waitReview( int reviewId, ActivityTypeSpec until ) throws ServiceException, ServiceRuntimeException
	{
		final Review review = reviewFor( reviewId );
		final Assignment assignment = review.getAssignmentForUser( CollabReusable.getCurrentUser() );
		// Waiting is checked and done on the user's assignment, as finishing is.
		refuse( Workflow.whyIsNotAllowedToWaitForResponse( assignment ) );
		Workflow.waitForResponse( assignment, activityType( until ) );
		return reviewFor( reviewId ).getPhase().getDbCode();
	}

	/** What the service API's activity names (none: any activity). */
	private static ActivityType activityType( ActivityTypeSpec until )
	{
		// Keeps the first letter and lowercases the rest of the spec's name, so a constant FOO
		// becomes Foo. A name with no matching ActivityType makes valueOf throw.
		return until == null ? ActivityType.Any
			: ActivityType.valueOf( until.name().charAt( 0 ) + until.name().substring( 1 ).toLowerCase( Locale.ROOT ) );
	}

	@Override
	public void signReview( int reviewId, String login, String password ) throws ServiceException, ServiceRuntimeException
	{
		operations().signReview( reviewId, login, password );
	}

	@Override
	public void declineReviewSignOff( int reviewId, String login, String password ) throws ServiceException, ServiceRuntimeException
	{
		operations().declineReviewSignOff( reviewId, login, password );
	}

	/** The review pools of groups whose members may take part in the review, in their tree. */
	@Override
	public GroupsList getGroupsList( int reviewId ) throws ServiceException, ServiceRuntimeException
	{
		final Review review = reviewFor( reviewId );
		// Only groups that may take part in this review are kept.
		return groupsList( review, group -> review.isAllowedToParticipate( group ) );
	}

	/** The active groups a review can be associated with (and the review's own), in their tree. */
	@Override
	public GroupsList getGroupsListForReviewSummary( int reviewId ) throws ServiceException, ServiceRuntimeException
	{
		final Review review = reviewFor( reviewId );
		// Active groups that are not reporting-only pass. The review's own group passes whatever
		// its state, so it can still be shown selected.
		return groupsList( review, group -> group.isActive() && !group.isReportingOnly() || group.equals( review.getGroup() ) );
	}

	/** The groups that the predicate includes, in their tree (Collab7001.buildGroupsList), as the service API lists them. */
	private GroupsList groupsList( Review review, com.google.common.base.Predicate<GroupDescription> include )
	{
		final com.welvitro.ccollab.datamodel.client.unversioned.GroupsList tree =
				operations().buildGroupsList( new HashSet<GroupDescription>( review.getEngine().groupsFind() ), include, true );
		final ArrayList<Group> groups = new ArrayList<Group>();
		for ( IGroup node : tree.getNodes() )
		{
			final Group group = new Group();
			group.setGuid( node.getGuid() );
			group.setTitle( node.getTitle() );
			group.setDescription( node.getDescription() );
			group.setAssociableWithReviews( node.isAssociableWithReviews() );
			group.setReviewPool( node.isReviewPool() );
			group.setActive( node.isActive() );
			group.setSyncedFromRemoteSystem( node.isSyncedFromRemoteSystem() );
			// The level is the node's depth in the tree, which the client uses to indent it.
			group.setLevel( tree.getLevel( node ) );
			groups.add( group );
		}
		final GroupsList list = new GroupsList();
		list.setGroups( groups );
		return list;
	}

	@Override
	public Set<String> getGroupEmails( Set<String> groupGuids ) throws ServiceException, ServiceRuntimeException
	{
		final Engine engine = CollabReusable.getEngine( getThreadLocalRequest() );
		final Set<String> emails = new HashSet<String>();
		// The result is a set, so an address shared by several groups or members appears once.
		for ( String guid : groupGuids )
		{
			final GroupDescription group = engine.groupByGuid( guid );
			// Unknown guids are skipped, and so are members without an email.
			if ( group != null )
				for ( com.welvitro.ccollab.datamodel.User member : engine.usersByGroup( group ) )
					if ( member.getEmail() != null && !member.getEmail().isEmpty() )
						emails.add( member.getEmail() );
		}
		return emails;
	}

	// -------- participants

	/** The review's role with the system name. */
	private static Role role( Review review, String roleSystemName )
	{
		// Role system names are matched ignoring case.
		for ( Role role : review.getPossibleRoles() )
			if ( role.getSystemName().equalsIgnoreCase( roleSystemName ) )
				return role;
		// An unknown role name is refused, with the review named in the message.
		throw new ServiceException( "The role " + roleSystemName + " is not one of " + review.getDisplayText( false ) + "." );
	}

	/** The review, when the user may change its participants (Review.whyIsNotAllowedToModifyParticipants). */
	private Review reviewToModifyParticipants( int reviewId )
	{
		final Review review = reviewFor( reviewId );
		refuse( review.whyIsNotAllowedToModifyParticipants( CollabReusable.getCurrentUser() ) );
		return review;
	}

	private static com.welvitro.ccollab.datamodel.User participant( Review review, int userId )
	{
		// Any existing user is accepted. Whether the user is in the review is checked by each
		// caller.
		final com.welvitro.ccollab.datamodel.User user = review.getEngine().loadEngineObjectById( com.welvitro.ccollab.datamodel.User.class, userId );
		if ( user == null )
			throw new ServiceException( "There is no user with id " + userId + "." );
		return user;
	}

	@Override
	public void participantAssign( int reviewId, int userId, String roleSystemName ) throws ServiceException, ServiceRuntimeException
	{
		final Review review = reviewToModifyParticipants( reviewId );
		final com.welvitro.ccollab.datamodel.User user = participant( review, userId );
		// The user must be allowed to take part before being added.
		if ( !review.isAllowedToParticipate( user ) )
			throw new ServiceException( user.getDisplayName() + " is not allowed to take part in " + review.getDisplayText( false ) + "." );
		// The whole assignment list is read, extended and written back, so existing assignments
		// are kept.
		final List<Review.AssignmentInfo> infos = review.getUserAssignmentInfos();
		infos.add( new Review.AssignmentInfo( user, role( review, roleSystemName ) ) );
		// setAssignments receives the complete list, so every change goes through one call.
		review.setAssignments( CollabReusable.getCurrentUser(), infos );
	}

	@Override
	public void participantChangeRole( int reviewId, int userId, String roleSystemName ) throws ServiceException, ServiceRuntimeException
	{
		final Review review = reviewToModifyParticipants( reviewId );
		final com.welvitro.ccollab.datamodel.User user = participant( review, userId );
		final List<Review.AssignmentInfo> infos = review.getUserAssignmentInfos();
		// Every assignment of the user takes the new role. A user not assigned leaves the list
		// unchanged but it is still written back.
		for ( Review.AssignmentInfo info : infos )
			if ( info.user.equals( user ) )
				info.role = role( review, roleSystemName );
		review.setAssignments( CollabReusable.getCurrentUser(), infos );
	}

	@Override
	public void participantChangeRole( int reviewId, String poolGuid, String oldRoleSystemName, String newRoleSystemName )
			throws ServiceException, ServiceRuntimeException
	{
		final Review review = reviewToModifyParticipants( reviewId );
		final List<Review.PoolAssignmentInfo> infos = review.getUnassignedReviewPoolAssignmentInfos();
		final Review.PoolAssignmentInfo old = poolInfo( review, infos, poolGuid, oldRoleSystemName );
		// The replacement keeps the old assignment's position in the list.
		infos.set( infos.indexOf( old ), new Review.PoolAssignmentInfo( old.pool, role( review, newRoleSystemName ) ) );
		review.setPoolAssignments( CollabReusable.getCurrentUser(), infos );
	}

	/** The untaken review pool assignment of the group in the role, among the infos. */
	private static Review.PoolAssignmentInfo poolInfo( Review review, List<Review.PoolAssignmentInfo> infos, String poolGuid, String roleSystemName )
	{
		final Role role = role( review, roleSystemName );
		for ( Review.PoolAssignmentInfo info : infos )
			if ( info.pool.getGuid().equals( poolGuid ) && info.role.equals( role ) )
				return info;
		throw new ServiceException( "There is no review pool assignment of the group " + poolGuid + " as " + role.getDisplayName() + " in "
				+ review.getDisplayText( false ) + "." );
	}

	/** Takes the user out of the review, unless that leaves fewer participants in the user's role than it needs (Role.getMinimumRequiredInReview). */
	@Override
	public void participantRemove( int reviewId, int userId ) throws ServiceException, ServiceRuntimeException
	{
		final Review review = reviewToModifyParticipants( reviewId );
		final com.welvitro.ccollab.datamodel.User user = participant( review, userId );
		final List<Review.AssignmentInfo> infos = review.getUserAssignmentInfos();
		Role role = null;
		for ( Review.AssignmentInfo info : infos )
			if ( info.user.equals( user ) )
				role = info.role;
		// A null role means the user holds no assignment. removeIf drops every assignment the user
		// holds.
		if ( role == null || !infos.removeIf( info -> info.user.equals( user ) ) )
			throw new ServiceException( "User " + user.getLogin() + " is not assigned to Review #" + review.getId() );
		int left = 0;
		// Counts who is left in the removed user's role.
		for ( Review.AssignmentInfo info : infos )
			left += info.role.equals( role ) ? 1 : 0;
		final int min = role.getMinimumRequiredInReview();
		// Example: minimum 2 reviewers, two present, one removed. One is left, so the message
		// reports "at least 2 Reviewers. Currently have 2", counting the count before removal.
		if ( left < min )
			throw new ServiceException( "Must have at least " + min + " " + role.getDisplayName() + ( min != 1 ? "s" : "" ) + ".  Currently have "
					+ ( left + 1 ) + "." );
		review.setAssignments( CollabReusable.getCurrentUser(), infos );
	}

	@Override
	public void participantSetCustomField( int reviewId, int userId, CustomField customField ) throws ServiceException, ServiceRuntimeException
	{
		final Review review = reviewFor( reviewId );
		// Participant fields need both the edition's support and a template that defines them.
		if ( !Product.getFeatures().supportsParticipantCustomFields() || review.getTemplate() == null )
			throw new ServiceException( "This review has no participant custom fields." );
		// The template's participant field definitions for this review are used.
		final MetaDataDescription field = review.getTemplate().getUserDefinedParticipantFields( review ).getField( customField.getKey() );
		if ( field == null )
			throw new ServiceException( "There is no participant custom field '" + customField.getKey() + "'." );
		try
		{
			Workflow.saveParticipantCustomField( review, participant( review, userId ), CollabReusable.getCurrentUser(), field.getTitle(),
					Collab7001DMConverter.convert( field, customField.getValue() == null ? new ArrayList<String>() : customField.getValue(), true ) );
		}
		catch ( IllegalStateException e )
		{
			throw new ServiceException( e.getMessage() );
		}
	}

	@Override
	public void createReviewPoolAssignment( int reviewId, String poolGuid, String roleSystemName ) throws ServiceException, ServiceRuntimeException
	{
		final Review review = reviewToModifyParticipants( reviewId );
		// Creating a review pool assignment needs this permission on top of permission to modify
		// participants.
		refuse( review.whyIsNotAllowedToCreateReviewPoolAssignment( CollabReusable.getCurrentUser() ) );
		final GroupDescription pool = review.getEngine().groupByGuid( poolGuid );
		// The group must be one allowed to take part in the review as a pool.
		if ( !review.isAllowedToParticipate( pool ) )
			throw new ServiceException( "The group " + poolGuid + " may not take part in " + review.getDisplayText( false ) + " as a review pool." );
		final List<Review.PoolAssignmentInfo> infos = review.getUnassignedReviewPoolAssignmentInfos();
		infos.add( new Review.PoolAssignmentInfo( pool, role( review, roleSystemName ) ) );
		review.setPoolAssignments( CollabReusable.getCurrentUser(), infos );
	}

	@Override
	public void removeReviewPoolAssignment( int reviewId, String poolGuid, String roleSystemName ) throws ServiceException, ServiceRuntimeException
	{
		final Review review = reviewToModifyParticipants( reviewId );
		final List<Review.PoolAssignmentInfo> infos = review.getUnassignedReviewPoolAssignmentInfos();
		infos.remove( poolInfo( review, infos, poolGuid, roleSystemName ) );
		review.setPoolAssignments( CollabReusable.getCurrentUser(), infos );
	}

	/** The user, a member of the group, takes its untaken review pool assignment in the role. */
	@Override
	public void takeReviewPoolAssignment( int reviewId, String poolGuid, String roleSystemName ) throws ServiceException, ServiceRuntimeException
	{
		final com.welvitro.ccollab.datamodel.User user = CollabReusable.getCurrentUser();
		final Review review = reviewFor( reviewId );
		// Looks only among pool assignments nobody has taken yet, matching group guid and role,
		// the role ignoring case.
		for ( Assignment assignment : review.getUnassignedReviewPoolAssignments() )
			if ( assignment.getPoolGroup().getGuid().equals( poolGuid ) && assignment.getRole().getSystemName().equalsIgnoreCase( roleSystemName ) )
			{
				// Only members of the pool's group may take it.
				if ( !review.getEngine().groupsByUser( user ).contains( assignment.getPoolGroup() ) )
					throw new ServiceException( "Only members of " + assignment.getPoolGroup().getTitle() + " can take this Review Pool selection." );
				Workflow.takeReviewPoolAssignment( user, assignment );
				return;
			}
		// No match is reported as already taken, including when no such pool assignment ever
		// existed.
		throw new ServiceException( "This Review Pool selection has already been taken." );
	}

	@Override
	public void reviewParticipantPoke( int reviewId, int userId ) throws ServiceException, ServiceRuntimeException
	{
		// A single user is poked through the list call, with no pools.
		reviewParticipantsPoke( reviewId, new ArrayList<Integer>( Collections.singletonList( userId ) ), new ArrayList<String>() );
	}

	@Override
	public void pokeReviewPoolParticipant( int reviewId, String poolGuid ) throws ServiceException, ServiceRuntimeException
	{
		// A single pool is poked through the list call, with no users.
		reviewParticipantsPoke( reviewId, new ArrayList<Integer>(), new ArrayList<String>( Collections.singletonList( poolGuid ) ) );
	}

	/** Reminds the participants (users by id, untaken review pools by group) of the review, when the user may poke each. */
	@Override
	public void reviewParticipantsPoke( int reviewId, ArrayList<Integer> userIds, ArrayList<String> poolGuids )
			throws ServiceException, ServiceRuntimeException
	{
		final com.welvitro.ccollab.datamodel.User user = CollabReusable.getCurrentUser();
		final List<Assignment> toPoke = new ArrayList<Assignment>();
		// User assignments match by user id. Assignments without a user are pool assignments and
		// match by their group's guid.
		for ( Assignment assignment : reviewFor( reviewId ).getAllAssignments() )
			if ( assignment.getUser() != null ? userIds.contains( assignment.getUser().getId() )
				: poolGuids.contains( assignment.getPoolGroup().getGuid() ) )
			{
				// Every matched assignment is checked before any poke, so one refusal pokes
				// nobody.
				refuse( assignment.whyIsNotAllowedToBePokedBy( user ) );
				toPoke.add( assignment );
			}
		// Each assignment is poked by the current user.
		for ( Assignment assignment : toPoke )
			assignment.poke( user );
	}

	/** At most this many users come as the possible participants of one search. */
	private static final int MAX_POSSIBLE_PARTICIPANTS = 100;

	/**
	 * The users (of the group, when one is given) whose name or login holds the filter, the active
	 * review pools, and the users the current user recently had in reviews of the template, by
	 * role (argument names as the client calls it).
	 */
	@Override
	public AddParticipantsData getAddParticipantsData( int templateId, String userFilter, String groupGuid )
			throws ServiceException, ServiceRuntimeException
	{
		final Engine engine = CollabReusable.getEngine( getThreadLocalRequest() );
		final GroupDescription group = groupGuid == null ? null : engine.groupByGuid( groupGuid );
		// Asks for one row more than the limit, so it can tell whether the search had more
		// matches.
		final Object[][] rows = engine.getParticipantDropdownData( userFilter, group, MAX_POSSIBLE_PARTICIPANTS + 1 );
		final ArrayList<IUser> users = new ArrayList<IUser>();
		// Only the first MAX_POSSIBLE_PARTICIPANTS rows become users. The first cell of each row
		// is the user's id.
		for ( int i = 0; i < rows.length && i < MAX_POSSIBLE_PARTICIPANTS; i++ )
			users.add( ServerDMFactory.newUser( engine.loadEngineObjectById( com.welvitro.ccollab.datamodel.User.class, (Integer) rows[i][0] ) ) );
		final HashMap<String, ArrayList<IUser>> recent = new HashMap<String, ArrayList<IUser>>();
		// Recent assignments are grouped by role system name, each with its list of users.
		for ( Pair<Role, com.welvitro.ccollab.datamodel.User> assignment : engine.assignmentsRecent( 13, CollabReusable.getCurrentUser(),
				engine.reviewTemplateById( templateId ), group ) )
			recent.computeIfAbsent( assignment.getA().getSystemName(), name -> new ArrayList<IUser>() )
					.add( ServerDMFactory.newUser( assignment.getB() ) );
		// The truncation flag is true exactly when the extra row came back. Only active review
		// pools are listed.
		return new AddParticipantsData( users, rows.length > MAX_POSSIBLE_PARTICIPANTS,
				operations().buildGroupsList( new HashSet<GroupDescription>( engine.groupsFind() ), pool -> pool.isActive() && pool.isReviewPool(), true ),
				false, new DMRecentParticipants( recent ) );
	}

	/** Makes the subscribers of the review (to its files, its authors or its template) its participants, when the user may change them. */
	@Override
	public void addParticipantFromFileSubscriptions( int reviewId ) throws ServiceException, ServiceRuntimeException
	{
		final Review review = reviewToModifyParticipants( reviewId );
		review.getEngine().assignSubscribers( review, CollabReusable.getCurrentUser() );
	}

	/** The title and message of a calendar invitation to a meeting about the review, from the user with the id. */
	@Override
	public Pair<String, String> getICalTitleAndMessage( int reviewId, int userId ) throws ServiceException, ServiceRuntimeException
	{
		final Review review = reviewFor( reviewId );
		// Both texts name the review, and the message links to its page in the web client.
		return new Pair<String, String>( "Review meeting: " + review.getDisplayText( false ), participant( review, userId ).getDisplayName()
				+ " invites you to a meeting about " + review.getDisplayText( false ) + ": " + CollabReusable.getUrl( "ui#review:id=" + review.getId() ) );
	}

	/**
	 * Mails a calendar invitation (an iCalendar request) from the user with the id to the users
	 * with the ids and the addresses: the meeting's title, place, start and end as the invitation
	 * dialog writes them ("Mon 12/14/2026 10:30 AM"; a whole day: only the days count) and the
	 * message (argument names as the client calls it).
	 */
	@Override
	public void sendICal( int reviewId, int userId, String title, String location, String startDate, String endDate, boolean allDay,
			Set<Integer> userIds, Set<String> emails, String message ) throws ServiceException, ServiceRuntimeException
	{
		final Review review = reviewFor( reviewId );
		final com.welvitro.ccollab.datamodel.User organizer = participant( review, userId );
		// Parses the dialog's format: weekday, month/day/year and 12-hour time with AM/PM, with US
		// names, in the server's time zone.
		final java.text.SimpleDateFormat dialog = new java.text.SimpleDateFormat( "EEE MM/dd/yyyy hh:mm a", Locale.US );
		final java.text.SimpleDateFormat stamp = new java.text.SimpleDateFormat( "yyyyMMdd'T'HHmmss'Z'", Locale.ROOT );
		// The stamp format writes UTC with a literal Z, as iCalendar's date-times in UTC are
		// written.
		stamp.setTimeZone( java.util.TimeZone.getTimeZone( "UTC" ) );
		// A whole-day event writes only the dates. These are formatted in the server's default
		// zone.
		final java.text.SimpleDateFormat ics = allDay ? new java.text.SimpleDateFormat( "yyyyMMdd", Locale.ROOT ) : stamp;
		final Date start;
		Date end;
		try
		{
			// A value the dialog format cannot read is refused with the parser's message.
			start = dialog.parse( startDate );
			end = dialog.parse( endDate );
		}
		catch ( java.text.ParseException e )
		{
			throw new ServiceException( "The meeting's start or end could not be read: " + e.getMessage() );
		}
		// A date end in iCalendar is exclusive, so the end moves one day later. Start and end on
		// the same day give an event lasting that one day.
		if ( allDay )
			end = new Date( end.getTime() + 86400000L );
		// Typed addresses come first, then each user's email. The set drops duplicates and keeps
		// the order.
		final Set<String> to = new java.util.LinkedHashSet<String>( emails );
		for ( Integer id : userIds )
			to.add( participant( review, id ).getEmail() );
		// The date-only value type is only declared for whole-day events.
		final String value = allDay ? ";VALUE=DATE:" : ":";
		// Lines end with CRLF as iCalendar requires. Each invitation gets a new UID, and the
		// organizer is the user with the given id, not necessarily the caller.
		final String calendar = "BEGIN:VCALENDAR\r\nPRODID:-//" + Product.getFeatures().getName() + "//Review//EN\r\nVERSION:2.0\r\nMETHOD:REQUEST\r\n"
				+ "BEGIN:VEVENT\r\nUID:" + com.welvitro.utils.Hashing.getGuid() + "\r\nDTSTAMP:" + stamp.format( new Date() )
				+ "\r\nDTSTART" + value + ics.format( start ) + "\r\nDTEND" + value + ics.format( end ) + "\r\nSUMMARY:" + icsText( title )
				+ "\r\nLOCATION:" + icsText( location ) + "\r\nDESCRIPTION:" + icsText( message ) + "\r\nORGANIZER;CN=" + icsText( organizer.getDisplayName() )
				+ ":MAILTO:" + organizer.getEmail() + "\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n";
		try
		{
			// Mailed from the server's default sender address under the organizer's name. A
			// MessagingException becomes a ServiceException.
			Mailer.sendEmail( Mailer.createEmailBean( review.getEngine(), review.getEngine().getSystemGlobals().getDefaultFromAddress(),
					organizer.getDisplayName(), to.toArray( new String[0] ), null, null, null, title, calendar, true ) );
		}
		catch ( javax.mail.MessagingException e )
		{
			throw new ServiceException( "The invitation could not be sent: " + e.getMessage() );
		}
	}

	/** The text as an iCalendar value writes it. */
	private static String icsText( String text )
	{
		// Backslashes are escaped first so the later escapes are not doubled. "a,b;c" becomes
		// "a\,b\;c". Carriage returns are dropped and line feeds become \n. Null becomes "".
		return text == null ? "" : text.replace( "\\", "\\\\" ).replace( ";", "\\;" ).replace( ",", "\\," ).replace( "\r", "" ).replace( "\n", "\\n" );
	}

	// -------- remote systems

	/** The work item systems with their integration on. */
	@Override
	public ArrayList<IRemoteSystem> getWorkItemRemoteSystems() throws ServiceException, ServiceRuntimeException
	{
		final ArrayList<IRemoteSystem> systems = new ArrayList<IRemoteSystem>();
		// Only work item systems are asked for, and systems with their integration off are
		// skipped.
		for ( RemoteSystem system : CollabReusable.getEngine( getThreadLocalRequest() ).remoteSystemsFind( 1000, null, null, RemoteSystemType.WORKITEM.name() ) )
			if ( system.isIntegrationEnabled() )
				systems.add( new DMRemoteSystem( system.getId(), system.getTitle(), system.getType() ) );
		return systems;
	}

	/** The review's link to a remote item, when the user may take part in its review. */
	private RemoteSystemReviewRelation remoteSystemItem( int remoteSystemItemId )
	{
		// The relation is loaded by id through its data class and cast to the relation type.
		final RemoteSystemReviewRelation item = (RemoteSystemReviewRelation) CollabReusable.getEngine( getThreadLocalRequest() )
				.loadById( RemoteSystemReviewRelationData.class, remoteSystemItemId );
		if ( item == null )
			throw new ServiceException( String.format( "Remote system item with ID %d does not exist.", remoteSystemItemId ) );
		// The user must be allowed to take part in the review the link belongs to.
		mayParticipate( item.getReview() );
		return item;
	}

	private static void mayParticipate( Review review )
	{
		// Refusal names the user by display name and the review by number.
		if ( !review.isAllowedToParticipate( CollabReusable.getCurrentUser() ) )
			throw new ServiceException( "User " + CollabReusable.getCurrentUser().getDisplayName() + " is not allowed to participate in Review #"
					+ review.getId() );
	}

	@Override
	public void remoteSystemItemAdd( int reviewId, int userId, int remoteSystemId, String itemKey ) throws ServiceException, ServiceRuntimeException
	{
		final Review review = reviewFor( reviewId );
		mayParticipate( review );
		// A null or empty key is refused before the remote system is contacted.
		if ( itemKey == null || itemKey.isEmpty() )
			throw new ServiceException( "Reference was not provided." );
		try
		{
			// Integration failures from the engine reach the client as ServiceException with their
			// message.
			review.getEngine().addRemoteSystemLink( review, remoteSystemId, itemKey );
		}
		catch ( RemoteSystemIntegrationException e )
		{
			throw new ServiceException( e.getMessage() );
		}
	}

	@Override
	public void remoteSystemItemRemove( int reviewId, int userId, int remoteSystemItemId ) throws ServiceException, ServiceRuntimeException
	{
		final RemoteSystemReviewRelation item = remoteSystemItem( remoteSystemItemId );
		// A review in a terminal phase keeps its links.
		if ( item.getReview().getPhase().isTerminal() )
			throw new ServiceException( String.format( "Cannot remove remote system with ID %d, because review '%s' is already completed.",
					remoteSystemItemId, item.getReview().getTitle() ) );
		try
		{
			// Only after the checks is the link removed, through the review's engine.
			item.getReview().getEngine().removeRemoteSystemLink( remoteSystemItemId );
		}
		catch ( RemoteSystemIntegrationException e )
		{
			throw new ServiceException( e.getMessage() );
		}
	}

	@Override
	public void remoteSystemItemRefresh( int remoteSystemItemId ) throws ServiceException, ServiceRuntimeException
	{
		final RemoteSystemReviewRelation item = remoteSystemItem( remoteSystemItemId );
		try
		{
			// Refreshing the link needs the same participation check as removing it, but no phase
			// check.
			item.getReview().getEngine().refreshRemoteSystemLink( remoteSystemItemId );
		}
		catch ( RemoteSystemIntegrationException e )
		{
			throw new ServiceException( e.getMessage() );
		}
	}

	/**
	 * What completing the review means for the pull requests it holds, as their hosts say (see
	 * PullRequestProcessor.pullRequestInfo).
	 */
	@Override
	public IPullRequestInfo getPullRequestInfoForMerge( int reviewId ) throws ServiceException, ServiceRuntimeException
	{
		// The flag asks for the merge view of the pull requests.
		return PullRequestProcessor.pullRequestInfo( reviewFor( reviewId ), true );
	}

	/** What closing the review means for the pull requests it holds (see getPullRequestInfoForMerge). */
	@Override
	public IPullRequestInfo getPullRequestInfoForClose( int reviewId ) throws ServiceException, ServiceRuntimeException
	{
		// The flag asks for the close view, the counterpart of getPullRequestInfoForMerge.
		return PullRequestProcessor.pullRequestInfo( reviewFor( reviewId ), false );
	}

	// -------- checklists

	/** The checklist of the review's template, when the user may change the review's checklists. */
	private Checklist templateChecklist( Review review, int checklistId )
	{
		// The permission check comes before the checklist lookup, so a refused user learns nothing
		// about the id.
		refuse( review.whyIsNotAllowedToModifyChecklist( CollabReusable.getCurrentUser() ) );
		final Checklist checklist = review.getEngine().checklistById( checklistId );
		// The checklist must exist and belong to the review's template. A review without a
		// template has none.
		if ( checklist == null || review.getTemplate() == null || !review.getTemplate().getChecklists().contains( checklist ) )
			throw new ServiceException( "Checklist with id '" + checklistId + "' does not exist in review " + review.getId() );
		return checklist;
	}

	@Override
	public void addReviewChecklist( int reviewId, int templateChecklistId ) throws ServiceException, ServiceRuntimeException
	{
		final Review review = reviewFor( reviewId );
		review.addChecklist( templateChecklist( review, templateChecklistId ), CollabReusable.getCurrentUser() );
	}

	@Override
	public void removeReviewChecklist( int reviewId, Integer checklistId ) throws ServiceException, ServiceRuntimeException
	{
		final Review review = reviewFor( reviewId );
		review.removeChecklist( templateChecklist( review, checklistId ), CollabReusable.getCurrentUser() );
	}

	/** The item of the review's checklists, when the user may change them (Review.whyIsNotAllowedToModifyChecklist). */
	private com.welvitro.ccollab.datamodel.ReviewChecklistItem checklistItem( Review review, int checklistItemId )
	{
		refuse( review.whyIsNotAllowedToModifyChecklist( CollabReusable.getCurrentUser() ) );
		// A null argument asks for all the review's checklist items, which are searched by id.
		for ( com.welvitro.ccollab.datamodel.ReviewChecklistItem item : review.getChecklistItems( null ) )
			if ( item.getId() == checklistItemId )
				return item;
		throw new ServiceException( "There is no checklist item with id " + checklistItemId + " in " + review.getDisplayText( false ) + "." );
	}

	@Override
	public void setChecklistItemStatus( int reviewId, int checklistItemId, boolean status ) throws ServiceException, ServiceRuntimeException
	{
		final Review review = reviewFor( reviewId );
		// The item lookup also checks that the user may change the checklists.
		Workflow.changeChecklistItemStatus( review, CollabReusable.getCurrentUser(), checklistItem( review, checklistItemId ), status );
	}

	@Override
	public void reviewChecklistItemSetCustomField( int reviewId, int checklistItemId, CustomField customField )
			throws ServiceException, ServiceRuntimeException
	{
		// The item is found through checklistItem, so visibility and checklist permission are
		// checked first.
		final MetaDataObject values = checklistItem( reviewFor( reviewId ), checklistItemId ).getChecklistItemCustomFields();
		final MetaDataDescription field = values.getField( customField.getKey() );
		if ( field == null )
			throw new ServiceException( "There is no checklist item custom field '" + customField.getKey() + "'." );
		// Stored under the field's title, with a null value sent as an empty list to clear it.
		values.setObject( field.getTitle(),
				Collab7001DMConverter.convert( field, customField.getValue() == null ? new ArrayList<String>() : customField.getValue(), true ) );
	}

	// -------- materials

	/** What startFileUpload leaves in the session for each changelist it starts (read by VersionContentUploadServlet). */
	public static class SaveChangelistRequest implements java.io.Serializable
	{
		private static final long serialVersionUID = 1L;

		/** The review the files go to. */
		public final int reviewId;

		/**
		 * Only startFileUpload in this package creates it.
		 */
		SaveChangelistRequest( int reviewId )
		{
			this.reviewId = reviewId;
		}
	}

	/**
	 * Starts an upload of the files at the paths to the review: a changelist of its own with an
	 * empty version of each (a change of the review's file at the path, else an added file), whose
	 * contents come to versionupload; the changelist's id and the version id of each path.
	 */
	@Override
	public Pair<Integer, HashMap<String, Integer>> startFileUpload( int reviewId, ArrayList<String> paths )
			throws ServiceException, ServiceRuntimeException
	{
		final com.welvitro.ccollab.datamodel.User user = CollabReusable.getCurrentUser();
		final Review review = reviewFor( reviewId );
		// Refused with ReviewUploadPermissionException, not a plain ServiceException, so the
		// client can tell an upload refusal apart.
		final String whyNot = review.getNoChangelistAttachMessage( user, null );
		if ( whyNot != null )
			throw new ReviewUploadPermissionException( whyNot );
		final Engine engine = review.getEngine();
		// A changelist without version control, dated now, under the uploader's login, with an
		// empty comment.
		final Changelist changelist = engine.changelistCreate( null, engine.scmNone(), null, new Date(), user.getLogin(), "", null );
		// Saved before the versions are created, so they can reference its id.
		changelist.save( true );
		final HashMap<String, Integer> versionIds = new HashMap<String, Integer>();
		for ( String path : paths )
		{
			// A path the review already holds a version of becomes MODIFIED; a new path becomes
			// ADDED.
			final boolean known = LocalFileVersion.findPreviousFileVersion( review, path ) != null;
			// Each version starts without content, which the upload servlet fills later. Paths
			// repeated in the list map to the version created last.
			versionIds.put( path, engine.versionCreateWithMd5( changelist.getId(), 0, path, path, null, known ? ChangeType.MODIFIED : ChangeType.ADDED,
					FileSource.LOCAL, null ).getId() );
		}
		// The session attribute marks this upload. endFileUpload and removeVersion accept the
		// changelist only from the same session and only for the same review.
		getThreadLocalRequest().getSession().setAttribute( "save-request-" + changelist.getId(), new SaveChangelistRequest( reviewId ) );
		return new Pair<Integer, HashMap<String, Integer>>( changelist.getId(), versionIds );
	}

	/** Finishes the upload that startFileUpload started: its changelist joins the review's materials. */
	@Override
	public void endFileUpload( int reviewId, int changelistId ) throws ServiceException, ServiceRuntimeException
	{
		final javax.servlet.http.HttpSession session = getThreadLocalRequest().getSession();
		// The attribute left by startFileUpload ties the changelist to its review.
		final SaveChangelistRequest request = (SaveChangelistRequest) session.getAttribute( "save-request-" + changelistId );
		// No attribute, or one for another review, is refused the same way.
		if ( request == null || request.reviewId != reviewId )
			throw new ServiceException( "There is no upload of changelist " + changelistId + " to review " + reviewId + "." );
		final Review review = reviewFor( reviewId );
		// The changelist is attached only now, once its contents have arrived.
		refuse( review.addChangelist( review.getEngine().loadEngineObjectById( Changelist.class, changelistId ), CollabReusable.getCurrentUser(), false,
				false, true, true ) );
		// Removed only after the attach succeeded, so a refused attach leaves the upload open.
		session.removeAttribute( "save-request-" + changelistId );
	}

	/** Takes changelists without conversations out of the review's materials, when the user may change the review. */
	@Override
	public void removeChangelists( int reviewId, Set<Integer> changelistIds ) throws ServiceException, ServiceRuntimeException
	{
		final Review review = reviewToModify( reviewId );
		// Version ids that carry a comment or a defect.
		final Set<Integer> discussed = new HashSet<Integer>();
		for ( com.welvitro.ccollab.datamodel.Comment comment : review.getComments() )
			discussed.add( comment.getVersionId() );
		for ( com.welvitro.ccollab.datamodel.Defect defect : review.getDefects() )
			discussed.add( defect.getVersionId() );
		// Changelists not in the review are ignored.
		for ( Changelist changelist : review.getChangelists() )
			if ( changelistIds.contains( changelist.getId() ) )
			{
				// A changelist with a discussed version throws. Changelists earlier in the loop
				// have already been unlinked.
				for ( Version version : changelist.getVersions() )
					if ( discussed.contains( version.getId() ) )
						throw new ServiceException( "The changelist " + changelist.getFormattedIdentifier() + " has conversations; it stays in the review." );
				// Unlinking removes the changelist from the review; the changelist itself is not
				// deleted here.
				review.getEngine().reviewChangelistUnlink( review, changelist );
			}
	}

	/** Deletes the version whose content did not come, of an upload that startFileUpload started (argument order as the client calls it). */
	@Override
	public void removeVersion( int reviewId, int changelistId, Integer versionId ) throws ServiceException, ServiceRuntimeException
	{
		// Only a version of an upload started in this session for this review can be deleted.
		final SaveChangelistRequest request = (SaveChangelistRequest) getThreadLocalRequest().getSession().getAttribute( "save-request-" + changelistId );
		if ( request == null || request.reviewId != reviewId )
			throw new ServiceException( "There is no upload of changelist " + changelistId + " to review " + reviewId + "." );
		final Engine engine = CollabReusable.getEngine( getThreadLocalRequest() );
		final Version version = engine.loadEngineObjectById( Version.class, versionId );
		// The version must belong to that changelist.
		if ( version == null || version.getChangelist().getId() != changelistId )
			throw new ServiceException( "The version " + versionId + " is not one of changelist " + changelistId + "." );
		// Deleted through the engine once both checks pass.
		engine.versionDelete( version );
	}

	/**
	 * Makes the versions the review's hidden ones (those the user checked in the materials' edit
	 * mode), when the user may hide files; a warning names ids that are none of the review's
	 * versions (they are left out).
	 */
	@Override
	public String hideVersions( Set<Integer> versionIds, int reviewId ) throws ServiceException, ServiceRuntimeException
	{
		final Review review = reviewFor( reviewId );
		// Hiding files has its own permission, checked by the materials' factory.
		refuse( ReviewSummaryServerUnversionedDMFactory.whyNotAllowedToHideFiles( review, CollabReusable.getCurrentUser() ) );
		final Set<Integer> known = new HashSet<Integer>();
		for ( Version version : review.getAllVersions() )
			known.add( version.getId() );
		// Example: ids {1, 2, 9} on a review whose versions include 1 and 2. Versions 1 and 2 are
		// hidden, and the warning names [9].
		final Set<Integer> unknown = new HashSet<Integer>( versionIds );
		unknown.removeAll( known );
		// Only ids of the review's versions are passed to the engine.
		final Set<Integer> hidden = new HashSet<Integer>( versionIds );
		hidden.retainAll( known );
		// The engine receives the complete set the client checked.
		review.getEngine().reviewHiddenVersionsSet( review, hidden );
		// Null means every id was one of the review's versions.
		return unknown.isEmpty() ? null : "These versions are not files of " + review.getDisplayText( false ) + " and were not hidden: " + unknown;
	}

	/** Adds the address to the review's materials, when the user may add to them (Review.getNoChangelistAttachMessage). */
	@Override
	public void uploadURL( int reviewId, String url ) throws ServiceException, ServiceRuntimeException
	{
		final Review review = reviewFor( reviewId );
		// Attaching a URL needs the same permission as attaching files.
		refuse( review.getNoChangelistAttachMessage( CollabReusable.getCurrentUser(), null ) );
		try
		{
			// Workflow signals a refused URL with IllegalStateException, which reaches the client
			// as ServiceException.
			Workflow.addURLs( CollabReusable.getCurrentUser(), review, Collections.singletonList( url ), null );
		}
		catch ( IllegalStateException e )
		{
			throw new ServiceException( e.getMessage() );
		}
	}

	/** Annotates the version of the review's file, when the user may change the review. */
	@Override
	public void setAnnotation( int reviewId, int versionId, String annotation ) throws ServiceException, ServiceRuntimeException
	{
		final Review review = reviewToModify( reviewId );
		// The version must be one of the review's.
		final Version version = review.getVersion( versionId );
		if ( version == null )
			throw new ServiceException( "Version #" + versionId + " not found in Review: " + review.getDisplayText( true ) );
		// The annotation text is stored as given.
		Workflow.annotateVersion( review, CollabReusable.getCurrentUser(), version, annotation );
	}

	/**
	 * Adds the checked-in changelists with the ids (commits, revisions; in systems that have them,
	 * pending changes) of the server's version control configuration to the review's materials,
	 * each file with its content in the changelist compared with its previous version in the
	 * system, when the user may add to them (as startFileUpload). A server no configuration's
	 * patterns map is mapped to this configuration.
	 */
	@Override
	public void uploadCheckedInChangelists( int reviewId, int scmConfigId, ArrayList<String> changelists )
			throws ServiceException, ServiceRuntimeException
	{
		final com.welvitro.ccollab.datamodel.User user = CollabReusable.getCurrentUser();
		final Review review = reviewFor( reviewId );
		final String whyNot = review.getNoChangelistAttachMessage( user, null );
		if ( whyNot != null )
			throw new ReviewUploadPermissionException( whyNot );
		final Engine engine = review.getEngine();
		final ScmConfig config = engine.loadEngineObjectById( ScmConfig.class, scmConfigId );
		// The configuration must exist and allow attaching changelists from the server.
		if ( config == null || !config.isAllowAttachFromServer() )
			throw new ServiceException( "There is no version control configuration " + scmConfigId + " to attach changelists from." );
		// One monitor serves every version control call, so no progress is reported.
		final NullProgressMonitor monitor = new NullProgressMonitor();
		try
		{
			// The client is built from the configuration's options with an asker that never
			// prompts, so the call cannot wait on a user.
			final IScmClientConfiguration client = ScmUtils.requireScm( config.getScmSystem(),
					ServerScmRegistry.getServerScmImplementation( config.getScmSystem() ).createScmOptions( config ), NullAskUser.INSTANCE, monitor );
			for ( String id : changelists )
			{
				final IScmChangelist atomicChange = client.getChangelist( id, monitor );
				final com.welvitro.ccollab.datamodel.Scm scm = engine.scmByAtomicChange( atomicChange );
				// A version control record without a configuration is tied to the one used here
				// and saved.
				if ( scm.getScmConfig() == null )
				{
					scm.setScmConfig( config );
					scm.save( true );
				}
				// a pending change has no commit info yet: it is the uploader's, as of now
				final IScmCommitInfo info = atomicChange.getCommitInfo();
				// Without commit info the changelist is dated now, owned by the uploader, and
				// commented with its log lines joined by newlines.
				final Changelist changelist = engine.changelistCreate( atomicChange.getId(), scm, null, info == null ? new Date() : info.getDate(),
						info == null ? user.getLogin() : info.getAuthor(), info == null ? StringUtils.join( atomicChange.getChangelistLog(), "\n" ) : info.getComment(),
						null );
				// The base changelist is created lazily, at most once per changelist, for previous
				// versions the review lacks.
				Changelist base = null;
				for ( IScmVersion scmVersion : atomicChange.getVersions( monitor ) )
				{
					// The previous version is asked for once and used both for the change type and
					// for the comparison below.
					final IScmVersion before = scmVersion.getPreviousVersion( monitor );
					// The review already holding a version at this path also makes the change
					// MODIFIED.
					final boolean known = LocalFileVersion.findPreviousFileVersion( review, scmVersion.getScmPath() ) != null;
					// A deleted file is DELETED. A file with a previous version, or known to the
					// review, is MODIFIED. Anything else is ADDED.
					final Version version = engine.versionCreateWithMd5( changelist.getId(), null, scmVersion.getScmPath(), null, scmVersion.getScmVersionName(),
							scmVersion.isDeleted() ? ChangeType.DELETED : before != null || known ? ChangeType.MODIFIED : ChangeType.ADDED, FileSource.CHECKEDIN, null );
					// A deleted file's content is empty bytes, so the version still has content.
					version.setContent( scmVersion.isDeleted() ? new byte[0] : scmVersion.getContent( monitor ) );
					// A file with no previous version is compared with nothing.
					if ( before == null )
						continue;
					// the file before the change: the review's version of it when it holds that one, else a version of a base changelist
					Version previous = null;
					// The review's own copy is preferred when path and version name both match. Of
					// several matches, the last one wins.
					for ( Version held : review.getAllVersionsWithPrevious() )
						if ( held.getFilePath().equals( before.getScmPath() ) && before.getScmVersionName().equals( held.getScmVersion() ) )
							previous = held;
					// When the review lacks that version, a base version is made with the content
					// from version control.
					if ( previous == null )
					{
						// The base is dated now, with no author, and its comment names the
						// changelist's comment.
						if ( base == null )
							base = engine.changelistCreate( null, scm, null, new Date(), null, "Base of: " + changelist.getComment(), null );
						// Base versions are always MODIFIED.
						previous = engine.versionCreateWithMd5( base.getId(), null, before.getScmPath(), null, before.getScmVersionName(), ChangeType.MODIFIED,
								FileSource.CHECKEDIN, null );
						previous.setContent( before.getContent( monitor ) );
					}
					// The new version is compared with the chosen previous version.
					version.setPreviousVersion( previous );
				}
				// The commit info flag tells addChangelist whether this is a committed change. A
				// refusal stops the loop, and changelists added earlier stay added.
				refuse( review.addChangelist( changelist, user, info != null, false, true, true ) );
			}
		}
		catch ( ScmConfigurationException | ScmCommunicationException e )
		{
			// Failures of version control are reported with the configuration's title.
			throw new ServiceException( "Could not get the changelists from " + config.getTitle() + ": " + e.getMessage() );
		}
	}

	// Review file, diffs, conversations

	@Override
	public DMUnversionedReviewFile getReviewFile( int reviewId, int versionId, ILocator initialLocator, boolean promote, boolean fromCommentLocationLinks,
			boolean overlayMode ) throws ServiceException
	{
		final com.welvitro.ccollab.datamodel.User user = CollabReusable.getCurrentUser();
		// The file shows in the user's default display mode with no update token and no options.
		return reviewFile( reviewId, versionId, promote, null, initialLocator, null, user.getDefaultVersionPreference() );
	}

	@Override
	public DMUnversionedReviewFile getReviewFileRefresh( int reviewId, int versionId, String updateToken, boolean active,
			DMDiffViewerOptions diffViewerOptions, DiffViewerDisplayMode displayMode ) throws ServiceException
	{
		final com.welvitro.ccollab.datamodel.User user = CollabReusable.getCurrentUser();
		// A null display mode falls back to the user's default.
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
		final com.welvitro.ccollab.datamodel.User user = CollabReusable.getCurrentUser();
		final Review review = engine.loadEngineObjectById( Review.class, reviewId );
		// A missing review gets its own exception type, thrown before the visibility check.
		if ( review == null )
			throw new ReviewDoesNotExistException( "The review " + reviewId + " does not exist." );
		// Called only for its check. It throws when the user may not see the review.
		new CollabJSON7001( engine, user ).getReview( reviewId, user );
		Version version = review.getVersion( versionId );
		// A version that is not the review's gets its own exception type too.
		if ( version == null )
			throw new ReviewFileDoesNotExistException( "The review " + reviewId + " has no file version " + versionId + "." );
		LogicalFileHistory history = review.getCanonicalLogicalFileHistory( version );
		// Promote moves to the latest version of the file's history and recomputes the history for
		// it.
		if ( promote )
		{
			version = history.getCurrent().getRealVersion();
			history = review.getCanonicalLogicalFileHistory( version );
		}
		// Opening a file counts as activity on the review.
		Workflow.registerUserActivity( user, review, "Web UI" );
		final DMReviewFile file = new ReviewFileServerPlainTextCommentsDMFactory( user, review, version, history, null, 0, updateToken, options,
				displayMode ).build();
		// A copy, so the overall conversation can be put first without changing the file's own
		// list.
		final ArrayList<DMConversation> conversations = new ArrayList<DMConversation>( file.getConversations() );
		// The overall conversation is included so its editable comments are marked too.
		conversations.add( 0, file.getDMOverallConversation() );
		for ( DMConversation conversation : conversations )
			for ( ListIterator<DMComment> it = conversation.getComments().listIterator(); it.hasNext(); )
			{
				final DMComment comment = it.next();
				final Comment stored = engine.loadEngineObjectById( Comment.class, comment.getId() );
				// A comment the user may edit is replaced in place by a copy whose editable flag
				// is true. The other comments keep the factory's copy.
				if ( stored != null && Workflow.whyIsNotAllowedToEditComment( user, stored ) == null )
					it.set( new DMComment( comment.getId(), comment.getText(), comment.getType(), comment.getCreator(), comment.getCreationDate(),
							comment.isRead(), comment.isOutdated(), true, comment.getPublishState(), comment.getWhyNotAllowedToRedact() ) );
			}
		// The web client lists each conversation with a place in the version, the version's own overall one once it is started.
		final ArrayList<DMConversation> listed = new ArrayList<DMConversation>();
		// The overall conversation is listed once it has an id. Other conversations are listed
		// when they have a place in this version other than the overall one.
		for ( DMConversation conversation : conversations )
		{
			final ILocator place = conversation.getLocator( version.getId() );
			// A conversation without a locator for this version is left out.
			if ( conversation == file.getDMOverallConversation() ? conversation.getConversationId() != null
					: place != null && place.getType() != LocatorType.OVERALL )
				listed.add( conversation );
		}
		final ArrayList<DMUnversionedContributor> contributors = new ArrayList<DMUnversionedContributor>();
		// Each contributor also gets the email of the user with the same id, or null when no such
		// user exists.
		for ( DMContributor contributor : file.getDMContributors() )
		{
			final com.welvitro.ccollab.datamodel.User person = engine.loadEngineObjectById( com.welvitro.ccollab.datamodel.User.class, contributor.getId() );
			contributors.add( new DMUnversionedContributor( contributor.getId(), contributor.getDisplayName(), contributor.getInitials(),
					person == null ? null : person.getEmail() ) );
		}
		final ArrayList<IUser> participants = new ArrayList<IUser>();
		// Only user assignments are read; pool assignments are left out.
		for ( Assignment assignment : review.getUserAssignments() )
		{
			final DMUser participant = ServerDMFactory.newUser( assignment.getUser() );
			// A user with several roles appears once, by DMUser equality.
			if ( !participants.contains( participant ) )
				participants.add( participant );
		}
		// Null viewer options are replaced by defaults before the file is answered.
		return new DMUnversionedReviewFile( reviewId, updateToken, file.getRefreshInterval(), review.getPhase(), review.getReviewAccess(),
				file.getChangeType(), file.getVersions(), file.getUpstreamVersions(), file.getReviewPathVersionIds(),
				file.getFileChangeInformation(), file.getAutomaticLinks(),
				file.getDiffViewerOptions() == null ? new DMDiffViewerOptions() : file.getDiffViewerOptions(), initialLocator,
				file.getDMOverallConversation(), listed, file.getDefectCustomFields(), file.getReviewOverview(),
				file.getWhyNotAllowedToCreateComment(), file.getWhyNotAllowedToCreateDefect(), file.getWhyNotAllowedToMarkRead(), contributors,
				participants );
	}

	@Override
	public Integer createUserVersionAction( int versionId, int reviewId ) throws ServiceException
	{
		final Engine engine = CollabReusable.getEngine( getThreadLocalRequest() );
		final com.welvitro.ccollab.datamodel.User user = CollabReusable.getCurrentUser();
		// The review is checked for visibility again, and reviewVersion makes sure the version
		// belongs to it.
		return engine.userVersionActionCreate( user, new CollabJSON7001( engine, user ).getReview( reviewId, user ),
				reviewVersion( reviewId, versionId ) );
	}

	/** The version of the review (an uploaded one or one an uploaded one is compared with) that the current user may see. */
	private Version reviewVersion( int reviewId, int versionId )
	{
		final Engine engine = CollabReusable.getEngine( getThreadLocalRequest() );
		final com.welvitro.ccollab.datamodel.User user = CollabReusable.getCurrentUser();
		// Throws when the user may not see the review.
		final Review review = new CollabJSON7001( engine, user ).getReview( reviewId, user );
		final Version version = review.getVersion( versionId );
		// Versions compared with uploaded ones also count, as the method's name says.
		if ( version == null )
			throw new ReviewFileDoesNotExistException( "The review " + reviewId + " has no file version " + versionId + "." );
		return version;
	}

	/** The text diff of the review's versions, the lines compared as the options say. */
	private TextDiffHtml textDiff( int reviewId, int afterVersionId, int beforeVersionId, String charsetName, boolean ignoreWhitespace,
			boolean ignoreCapitalization, boolean ignoreSequenceNumber, boolean syntaxColoring )
	{
		final Version after = reviewVersion( reviewId, afterVersionId );
		final Version before = reviewVersion( reviewId, beforeVersionId );
		// A null or empty name leaves the charset to the diff. An unknown name makes
		// Charset.forName throw.
		final Charset charset = charsetName == null || charsetName.isEmpty() ? null : Charset.forName( charsetName );
		// Highlighting uses the engine's schemas, with the older version as before and the newer
		// as after.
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
		// OVER_UNDER renders the table with one version above the other. Any other orientation
		// renders them side by side.
		final String html = diff.render( TextDiffHtml.table( orientation == DiffOrientation.OVER_UNDER, displayOrder, tabWidth, wrapLines ),
				skipUnchanged, numLinesContext );
		// The line diffs and the rendered HTML come together.
		return new TextDiff<ColoredSafeHtml>( diff.getDiffs(), colored( html, diff ) );
	}

	private static ColoredSafeHtml colored( String html, TextDiffHtml diff )
	{
		// The diff's HTML is marked safe without escaping. Each piece carries the diff's colored
		// flag.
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
		// One HTML piece per context the specs name.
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
		// Renders the given line range of both versions.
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
		// Each side is rendered separately. The display order then decides which side goes left.
		final ColoredSafeHtml after = colored( diff.render( TextDiffHtml.side( true, tabWidth ), skipUnchanged, numLinesContext ), diff );
		final ColoredSafeHtml before = colored( diff.render( TextDiffHtml.side( false, tabWidth ), skipUnchanged, numLinesContext ), diff );
		// The line diffs come with both sides, in display order.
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
		// Both sides are rendered for the same specs, so the lists stay parallel.
		for ( String html : diff.renderContexts( TextDiffHtml.side( true, tabWidth ), contextSpecs, numLinesContext ) )
			after.add( colored( html, diff ) );
		for ( String html : diff.renderContexts( TextDiffHtml.side( false, tabWidth ), contextSpecs, numLinesContext ) )
			before.add( colored( html, diff ) );
		// The display order picks which list is left.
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
		// Both sides are rendered for the same line range.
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
		// Both versions are checked in order, after and then before, each through the visibility
		// check.
		for ( Version version : Arrays.asList( reviewVersion( reviewId, afterVersionId ), reviewVersion( reviewId, beforeVersionId ) ) )
		{
			// A version that is not an image is refused, not answered with false.
			if ( !version.isImage() )
				throw new ServiceException( version.getFilePath() + " is not an image." );
			try ( InputStream content = version.getContentStream() )
			{
				// ImageIO.read gives null when no reader knows the format. A null stream and an
				// unreadable image both answer false.
				if ( content == null || ImageIO.read( content ) == null )
					return false;
			}
			catch ( IOException e )
			{
				// A read error also answers false instead of failing the call.
				return false;
			}
		}
		return true;
	}

	@Override
	public void moveConvoByCommentId( Integer reviewId, Integer versionId, Integer commentId, Location location ) throws ServiceException
	{
		// The comment is only used to find its conversation.
		final Comment comment = CollabReusable.getEngine( getThreadLocalRequest() ).loadEngineObjectById( Comment.class, commentId );
		if ( comment == null )
			throw new ServiceException( "The comment with id " + commentId + " could not be found." );
		// Moving by comment or by defect goes the same way once the conversation is known.
		moveConvo( reviewId, comment.getConversationId(), location );
	}

	@Override
	public void moveConvoByDefectId( Integer reviewId, Integer versionId, Integer defectId, Location location ) throws ServiceException
	{
		final Defect defect = CollabReusable.getEngine( getThreadLocalRequest() ).loadEngineObjectById( Defect.class, defectId );
		if ( defect == null )
			throw new ServiceException( "The defect with id " + defectId + " could not be found." );
		// Like moveConvoByCommentId, but the conversation is found through a defect.
		moveConvo( reviewId, defect.getConversationId(), location );
	}

	/**
	 * Moves the conversation of the review to the location (a pin dropped on a page or an image),
	 * where the server allows moving conversations (SystemGlobals.getAllowMovingComments) and the
	 * review may be written in.
	 */
	private void moveConvo( Integer reviewId, Integer conversationId, Location location )
	{
		final Engine engine = CollabReusable.getEngine( getThreadLocalRequest() );
		final com.welvitro.ccollab.datamodel.User user = CollabReusable.getCurrentUser();
		// The review must be one the user may see.
		final Review review = new CollabJSON7001( engine, user ).getReview( reviewId, user );
		final Conversation conversation = engine.loadEngineObjectById( Conversation.class, conversationId );
		// The conversation must belong to the review named in the call.
		if ( conversation == null || conversation.getReviewId() != review.getId() )
			throw new ServiceException( "The review " + reviewId + " has no conversation " + conversationId + "." );
		// Moving is refused on the whole server when the setting is off.
		if ( !engine.getSystemGlobals().getAllowMovingComments() )
			throw new ServiceException( "Conversations may not be moved on this server." );
		// The review must also be open for writing.
		final String whyNot = Collab7001.whyIsNotAllowedToWriteIn( review );
		if ( whyNot != null )
			throw new ServiceException( whyNot );
		// The location becomes a version and a locator within it.
		final Collab7001DMConverter.LocationData place = Collab7001DMConverter.convert( location, engine );
		// The move is recorded under the current user.
		Workflow.moveConversation( user, review, conversation, place.getVersion(), place.getLocator() );
	}

	/** The workbooks of the review's versions as the spreadsheet provider reads them, compared. */
	private WorkbookDiff workbookDiff( int reviewId, int afterVersionId, int beforeVersionId, Boolean ignoreEmptyCells )
	{
		final Version after = reviewVersion( reviewId, afterVersionId );
		final Version before = reviewVersion( reviewId, beforeVersionId );
		final SpreadsheetProvider spreadsheets = after.getEngine().getSpreadsheetProvider();
		try
		{
			// The older workbook goes first, then the newer one. A null ignoreEmptyCells counts as
			// false.
			return new WorkbookDiff( spreadsheets.loadWorkbook( before ), spreadsheets.loadWorkbook( after ), Boolean.TRUE.equals( ignoreEmptyCells ) );
		}
		catch ( IOException e )
		{
			throw new ServiceException( "The spreadsheet could not be read: " + e.getMessage() );
		}
	}

	@Override
	public IWorkbookDiff getWorkbookDiff( int reviewId, int afterVersionId, int beforeVersionId ) throws ServiceException
	{
		// Empty cells count here.
		return workbookDiff( reviewId, afterVersionId, beforeVersionId, false ).getWorkbookDiff();
	}

	/** The sheet of the version shown (versionId: the newer or the older one) compared with the other version's sheet. */
	@Override
	public IWorksheetDiff getWorksheetDiff( int reviewId, int afterVersionId, int beforeVersionId, int versionId, String sheetName,
			boolean ignoreEmptyCells, boolean evaluateFormulas ) throws ServiceException
	{
		// A versionId equal to afterVersionId picks the newer version's sheet; any other value
		// picks the older one.
		return workbookDiff( reviewId, afterVersionId, beforeVersionId, ignoreEmptyCells ).getWorksheetDiff( sheetName, versionId == afterVersionId );
	}

	/** The sheet (none named: the first of each version) of the newer version and of the older one. */
	@Override
	public Pair<IWorksheetDiff, IWorksheetDiff> getWorksheetDiffs( int reviewId, int afterVersionId, int beforeVersionId, String sheetName,
			Boolean ignoreEmptyCells, Boolean evaluateFormulas ) throws ServiceException
	{
		final WorkbookDiff diff = workbookDiff( reviewId, afterVersionId, beforeVersionId, ignoreEmptyCells );
		// The newer version's sheet first, then the older one's.
		return new Pair<IWorksheetDiff, IWorksheetDiff>( diff.getWorksheetDiff( sheetName, true ), diff.getWorksheetDiff( sheetName, false ) );
	}

	@Override
	public QualifiedLocator findNextWorkbookDiff( int reviewId, int afterVersionId, int beforeVersionId, Boolean ignoreEmptyCells,
			Boolean evaluateFormulas, QualifiedLocator relativeTo, QualifiedLocator bound, boolean forward ) throws ServiceException
	{
		// The differences are taken as seen from the newer version.
		return QualifiedLocator.getNext( workbookDiff( reviewId, afterVersionId, beforeVersionId, ignoreEmptyCells ).getDifferences( afterVersionId ),
				relativeTo, bound, forward );
	}

	/** The location as the 7001 operations take it: the conversation when one is given, else the location itself. */
	private static Location place( Location location, Integer conversationId )
	{
		// Without a conversation the location itself is used.
		if ( conversationId == null )
			return location;
		// A conversation id replaces the location, so a reply goes to that conversation.
		final ConversationLocation conversation = new ConversationLocation();
		conversation.setConversationID( conversationId );
		return conversation;
	}

	@Override
	public void createComment( int reviewId, String text ) throws ServiceException
	{
		// A comment on the whole review.
		collab().createComment( reviewId, text );
	}

	@Override
	public void createCommentAt( Location location, String text, Integer conversationId ) throws ServiceException
	{
		final Collab7001 collab = collab();
		// The conversation, when given, takes precedence over the location.
		final Location place = place( location, conversationId );
		// Each location subtype goes to its own overload. A ReviewLocation falls to the
		// review-level comment. Any other subtype fails the cast.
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
		// a defect's text is plain text (the client shows it escaped), not the HTML of the client's editor
		text = ExtendedSafeHtmlUtils.removeFormatWithSpecSymbols( text );
		final Collab7001 collab = collab();
		// As for comments, a given conversation replaces the location.
		final Location place = place( location, conversationId );
		// Dispatch follows createCommentAt. A ReviewLocation here has its own defect overload.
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
		// Accepting dispatches by location like comments do.
		final Collab7001 collab = collab();
		final Location place = place( location, conversationId );
		// A ReviewLocation falls to accepting the whole review.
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
		final com.welvitro.ccollab.datamodel.User user = CollabReusable.getCurrentUser();
		// A missing comment is refused before the review is looked at.
		final Comment comment = engine.loadEngineObjectById( Comment.class, commentId );
		if ( comment == null )
			throw new ServiceException( "The comment with id " + commentId + " could not be found." );
		// Called only for its check that the user may see the comment's review.
		new CollabJSON7001( engine, user ).getReview( comment.getReviewId(), user );
		// Workflow's rule for editing also governs deleting.
		final String whyNot = Workflow.whyIsNotAllowedToEditComment( user, comment );
		if ( whyNot != null )
			throw new ServiceException( whyNot );
		return comment;
	}

	@Override
	public void editComment( Integer commentId, String text ) throws ServiceException
	{
		final Comment comment = editableComment( commentId );
		// The comment's text is replaced through Workflow under the current user.
		Workflow.editComment( CollabReusable.getCurrentUser(), comment, text );
	}

	@Override
	public void deleteComment( int commentId ) throws ServiceException
	{
		// Deleting goes through Workflow after the same checks as editing.
		Workflow.deleteComment( CollabReusable.getCurrentUser(), editableComment( commentId ) );
	}

	@Override
	public void redactComment( int commentId ) throws ServiceException
	{
		// Redaction runs the 7001 operations' own checks.
		collab().redactComment( commentId );
	}

	@Override
	public void updateDefect( int defectId, String text, ArrayList<CustomField> customFields ) throws ServiceException
	{
		// Editor formatting is stripped from the text, as createDefectAt does.
		collab().updateDefect( defectId, ExtendedSafeHtmlUtils.removeFormatWithSpecSymbols( text ), customFields );
	}

	@Override
	public void deleteDefect( int defectId ) throws ServiceException
	{
		// The defect calls below run the 7001 operations' own checks.
		collab().deleteDefect( defectId );
	}

	@Override
	public void markDefectFixed( int defectId ) throws ServiceException
	{
		// Fixing and reopening change only the defect's state through the operations.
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

	/** The web client names the conversation by the id of its first comment. */
	@Override
	public void markConversationRead( int conversationId ) throws ServiceException
	{
		// The client's id is a comment id. It is turned into the comment's conversation, or null
		// when no such comment exists.
		collab().markConversationRead( conversationOfComment( conversationId ) );
	}

	/** The web client names each conversation by the id of its first comment (a listed overall one twice). */
	@Override
	public void markConversationsRead( ArrayList<Integer> conversationIds ) throws ServiceException
	{
		final Collab7001 collab = collab();
		// The sorted set drops duplicates, so [5, 3, 5] marks conversations 3 and then 5, and the
		// overall conversation listed twice is marked once.
		for ( Integer conversationId : new TreeSet<Integer>( conversationIds ) )
			collab.markConversationRead( conversationOfComment( conversationId ) );
	}

	private Integer conversationOfComment( int commentId )
	{
		// Looked up without any visibility check; the marking operation decides.
		final Comment comment = CollabReusable.getEngine( getThreadLocalRequest() ).loadEngineObjectById( Comment.class, commentId );
		// A missing comment yields null.
		return comment == null ? null : comment.getConversationId();
	}

	// Administration

	/** The settings of the full-text search (Oracle Text), as the administrators saved them. */
	@Override
	public SearchSettings getSearchSettings() throws ServiceException, ServiceRuntimeException
	{
		final SystemGlobals globals = administratorsEngine().getSystemGlobals();
		final SearchSettings settings = new SearchSettings();
		// Settings are stored as strings. A missing boolean setting reads false, since
		// parseBoolean(null) is false.
		settings.setUseOracleText( Boolean.parseBoolean( globals.getSearchSetting( "useOracleText" ) ) );
		// A missing enum setting takes the default named here. A stored name that is no constant
		// makes valueOf throw.
		settings.setCtxIndexSyncType( CtxIndexSyncType.valueOf( searchSetting( globals, "syncType", CtxIndexSyncType.MANUAL ) ) );
		settings.setCtxIndexSyncInterval( CtxIndexSyncInterval.valueOf( searchSetting( globals, "syncInterval", CtxIndexSyncInterval.DAILY ) ) );
		// The custom interval is passed through as stored, null when missing.
		settings.setCtxIndexSyncIntervalCustomValue( globals.getSearchSetting( "syncIntervalCustom" ) );
		settings.setShouldSynchronizeCtxIndices( Boolean.parseBoolean( globals.getSearchSetting( "synchronize" ) ) );
		settings.setShouldOptimizeCtxIndices( Boolean.parseBoolean( globals.getSearchSetting( "optimize" ) ) );
		settings.setCtxIndexOptimizeMode( CtxIndexOptimizeMode.valueOf( searchSetting( globals, "optimizeMode", CtxIndexOptimizeMode.FAST ) ) );
		settings.setCtxIndexOptimizeMaxTime( CtxIndexOptimizeMaxTime.valueOf( searchSetting( globals, "optimizeMaxTime", CtxIndexOptimizeMaxTime.UNLIMITED ) ) );
		// The flags are cleared so the settings answer as unchanged.
		settings.resetChangedFlags();
		return settings;
	}

	private static String searchSetting( SystemGlobals globals, String name, Enum<?> defaultValue )
	{
		final String value = globals.getSearchSetting( name );
		// Null means the setting was never stored, and the default's name is used.
		return value == null ? defaultValue.name() : value;
	}

	@Override
	public void applySearchSettings( SearchSettings settings ) throws ServiceException, ServiceRuntimeException
	{
		final SystemGlobals globals = administratorsEngine().getSystemGlobals();
		globals.setSearchSetting( "useOracleText", Boolean.toString( settings.useOracleText() ) );
		// A null enum setting is stored as null, which getSearchSetting later turns into the
		// default.
		globals.setSearchSetting( "syncType", settings.getCtxIndexSyncType() == null ? null : settings.getCtxIndexSyncType().name() );
		globals.setSearchSetting( "syncInterval", settings.getCtxIndexSyncInterval() == null ? null : settings.getCtxIndexSyncInterval().name() );
		// The custom interval is stored as given.
		globals.setSearchSetting( "syncIntervalCustom", settings.getCtxIndexSyncIntervalCustomValue() );
		globals.setSearchSetting( "synchronize", Boolean.toString( settings.shouldSynchronizeCtxIndices() ) );
		globals.setSearchSetting( "optimize", Boolean.toString( settings.shouldOptimizeCtxIndices() ) );
		globals.setSearchSetting( "optimizeMode", settings.getCtxIndexOptimizeMode() == null ? null : settings.getCtxIndexOptimizeMode().name() );
		globals.setSearchSetting( "optimizeMaxTime", settings.getCtxIndexOptimizeMaxTime() == null ? null : settings.getCtxIndexOptimizeMaxTime().name() );
	}

	/** The engine, for a call that only administrators may make. */
	private Engine administratorsEngine()
	{
		// Non-administrators are refused before the engine is touched.
		if ( !CollabReusable.getCurrentUser().isAdministrator() )
			throw new ServiceException( "Only administrators may change the settings of the server." );
		// Returned only after the check passes.
		return engine( getThreadLocalRequest() );
	}

	@Override
	public List<IWebUITheme> enumWebUIThemes() throws ServiceException, ServiceRuntimeException
	{
		// Any logged-in user may list the themes.
		return engine( getThreadLocalRequest() ).getWebUIThemesManager().enumThemes();
	}

	@Override
	public IWebUITheme getWebUITheme() throws ServiceException, ServiceRuntimeException
	{
		// The current user's own theme.
		return CollabReusable.getCurrentUser().getWebUITheme();
	}

	@Override
	public IWebUITheme getDefaultWebUITheme() throws ServiceException, ServiceRuntimeException
	{
		return engine( getThreadLocalRequest() ).getWebUIThemesManager().getDefaultTheme();
	}

	@Override
	public IWebUITheme createWebUITheme( String title, String description, IWebUITheme copyFrom ) throws ServiceException,
			ServiceRuntimeException
	{
		// Creating, saving, deleting and restoring themes all go through administratorsEngine, so
		// only administrators can change them.
		return administratorsEngine().getWebUIThemesManager().createTheme( title, description, copyFrom );
	}

	@Override
	public void saveWebUIThemes( Set<IWebUITheme> themes ) throws ServiceException, ServiceRuntimeException
	{
		// The whole set is handed to the themes manager.
		administratorsEngine().getWebUIThemesManager().saveThemes( themes );
	}

	@Override
	public Boolean deleteWebUITheme( String key ) throws ServiceException, ServiceRuntimeException
	{
		// The answer is what the manager returns for the key.
		return administratorsEngine().getWebUIThemesManager().deleteTheme( key );
	}

	@Override
	public void restoreBuiltInWebUIThemes() throws ServiceException, ServiceRuntimeException
	{
		// Restores the built-in themes through the manager.
		administratorsEngine().getWebUIThemesManager().restoreBuiltInThemes();
	}
}
