package com.welvitro.ccollab.rpc;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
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

import com.google.gwt.user.client.rpc.RpcTokenException;
import com.google.gwt.user.client.rpc.SerializationException;
import com.google.gwt.user.server.rpc.NoXsrfProtect;
import com.google.gwt.user.server.rpc.RPC;
import com.google.gwt.user.server.rpc.RPCRequest;
import com.google.gwt.user.server.rpc.RPCServletUtils;
import com.welvitro.ccollab.AuthTicketFilter;
import com.welvitro.ccollab.CollabException;
import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.CollabUtils;
import com.welvitro.ccollab.auth.UserAuthenticator;
import com.welvitro.ccollab.auth.UserAuthenticators;
import com.welvitro.ccollab.controllers.AdminStarter;
import com.welvitro.ccollab.controllers.PasswordReset;
import com.welvitro.ccollab.datamodel.ActionItem;
import com.welvitro.ccollab.datamodel.BooleanOption;
import com.welvitro.ccollab.datamodel.CollabConfig;
import com.welvitro.ccollab.datamodel.DataModelException;
import com.welvitro.ccollab.datamodel.DatabaseCondition;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.FunFact;
import com.welvitro.ccollab.datamodel.GroupDescription;
import com.welvitro.ccollab.datamodel.IFeatures;
import com.welvitro.ccollab.datamodel.LicenseCode;
import com.welvitro.ccollab.datamodel.LicenseManager;
import com.welvitro.ccollab.datamodel.LicenseUtils;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.SystemGlobals;
import com.welvitro.ccollab.datamodel.Todo;
import com.welvitro.ccollab.datamodel.client.NoLicenseAvailableException;
import com.welvitro.ccollab.datamodel.client.PagedImageDiffZoomLevel;
import com.welvitro.ccollab.datamodel.client.ProductInfo;
import com.welvitro.ccollab.datamodel.client.ReviewAccess;
import com.welvitro.ccollab.datamodel.client.impl.DMClientActionItem;
import com.welvitro.ccollab.datamodel.client.impl.DMLicenseInfo;
import com.welvitro.ccollab.datamodel.client.impl.DMUser;
import com.welvitro.ccollab.datamodel.client.impl.ServerDMFactory;
import com.welvitro.ccollab.datamodel.client.unversioned.ActionItemColumn;
import com.welvitro.ccollab.datamodel.client.unversioned.Cache;
import com.welvitro.ccollab.datamodel.client.unversioned.DatabaseDialectType;
import com.welvitro.ccollab.datamodel.client.unversioned.IDashboardData;
import com.welvitro.ccollab.datamodel.client.unversioned.IFunFactData;
import com.welvitro.ccollab.datamodel.client.unversioned.ILoginData;
import com.welvitro.ccollab.datamodel.client.unversioned.INewsData;
import com.welvitro.ccollab.datamodel.client.unversioned.IScmConfig;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedActionItem;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientSystemGlobals;
import com.welvitro.ccollab.datamodel.client.unversioned.ServerNotInitializedReason;
import com.welvitro.ccollab.datamodel.client.unversioned.UserNotInitializedReason;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.DMDashboardData;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.DMFunFactData;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.DMLoginData;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.DMNewsData;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.DMSelfUser;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.DMUnversionedClientSystemGlobals;
import com.welvitro.ccollab.datamodel.images.LogoType;
import com.welvitro.ccollab.datamodel.periodic.ApplicationStateCacheManager;
import com.welvitro.ccollab.datamodel.search.CtxIndexOptimizeMaxTime;
import com.welvitro.ccollab.datamodel.search.CtxIndexOptimizeMode;
import com.welvitro.ccollab.datamodel.search.CtxIndexSyncInterval;
import com.welvitro.ccollab.datamodel.search.CtxIndexSyncType;
import com.welvitro.ccollab.datamodel.search.SearchSettings;
import com.welvitro.ccollab.datamodel.themes.IWebUITheme;
import com.welvitro.ccollab.feeds.CollabFeedNotifications;
import com.welvitro.ccollab.jsonrpc.impl.common.CollabJSON7001;
import com.welvitro.ccollab.service.api.v7001.NotAuthorizedException;
import com.welvitro.ccollab.service.api.v7001.ServiceException;
import com.welvitro.ccollab.service.api.v7001.ServiceRuntimeException;
import com.welvitro.ccollab.service.api.v7001.data.User;
import com.welvitro.ccollab.service.impl.ServerNotInitializedExceptionProxy;
import com.welvitro.ccollab.service.impl.v7001.Collab7001;
import com.welvitro.ccollab.statistic.MixPanelStatisticCollectionSystemHelper;
import com.welvitro.collaborator.json.services.NoAuthRequired;
import com.welvitro.feeds.IFeedItem;
import com.welvitro.license.LicenseProduct;
import com.welvitro.util.NumberUtils;

/**
 * The server side of the web client's GWT-RPC service {@code IUnversionedClientApi}.
 * <p>
 * Every call but those marked {@link NoAuthRequired} needs a server that is ready and a logged-in
 * user (the one {@code AuthTicketFilter} put on the request's thread); calls marked {@link Cache}
 * may come as GET requests. A failure that is none of the service exceptions reaches the client
 * as a {@link ServiceRuntimeException} with its message.
 */
public class RpcGwtServlet extends RpcGwtServletPending
{
	private static final long serialVersionUID = 1L;

	private static final Log LOG = LogFactory.getLog( RpcGwtServlet.class );

	/** The session attribute that holds the debug client's log (see data/server?clientLog). */
	static final String CLIENT_LOG_HANDLER = "clientLogHandler";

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
		synchronized ( this )
		{
			if ( perThreadRequest == null )
			{
				perThreadRequest = new ThreadLocal<HttpServletRequest>();
				perThreadResponse = new ThreadLocal<HttpServletResponse>();
			}
		}
		perThreadRequest.set( request );
		perThreadResponse.set( response );
		try
		{
			final RPCRequest rpcRequest = GwtRpcGetDecoder.decodeRequest( request, getClass(), this );
			RPCServletUtils.writeResponse( getServletContext(), response, processCall( rpcRequest ), false );
		}
		catch ( Throwable e )
		{
			doUnexpectedFailure( e );
		}
		finally
		{
			perThreadRequest.set( null );
			perThreadResponse.set( null );
		}
	}

	/** GET requests carry no XSRF token, so only the calls marked {@link Cache} may come that way without one. */
	@Override
	protected boolean shouldValidateXsrfToken( Method method )
	{
		return !method.isAnnotationPresent( NoXsrfProtect.class ) && !method.isAnnotationPresent( Cache.class );
	}

	@Override
	public String processCall( final RPCRequest rpcRequest ) throws SerializationException
	{
		final long start = System.currentTimeMillis();
		final HttpServletRequest request = getThreadLocalRequest();
		final HttpServletResponse response = getThreadLocalResponse();
		final Method method = rpcRequest.getMethod();
		response.setHeader( "X-SmartBear-ClientTimestamp", request.getHeader( "X-SmartBear-ClientTimestamp" ) );
		String payload;
		Throwable failure = null;
		try
		{
			onAfterRequestDeserialized( rpcRequest );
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
			payload = RPC.encodeResponseForSuccess( method, result, rpcRequest.getSerializationPolicy(), rpcRequest.getFlags() );
		}
		catch ( RpcTokenException e )
		{
			LOG.warn( "XSRF token refused for " + method.getName() + ": " + e.getMessage() );
			failure = e;
			payload = RPC.encodeResponseForFailure( null, e );
		}
		catch ( Throwable e )
		{
			failure = toClientException( e );
			payload = RPC.encodeResponseForFailure( method, failure, rpcRequest.getSerializationPolicy(), rpcRequest.getFlags() );
		}
		response.setHeader( "X-SmartBear-ServerProcessingTime", Long.toString( System.currentTimeMillis() - start ) );
		logForDebugClient( request, method, failure );
		return payload;
	}

	/** The exception the client's callbacks handle for a failure of a call. */
	static Throwable toClientException( Throwable e )
	{
		while ( e instanceof InvocationTargetException && e.getCause() != null )
			e = e.getCause();
		if ( e instanceof ServiceException || e instanceof ServiceRuntimeException )
			return e;
		LOG.error( "Web client call failed", e );
		return new ServiceRuntimeException( e.getMessage() != null ? e.getMessage() : e.toString() );
	}

	/** A call of the debug client (uiDebug) goes into its log, in the order of the client's own records. */
	private static void logForDebugClient( HttpServletRequest request, Method method, Throwable failure )
	{
		final String marker = request.getHeader( "X-SmartBear-LogAlignmentMarker" );
		final HttpSession session = request.getSession( false );
		if ( !"true".equals( request.getHeader( "X-SmartBear-Debug" ) ) || marker == null || session == null )
			return;
		final ClientLogHandler handler = (ClientLogHandler) session.getAttribute( CLIENT_LOG_HANDLER );
		if ( handler == null )
			return;
		final LogRecord record = new LogRecord( failure == null ? Level.FINE : Level.WARNING,
				method.getName() + ( failure == null ? " answered" : " failed: " + failure ) );
		record.setLoggerName( RpcGwtServlet.class.getName() );
		handler.publishServer( record, Integer.parseInt( marker ) );
	}

	private static Engine engine( HttpServletRequest request )
	{
		return CollabReusable.getEngine( request );
	}

	// Session, first run, dashboard (issue 20)

	@Override
	public Boolean login( String login, String password ) throws ServiceException, ServiceRuntimeException
	{
		final HttpServletRequest request = getThreadLocalRequest();
		final UserAuthenticator.AuthenticationResult result = UserAuthenticators.getUserAuthenticator()
				.authenticateUser( login, password, CollabConfig.instance.getAdminRolesArray() );
		final com.welvitro.ccollab.datamodel.User user = result.isSuccess() ? CollabReusable.getEngineUser( login ) : null;
		if ( user == null || !user.isActive() )
		{
			LOG.warn( "Login failed for user: '" + login + "' with ip " + request.getRemoteAddr() );
			throw new NotAuthorizedException( result.isSuccess() || result.getErrorMessage() == null
					? "Invalid login or password." : result.getErrorMessage() );
		}
		try
		{
			user.setLastLogin( LicenseUtils.getWebUISourceWithAddress( request.getRemoteAddr() ), true );
		}
		catch ( DataModelException e )
		{
			throw new NoLicenseAvailableException( e.getMessage() );
		}
		user.save( true );
		AuthTicketFilter.RequestAuthenticator.updateOrRecreateSessionUserId( request, user.getId() );
		CollabReusable.setCurrentUser( user );
		return Boolean.TRUE;
	}

	@Override
	public void logout() throws ServiceException, ServiceRuntimeException
	{
		new AuthTicketFilter.RequestAuthenticator( getThreadLocalRequest(), getThreadLocalResponse() )
				.logoutUser( LicenseUtils.getWebUISourceWithAddress( getThreadLocalRequest().getRemoteAddr() ) );
	}

	@Override
	public User getCurrentUser() throws ServiceException, ServiceRuntimeException
	{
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
		return new DMLoginData( features.getPrimaryName(), features.getSecondaryName(), features.getToken(), features.getFavoritesIconPath(),
				globals.getShowCreateUserOnFrontPage() && CollabConfig.instance.isCollaboratorAuthentication(),
				CollabConfig.instance.isCollaboratorAuthentication(), globals.getUserLoginPromptText() );
	}

	@Override
	public String resetPassword( String login ) throws ServiceException, ServiceRuntimeException
	{
		if ( !CollabConfig.instance.isCollaboratorAuthentication() )
			throw new ServiceException( "Password reset not available when using LDAP authentication." );
		try
		{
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
		if ( !engine.getSystemGlobals().getShowCreateUserOnFrontPage() || !CollabConfig.instance.isCollaboratorAuthentication() )
			throw new ServiceException( "User account must be created by an administrator." );
		if ( StringUtils.isBlank( login ) || StringUtils.isBlank( password ) )
			throw new ServiceException( "A login and a password are needed." );
		if ( engine.userByLogin( login.trim() ) != null )
			throw new ServiceException( "The login " + login.trim() + " is taken already." );
		final com.welvitro.ccollab.datamodel.User user = engine.userCreate( login.trim() );
		user.setEmail( email );
		user.setPasswordPlainText( password );
		user.save( true );
		return "Your account " + user.getLogin() + " has been created; you can log in now.";
	}

	@Override
	public ServerNotInitializedReason getWhyServerNotInitialized() throws ServiceException, ServiceRuntimeException
	{
		final DatabaseCondition condition = engine( getThreadLocalRequest() ).getDatabaseCondition();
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
		final HttpSession session = getThreadLocalRequest().getSession();
		for ( UserNotInitializedReason reason : UserNotInitializedReason.values() )
			if ( Boolean.TRUE.equals( session.getAttribute( reason.getSessionTitle() ) ) )
				return reason;
		return UserNotInitializedReason.OTHER;
	}

	/** The user is set up as far as this server can: the session no longer asks for the reason. */
	@Override
	public void initUser( UserNotInitializedReason reason ) throws ServiceException, ServiceRuntimeException
	{
		getThreadLocalRequest().getSession().removeAttribute( reason.getSessionTitle() );
	}

	@Override
	public void initializeServer() throws ServiceException, ServiceRuntimeException
	{
		CollabUtils.initDatabase( engine( getThreadLocalRequest() ) );
	}

	@Override
	public IUnversionedClientSystemGlobals getClientSystemGlobals() throws ServiceException, ServiceRuntimeException
	{
		final Engine engine = engine( getThreadLocalRequest() );
		final SystemGlobals globals = engine.getSystemGlobals();
		final com.welvitro.ccollab.datamodel.User user = CollabReusable.getCurrentUser();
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
		result.setSupportUntilDate( licence == null || licence.getUpgradeExpirationDate() == null ? null
				: String.format( "%tF", licence.getUpgradeExpirationDate() ) );
		result.setLicenseStatusMessage( licence == null ? "This server has no valid license." : null );
		result.setReceivesSupport( features.receivesSupport() );
		result.setSupportsInProductManual( features.supportsInProductManual() );
		result.setSystemWideMessage( features.supportsSystemWideMessage() ? globals.getSystemWideMessage() : null );
		result.setSystemWideWarnings( AdminStarter.showAdminStarter( user )
				? "This server has no valid license. <a href=\"#init:\">Choose the edition</a> to use." : null );
		result.setDatabaseDialectType( engine.isDatabaseHypersonic() ? DatabaseDialectType.HYPERSONIC : DatabaseDialectType.MYSQL );
		result.setCompactView( user.getCompactViewSetting() == BooleanOption.ENABLED );
		result.setSsoEnabled( globals.isSSOEnabled() );
		result.setSsoLogoutRedirectURL( System.getProperty( "smartbear.ccollab.sso.logout.redirect.url" ) );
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
		result.setTextDiffCharsets( new ArrayList<String>( Charset.availableCharsets().keySet() ) );
		result.setExternalUrl( CollabReusable.getExternalUrlFromRequest( getThreadLocalRequest() ) );
		result.setIframeTargetOrigin( CollabReusable.getExternalUrlFromRequest( getThreadLocalRequest() ) );
		result.setCreateBugUrlTemplate( globals.getBugCreateUrlTemplate() );
		result.setWhyNotAllowedToCreateReview( whyMayNotCreateReview( engine, user ) );
		result.setDeadlineEnabled( features.supportsReviewDeadlines() && globals.getDeadlinesSupported() );
		result.setCommunityPageEnabled( false );
		result.setScmConfigs( new ArrayList<IScmConfig>() );
		result.setUrlUploadSupported( features.supportsAttachUrl() );
		result.setSimulinkEnabled( globals.isSimulinkEnabled() );
		result.setArchiveToZipSupported( features.supportsFileArchiving() );
		result.setChecklistsSupported( features.supportsChecklists() );
		result.setMultipleWorkflowsSupported( features.supportsMultipleWorkflows() );
		result.setMemberOfGroups( !engine.groupsByUser( user ).isEmpty() );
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
		if ( engine.getSystemGlobals().getAllowCreateReviews() || user.isAdministrator() )
			return null;
		for ( GroupDescription group : engine.groupsByUser( user ) )
			if ( group.getType() != GroupDescription.GroupType.ALL_USERS )
				return null;
		return "Only members of a group may create reviews; " + user.getLogin() + " is a member of none.";
	}

	@Override
	public DMLicenseInfo getServerLicenseInfos() throws ServiceException, ServiceRuntimeException
	{
		final SystemGlobals globals = engine( getThreadLocalRequest() ).getSystemGlobals();
		return new DMLicenseInfo( globals.getServerLicenseNodeIDString(), globals.getLicenseCompanyKey() );
	}

	/** An empty answer: the codes are installed; else why not. */
	@Override
	public String setLicenseCodes( String companyKey, String licenseCodes ) throws ServiceException, ServiceRuntimeException
	{
		final String error = LicenseManager.setLicenseCodes( engine( getThreadLocalRequest() ), companyKey, licenseCodes );
		return error == null ? "" : error;
	}

	/** The editions that the first-run page (AdminStarter) offers on this server's database. */
	@Override
	public ArrayList<ProductInfo> getProductList() throws ServiceException, ServiceRuntimeException
	{
		final ArrayList<ProductInfo> products = new ArrayList<ProductInfo>();
		for ( AdminStarter.ProductChoice choice : AdminStarter.getProductItems( engine( getThreadLocalRequest() ) ) )
			products.add( new ProductInfo( choice.getFeatures().getPrimaryName(), choice.getFeatures().getSecondaryName(), choice.getDetails(),
					choice.getProduct().getProductToken() ) );
		return products;
	}

	/**
	 * Activates the edition as the first-run page does: the free one needs no code; for another a
	 * trial code is asked for, unless the user typed one (the client sends it as the second
	 * argument).
	 */
	@Override
	public void activateProductFirstRun( String licenseToken, String email ) throws ServiceException, ServiceRuntimeException
	{
		final Engine engine = engine( getThreadLocalRequest() );
		final LicenseProduct product = LicenseProduct.fromToken( licenseToken );
		boolean offered = false;
		for ( AdminStarter.ProductChoice choice : AdminStarter.getProductItems( engine ) )
			offered |= choice.getProduct() == product;
		if ( !offered )
			throw new ServiceException( "This server does not offer the edition " + licenseToken + "." );
		if ( product == LicenseProduct.FREE_FIXED )
			engine.getInitManager().activateProductFirstRun( "free", null );
		else if ( StringUtils.isNotBlank( email ) )
			engine.getInitManager().activateProductFirstRun( "trial", email );
		else if ( LicenseManager.getStoredLicenseCode( engine ) == null )
		{
			final String error = LicenseManager.setNewTrialLicenseCode( engine, product );
			if ( error != null )
				throw new ServiceException( "Unfortunately, we were unable to automatically acquire a trial license (" + error
						+ "). Please contact sales support for a trial license code at " + Product.current.getProductSalesEmail()
						+ "; they will need your Node ID: " + engine.getSystemGlobals().getServerLicenseNodeIDString() + "." );
		}
	}

	@Override
	public String getVMOption( String name ) throws ServiceException, ServiceRuntimeException
	{
		return System.getProperty( name );
	}

	@Override
	public String getInitializeMixPanelJavaScript() throws ServiceException, ServiceRuntimeException
	{
		return MixPanelStatisticCollectionSystemHelper.getInitializeScript();
	}

	@Override
	public String getInitializeDriftJavaScript() throws ServiceException, ServiceRuntimeException
	{
		return engine( getThreadLocalRequest() ).getDriftJavaScriptContent();
	}

	/**
	 * The logo (LOGIN_LOGO or CUSTOM_LOGO) that the image service serves, as a data URL of a PNG
	 * image (small: half its size); "" when no logo is shown.
	 */
	@Override
	public String getLogoImageBase64( String imageId, boolean small ) throws ServiceException, ServiceRuntimeException
	{
		BufferedImage image = new ImageServiceServlet().getImageById( LogoType.valueOf( imageId ) == LogoType.LOGIN_LOGO ? 1 : 2, false,
				getThreadLocalRequest() );
		if ( image == null )
			return "";
		if ( small )
		{
			final BufferedImage half = new BufferedImage( Math.max( 1, image.getWidth() / 2 ), Math.max( 1, image.getHeight() / 2 ), BufferedImage.TYPE_INT_ARGB );
			half.createGraphics().drawImage( image, 0, 0, half.getWidth(), half.getHeight(), null );
			image = half;
		}
		final ByteArrayOutputStream png = new ByteArrayOutputStream();
		try
		{
			ImageIO.write( image, "png", png );
		}
		catch ( IOException e )
		{
			throw new ServiceRuntimeException( "The logo could not be written: " + e.getMessage() );
		}
		return "data:image/png;base64," + Base64.getEncoder().encodeToString( png.toByteArray() );
	}

	@Override
	public IDashboardData getDashboardData( boolean includeNews, boolean includeFunFact ) throws ServiceException, ServiceRuntimeException
	{
		final Engine engine = engine( getThreadLocalRequest() );
		final SystemGlobals globals = engine.getSystemGlobals();
		final com.welvitro.ccollab.datamodel.User user = CollabReusable.getCurrentUser();
		final ArrayList<DMClientActionItem> items = actionItems( user, null );
		final TreeSet<String> customFields = new TreeSet<String>();
		for ( DMClientActionItem item : items )
			for ( String key : item.getCustomFieldMap().keySet() )
				if ( key.startsWith( CUSTOM_FIELD_COLUMN ) )
					customFields.add( key );
		final LinkedHashMap<String, String> links = new LinkedHashMap<String, String>();
		for ( String line : globals.getExtraDashboardLinks() )
		{
			final int dash = line.indexOf( " - " );
			if ( dash > 0 )
				links.put( line.substring( 0, dash ).trim(), line.substring( dash + 3 ).trim() );
		}
		final IFunFactData funFact = includeFunFact ? getFunFactData( null ) : null;
		return new DMDashboardData( userColumns( globals, user ), new ArrayList<String>( customFields ), items, links, globals.getClientInstallerLink(),
				includeNews ? getNewsData().getNewsItems() : null, funFact == null ? null : funFact.getFunFact(),
				funFact == null ? null : funFact.getRefreshMemento() );
	}

	/** The key prefix of the custom field columns of the action item table. */
	private static final String CUSTOM_FIELD_COLUMN = "cf_";

	/** The user's action items that match the filter (all when null), each custom field also under its column key. */
	private static ArrayList<DMClientActionItem> actionItems( com.welvitro.ccollab.datamodel.User user, String filter )
	{
		final ArrayList<DMClientActionItem> items = new ArrayList<DMClientActionItem>();
		for ( ActionItem item : user.getActionItems() )
		{
			final DMClientActionItem dm = ServerDMFactory.newClientActionItem( item, null, user );
			final Map<String, String> fields = new HashMap<String, String>( dm.getCustomFieldMap() );
			for ( Map.Entry<String, String> field : fields.entrySet() )
				dm.getCustomFieldMap().put( CUSTOM_FIELD_COLUMN + field.getKey(), field.getValue() );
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
		final String[] chosen = globals.getUserDashboardColumns( user.getId() );
		return new ArrayList<String>( chosen == null ? ActionItemColumn.getConfigurableColumns() : Arrays.asList( chosen ) );
	}

	/** The user's notifications (the same as the RSS feed's), newest first. */
	@Override
	public INewsData getNewsData() throws ServiceException, ServiceRuntimeException
	{
		final ArrayList<HashMap<String, String>> news = new ArrayList<HashMap<String, String>>();
		for ( IFeedItem item : new CollabFeedNotifications( CollabReusable.getCurrentUser() ).getItems( NEWS_ITEMS ) )
		{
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
		final List<String> facts = new ArrayList<String>( Arrays.asList( FunFact.getFunFactsPlainText( engine ) ) );
		if ( engine.getSystemGlobals().getFunFactsAutoEnabled() )
		{
			final ApplicationStateCacheManager.Snapshot state = ApplicationStateCacheManager.INSTANCE.getSnapshot();
			if ( state != null )
			{
				facts.add( state.getNumReviews() + " reviews have been made on this server, " + state.getNumReviewsCompleted() + " of them completed." );
				facts.add( state.getNumUsersActivePast30Days() + " of the server's " + state.getNumUsers() + " users were active in the past 30 days." );
			}
		}
		if ( facts.isEmpty() )
			return new DMFunFactData( null, refreshMemento );
		final int next = ( NumberUtils.parseInteger( refreshMemento, -1 ) + 1 ) % facts.size();
		return new DMFunFactData( facts.get( next ), Integer.toString( next ) );
	}

	@Override
	public List<? extends IUnversionedActionItem> filterCurrentUserActionItems( int userId, String filter ) throws ServiceException,
			ServiceRuntimeException
	{
		return actionItems( CollabReusable.getCurrentUser(), filter );
	}

	@Override
	public void addUserDashboardColumn( int userId, String column ) throws ServiceException, ServiceRuntimeException
	{
		final SystemGlobals globals = engine( getThreadLocalRequest() ).getSystemGlobals();
		final com.welvitro.ccollab.datamodel.User user = ownUser( userId );
		final ArrayList<String> columns = userColumns( globals, user );
		if ( !columns.contains( column ) )
			columns.add( column );
		globals.setUserDashboardColumns( user.getId(), columns.toArray( new String[ 0 ] ) );
	}

	@Override
	public void removeUserDashboardColumn( int userId, String column ) throws ServiceException, ServiceRuntimeException
	{
		final SystemGlobals globals = engine( getThreadLocalRequest() ).getSystemGlobals();
		final com.welvitro.ccollab.datamodel.User user = ownUser( userId );
		final ArrayList<String> columns = userColumns( globals, user );
		columns.remove( column );
		globals.setUserDashboardColumns( user.getId(), columns.toArray( new String[ 0 ] ) );
	}

	/** The current user, who must be the user with the id. */
	private static com.welvitro.ccollab.datamodel.User ownUser( int userId )
	{
		final com.welvitro.ccollab.datamodel.User user = CollabReusable.getCurrentUser();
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
		for ( Integer id : user.getRecentReviewIds() )
		{
			final Review review = engine.loadEngineObjectById( Review.class, id );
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
		final Integer id = collab().createReview( CollabReusable.getCurrentUser().getLogin() );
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
		return new CollabJSON7001( engine( getThreadLocalRequest() ), CollabReusable.getCurrentUser() );
	}

	// Review summary, participants, checklists, remote systems, materials (issue 21)

	// Review file, diffs, conversations (issue 22)

	// Administration (issue 20)

	/** The settings of the full-text search (Oracle Text), as the administrators saved them. */
	@Override
	public SearchSettings getSearchSettings() throws ServiceException, ServiceRuntimeException
	{
		final SystemGlobals globals = administratorsEngine().getSystemGlobals();
		final SearchSettings settings = new SearchSettings();
		settings.setUseOracleText( Boolean.parseBoolean( globals.getSearchSetting( "useOracleText" ) ) );
		settings.setCtxIndexSyncType( CtxIndexSyncType.valueOf( searchSetting( globals, "syncType", CtxIndexSyncType.MANUAL ) ) );
		settings.setCtxIndexSyncInterval( CtxIndexSyncInterval.valueOf( searchSetting( globals, "syncInterval", CtxIndexSyncInterval.DAILY ) ) );
		settings.setCtxIndexSyncIntervalCustomValue( globals.getSearchSetting( "syncIntervalCustom" ) );
		settings.setShouldSynchronizeCtxIndices( Boolean.parseBoolean( globals.getSearchSetting( "synchronize" ) ) );
		settings.setShouldOptimizeCtxIndices( Boolean.parseBoolean( globals.getSearchSetting( "optimize" ) ) );
		settings.setCtxIndexOptimizeMode( CtxIndexOptimizeMode.valueOf( searchSetting( globals, "optimizeMode", CtxIndexOptimizeMode.FAST ) ) );
		settings.setCtxIndexOptimizeMaxTime( CtxIndexOptimizeMaxTime.valueOf( searchSetting( globals, "optimizeMaxTime", CtxIndexOptimizeMaxTime.UNLIMITED ) ) );
		settings.resetChangedFlags();
		return settings;
	}

	private static String searchSetting( SystemGlobals globals, String name, Enum<?> defaultValue )
	{
		final String value = globals.getSearchSetting( name );
		return value == null ? defaultValue.name() : value;
	}

	@Override
	public void applySearchSettings( SearchSettings settings ) throws ServiceException, ServiceRuntimeException
	{
		final SystemGlobals globals = administratorsEngine().getSystemGlobals();
		globals.setSearchSetting( "useOracleText", Boolean.toString( settings.useOracleText() ) );
		globals.setSearchSetting( "syncType", settings.getCtxIndexSyncType() == null ? null : settings.getCtxIndexSyncType().name() );
		globals.setSearchSetting( "syncInterval", settings.getCtxIndexSyncInterval() == null ? null : settings.getCtxIndexSyncInterval().name() );
		globals.setSearchSetting( "syncIntervalCustom", settings.getCtxIndexSyncIntervalCustomValue() );
		globals.setSearchSetting( "synchronize", Boolean.toString( settings.shouldSynchronizeCtxIndices() ) );
		globals.setSearchSetting( "optimize", Boolean.toString( settings.shouldOptimizeCtxIndices() ) );
		globals.setSearchSetting( "optimizeMode", settings.getCtxIndexOptimizeMode() == null ? null : settings.getCtxIndexOptimizeMode().name() );
		globals.setSearchSetting( "optimizeMaxTime", settings.getCtxIndexOptimizeMaxTime() == null ? null : settings.getCtxIndexOptimizeMaxTime().name() );
	}

	/** The engine, for a call that only administrators may make. */
	private Engine administratorsEngine()
	{
		if ( !CollabReusable.getCurrentUser().isAdministrator() )
			throw new ServiceException( "Only administrators may change the settings of the server." );
		return engine( getThreadLocalRequest() );
	}

	@Override
	public List<IWebUITheme> enumWebUIThemes() throws ServiceException, ServiceRuntimeException
	{
		return engine( getThreadLocalRequest() ).getWebUIThemesManager().enumThemes();
	}

	@Override
	public IWebUITheme getWebUITheme() throws ServiceException, ServiceRuntimeException
	{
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
		return administratorsEngine().getWebUIThemesManager().createTheme( title, description, copyFrom );
	}

	@Override
	public void saveWebUIThemes( Set<IWebUITheme> themes ) throws ServiceException, ServiceRuntimeException
	{
		administratorsEngine().getWebUIThemesManager().saveThemes( themes );
	}

	@Override
	public Boolean deleteWebUITheme( String key ) throws ServiceException, ServiceRuntimeException
	{
		return administratorsEngine().getWebUIThemesManager().deleteTheme( key );
	}

	@Override
	public void restoreBuiltInWebUIThemes() throws ServiceException, ServiceRuntimeException
	{
		administratorsEngine().getWebUIThemesManager().restoreBuiltInThemes();
	}
}
