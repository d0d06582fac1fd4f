/*
 * Marks table remotesystemreviewrelation as the row type of RemoteSystemReviewRelation, so loads
 * by id can name it.
 */
package com.welvitro.ccollab.datamodel;

/**
 * The row class of the links of reviews to remote items (table remotesystemreviewrelation); loads
 * by id name it for RemoteSystemReviewRelation.
 */
public final class RemoteSystemReviewRelationData implements IEngineObjectData<RemoteSystemReviewRelation>
{
    /**
     * Private and never called within the class, so no instances exist; only the type is used.
     */
    private RemoteSystemReviewRelationData()
    {
    }
}
