/*
 * Describes what the text diff viewer ignores when comparing lines.
 */
package com.welvitro.ccollab.datamodel.client;

import java.io.Serializable;

/**
 * How the text diff viewer compares lines.
 */
public interface IDiffViewerOptions extends Serializable
{
	/**
	 * True when lines that differ only in spaces count as equal.
	 */
	boolean getIgnoreWhitespaces();

	boolean getIgnoreCapitalization();

	boolean getIgnoreSequenceNumber();
}
