/*
 * Gives every IDiffVisitor callback an empty body, so a subclass overrides only the events it
 * needs and the rest are ignored. The class is abstract even though it declares no abstract
 * methods, so it can only be used through a subclass.
 */
package com.welvitro.ccollab.diff;

import com.welvitro.filetypes.ParsePoint;
import com.welvitro.filetypes.coloring.IContentSource;

public abstract class DiffVisitorAdapter
    implements IDiffVisitor
{

    public void visitContextLine( int beforeLineNumber, int afterLineNumber,
                                  IContentSource beforeSource, IContentSource afterSource,
                                  ParsePoint beforePoint, ParsePoint afterPoint )
    {
        // NOP
    }

    public void visitInsertedLine( int afterLineNumber, IContentSource afterSource,
                                   ParsePoint afterPoint )
    {
        // NOP
    }

    public void visitDeletedLine( int beforeLineNumber, IContentSource beforeSource,
                                  ParsePoint beforePoint )
    {
        // NOP
    }

    public void visitModifiedLine( int beforeLineNumber, int afterLineNumber,
                                   IContentSource beforeSource, IContentSource afterSource,
                                   ParsePoint beforePoint, ParsePoint afterPoint )
    {
        // NOP
    }

    public void visitEof()
    {
        // NOP
    }
}
