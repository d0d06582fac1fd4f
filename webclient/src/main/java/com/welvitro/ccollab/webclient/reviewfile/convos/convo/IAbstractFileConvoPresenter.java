/*
 * Exposes the shared file-conversation view of a presenter to callers.
 */
package com.welvitro.ccollab.webclient.reviewfile.convos.convo;

public interface IAbstractFileConvoPresenter
{
	IAbstractFileConvoView getView();
}
