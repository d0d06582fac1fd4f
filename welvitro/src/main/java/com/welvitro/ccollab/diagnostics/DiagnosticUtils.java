/*
 * Builds the list of read-only checks that the diagnostic page runs together; the repairs are kept
 * out of it.
 */
package com.welvitro.ccollab.diagnostics;

import java.util.ArrayList;
import java.util.List;

/**
 * The diagnostics the diagnostic page offers (and runs all together): the checks that only read.
 * The repairs and cleanups run one by one through the management bean CollabDiagnostics.
 */
public final class DiagnosticUtils
{
    private DiagnosticUtils()
    {
    }

    /** New instances of the standard checks, in the order they run. */
    public static List<IDiagnostic> getStandardDiagnostics()
    {
        // Each call gives a fresh list of fresh instances, so a caller may wrap or reorder them
        // without affecting other callers; the schema check comes first.
        final List<IDiagnostic> diagnostics = new ArrayList<IDiagnostic>();
        diagnostics.add( new DatabaseSchemaDiagnostic() );
        diagnostics.add( new DatabaseIntegrityDiagnostic() );
        diagnostics.add( new UserLoginDifferByCaseDiagnostic() );
        diagnostics.add( new ContentCacheDiagnostic() );
        return diagnostics;
    }
}
