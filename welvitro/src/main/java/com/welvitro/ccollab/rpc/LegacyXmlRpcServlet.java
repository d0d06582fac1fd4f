/*
 * The servlet's init builds one XML-RPC server. Its handler mapping returns a new handler for any
 * handler name, so every call reaches the method-name check below. service passes each request to
 * that server and then sends a throttled warning that includes request details. Rejected calls
 * raise OldClientException. The wrapping error logger drops those and passes all other failures to
 * the server's original logger.
 */
package com.welvitro.ccollab.rpc;

import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.logging.ThrottledLogger;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcHandler;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.server.XmlRpcErrorLogger;
import org.apache.xmlrpc.server.XmlRpcHandlerMapping;
import org.apache.xmlrpc.server.XmlRpcNoSuchHandlerException;
import org.apache.xmlrpc.webserver.XmlRpcServletServer;

// Minimal XMLRPC servlet for old clients: it only answers the server version and
// minimum client build queries, rejects every other method and logs (throttled)
// that an unsupported client tried to contact the server.
public class LegacyXmlRpcServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private static final Log LOG = LogFactory.getLog(LegacyXmlRpcServlet.class);
	/**
	 * TLOG wraps LOG in a ThrottledLogger built with the product 1000*60*60. Every request in
	 * service logs through it.
	 */
	private static final Log TLOG = new ThrottledLogger(LOG, 1000*60*60);

	private XmlRpcServletServer xmlrpc;
	
	@Override
	public void init(ServletConfig config) throws ServletException {
		xmlrpc = new XmlRpcServletServer();
		xmlrpc.setHandlerMapping(getHandlerMapping());
		// The server's existing error logger is read first and wrapped, so its behaviour is kept
		// for every error except OldClientException.
		xmlrpc.setErrorLogger(getErrorLogger(xmlrpc.getErrorLogger()));
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// The XML-RPC response is written before logging. The warning is therefore emitted for
		// every request, including the two supported queries.
		xmlrpc.execute(request, response);
		String logMessage = "Client older than version 5.0 tried to contact server.\n" +
							"Client versions before 5.0 are no longer supported.\n" + 
							ServletUtils.getDebugString(request);
		TLOG.warn(logMessage);
	}
	
	private XmlRpcHandlerMapping getHandlerMapping() {
		return new XmlRpcHandlerMapping() {
			@Override
			public XmlRpcHandler getHandler(String handlerName)
					throws XmlRpcNoSuchHandlerException, XmlRpcException
			{
				return new XmlRpcHandler() {
					@Override
					public Object execute(XmlRpcRequest pRequest) throws XmlRpcException {
						String methodName = pRequest.getMethodName();
						
						// Only the suffix is matched, so any prefix before ".getServerVersion" is
						// accepted. The handlerName given to getHandler is never consulted.
						if (!methodName.endsWith(".getServerVersion") &&
							!methodName.endsWith(".getMinimumJavaClientBuild")) {
							// Being a no-such-handler exception, this reaches the client as a
							// fault, and OldClientLogger keeps it out of the error log.
							throw new OldClientException("Clients 4.0 and older are no longer supported.");
						}
						
						try {
							Engine engine = CollabReusable.getEngine(null);
				
							if (methodName.endsWith(".getServerVersion")) {
								return engine.getServerBuild();
							} else {
								return engine.getMinimumJavaClientBuild();
							}
						} finally {
							// closeSession runs whether getEngine or the build lookup returns or
							// throws.
							CollabReusable.closeSession(true);
						}
					}
				};
			}
		};
	}
	
	private XmlRpcErrorLogger getErrorLogger(XmlRpcErrorLogger oldLogger) {
		return new OldClientLogger(oldLogger);
	}
}
