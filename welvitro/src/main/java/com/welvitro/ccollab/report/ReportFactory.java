package com.welvitro.ccollab.report;

import com.welvitro.ccollab.database.IQueryResultStream;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.ReportFilter;
import com.welvitro.ccollab.datamodel.ReportTemplate;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.util.PathUtils;
import com.welvitro.util.commons.ArrayUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.birt.core.archive.FileArchiveReader;
import org.eclipse.birt.core.archive.FileArchiveWriter;
import org.eclipse.birt.report.engine.api.EngineException;
import org.eclipse.birt.report.engine.api.IReportDocument;
import org.eclipse.birt.report.engine.api.IReportEngine;
import org.eclipse.birt.report.engine.api.IReportRunnable;
import org.eclipse.birt.report.engine.api.IRunTask;

/**
 * Builds BIRT report documents from stored report templates: loads the design from the classpath,
 * gathers filter parameters, runs the report into a temporary archive and reopens it for reading.
 */
public class ReportFactory
{
    private static final Log log = LogFactory.getLog( ReportFactory.class );

    /**
     * Template file names are resolved against this classpath prefix, so "x.rptdesign" is loaded
     * as "com/welvitro/report/x.rptdesign".
     */
    private static String REPORT_TEMPLATES_PATH = "com/welvitro/report/";

    private final IReportEngine birtEngine;

    /**
     *
     * @param birtEngine birtEngine, which creates, manages report documents and runtasks
     */
    public ReportFactory(IReportEngine birtEngine)
    {
        this.birtEngine = birtEngine;
    }

    /**
     * loads report design
     *
     * @param filename file name for the report template
     * @return IReportRunnable report design
     * @throws EngineException
     */
    public IReportRunnable loadReportDesign(String filename) throws EngineException
    {
        // A missing resource yields a null stream, since ClassLoader.getResourceAsStream returns
        // null when nothing is found.
        InputStream templateInputStream = getTemplateInputStream(filename);

        return birtEngine.openReportDesign(templateInputStream);
    }

    /**
     * loads resource as stream
     *
     * @param fileName name of the report file with information about data fields that are presented as columns in the report
     * @return resource as stream
     */
    public InputStream getTemplateInputStream(String fileName)
    {
        ClassLoader loader = getClass().getClassLoader();
        String reportName = REPORT_TEMPLATES_PATH + fileName;

        // Returns null when no resource exists under the prefixed name.
        return loader.getResourceAsStream(reportName);
    }

    /**
     * Populates BIRT report based on report template and engine object
     *
     * @param engine wrapper to ccollab datamodel.Engine
     * @param id id of the report template. Has to be valid for the  loadEngineObjectById method
     * @param filterParameters parameters for filtering the report
     * @param user user, who is using the report
     * @return report document, which represents report design in binary format
     * @throws ReportException if data source is not found or an error occurs populating the report
     */
    public IReportDocument populateReportDocument(Engine engine, int id, Map<String, String[]> filterParameters, User user) throws ReportException
    {
        ReportTemplate template = loadReportTemplate(engine, id);

        return populateReportDocument(engine, template, filterParameters, user);
    }

    /**
     * Populates BIRT report based on report template and engine object
     *
     * @param engine wrapper to ccollab datamodel.Engine
     * @param template ReportTemplate
     * @param filterParameters parameters for filtering the report
     * @param user user, who is using the report
     * @return BIRT document
     * @throws ReportException if data source is not found or an error occurs populating the report
     */
    public IReportDocument populateReportDocument(Engine engine, ReportTemplate template, Map<String, String[]> filterParameters, User user) throws ReportException
    {
        // The user's time zone drives how date filter values are read, so the same request can
        // select different ranges for different users.
        TimeZone tz = user.getTimeZone();

        Map<String, Object> parameters = getParameterMap( engine, template, filterParameters, tz );

        log.info( "User " + user.getLogin() + " ran the " + template.getTitle() + " report" );
        // The data stream is fetched before the design is loaded; a null stream means the template
        // has no data source and ends in a ReportException.
        IQueryResultStream resultSet = ReportDataSourceFactory.getResultStream(engine, template.getFilename(), parameters, user);

        if (resultSet != null)
        {
            try
            {
                IReportRunnable design = loadReportDesign(template.getFilename());

                // The key "resultSet" must match the one ReportHandler reads in beforeOpen, and it
                // must be in the map before setParameterValues so the scripted data set sees the
                // stream when the run starts.
                parameters.put("resultSet", resultSet);
                parameters.put("collabServerUrl", engine.getSystemGlobals().getUrlExternal(false));

                IRunTask task = birtEngine.createRunTask(design);
                task.setParameterValues(parameters);

                // The run task writes to a file archive, which is then reopened read-only so the
                // caller gets a document it can render.
                File rptDocFile = PathUtils.createTempFile("birt-", ".rptdocument", null, true);
                FileArchiveWriter faw = new FileArchiveWriter(rptDocFile.getAbsolutePath());

                task.run(faw);
                task.close();

                FileArchiveReader far = new FileArchiveReader(rptDocFile.getAbsolutePath());

                return birtEngine.openReportDocument(null, far, null);
            }
            catch (IOException | EngineException e)
            {
                log.warn("BIRT Reports encountered an error populating report: " + template.getTitle());
                // Rebuilds the parameter map only for logging, so the logged values lack resultSet
                // and collabServerUrl.
                dumpFilters(engine, template, filterParameters, tz);
                log.warn("BIRT Error", e);
                throw new ReportException("Error occurred populating report.", e);
            }
        }
        else
        {
            log.error("No data source found for report: " + template.getFilename());
            throw new ReportException("No data source found populating report.");
        }
    }

    /**
     * Returns list of filters based on report template
     *
     * @param engine wrapper to ccollab datamodel.Engine
     * @param id id of the report template
     * @param timezonep time zone of the user
     * @return list of filters based on report template
     * @throws ReportException
     */
    public List<IFilter> getReportFilters(Engine engine, int id, TimeZone timezonep) throws ReportException
    {
        // Behaves like the template overload once the template is loaded by id.
        ReportTemplate template = loadReportTemplate(engine, id);

        return getReportFilters(template, timezonep);
    }

    /**
     * Returns list of filters based on report template
     *
     * @param template ReportTemplate
     * @param timezone time zone of the user
     * @return list of filters based on report template
     */
    public List<IFilter> getReportFilters(ReportTemplate template, TimeZone timezone)
    {
        ArrayList<IFilter> result = new ArrayList<>();
        // Date-filtered templates get StartDate and EndDate filters ahead of the template's own
        // filters.
        Boolean isDateFiltered = template.isDateFiltered();

        if (isDateFiltered)
        {
            FilterDate startFilter = new FilterDate(timezone);
            startFilter.setDefaultValue(startFilter.getDefaultStartDate());
            startFilter.setParameterName("StartDate");
            startFilter.setName("StartDate");
            startFilter.setTitle("Start Date");

            result.add(startFilter);

            FilterDate endFilter = new FilterDate(timezone);
            endFilter.setDefaultValue(endFilter.getDefaultEndDate());
            endFilter.setParameterName("EndDate");
            endFilter.setName("EndDate");
            endFilter.setTitle("End Date");

            result.add(endFilter);
        }

        List<ReportFilter> filters = template.getReportFilters();

        // Each stored filter becomes an IFilter through getFilter, in the template's order.
        for (ReportFilter filter : filters)
        {
            result.add(getFilter(filter) );
        }

        return result;
    }

    /**
     * Loads ReportTemplate object by its id
     *
     * @param engine wrapper to ccollab datamodel.Engine
     * @param id id of the report template. Has to be valid for the  loadEngineObjectById method
     * @return report template
     */
    private ReportTemplate loadReportTemplate(Engine engine, int id)
    {
        return engine.loadEngineObjectById(ReportTemplate.class, id );
    }

    /**
     * Extracts parameters, which should be used for filtering report, from request
     *
     * @param engine wrapper to ccollab datamodel.Engine
     * @param template ReportTemplate
     * @param filterParameters parameters for filtering the report
     * @param timezone time zone of user
     * @return parameters, which should be used for filtering report . Key - name of parameter, value = value of parameter
     */
    private Map<String, Object> getParameterMap(Engine engine, ReportTemplate template, Map<String, String[]> filterParameters, TimeZone timezone)
    {
        // Keys are parameter names. A later filter with the same parameter name, including
        // "ReportTitle" or "Engine", overwrites the earlier value.
        HashMap<String, Object> result = new HashMap<>() ;

        result.put( "ReportTitle", template.getTitle());
        result.put( "Engine", engine );

        for (IFilter filter : getReportFilters( template, timezone ))
        {
            String[] paramValues = filterParameters.get( filter.getName() );
            // Only the first request value is used. A missing or empty array falls back to the
            // filter's default, so {"StartDate": []} behaves like no StartDate at all.
            if (!ArrayUtils.isEmpty( paramValues ))
            {
                String filterInputValue = paramValues[0];
                result.put( filter.getParameterName(), filter.getParameterValue( filterInputValue ) );
            }
            else
            {
                result.put( filter.getParameterName(), filter.getParameterValue( filter.getDefaultValue() ) );
            }
        }

        return result;
    }

    /**
     * Logs dumpFilters. Can be helpful for debugging
     *
     * @param engine wrapper to ccollab datamodel.Engine
     * @param template ReportTemplate
     * @param filterParameters parameters for filtering the report
     * @param timezone time zone of user
     */
    private void dumpFilters(Engine engine, ReportTemplate template, Map<String, String[]> filterParameters, TimeZone timezone )
    {
        Map<String, Object> parameters = getParameterMap( engine, template, filterParameters, timezone );

        for (Map.Entry<String, Object> entry : parameters.entrySet())
        {
            log.warn( "Report Parameter: " + entry.getKey() + " : " + entry.getValue() );
        }
    }

    /**
     * Returns IFilter instance based on its reportFilter
     *
     * @param filter ReportFilter
     * @return filter based on its reportFilter
     */
    public IFilter getFilter(ReportFilter filter)
    {
        // Returns null when the class cannot be found or instantiated; the error is only logged.
        IFilter result = null;
        String className = filter.getClassName();

        try
        {
            Class<?> klass = Class.forName(className);
            // The class needs an accessible no-argument constructor. A class that does not
            // implement IFilter fails this cast with a ClassCastException, which is not caught
            // here.
            result = (IFilter) klass.newInstance();
            result.setDefaultValue(filter.getDefaultValue());
            result.setParameterName(filter.getParameterName());
            // The name is set to the parameter name, so request values are looked up by the
            // parameter name in getParameterMap.
            result.setName(filter.getParameterName());
            result.setTitle(filter.getTitle());
        }
        catch (ClassNotFoundException cnfe)
        {
            log.error("Could not load class for " + className, cnfe);
        }
        catch (InstantiationException ie)
        {
            log.error("Could not instantiate class for " + className, ie);
        }
        catch (IllegalAccessException iae)
        {
            log.error("Could not instantiate class for " + className, iae);
        }

        return result;
    }
}
