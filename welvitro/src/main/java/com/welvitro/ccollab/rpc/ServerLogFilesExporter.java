/*
 * Adds the files under Tomcat's logs directory, found through catalina.home, to the dump zip at
 * tomcat/logs, passing on to the base exporter whether cleaning was requested.
 */
package com.welvitro.ccollab.rpc;

import com.welvitro.ccollab.datamodel.manager.DataPackageWriter;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Stores Collab server logs under 'tomcat/logs' path.
 */
class ServerLogFilesExporter extends DataPackageWriter.AbstractFileSystemExporter {
    private static final Log log = LogFactory.getLog(ServerLogFilesExporter.class);

    private boolean isObfuscated;

    public ServerLogFilesExporter(boolean isObfuscated) {
        this.isObfuscated = isObfuscated;
    }

    protected boolean isObfuscated() {
        return this.isObfuscated;
    }

    protected File getRootDirectory() {
        String catalinaHome = System.getProperty("catalina.home");
        // A missing property is only logged; with a null parent, File names the relative path
        // "logs", resolved against the working directory.
        if(catalinaHome == null) {
            log.warn("No catalina.home variable set. Not running Tomcat?");
        }

        return new File(catalinaHome, "logs");
    }

    protected String getZipRootPath() {
        return "tomcat/logs";
    }
}
