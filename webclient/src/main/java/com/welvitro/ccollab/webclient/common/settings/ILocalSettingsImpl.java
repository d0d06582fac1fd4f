package com.welvitro.ccollab.webclient.common.settings;

/**
 * Strategy for how to persist local settings.
 */
interface ILocalSettingsImpl
{
	/**
	 * Keys arrive already scoped by namespace; a null value deletes the entry.
	 */
	void save(String key, String value);

	String load(String key);
}
