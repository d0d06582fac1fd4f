/*
 * Serves an administrator-only HTML page that lists the standard diagnostics. When the request
 * names one diagnostic, or asks for all of them, the page runs them first and shows their results
 * in a table. service writes the page head, leaves running to runCurrentDiagnostic, then writes
 * the list of links, each link carrying a token derived from a diagnostic's title. The nested
 * runner times each diagnostic and renders a row for every completion reported back to it. The raw
 * stream and the session are closed in a finally block, whatever the outcome.
 */
package com.welvitro.ccollab.rpc;

import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.diagnostics.DiagnosticUtils;
import com.welvitro.ccollab.diagnostics.IDiagnostic;
import com.welvitro.ccollab.diagnostics.IDiagnosticRunner;
import com.welvitro.html.Browser;
import com.welvitro.html.HtmlWriter;
import com.welvitro.util.WelvitroUtils;
import com.welvitro.util.Strings;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.StopWatch;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.owasp.esapi.ESAPI;

public class DiagnosticsServlet extends HttpServlet
{
  private static final long serialVersionUID = -4376501292072974980L;

  public void init() throws ServletException
  {
  }

  public void destroy()
  {
  }

  protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
  {
    response.setContentType("text/html");
    ServletUtils.setNoCache(response);

    OutputStream rawOut = response.getOutputStream();
    try
    {
      // Text goes out as UTF-8 through this writer, while the raw stream is held separately so
      // that the finally block can close it.
      HtmlWriter out = new HtmlWriter(new OutputStreamWriter(rawOut, StandardCharsets.UTF_8), Browser.fromRequest(request));

      User user = CollabReusable.getCurrentUser();
      // Only an administrator may view or run diagnostics; anyone else, including a request with
      // no current user, gets a 403 and no page.
      if (user == null || !user.isAdministrator())
      {
        response.sendError(HttpServletResponse.SC_FORBIDDEN, "No permission!");
        return;
      }

      String productName = Product.current.getProductName();
      List<IDiagnostic> diagnostics = getAllDiagnostics();
      // Name and version are HTML-encoded once here and reused in both the title tag and the
      // heading.
      String htmlPageTitle = "Diagnostic Utility for " + ESAPI.encoder().encodeForHTML(productName + " v" + Product.current.getProductVersion());

      out.println("<html>");
      out.println("<head>");
      out.println("<link href='" + Product.getFeatures().getFavoritesIconPath() + "' type='image/x-icon' rel='SHORTCUT ICON'>");
      out.println("<title>" + htmlPageTitle + "</title>");
      out.println("<style type=\"text/css\">");
      out.println("@import url(" + getCacheableExternalDocUrl("css/styles.css") + ");");
      out.println("BODY { margin: 10px; }");
      out.println("LI { margin-top: 1ex; margin-bottom: 1ex; }");
      out.println("</style>");
      out.println("<script type=\"text/javascript\" src=\"" + getCacheableExternalDocUrl("ext/adapter/ext/ext-base.js") + "\"></script>");
      out.println("<script type=\"text/javascript\" src=\"" + getCacheableExternalDocUrl("ext/ext-all.js") + "\"></script>");
      out.println("<script type=\"text/javascript\" src=\"" + getCacheableExternalDocUrl("script/jsutil.js") + "\"></script>");
      out.println("</head><body id=\"body\">");
      out.println("<h1>" + htmlPageTitle + "</h1>");
      out.println("<p>Diagnostics are broken into parts.  Warning: Some of these diagnostics take a long time to complete. " +
              " Please be patient.</p>");
      out.println("<p style='color: #ec1c24;'>" +
              "Warning: Do not run the diagnostic utilities unless directed to do so by Smartbear Support.</p>");


      // The runner gets its engine from the request after CollabReusable.init. Diagnostics run
      // before the list is written, so their results table appears above the list.
      CollabReusable.init(request);
      runCurrentDiagnostic(request, diagnostics, new HtmlWritingDiagnosticRunner(CollabReusable.getEngine(request), out));


      out.println("<h2>Diagnostics</h2><ul>");

      // Links back to this page with diagnostic=all, which runCurrentDiagnostic handles by running
      // every diagnostic in one table.
      out.println("<li><a href=\"?diagnostic=all\"><b>RUN ALL DIAGNOSTICS</b></a><br>Runs all of the individual diagnostics listed below.</li>");

      for (IDiagnostic diagnostic : diagnostics)
      {
        String htmlTitle = ESAPI.encoder().encodeForHTML(diagnostic.getTitle());
        String htmlDescription = ESAPI.encoder().encodeForHTML(diagnostic.getDescription());

        // The token comes from the same getTokenForDiagnostic that runCurrentDiagnostic uses for
        // matching, so clicking the link selects this diagnostic.
        String htmlLink = "<a href=\"?diagnostic=" + getTokenForDiagnostic(diagnostic) + "\">" + htmlTitle + "</a>";
        out.println("<li><b>" + htmlLink + "</b><br>" + htmlDescription + "</li>");
      }
      out.println("</ul>");

      out.println("<hr>");
      out.println("<p>Smart Bear Software</p>");
      out.println("</body></html>");

      out.flush();
    }
    finally
    {
      try
      {
        rawOut.close();
      }
      catch (IOException e)
      {
        /* not important */
      }

      // Runs even after a 403 or a write failure, so the session is closed on every path through
      // service.
      CollabReusable.closeSession(true);
    }
  }

  /**
   * Does nothing without a diagnostic parameter. Otherwise it runs all diagnostics, or only the
   * first one whose token matches; an unknown token runs nothing and adds no output.
   */
  private void runCurrentDiagnostic(HttpServletRequest request, List<IDiagnostic> diagnostics, HtmlWritingDiagnosticRunner runner) throws IOException
  {
    String diag = request.getParameter("diagnostic");
    if (StringUtils.isBlank(diag))
      return;

    if ("all".equals(diag))
    {
      runner.runDiagnostics(diagnostics.toArray(new IDiagnostic[diagnostics.size()]));
      return;
    }

    for (IDiagnostic d : diagnostics)
    {
      if (getTokenForDiagnostic(d).equals(diag))
      {
        runner.runDiagnostics(new IDiagnostic[]{d});
        break;
      }
    }

  }


  /**
   * Appends ? and the product build to the path, so the URL changes whenever the build changes.
   */
  private static String getCacheableExternalDocUrl(String relativePath)
  {
    return relativePath + '?' + Product.current.getProductBuild();
  }

  private static List<IDiagnostic> getAllDiagnostics()
  {
    return DiagnosticUtils.getStandardDiagnostics();
  }

  /**
   * The URL token is derived from the title, so renaming a diagnostic changes its link.
   */
  private static String getTokenForDiagnostic(IDiagnostic d)
  {
    return Strings.toJavaIdentifier(d.getTitle());
  }

  /**
   * Runner passed to each diagnostic, which reports results back through
   * registerDiagnosticCompletion. A single timer measures the time between consecutive events.
   */
  private static class HtmlWritingDiagnosticRunner implements IDiagnosticRunner
  {
    private HtmlWriter out;
    private Engine engine;
    private StopWatch timer = new StopWatch();

    public HtmlWritingDiagnosticRunner(Engine engine, HtmlWriter out)
    {
      this.engine = engine;
      this.out = out;
    }

    public Engine getEngine()
    {
      return engine;
    }

    /**
     * Writes a heading for each diagnostic and restarts the timer just before run, so the
     * diagnostic's first row is timed from its start.
     */
    public void runDiagnostics(IDiagnostic[] diagnostics) throws IOException
    {
      out.println("<table class=\"DataTable\" cellspacing=0 cellpadding=0>");
      for (IDiagnostic diagnostic : diagnostics)
      {
        out.print("<tr><td colspan=4><h2>");
        out.printEncodedHtml(diagnostic.getTitle());
        out.println("</h2></td></tr>");
        out.println("<tr><th>Result</th><th>Test</th><th>Time</th><th>Comment</th></tr>");
        timer.reset();
        timer.start();

        diagnostic.run(this, new NullProgressMonitor());
      }

      out.println("</table>");
    }

    /**
     * Each completion stops the timer, prints the elapsed time, and restarts the timer in finally.
     * A diagnostic that reports several tests therefore shows, for each one, the time since the
     * previous report, and a write failure still restarts the timer.
     */
    public void registerDiagnosticCompletion(String title, Result result, String comment)
    {
      try
      {
        timer.stop();

        out.print("<tr><td nowrap>");
        // Any result other than SUCCESS is shown in red, using its string form.
        if (result == Result.SUCCESS)
          out.print("<span style=\"color: #080; font-weight: bold;\">Success</span>");
        else
          out.print("<span style=\"color: #900; font-weight: bold;\">" + result + "</span>");
        out.print("</td><td>");
        out.printEncodedHtml(title);
        out.print("</td><td nowrap>");
        out.print(WelvitroUtils.getRoundedDurationString(timer.getTime(), true));
        out.print("</td><td>");
        // Comments are rendered through CollabReusable.getFormattedHtml, not the encoder used for
        // the title; a blank comment leaves a non-breaking space so the cell is not empty.
        if (StringUtils.isNotBlank(comment))
          out.print(CollabReusable.getFormattedHtml(comment));
        else
          out.print("&nbsp;");
        out.println("</td></tr>");
        out.flush();
      }
      catch (IOException e)
      {
        // write failures are ignored
      }
      finally
      {
        timer.reset();
        timer.start();
      }
    }
  }
}
