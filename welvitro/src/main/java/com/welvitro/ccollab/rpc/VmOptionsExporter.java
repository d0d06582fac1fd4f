/*
 * Supplies a DataPackageWriter.AbstractFileSystemExporter with its settings: a root directory
 * holding vmoptions files, an empty zip root path, no recursion, and the vmoptions extension.
 * getRootDirectory tries the install4j.appDir and catalina.home system properties in that order
 * and returns the first existing directory with a matching file, else "..".
 */
package com.welvitro.ccollab.rpc;

import com.welvitro.ccollab.datamodel.manager.DataPackageWriter;

import java.io.File;
import java.io.FilenameFilter;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VmOptionsExporter extends DataPackageWriter.AbstractFileSystemExporter {

   private static final Log log = LogFactory.getLog(VmOptionsExporter.class);
   /**
    * Shared by the filter and getExtensions; the suffix has no leading dot, so a name such as
    * myvmoptions matches too.
    */
   final static String[] vmExtensions = {"vmoptions"};                                                 
   
   private static final FilenameFilter VM_OPTION_FILTER = new FilenameFilter() {

      @Override
      public boolean accept(File dir, String name) {
         for (String extension : vmExtensions) {
            if (name.endsWith(extension)) {
               return true;
            }
         }
         return false;
      }
   };
   
   protected File getRootDirectory() {
      
      String[] paths = {System.getProperty("install4j.appDir"), 
                        System.getProperty("catalina.home")};
      
      for (String path : paths) {
        
         if (StringUtils.isBlank(path)) {
            // Unset or blank properties are logged and skipped rather than turned into a File.
            log.info("Invalid path for vmoptions files: " + path);
         } else {
            
            File dir = new File(path);
            if (containsVmOptions(dir)) {
               return dir;
            }
            log.info("No vmoptions file found under " + path);
         }
      }
      
      // .. resolves against the process working directory and is returned without checking it for
      // vmoptions files.
      return new File("..");
   }
   
   private boolean containsVmOptions(File dir) {
      
      if (!dir.exists() || !dir.isDirectory()) {
         return false;
      }
      
      String[] files = dir.list(VM_OPTION_FILTER);
      // list returns null when the directory cannot be read, which counts the same as no matching
      // files.
      if (files == null || files.length <= 0) {
         return false;
      }
      
      return true;
   }
   
   protected String getZipRootPath() {
      return "";
   }

   protected boolean isRecursive() {
      return false;
   }

   protected String[] getExtensions() {
      return vmExtensions;
   }
   
}
