package com.welvitro.ccollab.webclient.common.settings;

import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.HasValue;

/**
 * Strategy for saving 'local' settings.
 */
public interface ILocalSettings
{
	/**
	 * Save a String value.
	 * 
	 * @param key
	 *            key
	 * @param value
	 *            value, or <code>null</code> delete the setting
	 */
	void save(String key, String value);

	/**
	 * Load a String value.
	 * 
	 * @param key
	 *            key to load
	 * @return non-<code>null</code> value, or <code>null</code> key was unknown
	 */
	String load(String key);

	/**
	 * Initialize the value of a settings-bound HasValue to the previously saved value, or the default if no
	 * value was previously saved. Call it a sort of a two-way binding to the local settings key.
	 * 
	 * @param hasValue
	 *            object to be persisted and auto-updated
	 * @param key
	 *            key to store/retrieve value
	 * @param defaultValue
	 *            default value to set for <code>hasValue</code> if the key was not previously saved
	 * @param fireChangeEvents
	 *            <code>true</code> to fire change events when the value of <code>hasValue</code> is set
	 * @return handler to cancel auto-updating, if desired
	 */
	HandlerRegistration initValue(HasValue<String> hasValue, String key, String defaultValue, boolean fireChangeEvents);

	/**
	 * Stores the value's string form under the same key the String overload uses.
	 */
	void save(String key, boolean value);

	/**
	 * Returns defaultValue only when the key was never saved or was deleted.
	 */
	boolean load(String key, boolean defaultValue);

	/**
	 * Same two-way binding as the String form; removing the registration stops saving but leaves
	 * the widget's current value.
	 */
	HandlerRegistration initValue(HasValue<Boolean> hasValue, String key, boolean defaultValue, boolean fireChangeEvents);

	void save(String key, int value);

	/**
	 * Falls back to defaultValue both for an unknown key and for saved text that is not a valid
	 * int.
	 */
	int load(String key, int defaultValue);

	HandlerRegistration initValue(HasValue<Integer> hasValue, String key, int defaultValue, boolean fireChangeEvents);

	void save(String key, long value);

	long load(String key, long defaultValue);

	HandlerRegistration initValue(HasValue<Long> hasValue, String key, long defaultValue, boolean fireChangeEvents);

	/**
	 * Stores the constant's name; null deletes the setting.
	 */
	void save(String key, Enum<?> value);

	<E extends Enum<E>> E load(String key, E defaultValue, Class<E> enumType);

	<E extends Enum<E>> HandlerRegistration initValue(HasValue<E> hasValue,
													  String key,
													  E defaultValue,
													  Class<E> enumType,
													  boolean fireChangeEvents);
}
