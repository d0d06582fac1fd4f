/*
 * Acts as the fallback AJAX controller when a request names no action: it replies with a fixed
 * message and asks for a refresh every 5000 milliseconds.
 */
package com.welvitro.ccollab.controllers.ajax;

import com.welvitro.ccollab.webframework.AjaxControllerBase;
import com.welvitro.html.Browser;
import com.welvitro.io.JsonWriter;

import java.io.IOException;

public class NoRequest extends AjaxControllerBase
{
	@Override
	protected void printResult(JsonWriter writer, Browser browser) throws IOException
	{
		writer.printProperty("message", "Request did not include a specific action.");
	}

	@Override
	protected void createForms()
	{
		// do nothing
	}

	@Override
	protected void registerPageState()
	{
		// do nothing
	}

	@Override
	protected long getRefreshIntervalMillis()
	{
		return 5000;  // set controller to refresh itself every 5 seconds
	}
}
