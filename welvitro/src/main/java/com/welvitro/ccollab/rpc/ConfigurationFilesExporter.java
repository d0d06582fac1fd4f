/*
 * Points a DataPackageWriter file exporter at the conf directory under the catalina.home system
 * property and stores it under tomcat/conf in the zip.
 */
package com.welvitro.ccollab.rpc;

import com.welvitro.ccollab.datamodel.manager.DataPackageWriter;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Exports the Tomcat server configuration files.
 */
class ConfigurationFilesExporter extends DataPackageWriter.AbstractFileSystemExporter
{
  private final static Log log = LogFactory.getLog(ConfigurationFilesExporter.class);

  protected File getRootDirectory()
  {
    String catalinaHome = System.getProperty("catalina.home");
    if (catalinaHome == null)
    {
      log.warn("No catalina.home variable set. Not running Tomcat?");
    }

    // When catalina.home is missing, the parent is null and the File resolves to a relative conf
    // path.
    return new File(catalinaHome, "conf");
  }

  protected String getZipRootPath()
  {
    return "tomcat/conf";
  }
}
