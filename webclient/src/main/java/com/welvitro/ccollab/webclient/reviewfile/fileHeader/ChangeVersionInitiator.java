/*
 * Names which toolbar path asked to change the compared file version; the simple-mode buttons pass
 * SIMPLE_MODE.
 */
package com.welvitro.ccollab.webclient.reviewfile.fileHeader;

public enum ChangeVersionInitiator
{
	SIMPLE_MODE,
	SELECT_REVISION,
	ADVANCE_MODE
}
