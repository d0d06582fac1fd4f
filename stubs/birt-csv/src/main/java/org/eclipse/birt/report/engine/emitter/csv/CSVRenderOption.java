package org.eclipse.birt.report.engine.emitter.csv;

import org.eclipse.birt.report.engine.api.RenderOption;

/**
 * Stand-in (stubs/birt-csv) for the render options of the CSV emitter of the report engine, which no
 * registry serves: the engine's own render options (output format, output stream or file), with which
 * CSVReportEmitter writes the report's table rows.
 */
public class CSVRenderOption extends RenderOption
{
}
