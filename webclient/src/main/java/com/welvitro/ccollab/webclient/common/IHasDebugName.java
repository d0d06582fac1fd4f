/*
 * Gives a widget's own single-name segment of its debug id.
 */
package com.welvitro.ccollab.webclient.common;

/**
 * A widget that names the part of the debug id it adds below its parent's.
 */
public interface IHasDebugName
{
	String getDebugName();
}
