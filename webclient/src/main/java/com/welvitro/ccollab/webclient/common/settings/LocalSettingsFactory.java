/*
 * Picks one storage backend when the shared INSTANCE is built, and hands that backend to every
 * LocalSettings created afterwards, each scoped by the requested class.
 */
package com.welvitro.ccollab.webclient.common.settings;

import com.welvitro.ccollab.webclient.common.WebClientUtils;

import java.util.logging.Logger;

/**
 * Factory class for getting 'local' settings storage.
 */
public class LocalSettingsFactory implements ILocalSettingsFactory
{
	private static final Logger LOGGER = Logger.getLogger(LocalSettingsFactory.class.getName());

	public static final LocalSettingsFactory INSTANCE = new LocalSettingsFactory();

	private final ILocalSettingsImpl impl;

	private LocalSettingsFactory()
	{
		// This is checked first so the disabled flag forces memory-only storage even when a
		// browser store exists; after it, HTML5 local storage is preferred over UserData.
		if (WebClientUtils.isDisabled("localSettings"))
		{
			impl = new InMemorySettingsImpl();
		}
		else if (LocalStorageSettingsImpl.isSupported())
		{
			impl = new LocalStorageSettingsImpl();
		}
		else if (UserDataSettingsImpl.isSupported())
		{
			impl = new UserDataSettingsImpl();
		}
		else
		{
			LOGGER.severe("HTML5 and IE UserData not supported - saving local settings in memory (will be lost when browser leaves site)");
			impl = new InMemorySettingsImpl();
		}
	}

	@Override
	public ILocalSettings getLocalSettings(Class<?> clazz)
	{
		// Each call returns a new wrapper, but all wrappers share the single backend chosen in the
		// constructor.
		return new LocalSettings(clazz, impl);
	}
}
