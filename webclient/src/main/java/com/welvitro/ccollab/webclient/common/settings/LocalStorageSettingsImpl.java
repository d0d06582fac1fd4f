/*
 * Stores settings in the browser's HTML5 local storage and switches to an in-memory store after
 * the first failed write. Once the fallback exists, every save goes to memory. Loads prefer memory
 * for keys it holds and otherwise still read local storage, so values saved before the failure
 * stay visible.
 */
package com.welvitro.ccollab.webclient.common.settings;

import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.storage.client.Storage;
import com.google.gwt.user.client.ui.HTML;
import com.welvitro.ccollab.webclient.common.dialog.StandardDialog;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Uses HTML5 local storage for locally-saved settings.
 */
class LocalStorageSettingsImpl implements ILocalSettingsImpl
{
	private static final Logger LOGGER = Logger.getLogger(LocalStorageSettingsImpl.class.getName());

	/**
	 * This is null when the browser lacks local storage; save and load assume isSupported returned
	 * true before the class was used.
	 */
	private static final Storage LOCAL_STORAGE = Storage.getLocalStorageIfSupported();

	/**
	 * If saving to local storage fails, we fall back to in-memory storage
	 */
	private InMemorySettingsImpl fallback;

	@Override
	public void save(String key, String value)
	{
		// After a failure, all writes, including deletions, stay in memory for the life of this
		// object.
		if(fallback != null)
		{
			fallback.save(key, value);
		}
		else
		{
			if(value == null)
			{
				LOCAL_STORAGE.removeItem(key);
			}
			else
			{
				try
				{
					LOCAL_STORAGE.setItem(key, value);
				}
				catch(Throwable tbl)
				{
					if(LOGGER.isLoggable(Level.SEVERE))
					{
						LOGGER.log(Level.SEVERE, "Error saving setting to local storage.  key=\"" + key + "\", value=\"" + value + "\"", tbl);
					}

					// The fallback is set before the dialog is built, so later saves never reach
					// setItem and the error dialog appears at most once per instance.
					fallback = new InMemorySettingsImpl();

					SafeHtmlBuilder builder = new SafeHtmlBuilder();
					builder.appendHtmlConstant("An error occurred saving settings to local storage.  Probably we've exceeded the memory quota?  ");
					builder.appendHtmlConstant("For the rest of this session settings will be stored in memory but will not be persisted when you leave this site.  ");
					builder.appendHtmlConstant("Here's the error:");
					builder.appendHtmlConstant("<div style=\"max-height: 400px; overflow-y: auto; border: 1px solid; margin: 1em; padding: 2px;\">");
					builder.appendEscapedLines(tbl.toString());
					builder.appendHtmlConstant("</div>");

					StandardDialog dialog = new StandardDialog();
					dialog.setGlassEnabled(true);
					dialog.getCancelButton().setVisible(false);
					dialog.setText("Error saving settings in browser");
					dialog.setWidget(new HTML(builder.toSafeHtml()));
					dialog.center();
				}
			}
		}
	}

	@Override
	public String load(String key)
	{
		// A key missing from memory falls through to local storage, whose getItem returns null for
		// unknown keys.
		if(fallback != null && fallback.containsKey(key))
		{
			return fallback.load(key);
		}

		return LOCAL_STORAGE.getItem(key);
	}

	/**
	 * @return <code>true</code> if HTML5 localstorage is supported by the browser
	 */
	public static boolean isSupported()
	{
		return LOCAL_STORAGE != null;
	}
}
