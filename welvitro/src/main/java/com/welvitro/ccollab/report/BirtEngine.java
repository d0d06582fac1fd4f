/*
 * Starts the report engine on the first request and keeps it in a servlet context attribute keyed
 * by this class's name, so every later call in the application gets the same engine. getBirtEngine
 * reads the attribute and calls createEngine only when it is empty. createEngine sets logging and
 * the class loader, starts the platform, then builds the engine from the platform's factory.
 */
package com.welvitro.ccollab.report;

import java.util.logging.Level;

import javax.servlet.ServletContext;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.core.framework.Platform;
import org.eclipse.birt.report.engine.api.EngineConfig;
import org.eclipse.birt.report.engine.api.EngineConstants;
import org.eclipse.birt.report.engine.api.IReportEngine;
import org.eclipse.birt.report.engine.api.IReportEngineFactory;

/**
 * The report engine of the web application: started once, at first use, and kept in the servlet
 * context. Report scripts load classes (e.g. ReportHandler) through the web application's class
 * loader.
 */
public final class BirtEngine
{
  private static final String ATTRIBUTE = BirtEngine.class.getName();

  private BirtEngine()
  {
  }

  /**
   * The engine of the web application, started on the first call.
   *
   * @throws IllegalStateException when the engine can't be started
   */
  public static synchronized IReportEngine getBirtEngine(ServletContext context)
  {
    IReportEngine engine = (IReportEngine) context.getAttribute(ATTRIBUTE);
    // Static synchronized, so two first requests at once can't both see null and start two
    // engines.
    if (engine == null)
    {
      engine = createEngine();
      context.setAttribute(ATTRIBUTE, engine);
    }
    return engine;
  }

  @SuppressWarnings("unchecked")
  private static IReportEngine createEngine()
  {
    final EngineConfig config = new EngineConfig();
    config.setLogConfig(null, Level.WARNING);
    config.getAppContext().put(EngineConstants.APPCONTEXT_CLASSLOADER_KEY, BirtEngine.class.getClassLoader());
    try
    {
      // The platform must be started before the factory object below can be created; a failed
      // start ends in IllegalStateException and nothing is stored in the context, so the next call
      // tries again.
      Platform.startup(config);
    }
    catch (BirtException e)
    {
      throw new IllegalStateException("The report engine could not start: " + e.getMessage(), e);
    }
    final IReportEngineFactory factory = (IReportEngineFactory) Platform.createFactoryObject(IReportEngineFactory.EXTENSION_REPORT_ENGINE_FACTORY);
    return factory.createReportEngine(config);
  }
}
