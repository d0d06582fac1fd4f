/*
 * Builds HTML documents for exported pages and writes text to streams and files. createRasterPage
 * shows one image and, when the page has hyperlinks, an image map of AREA elements from
 * writeShapeLinks; createTocPage lists page links; createFramePage places an optional toolbar
 * iframe beside a drawing iframe named frmDrawing, which list links and page-to-page hyperlinks
 * target. Area bounds are summed by accumulateBounds into the static left, bottom, right, top and
 * parentChainFound fields, which writeHyperlinkAreas resets per hyperlink, so concurrent calls
 * would overwrite each other's values.
 */
package com.aspose.diagram;

import com.aspose.diagram.support.CultureInfo;
import com.aspose.diagram.support.Stream;
import com.aspose.diagram.support.FileFactory;
import com.aspose.diagram.support.FileHandle;
import com.aspose.diagram.support.TextStreamWriter;
import com.aspose.diagram.support.NumberFormatter;
import com.aspose.diagram.support.DpiProvider;
import com.aspose.diagram.support.UnitConverter;

import java.util.Iterator;

class HtmlPageBuilder
{
	/**
	 * Titles the page with the image file name and points the img src at it. The image map is
	 * added only for a non-null page that has hyperlinks; the img USEMAP value #visImageMap must
	 * match the map's name attribute.
	 */
	public static HtmlDocument createRasterPage(String imgFile, Page page, boolean drawAsMasterShape)
	{
		HtmlDocument htmlDoc = new HtmlDocument();

		HtmlElement rootElement = appendElement(htmlDoc, null, "html"); //$NON-NLS-1$

		HtmlElement head = appendElement(htmlDoc, rootElement, "head"); //$NON-NLS-1$
		HtmlElement title = appendElement(htmlDoc, head, "title"); //$NON-NLS-1$
		title.setText((imgFile));

		HtmlElement meta = appendElement(htmlDoc, head, "meta"); //$NON-NLS-1$
		setAttribute(htmlDoc, meta, "http-equiv", "Content-Type"); //$NON-NLS-1$ //$NON-NLS-2$
		setAttribute(htmlDoc, meta, "content", "text/html; charset=UTF-8");

		HtmlElement img_div = appendElement(htmlDoc, rootElement, "div"); //$NON-NLS-1$
		setAttribute(htmlDoc, img_div, "id", "RasterDiv"); //$NON-NLS-1$ //$NON-NLS-2$

		HtmlElement img = appendElement(htmlDoc, img_div, "img"); //$NON-NLS-1$
		setAttribute(htmlDoc, img, "id", "ConvertedImage"); //$NON-NLS-1$ //$NON-NLS-2$
		setAttribute(htmlDoc, img, "src", imgFile); //$NON-NLS-1$
		setAttribute(htmlDoc, img, "alt", ""); //$NON-NLS-1$ //$NON-NLS-2$

		if ((page != null))
		{
			if ((page.hasHyperlinks()))
			{
				setAttribute(htmlDoc, img, "USEMAP", "#visImageMap"); //$NON-NLS-1$ //$NON-NLS-2$

				HtmlElement map = appendElement(htmlDoc, rootElement, "MAP"); //$NON-NLS-1$
				setAttribute(htmlDoc, map, "name", "visImageMap");
				writeShapeLinks(htmlDoc, map, page, drawAsMasterShape);
			}
		}

		return htmlDoc;
	}

	/**
	 * Running bounds, in the shape's coordinate units, that accumulateBounds adds to and
	 * writeHyperlinkAreas converts to pixels.
	 */
	static double left = 0;
	static double bottom = 0;
	static double right = 0;
	static double top = 0;

	/**
	 * Becomes true once accumulateBounds has handled a shape with a parent, so later levels add
	 * their corner offset to right and top instead of width and height.
	 */
	static boolean parentChainFound = false;

	/**
	 * Adds a shape's lower-left corner, pin minus half the size, to the running bounds and
	 * recurses up the parent chain; the top-most shape flips y against the page height. Example, a
	 * lone shape with pin (2, 3) and size 2 by 1 on a page 11 high: left 1, bottom 11-3-0.5 = 7.5,
	 * right 1+2 = 3, top 7.5+1 = 8.5.
	 */
	private static void accumulateBounds(Shape shape, Page page, boolean drawAsMasterShape)
	{
		if (shape.getParentShape() != null)
		{
			if (!drawAsMasterShape)
			{
				left = left + (shape.getXForm().getPinX().getValue() - (shape.getXForm().getWidth().getValue() / 2));
				bottom = bottom + (shape.getXForm().getPinY().getValue() - (shape.getXForm().getHeight().getValue() / 2));
				// On the first level left has just been updated, so right becomes that corner plus
				// the width; on later levels only the corner offset is added.
				right = right + (parentChainFound ? (shape.getXForm().getPinX().getValue() - (shape.getXForm().getWidth().getValue() / 2)) : (left + shape.getXForm().getWidth().getValue()));
				top = top + (parentChainFound ? (shape.getXForm().getPinY().getValue() - (shape.getXForm().getHeight().getValue() / 2)) : (bottom + shape.getXForm().getHeight().getValue()));

				parentChainFound = true;

				accumulateBounds(shape.getParentShape(), page, drawAsMasterShape);// recursive call to get parent bounds
			}
			else
			{
				// Drawn as a master shape, the bounds are overwritten relative to the parent shape
				// and the parent chain is not followed.
				left = (shape.getXForm().getPinX().getValue() - (shape.getXForm().getWidth().getValue() / 2));
				bottom = (shape.getParentShape().getXForm().getPinY().getValue() - shape.getParentShape().getXForm().getHeight().getValue()) - shape.getXForm().getPinY().getValue();
				right = left + shape.getXForm().getWidth().getValue();
				top = bottom + shape.getXForm().getHeight().getValue();
			}
		}
		else if (!parentChainFound) // No Parent, hence we are at top most shape.
		{
			left = left + (shape.getXForm().getPinX().getValue() - (shape.getXForm().getWidth().getValue() / 2));
			bottom = bottom + page.getPageSheet().getPageProps().getPageHeight().getValue() - shape.getXForm().getPinY().getValue() - (shape.getXForm().getHeight().getValue() / 2);
			right = right + (left + shape.getXForm().getWidth().getValue());
			top = top + (bottom + shape.getXForm().getHeight().getValue());
		}
		else
		{
			// The top-most shape reached after a child adds its own corner, with y flipped against
			// the page height, to all four bounds.
			left = left + (shape.getXForm().getPinX().getValue() - (shape.getXForm().getWidth().getValue() / 2));
			bottom = bottom + page.getPageSheet().getPageProps().getPageHeight().getValue() - shape.getXForm().getPinY().getValue() - (shape.getXForm().getHeight().getValue() / 2);
			right = right + (shape.getXForm().getPinX().getValue() - (shape.getXForm().getWidth().getValue() / 2));
			top = top + page.getPageSheet().getPageProps().getPageHeight().getValue() - shape.getXForm().getPinY().getValue() - (shape.getXForm().getHeight().getValue() / 2);

		}
	}

	/**
	 * Writes one AREA per hyperlink on a shape that has any; a shape without hyperlinks adds
	 * nothing itself and its child shapes are visited instead, so children of a linked shape are
	 * never visited.
	 */
	public static void writeHyperlinkAreas(HtmlDocument htmlDoc, HtmlElement rootElement, Page page, Shape shape, boolean drawAsMasterShape)
	{
		if (shape.getHyperlinks().getCount() > 0)
		{
			for (Hyperlink hlobj : (Iterable<Hyperlink>) shape.getHyperlinks())
			{
				HtmlElement hlObj = appendElement(htmlDoc, rootElement, "AREA");
				setAttribute(htmlDoc, hlObj, "shape", "rect");

				String encodedHRef = hlobj.getAddress().getValue();

				// Non-empty extra info is added as a query: address page.htm with extra info id=3
				// gives page.htm?id=3.
				if (hlobj.getExtraInfo().getValue() != null && hlobj.getExtraInfo().getValue().length() > 0)
					encodedHRef = hlobj.getAddress().getValue() + "?" + hlobj.getExtraInfo().getValue();

				setAttribute(htmlDoc, hlObj, "ALT", encodedHRef);
				setAttribute(htmlDoc, hlObj, "origTitle", encodedHRef);
				setAttribute(htmlDoc, hlObj, "TITLE", hlobj.getDescription().getValue());

				//We have a name so let's check the target.
				if (encodedHRef.length() == 0 && hlobj.getSubAddress().getValue() != null)
				{
					// An empty address with a sub-address is read as a page name; if the document
					// holds that page the href becomes img_ plus the page index plus .htm, opened
					// in frmDrawing, otherwise the href stays empty with no target.
					String targetPageName = hlobj.getSubAddress().getValue();
					if (page.getDocument() != null)
					{
						//Make sure that the target page exists in the document.
						Page targetPage = page.getDocument().getPages().getPage(targetPageName);
						if (targetPage != null)
						{
							encodedHRef = "img_" + targetPage.getIndex() + ".htm"; //$NON-NLS-1$ //$NON-NLS-2$
							setAttribute(htmlDoc, hlObj, "target", "frmDrawing");
						}
					}
				}
				else if (hlobj.getNewWindow().getValue() == 2)
				{
					// A new-window value of 2 opens a new browsing context; any other value
					// replaces the top-level page.
					setAttribute(htmlDoc, hlObj, "target", "_blank");
				}
				else
				{
					setAttribute(htmlDoc, hlObj, "target", "_top");
				}

				setAttribute(htmlDoc, hlObj, "HREF", encodedHRef);

				String x1 = "";
				String y1 = "";
				String x2 = "";
				String y2 = "";

				// accumulateBounds only adds to these fields, so they are zeroed before each
				// hyperlink; otherwise one area's bounds would carry into the next.
				left = 0;
				bottom = 0;
				right = 0;
				top = 0;

				parentChainFound = false;

				// A shape without positive width and height falls back to its master shape's size
				// around its own pin; when neither has a positive size the coordinates stay empty
				// and COORDS reads ",,,".
				if ((shape.getXForm().getWidth().getValue() > 0) && (shape.getXForm().getHeight().getValue() > 0))
				{
					//Accumulate the coordinates through the parent shapes.
					accumulateBounds(shape, page, drawAsMasterShape);

					// Converts with the current DPI and formats with the default culture.
					x1 = NumberFormatter.format(UnitConverter.dpiScaledToPixels(left, DpiProvider.getDpi()), CultureInfo.getDefault());
					y1 = NumberFormatter.format(UnitConverter.dpiScaledToPixels(bottom, DpiProvider.getDpi()), CultureInfo.getDefault());
					x2 = NumberFormatter.format(UnitConverter.dpiScaledToPixels(right, DpiProvider.getDpi()), CultureInfo.getDefault());
					y2 = NumberFormatter.format(UnitConverter.dpiScaledToPixels(top, DpiProvider.getDpi()), CultureInfo.getDefault());
				}
				else if (shape.getMasterShape() != null && (shape.getMasterShape().getXForm().getWidth().getValue() > 0) && (shape.getMasterShape().getXForm().getHeight().getValue() > 0))
				{
					// Master size centered on the shape's own pin, with y measured down from the
					// page height.
					x1 = NumberFormatter.format(UnitConverter.dpiScaledToPixels((shape.getXForm().getPinX().getValue() - (shape.getMasterShape().getXForm().getWidth().getValue() / 2)), DpiProvider.getDpi()), CultureInfo.getDefault());
					y1 = NumberFormatter.format(UnitConverter.dpiScaledToPixels((page.getPageSheet().getPageProps().getPageHeight().getValue() - shape.getXForm().getPinY().getValue() - (shape.getMasterShape().getXForm().getHeight().getValue() / 2)), DpiProvider.getDpi()), CultureInfo.getDefault());
					x2 = NumberFormatter.format(UnitConverter.dpiScaledToPixels((shape.getXForm().getPinX().getValue() + (shape.getMasterShape().getXForm().getWidth().getValue() / 2)), DpiProvider.getDpi()), CultureInfo.getDefault());
					y2 = NumberFormatter.format(UnitConverter.dpiScaledToPixels((page.getPageSheet().getPageProps().getPageHeight().getValue() - shape.getXForm().getPinY().getValue() + (shape.getMasterShape().getXForm().getHeight().getValue() / 2)), DpiProvider.getDpi()), CultureInfo.getDefault());
				}

				setAttribute(htmlDoc, hlObj, "COORDS", x1 + "," + y1 + "," + x2 + "," + y2);
			}
		}
		else
		{
			Iterator iterator = shape.getShapes().iterator();
			while (iterator.hasNext())
			{
				writeHyperlinkAreas(htmlDoc, rootElement, page, (Shape) iterator.next(), drawAsMasterShape);
			}
		}
	}

	/**
	 * Starts from the page's top-level shapes; nested shapes are reached through
	 * writeHyperlinkAreas.
	 */
	public static void writeShapeLinks(HtmlDocument htmlDoc, HtmlElement rootElement, Page page, boolean drawAsMasterShape)
	{
		Iterator iterator = page.getShapes().iterator();
		while (iterator.hasNext())
		{
			writeHyperlinkAreas(htmlDoc, rootElement, page, (Shape) iterator.next(), drawAsMasterShape);
		}
	}

	/**
	 * One list item per URL, each opening in frmDrawing. Names are applied only when pageNames is
	 * non-empty, and then indexed with the same i, so it must be at least as long as linkURLs; an
	 * empty linkURLs gives an empty list.
	 */
	public static HtmlDocument createTocPage(String pageTitle, String[] linkURLs, String[] pageNames)
	{
		HtmlDocument document = new HtmlDocument();
		HtmlElement hRootNode = appendElement(document, null, "html"); //$NON-NLS-1$

		HtmlElement head = appendElement(document, hRootNode, "head"); //$NON-NLS-1$
		HtmlElement title = appendElement(document, head, "title"); //$NON-NLS-1$
		title.setText((pageTitle));

		HtmlElement hMeta = appendElement(document, head, "meta"); //$NON-NLS-1$
		setAttribute(document, hMeta, "http-equiv", "Content-Type"); //$NON-NLS-1$ //$NON-NLS-2$
		setAttribute(document, hMeta, "content", "text/html; charset=UTF-8");

		HtmlElement style = appendElement(document, head, "style"); //$NON-NLS-1$
		setAttribute(document, style, "type", "text/css"); //$NON-NLS-1$ //$NON-NLS-2$
		style.setText(".h3_style {text-align:center}"); //$NON-NLS-1$

		HtmlElement h3 = appendElement(document, hRootNode, "h3"); //$NON-NLS-1$
		h3.setText((pageTitle));
		setAttribute(document, h3, "class", "h3_style"); //$NON-NLS-1$ //$NON-NLS-2$

		HtmlElement ul = appendElement(document, hRootNode, "ul"); //$NON-NLS-1$


		for (int i = 0; i < linkURLs.length; i++)
		{
			HtmlElement ulChild = appendElement(document, ul, "li"); //$NON-NLS-1$
			HtmlElement r = appendElement(document, ulChild, "a"); //$NON-NLS-1$
			setAttribute(document, r, "href", linkURLs[i]); //$NON-NLS-1$
			setAttribute(document, r, "target", "frmDrawing"); //$NON-NLS-1$

			if (pageNames.length > 0)
				r.setText((pageNames[i]));
		}

		return document;
	}

	/**
	 * Sizes are in pixels: the table is width + 250 + 50 wide and bigSideShapeSize + 50 high, so
	 * width 800 and size 600 give 1100px by 650px; both frames share that height.
	 */
	public static HtmlDocument createFramePage(String pageTitle, String tocURL, String drawingURL, int width, int bigSideShapeSize, HTMLSaveOptions htmlSaveOptions)
	{
		int tdMenuWidth = 250;
		HtmlDocument document = new HtmlDocument();

		HtmlElement rootElement = appendElement(document, null, "html"); //$NON-NLS-1$

		HtmlElement head = appendElement(document, rootElement, "head"); //$NON-NLS-1$
		HtmlElement title = appendElement(document, head, "title"); //$NON-NLS-1$
		title.setText((pageTitle));

		HtmlElement meta = appendElement(document, head, "meta"); //$NON-NLS-1$
		setAttribute(document, meta, "http-equiv", "Content-Type"); //$NON-NLS-1$ //$NON-NLS-2$
		setAttribute(document, meta, "content", "text/html; charset=UTF-8");

		HtmlElement docStyle = appendElement(document, head, "style"); //$NON-NLS-1$
		setAttribute(document, docStyle, "type", "text/css"); //$NON-NLS-1$ //$NON-NLS-2$

		String tabToc = "table.table_style {"; //$NON-NLS-1$ //$NON-NLS-2$
		tabToc = tabToc + "width: " + NumberFormatter.format(width + tdMenuWidth + 50) + "px;height: " + NumberFormatter.format(bigSideShapeSize + 50) + "px} "; //$NON-NLS-1$ //$NON-NLS-2$

		String trToc = ".table_style tr {height: 100%} "; //$NON-NLS-1$
		String tdToolbar = ".td_toolbar_style {width: " + NumberFormatter.format(tdMenuWidth) + "px} "; //$NON-NLS-1$ //$NON-NLS-2$
		String frameStyle = ".frame_style {width: 100%;height: " + NumberFormatter.format(bigSideShapeSize + 50) + "px} "; //$NON-NLS-1$ //$NON-NLS-2$

		docStyle.setText((tabToc + trToc + tdToolbar + frameStyle + "html, body {height: 100%}")); //$NON-NLS-1$

		// Create the layout table
		HtmlElement body = appendElement(document, rootElement, "body"); //$NON-NLS-1$

		HtmlElement htmlTableToc = appendElement(document, body, "table"); //$NON-NLS-1$
		setAttribute(document, htmlTableToc, "id", "tabToc"); //$NON-NLS-1$ //$NON-NLS-2$
		setAttribute(document, htmlTableToc, "id", "tabToc"); //$NON-NLS-1$ //$NON-NLS-2$
		setAttribute(document, htmlTableToc, "class", "table_style"); //$NON-NLS-1$ //$NON-NLS-2$

		HtmlElement htmlTRToc = appendElement(document, htmlTableToc, "tr"); //$NON-NLS-1$

		//------------------------------------------------
		// Create Toolbar Frame
		//------------------------------------------------
		if ((htmlSaveOptions.getSaveToolBar()))
		{
			// The toolbar cell and its iframe loading tocURL exist only when the save options ask
			// for a toolbar; otherwise the row holds just the drawing cell.
			HtmlElement tdToolbarnode = appendElement(document, htmlTRToc, "td"); //$NON-NLS-1$
			setAttribute(document, tdToolbarnode, "class", "td_toolbar_style"); //$NON-NLS-1$ //$NON-NLS-2$


			HtmlElement frmTOC = appendElement(document, tdToolbarnode, "iframe"); //$NON-NLS-1$
			setAttribute(document, frmTOC, "src", tocURL); //$NON-NLS-1$
			setAttribute(document, frmTOC, "name", "frmToolbar"); //$NON-NLS-1$ //$NON-NLS-2$
			setAttribute(document, frmTOC, "id", "frmToolbar"); //$NON-NLS-1$ //$NON-NLS-2$
			setAttribute(document, frmTOC, "class", "frame_style");
			frmTOC.setText("");
		}

		//------------------------------------------------
		// Create Drawing Frame
		//------------------------------------------------
		HtmlElement tdDrawing = appendElement(document, htmlTRToc, "td"); //$NON-NLS-1$

		// Named frmDrawing so TOC links and page-target hyperlinks load into it.
		HtmlElement frmDrawing = appendElement(document, tdDrawing, "iframe"); //$NON-NLS-1$
		setAttribute(document, frmDrawing, "src", drawingURL); //$NON-NLS-1$
		setAttribute(document, frmDrawing, "name", "frmDrawing"); //$NON-NLS-1$ //$NON-NLS-2$
		setAttribute(document, frmDrawing, "id", "frmDrawing"); //$NON-NLS-1$ //$NON-NLS-2$
		setAttribute(document, frmDrawing, "class", "frame_style");
		frmDrawing.setText("");

		return document;
	}

	public static void writeDoctype(Stream w) throws Exception
	{
		TextStreamWriter htmlWriter = new TextStreamWriter(w);
		writeLine(htmlWriter, "<!DOCTYPE html>"); //$NON-NLS-1$
	}

	/**
	 * Creates the file and writes its header, closing that handle before writeTextFile opens the
	 * same name again to write the doctype.
	 */
	public static void writeHtmlFile(String fileName) throws Exception
	{
		FileHandle fs = FileFactory.create(fileName);
		try
		{
			FileHeaderWriter.write(fs);
		}
		finally
		{
			if (fs != null)
				fs.close();
		}
		writeTextFile(fileName, "<!DOCTYPE html>"); //$NON-NLS-1$
	}

	public static void writeTextFile(String fileName, String text) throws Exception
	{

		TextStreamWriter w = new TextStreamWriter(fileName, true);
		try
		{
			w.write(text);
		}
		finally
		{
			if (w != null)
				w.close();
		}
	}

	/**
	 * Writes the whole string in one call and flushes before returning.
	 */
	public static void writeDocument(Stream w, String html) throws Exception
	{
		TextStreamWriter htmlWriter = new TextStreamWriter(w);
		htmlWriter.write(html);
		htmlWriter.flush(true);
	}

	public static void writeLine(TextStreamWriter w, String line) throws Exception
	{
		w.write(line);
	}

	/**
	 * A null parent attaches the element to the document itself, as done for the html root.
	 */
	private static HtmlElement appendElement(HtmlDocument doc, HtmlElement parent, String name)
	{
		HtmlElement result = doc.createNode(1, name, ""); //$NON-NLS-1$
		if ((parent == null))
			doc.appendChild(result);
		else
			parent.appendChild(result);

		return result;
	}

	/**
	 * Each call adds a new attribute object marked as not default.
	 */
	private static void setAttribute(HtmlDocument doc, HtmlElement element, String key, String value)
	{
		HtmlAttribute attribute = doc.createAttribute(key);
		attribute.value = value;
		attribute.isDefault = false;
		element.getAttributes().add(attribute);
	}
}
