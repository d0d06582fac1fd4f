/*
 * Filters a walk over metadata fields. Each visit method asks the Guava predicate about the
 * field's description. Only if the predicate accepts it does the visit go on to the wrapped
 * visitor, with the same description and object. A rejected field is skipped with no trace, so the
 * wrapped visitor sees only the subset the predicate allows.
 */
package com.welvitro.ccollab.datamodel;

import com.google.common.base.Predicate;

/**
 * Passes the visit of a field on to another visitor only when the predicate accepts the field.
 */
public class PredicatedMetaDataVisitor implements IMetaDataVisitor
{
    /**
     * Receives only the accepted fields, through the method matching the field's kind.
     */
    private final IMetaDataVisitor visitor;
    /**
     * Applied once per visited field, to the description only; the object being visited plays no
     * part in the decision.
     */
    private final Predicate<MetaDataDescription> predicate;

    public PredicatedMetaDataVisitor( IMetaDataVisitor visitor, Predicate<MetaDataDescription> predicate )
    {
        this.visitor = visitor;
        this.predicate = predicate;
    }

    @Override
    public void visitStringCustomField( MetaDataDescription description, MetaDataObject object )
    {
        // Every visit method follows this same pattern, so the filtering is the same whatever kind
        // of custom field is visited.
        if ( predicate.apply( description ) )
            visitor.visitStringCustomField( description, object );
    }

    @Override
    public void visitBigStringCustomField( MetaDataDescription description, MetaDataObject object )
    {
        if ( predicate.apply( description ) )
            visitor.visitBigStringCustomField( description, object );
    }

    @Override
    public void visitSelectionCustomField( MetaDataDescription description, MetaDataObject object )
    {
        if ( predicate.apply( description ) )
            visitor.visitSelectionCustomField( description, object );
    }

    @Override
    public void visitTreeSelectionCustomField( MetaDataDescription description, MetaDataObject object )
    {
        if ( predicate.apply( description ) )
            visitor.visitTreeSelectionCustomField( description, object );
    }

    @Override
    public void visitMultiSelectionCustomField( MetaDataDescription description, MetaDataObject object )
    {
        if ( predicate.apply( description ) )
            visitor.visitMultiSelectionCustomField( description, object );
    }
}
