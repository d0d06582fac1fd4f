package com.welvitro.ccollab.webclient.common.settings;

/**
 * Factory for getting settings instances.
 */
public interface ILocalSettingsFactory
{
	/**
	 * Gets a 'settings' object in the namespace of <code>clazz</code>.
	 * 
	 * @param clazz
	 *            class used to determine the namespace
	 * @return non-<code>null</code> storage for settings
	 */
	ILocalSettings getLocalSettings(Class<?> clazz);
}
