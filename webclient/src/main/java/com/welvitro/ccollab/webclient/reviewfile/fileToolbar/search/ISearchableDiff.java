package com.welvitro.ccollab.webclient.reviewfile.fileToolbar.search;

/**
 * Marks a diff view that can be searched; the file toolbar shows its search controls only for
 * such a view.
 */
public interface ISearchableDiff
{
}
