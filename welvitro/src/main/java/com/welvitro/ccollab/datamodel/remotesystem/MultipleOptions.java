package com.welvitro.ccollab.datamodel.remotesystem;

import java.util.Map;

/**
 * A set of on/off options kept as one setting; forms show it as a group of checkboxes.
 */
public interface MultipleOptions
{
	/** Each option with whether it is on, in the options' order. */
	Map<? extends MultipleOptionsContainerItem, Boolean> getProperties();
}
