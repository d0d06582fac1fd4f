/*
 * Marks the row class of reviews as engine data for Review; the private constructor means nothing
 * outside it can create one.
 */
package com.welvitro.ccollab.datamodel;

/**
 * The row class of reviews (table review); the searches of custom field values
 * (ICollaboratorStoredProcedures.querySearchMetaData*) name it for the reviews whose values they read.
 */
public final class ReviewData implements IEngineObjectData<Review>
{
    private ReviewData()
    {
    }
}
