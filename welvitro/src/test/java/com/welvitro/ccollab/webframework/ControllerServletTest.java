/*
 * Checks that choosing "Initialize Database" in ControllerServlet starts the GitHub polling
 * thread. The test builds an engine over a new embedded database and gives GitHubPollingService a
 * manager that always hands out that engine and ignores returns. The request is a dynamic proxy
 * answering only the updatecmd parameter. The servlet is expected to name the Home controller and
 * leave a thread named GitHub-Polling running. The finally block stops polling and the periodic
 * tasks so no thread outlives the test.
 */
package com.welvitro.ccollab.webframework;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

import com.welvitro.ccollab.PeriodicTasks;
import com.welvitro.ccollab.database.DatabaseSupport;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.manager.IEngineManager;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemTestSupport;
import com.welvitro.ccollab.datamodel.remotesystem.github.polling.GitHubPollingService;

class ControllerServletTest
{
    /** The page's "Initialize Database" starts GitHub Polling, as a start-up over an initialised database does. */
    @Test
    void initializeDatabaseStartsGitHubPolling() throws Exception
    {
        final Engine engine = RemoteSystemTestSupport.newEngine( DatabaseSupport.newEmbeddedDatabase() );
        GitHubPollingService.initialize( new IEngineManager()
        {
            public Engine acquire()
            {
                return engine;
            }

            public void putBack( Engine returned, boolean successful )
            {
            }
        } );
        // Every other method returns null; the short-circuit keeps args from being read for
        // methods that have none.
        final HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance( HttpServletRequest.class.getClassLoader(),
            new Class<?>[] { HttpServletRequest.class }, ( proxy, method, args ) -> "getParameter".equals( method.getName() ) && "updatecmd".equals( args[0] ) ? "initdb" : null );
        try
        {
            // A null response is passed; only the request and the engine are used by this path.
            assertEquals( "Home", new ControllerServlet().getControllerNameAndHandleDatabaseUpgrades( request, null, engine ) );
            assertTrue( Thread.getAllStackTraces().keySet().stream().anyMatch( thread -> thread.getName().equals( "GitHub-Polling" ) ) );
        }
        finally
        {
            GitHubPollingService.shutdown();
            PeriodicTasks.stopPeriodicTasks();
        }
    }
}
