package com.welvitro.ccollab.webclient.top;

/** Marker interface that indicates this view works carefully with its Place to layout only widgets its "supposed to" and doesn't just
	layout whatever it can.
 */
public interface IRequiresLayout
{

}
