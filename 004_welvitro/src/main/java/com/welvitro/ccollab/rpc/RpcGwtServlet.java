package com.welvitro.ccollab.rpc;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.google.gwt.user.client.rpc.RpcTokenException;
import com.google.gwt.user.client.rpc.SerializationException;
import com.google.gwt.user.server.rpc.NoXsrfProtect;
import com.google.gwt.user.server.rpc.RPC;
import com.google.gwt.user.server.rpc.RPCRequest;
import com.google.gwt.user.server.rpc.RPCServletUtils;
import com.welvitro.ccollab.AuthTicketFilter;
import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.CollabUtils;
import com.welvitro.ccollab.auth.UserAuthenticator;
import com.welvitro.ccollab.auth.UserAuthenticators;
import com.welvitro.ccollab.datamodel.CollabConfig;
import com.welvitro.ccollab.datamodel.DataModelException;
import com.welvitro.ccollab.datamodel.DatabaseCondition;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.LicenseUtils;
import com.welvitro.ccollab.datamodel.client.NoLicenseAvailableException;
import com.welvitro.ccollab.datamodel.client.unversioned.Cache;
import com.welvitro.ccollab.datamodel.client.unversioned.ServerNotInitializedReason;
import com.welvitro.ccollab.datamodel.client.unversioned.UserNotInitializedReason;
import com.welvitro.ccollab.datamodel.themes.IWebUITheme;
import com.welvitro.ccollab.service.api.v7001.NotAuthorizedException;
import com.welvitro.ccollab.service.api.v7001.ServiceException;
import com.welvitro.ccollab.service.api.v7001.ServiceRuntimeException;
import com.welvitro.ccollab.service.api.v7001.data.User;
import com.welvitro.ccollab.service.impl.ServerNotInitializedExceptionProxy;
import com.welvitro.collaborator.json.services.NoAuthRequired;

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
		final Object crowdGroupRefused = getThreadLocalRequest().getSession().getAttribute( "is-user-init" );
		return crowdGroupRefused != null ? UserNotInitializedReason.CROWD_GROUP : UserNotInitializedReason.OTHER;
	}

	@Override
	public void initializeServer() throws ServiceException, ServiceRuntimeException
	{
		CollabUtils.initDatabase( engine( getThreadLocalRequest() ) );
	}

	// Review summary, participants, checklists, remote systems, materials (issue 21)

	// Review file, diffs, conversations (issue 22)

	// Administration (issue 20)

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
}
