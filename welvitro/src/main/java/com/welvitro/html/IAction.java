/*
 * Read-only view of a clickable action: its label, target URL, tooltip and click script.
 */
package com.welvitro.html;

public interface IAction
{
	String getTitle();
	String getUrl();
	String getTooltip();
	String getOnClick();
}
