/*
 * Renders a populated BIRT report as an XLSX workbook straight into an HTTP response. export first
 * prepares the response, then builds Excel render options bound to the response's output stream
 * and runs the render task, which writes the workbook into that stream.
 */
package com.welvitro.ccollab.report;

import com.welvitro.ccollab.html.IconImage;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

import org.eclipse.birt.report.engine.api.EXCELRenderOption;
import org.eclipse.birt.report.engine.api.EngineException;
import org.eclipse.birt.report.engine.api.IRenderOption;
import org.eclipse.birt.report.engine.api.IRenderTask;

public class XlsReportExportFactory extends AbstractReportExportFactory
{
    @Override
    public String getName()
    {
        return "XSLX";
    }

    @Override
    public String getFilename()
    {
        return "Report.xlsx";
    }

    @Override
    public IconImage getIcon()
    {
        return IconImage.CSV;
    }

    @Override
    public String getTooltip()
    {
        return "Get report in XLSX format";
    }

    @Override
    public String getMimeType()
    {
        return "application/xlsx";
    }

    @Override
    public IRenderOption getRenderOptions(HttpServletResponse response) throws IOException
    {
        // Rendered bytes go straight to the servlet output stream rather than to a file.
        OutputStream output = response.getOutputStream();

        EXCELRenderOption options = new EXCELRenderOption();
        options.setOutputFormat("xlsx");
        options.setOutputStream(output);

        return options;
    }

    @Override
    public void export(HttpServletResponse response, IRenderTask renderTask) throws EngineException, IOException
    {
        // Runs before the output stream is fetched and written, while the response can still be
        // changed.
        prepareResponse( response );

        IRenderOption options = getRenderOptions(response);

        // Options must be set before render, which is the call that produces the output.
        renderTask.setRenderOption( options );
        renderTask.render();
    }
}
