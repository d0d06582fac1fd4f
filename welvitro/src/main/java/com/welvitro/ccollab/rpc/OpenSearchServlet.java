/*
 * Builds the search description from the engine's system globals and the current product. doGet
 * reads the external root URL and sets no-cache headers, the content type and UTF-8. It then
 * streams XML straight to the response output stream. writeUrl emits one Url element per call. The
 * "results" template sends searches to the SuperSearch page, and the "self" link points back at
 * opensearch.xml.
 */
package com.welvitro.ccollab.rpc;

import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.SystemGlobals;
import com.welvitro.io.XmlWriter;
import com.welvitro.util.PathUtils;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** 
 * Returns an opensearch.xml description for the custom search used by this server 
*/ 
public class OpenSearchServlet extends HttpServlet { 
    private static final long serialVersionUID = 1L; 

    protected void doGet(HttpServletRequest req, HttpServletResponse resp) 
        throws ServletException, IOException { 
        Engine engine = CollabReusable.getEngine(req ); 
        SystemGlobals systemGlobals = engine.getSystemGlobals(); 

        String rootUrl = systemGlobals.getUrlExternal(true); 

        ServletUtils.setNoCache(resp); 
        resp.setContentType( "application/opensearchdescription+xml"); 
        resp.setCharacterEncoding("UTF-8" ); 

        // Every printElementStart must be matched by a printElementEnd. Attributes must follow
        // their start call before any content or child element.
        XmlWriter writer = new XmlWriter(resp.getOutputStream()); 
        writer.printDocumentStart(); 
        writer.printElementStart("OpenSearchDescription"); 
        writer.printAttribute("xmlns", "http://a9.com/-/spec/opensearch/1.1/" ); 
        writer.printElementWhole("ShortName" , Product.current.getProductName()); 
        // The defect label comes from system globals, so the description uses whatever plural
        // wording the server is configured with.
        writer.printElementWhole("Description" , "Search " + Product.current.getProductName() + " for Reviews, changelists, files, " + systemGlobals.getDefectsLabelPlural() + ", or comments.  Enter a Review ID to go directly to that Review." ); 
        // {searchTerms} is written literally; the client replaces it with the user's query.
        // joinPaths with '/' attaches the path to the root URL.
        writeUrl(writer, PathUtils.joinPaths( rootUrl, "go?page=SuperSearch&source=openSearch&superSearchField={searchTerms}", '/' ), "text/html", "results" ); 
        writeUrl(writer, PathUtils.joinPaths( rootUrl, "opensearch.xml", '/' ), "application/opensearchdescription+xml", "self" ); 
        writer.printElementWhole("Tags" , "review collaborator reviewer codereviewer" ); 
        writer.printElementWhole("LongName" , Product.current.getProductName() + " Review Search" ); 
        writer.printElementStart("Image" ); 
        writer.printAttribute("type", "image/x-icon" ); 
        writer.printAttribute("height" , 16); 
        writer.printAttribute("width" , 16); 
        // The icon URL is the Image element's text content, after its type and its 16 by 16 size
        // attributes.
        writer.printContent(PathUtils.joinPaths( rootUrl, Product.getFeatures().getFavoritesIconPath(), '/' )); 
        writer.printElementEnd(); 
        // The example Query tells clients that "review" is a sample search term.
        writer.printElementStart("Query" ); 
        writer.printAttribute("role", "example" ); 
        writer.printAttribute("searchTerms" , "review" ); 
        writer.printElementEnd(); 
        // This final end closes OpenSearchDescription; flush then pushes any buffered XML to the
        // response.
        writer.printElementEnd(); 
        writer.flush(); 
    } 

    private void writeUrl(XmlWriter writer, String template, String type, String rel) 
        throws IOException { 

        writer.printElementStart("Url"   ); 
        writer.printAttribute("template", template); 
        writer.printAttribute("type", type); 
        writer.printAttribute("rel", rel); 
        writer.printElementEnd(); 
    } 
}
