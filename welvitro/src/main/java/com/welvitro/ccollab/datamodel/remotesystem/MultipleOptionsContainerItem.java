/*
 * Gives a form one checkbox: getName as its key, getDescription as its text.
 */
package com.welvitro.ccollab.datamodel.remotesystem;

/**
 * One option of a set of on/off options: its name (also the checkbox name) and what it means.
 */
public interface MultipleOptionsContainerItem
{
	String getName();

	String getDescription();
}
