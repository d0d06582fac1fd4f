/*
 * Wraps a shared key/value backend so that each caller works in its own key namespace and with
 * typed values. Every typed save turns its value into a string, and every typed load parses the
 * string back. A load returns the caller's default when the key is absent or cannot be parsed. The
 * initValue methods first push the stored or default value into a HasValue, then register a change
 * handler that writes each later value back. This keeps the control and the stored setting in step
 * until the returned registration is removed.
 */
package com.welvitro.ccollab.webclient.common.settings;

import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.HasValue;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Storage for saved settings, scoped within a namespace.
 */
class LocalSettings implements ILocalSettings
{
	private static final Logger LOGGER = Logger.getLogger(LocalSettings.class.getName());

	/**
	 * The fully qualified name of this class prefixes every key, so classes sharing one backend do
	 * not collide.
	 */
	private final Class<?> namespace;
	/**
	 * The backend may be shared with other LocalSettings instances; all storage goes through its
	 * string save and load.
	 */
	private final ILocalSettingsImpl impl;

	public LocalSettings(Class<?> namespace, ILocalSettingsImpl impl)
	{
		this.namespace = namespace;
		this.impl = impl;
	}

	private String scopeKey(String key)
	{
		// Example: namespace class a.b.Panel and key "width" give "a.b.Panel.width".
		return namespace.getName() + "." + key;
	}

	@Override
	public void save(String key, String value)
	{
		// Every typed overload funnels through this save or the string load, passing the unscoped
		// key, so each key is scoped exactly once.
		key = scopeKey(key);
		impl.save(key, value);
	}

	@Override
	public String load(String key)
	{
		key = scopeKey(key);
		return impl.load(key);
	}

	@Override
	public HandlerRegistration initValue(final HasValue<String> hasValue,
										 final String key,
										 String defaultValue,
										 boolean fireChangeEvents)
	{
		String value = load(key);
		if(value == null)
		{
			value = defaultValue;
		}
		// The value is set before the handler is added, so this initial value is not written back
		// even when fireChangeEvents is true.
		hasValue.setValue(value, fireChangeEvents);

		HandlerRegistration reg = hasValue.addValueChangeHandler(new ValueChangeHandler<String>()
		{
			@Override
			public void onValueChange(ValueChangeEvent<String> event)
			{
				// A null event value is passed on unchanged, which the ILocalSettings contract
				// treats as deleting the setting.
				save(key, event.getValue());
			}
		});
		return reg;
	}

	@Override
	public void save(String key, boolean value)
	{
		save(key, Boolean.toString(value));
	}

	@Override
	public boolean load(String key, boolean defaultValue)
	{
		String value = load(key);
		if(value == null)
		{
			return defaultValue;
		}
		else
		{
			// Any text other than "true", ignoring case, reads as false, so a corrupt boolean
			// never falls back to the default.
			return Boolean.parseBoolean(value);
		}
	}

	@Override
	public HandlerRegistration initValue(final HasValue<Boolean> hasValue,
										 final String key,
										 final boolean defaultValue,
										 final boolean fireChangeEvents)
	{
		hasValue.setValue(load(key, defaultValue), fireChangeEvents);

		HandlerRegistration reg = hasValue.addValueChangeHandler(new ValueChangeHandler<Boolean>()
		{
			@Override
			public void onValueChange(ValueChangeEvent<Boolean> event)
			{
				Boolean value = event.getValue();
				// The save used below takes a primitive boolean, so a null is replaced by the
				// default rather than stored.
				if(value == null)
				{
					LOGGER.fine("value for " + key + " was null - saving default value (" + defaultValue + ")");
					hasValue.setValue(defaultValue, fireChangeEvents);
					// With events on, the setValue above re-enters this handler with the non-null
					// default, which saves it; otherwise the default must be saved here directly.
					if(!fireChangeEvents)
					{
						save(key, defaultValue);
					}
				}
				else
				{
					save(key, value);
				}
			}
		});
		return reg;
	}

	@Override
	public void save(String key, int value)
	{
		save(key, Integer.toString(value));
	}

	@Override
	public int load(String key, int defaultValue)
	{
		String value = load(key);
		if(value == null)
		{
			return defaultValue;
		}
		else
		{
			try
			{
				return Integer.parseInt(value);
			}
			catch (NumberFormatException e)
			{
				// Example: a stored "12x" throws here and the default is returned, while the bad
				// stored text is left in place.
				LOGGER.log(Level.WARNING, "Error parsing key '" + key + "' value '" + value + "' as an integer", e);
				return defaultValue;
			}
		}
	}

	@Override
	public HandlerRegistration initValue(final HasValue<Integer> hasValue,
										 final String key,
										 final int defaultValue,
										 final boolean fireChangeEvents)
	{
		hasValue.setValue(load(key, defaultValue), fireChangeEvents);

		HandlerRegistration reg = hasValue.addValueChangeHandler(new ValueChangeHandler<Integer>()
		{
			@Override
			public void onValueChange(ValueChangeEvent<Integer> event)
			{
				Integer value = event.getValue();
				if(value == null)
				{
					LOGGER.fine("value for " + key + " was null - saving default value (" + defaultValue + ")");
					hasValue.setValue(defaultValue, fireChangeEvents);
					if(!fireChangeEvents)
					{
						save(key, defaultValue);
					}
				}
				else
				{
					save(key, value);
				}
			}
		});
		return reg;
	}

	@Override
	public void save(String key, long value)
	{
		save(key, Long.toString(value));
	}

	@Override
	public long load(String key, long defaultValue)
	{
		String value = load(key);
		if(value == null)
		{
			return defaultValue;
		}
		else
		{
			try
			{
				return Long.parseLong(value);
			}
			catch (NumberFormatException e)
			{
				// Same recovery as the int case, though values beyond the int range, such as
				// "3000000000", parse successfully here.
				LOGGER.log(Level.WARNING, "Error parsing key '" + key + "' value '" + value + "' as a long", e);
				return defaultValue;
			}
		}
	}

	@Override
	public HandlerRegistration initValue(final HasValue<Long> hasValue,
										 final String key,
										 final long defaultValue,
										 final boolean fireChangeEvents)
	{
		hasValue.setValue(load(key, defaultValue), fireChangeEvents);

		HandlerRegistration reg = hasValue.addValueChangeHandler(new ValueChangeHandler<Long>()
		{
			@Override
			public void onValueChange(ValueChangeEvent<Long> event)
			{
				Long value = event.getValue();
				if(value == null)
				{
					LOGGER.fine("value for " + key + " was null - saving default value (" + defaultValue + ")");
					hasValue.setValue(defaultValue, fireChangeEvents);
					if(!fireChangeEvents)
					{
						save(key, defaultValue);
					}
				}
				else
				{
					save(key, value);
				}
			}
		});
		return reg;
	}

	@Override
	public void save(String key, Enum<?> value)
	{
		// A null enum is passed on as a null string, which removes the stored setting.
		save(key, (value == null ? null : value.name()));
	}

	@Override
	public <E extends Enum<E>> E load(String key, E defaultValue, Class<E> enumType)
	{
		String value = load(key);
		if(value == null)
		{
			return defaultValue;
		}
		else
		{
			try
			{
				// This must match the constant's exact name as written by save; a stored name that
				// matches no constant lands in the catch.
				return Enum.valueOf(enumType, value);
			}
			catch (IllegalArgumentException e)
			{
				LOGGER.log(Level.WARNING, "Could not parse saved local setting value '" + value + "' as an '" + enumType.getName() + "' - returning default value", e);
				return defaultValue;
			}
		}
	}

	@Override
	public <E extends Enum<E>> HandlerRegistration initValue(final HasValue<E> hasValue,
															 final String key,
															 final E defaultValue,
															 final Class<E> enumType,
															 final boolean fireChangeEvents)
	{
		hasValue.setValue(load(key, defaultValue, enumType), fireChangeEvents);

		HandlerRegistration reg = hasValue.addValueChangeHandler(new ValueChangeHandler<E>()
		{
			@Override
			public void onValueChange(ValueChangeEvent<E> event)
			{
				E value = event.getValue();
				if(value == null)
				{
					LOGGER.fine("value for " + key + " was null - saving default value (" + defaultValue.name() + ")");
					// Same recovery as the boolean handler: with events on, re-entry through the
					// handler saves the default.
					hasValue.setValue(defaultValue, fireChangeEvents);
					if(!fireChangeEvents)
					{
						save(key, defaultValue);
					}
				}
				else
				{
					save(key, value);
				}
			}
		});
		return reg;
	}
}
