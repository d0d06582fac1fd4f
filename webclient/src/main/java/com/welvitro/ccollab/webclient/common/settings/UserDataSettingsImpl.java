package com.welvitro.ccollab.webclient.common.settings;

import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;

/**
 * Uses IE-only UserData for locally-saved settings.
 */
class UserDataSettingsImpl implements ILocalSettingsImpl
{
	private static final String ELEMENT_ID = "ccollab_settings_userdata";
	/**
	 * Reuses an element with the same id left by an earlier instance, so a second instance adds no
	 * second div.
	 */
	private Element element = Document.get().getElementById(ELEMENT_ID);

	public UserDataSettingsImpl()
	{
		initElement();
	}

	/**
	 * The hidden div carries the userData behavior; load reads the store under the same name that
	 * saveAttribute writes.
	 */
	private final native void initElement()
	/*-{
		if (!this.@com.welvitro.ccollab.webclient.common.settings.UserDataSettingsImpl::element)
		{
			var div = $doc.createElement("div");
			this.@com.welvitro.ccollab.webclient.common.settings.UserDataSettingsImpl::element = 
				div;
		
			div.id = @com.welvitro.ccollab.webclient.common.settings.UserDataSettingsImpl::ELEMENT_ID; 
			div.style.display = "none";
			div.style.behavior = "url(#default#userData)";
			
			$doc.body.appendChild(div);
		}
		
		this.@com.welvitro.ccollab.webclient.common.settings.UserDataSettingsImpl::element.load("UserDataPersistence");
	}-*/;

	@Override
	public void save(String key, String value)
	{
		// Spaces become underscores in attribute names; load applies the same mapping, so "a b"
		// and "a_b" share one entry.
		key = sanitizeKey(key);
		saveAttribute(key, value);
	}

	@Override
	public String load(String key)
	{
		key = sanitizeKey(key);
		return loadAttribute(key);
	}

	/**
	 * Replaces spaces with underscores.
	 * 
	 * @param key
	 *            key to sanitize
	 * @return sanitized key
	 */
	private String sanitizeKey(String key)
	{
		return key.replace(' ', '_');
	}

	/**
	 * Each save persists the whole store at once; with no element, saves are silently dropped.
	 */
	private native void saveAttribute(String key, String value)
	/*-{
		var el = this.@com.welvitro.ccollab.webclient.common.settings.UserDataSettingsImpl::element;
		if (el)
		{
			if (value === null || value === undefined)
			{
				el.removeAttribute(key);
			}
			else
			{
				el.setAttribute(key, value);
			}
			el.save("UserDataPersistence");
		}
	}-*/;

	/**
	 * A missing attribute comes back as null, matching the load contract.
	 */
	private native String loadAttribute(String key)
	/*-{
		var el = this.@com.welvitro.ccollab.webclient.common.settings.UserDataSettingsImpl::element;
		if (el)
		{
			var value = el.getAttribute(key);
			return value;
		}
		else
		{
			return null;
		}
	}-*/;

	/**
	 * @return <code>true</code> if UserData is supported by the browser
	 */
	public static native boolean isSupported()
	/*-{
		if ($doc.documentMode || +navigator.appVersion.split(";")[1].replace(/[ a-zA-Z]/g,"") < 6)
		{
			return false;
		}
		else
		{
			return true;
		}
	}-*/;
}
