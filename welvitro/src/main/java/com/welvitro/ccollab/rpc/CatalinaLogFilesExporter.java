/*
 * Picks the directory whose log files are exported: getRootDirectory checks the install4j.appDir
 * and then the catalina.home system property, and accepts the first that names an existing
 * directory holding a file named error.log. The remaining overrides give the base exporter fixed
 * settings for that directory: an empty zip root path, the single extension "log" and no
 * recursion.
 */
package com.welvitro.ccollab.rpc;

import com.welvitro.ccollab.datamodel.manager.DataPackageWriter;

import java.io.File;
import java.io.FilenameFilter;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Exports the Catalina log files located under the directory named by the system property "install4j.appDir" or
 * "catalina.home".
 */
public class CatalinaLogFilesExporter extends DataPackageWriter.AbstractFileSystemExporter {

    private static final String LOG_EXTENSION = "log";
    private static final String ERROR_LOG = "error.log";

    private static final Log LOG = LogFactory.getLog(CatalinaLogFilesExporter.class);

    private static final FilenameFilter LOG_FILTER = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String name) {
            // Matches any name ending in "log", with or without a dot, so "error.log" passes.
            return name.endsWith(LOG_EXTENSION);
        }
    };

    @Override
    protected File getRootDirectory() {
        String[] paths = new String[]{System.getProperty("install4j.appDir"), System.getProperty("catalina.home")};
        for (String path : paths) {
            if (StringUtils.isBlank(path)) {
                LOG.info("Invalid path for Catalina log files: " + path);
                continue;
            }
            File dir = new File(path);
            if (containsLogs(dir)) {
                return dir;
            }
            LOG.info("No Catalina log files were found under: " + path);
        }
        // Reached when neither property is set or neither directory holds error.log; the parent of
        // the working directory is returned without being checked.
        return new File("..");
    }

    private boolean containsLogs(File dir) {
        if (!dir.exists() || !dir.isDirectory()) {
            return false;
        }
        String[] files = dir.list(LOG_FILTER);
        // File.list returns null when the directory cannot be read, which counts as holding no
        // logs.
        if (files != null) {
            for (String file : files) {
                // the error log marks a Catalina log directory
                if (ERROR_LOG.equals(file)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected String getZipRootPath() {
        return "";
    }

    @Override
    protected String[] getExtensions() {
        return new String[]{LOG_EXTENSION};
    }

    @Override
    protected boolean isRecursive() {
        return false;
    }
}
