package com.welvitro.ccollab.datamodel.client.unversioned.debug;

import java.util.ArrayList;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;
import com.welvitro.ccollab.service.api.v7001.ServiceException;

/**
 * The GWT-RPC service of the debug web client: it collects the client's log on the server and
 * sends error reports. The path is relative to the module's base URL, so both client modules reach
 * the servlet at the root of the web application.
 */
@RemoteServiceRelativePath("../rpcgwtdebugservlet")
public interface IUnversionedClientDebugApi extends RemoteService
{
	/** Adds the client's log records to the debug log. */
	void log(ArrayList<AlignedLogRecord> records) throws ServiceException;

	/** Empties the debug log. */
	void clearLog() throws ServiceException;

	/** The address to which users send error reports. */
	String getSupportEmail() throws ServiceException;

	/**
	 * Packs the debug log (and, for a review, its data; obfuscated if asked) for an error report
	 * and returns the URL of the page that hands it over once the client leaves debug mode.
	 */
	String uploadFilesAndGenerateUrlForErrorReport(String userName, String userEmail, Integer reviewId, boolean obfuscate)
			throws ServiceException;
}
