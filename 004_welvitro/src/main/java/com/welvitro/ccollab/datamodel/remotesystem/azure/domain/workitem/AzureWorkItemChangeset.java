package com.welvitro.ccollab.datamodel.remotesystem.azure.domain.workitem;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * A TFVC changeset as GET _apis/tfvc/changesets/{id} describes it: its number, comment and the
 * work items associated with it (none unless they were asked for).
 */
public class AzureWorkItemChangeset
{
    private final int changesetId;
    private final String comment;
    private final List<AzureWorkItem> workItems = new ArrayList<AzureWorkItem>();

    public AzureWorkItemChangeset( JsonNode changeset )
    {
        this.changesetId = changeset.path( "changesetId" ).asInt();
        this.comment = changeset.path( "comment" ).asText( null );
        for ( JsonNode workItem : changeset.path( "workItems" ) )
            workItems.add( AzureWorkItem.fromAssociatedWorkItem( workItem ) );
    }

    public int getChangesetId()
    {
        return changesetId;
    }

    public String getComment()
    {
        return comment;
    }

    public List<AzureWorkItem> getWorkItems()
    {
        return workItems;
    }
}
