/*
 * Collects the work items listed under a changeset's "workItems", read in the flat associated
 * form; nothing else of the changeset is kept.
 */
package com.welvitro.ccollab.datamodel.remotesystem.azure.domain.workitem;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * A TFVC changeset as GET _apis/tfvc/changesets/{id} describes it, with the work items associated
 * with it (none unless they were asked for).
 */
public class AzureWorkItemChangeset
{
    private final List<AzureWorkItem> workItems = new ArrayList<AzureWorkItem>();

    public AzureWorkItemChangeset( JsonNode changeset )
    {
        // A missing "workItems" array leaves the list empty.
        for ( JsonNode workItem : changeset.path( "workItems" ) )
            workItems.add( AzureWorkItem.fromAssociatedWorkItem( workItem ) );
    }

    /**
     * Returns the list itself, not a copy.
     */
    public List<AzureWorkItem> getWorkItems()
    {
        return workItems;
    }
}
