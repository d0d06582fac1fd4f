/*
 * Receives one callback per reported line of a two-version diff, chosen by kind, followed by
 * visitEof. DiffEmitter passes one-based numbers. A negative number with a null source and point
 * marks a side that has no line.
 */
package com.welvitro.ccollab.diff;

import com.welvitro.filetypes.ParsePoint;
import com.welvitro.filetypes.coloring.IContentSource;

public interface IDiffVisitor
{

    void visitContextLine( int beforeLineNumber, int afterLineNumber, IContentSource beforeSource,
                           IContentSource afterSource, ParsePoint beforeLine, ParsePoint afterLine );

    void visitInsertedLine( int afterLineNumber, IContentSource afterSource, ParsePoint afterLine );

    void visitDeletedLine( int beforeLineNumber, IContentSource beforeSource,
                           ParsePoint beforeLine );

    void visitModifiedLine( int beforeLineNumber, int afterLineNumber, IContentSource beforeSource,
                            IContentSource afterSource, ParsePoint beforeLine, ParsePoint afterLine );

    void visitEof();

}
