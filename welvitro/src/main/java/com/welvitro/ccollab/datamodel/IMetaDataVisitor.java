/*
 * Double-dispatch callback over the five custom-field kinds. MetaDataDescription.visit calls the
 * one method matching its field type, passing itself and the object whose values are being
 * handled.
 */
package com.welvitro.ccollab.datamodel;

/**
 * Does something different for each type of custom field (see MetaDataDescription.visit); the
 * object holds the values the fields are visited with.
 */
public interface IMetaDataVisitor
{
    void visitStringCustomField( MetaDataDescription description, MetaDataObject object );

    void visitBigStringCustomField( MetaDataDescription description, MetaDataObject object );

    void visitSelectionCustomField( MetaDataDescription description, MetaDataObject object );

    void visitTreeSelectionCustomField( MetaDataDescription description, MetaDataObject object );

    void visitMultiSelectionCustomField( MetaDataDescription description, MetaDataObject object );
}
