package com.welvitro.metadata;

/**
 * DataTypeChoice matches keys exactly, so keys must be unique within one choice list; a repeated
 * key replaces the earlier choice.
 */
public interface IChoice {
	
	/**
	 * The (plain text) key for this choice. It must be valid as a XML element entity value.
	 * Hence, it mustn't contain spaces, ampersands, quotes, etc.
	 */
	public String getKey();
	
	/**
	 * Returns a brief human-readable and possibly localized title
	 * for this choice. The title is short enough to be used
	 * in widgets.
	 */
	public abstract String getTitle();

	/**
	 * Returns a short human-readable and possibly localized description
	 * for this choice. The description is short enough to be used
	 * as mouse-over text.
	 */
	public abstract String getDescription();

} // End of interface.
