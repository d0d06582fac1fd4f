/*
 * Read-only, serializable checklist that a template offers: id, title and an enabled flag.
 */
package com.welvitro.ccollab.datamodel.client;

import java.io.Serializable;

/**
 * A checklist that the review's template offers.
 */
public interface ITemplateChecklist extends Serializable
{
	int getId();

	String getTitle();

	/** Whether the checklist is enabled (a disabled one is no longer offered for new use). */
	boolean isEnabled();
}
