/*
 * Holds a fixed set of changelists together with the per-path file histories built for them.
 * LogicalChangelistFactory builds it through the package-private constructor, and both lists come
 * back as read-only views in the order the factory gave them.
 */
package com.welvitro.ccollab.datamodel.displaymodel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import com.welvitro.ccollab.datamodel.Changelist;

/**
 * Changelists of a review shown as one change (see LogicalChangelistFactory): the changelists,
 * the first uploaded first, and the history of each file they change, by path.
 */
public class LogicalChangelist
{
    private final List<Changelist> changelists;
    private final List<LogicalFileHistory> fileHistories;

    LogicalChangelist( List<Changelist> changelists, List<LogicalFileHistory> fileHistories )
    {
        // Both lists are copied, so later changes to the caller's lists do not reach this object;
        // the getters wrap these copies in read-only views.
        this.changelists = new ArrayList<Changelist>( changelists );
        this.fileHistories = new ArrayList<LogicalFileHistory>( fileHistories );
    }

    /** The changelists, the first uploaded first. */
    public Collection<Changelist> getChangelists()
    {
        return Collections.unmodifiableList( changelists );
    }

    /**
     * The history of each file the changelists change (its versions among them, the first uploaded
     * first, each with the version it is compared with), by path.
     */
    public Collection<LogicalFileHistory> getFileHistories()
    {
        return Collections.unmodifiableList( fileHistories );
    }
}
