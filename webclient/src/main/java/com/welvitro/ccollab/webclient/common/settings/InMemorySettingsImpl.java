/*
 * Backs local settings with a HashMap that save, load and containsKey all share.
 */
package com.welvitro.ccollab.webclient.common.settings;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the settings in memory only: they last as long as the page.
 */
class InMemorySettingsImpl implements ILocalSettingsImpl
{
	private final Map<String, String> values = new HashMap<String, String>();

	@Override
	public void save(String key, String value)
	{
		// Saving null deletes the key, so afterwards load returns null and containsKey returns
		// false, as for a key never saved.
		if(value == null)
		{
			values.remove(key);
		}
		else
		{
			values.put(key, value);
		}
	}

	@Override
	public String load(String key)
	{
		return values.get(key);
	}

	public boolean containsKey(String key)
	{
		return values.containsKey(key);
	}
}
