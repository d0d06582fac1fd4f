/*
 * Walks a node tree as a visitor and writes SVG markup to a UTF-8 XML stream, opening an svg root
 * in visitPageStart and closing it in visitPageEnd. export must run first because it creates the
 * writer; the tree then drives the page, shape, path, text and image callbacks, whose start and
 * end calls must nest so every opened element is closed in matching order. Gradient, radial and
 * image fills met while writing paths are not written inline: each gets an id from patternCounter,
 * is stored in patternMap and referenced as url(#PATTERNn), and writePatterns emits them in a defs
 * block when the page ends. gradientCounter separately numbers the child gradients of tiled
 * patterns.
 */
package com.aspose.diagram.internal.support;

import com.aspose.diagram.Diagram;
import com.aspose.diagram.Encoding;
import com.aspose.diagram.SVGSaveOptions;
import com.aspose.diagram.User;
import com.aspose.diagram.support.NumberFormatter;
import com.aspose.diagram.support.ImageDataStream;
import com.aspose.diagram.XmlWriter;
import com.aspose.diagram.support.CultureInfo;
import com.aspose.diagram.support.Convert;
import com.aspose.diagram.support.StringHelper;
import com.aspose.diagram.support.PointF;
import com.aspose.diagram.support.RectangleF;
import com.aspose.diagram.support.SizeF;
import com.aspose.diagram.support.Image;
import com.aspose.diagram.support.Bitmap;
import com.aspose.diagram.support.Matrix;
import com.aspose.diagram.support.Stream;
import com.aspose.diagram.support.MemoryStream;

import java.util.HashMap;
import java.util.Iterator;
import com.aspose.diagram.support.DrawingColor;
import com.aspose.diagram.rendering.support.GradientStop;

/// <summary>
/// Represents an SVG exporter.
/// </summary>
public class SvgExporter extends NodeVisitor
{
	/**
	 * Supplies the fit-to-viewport and rect-tag switches read during page and path output.
	 */
	private SVGSaveOptions options;
	/**
	 * Null until export runs; every visit method writes through it.
	 */
	private XmlWriter xmlWriter;
	private Diagram diagram;
	private boolean isFirst = true;
	/**
	 * Deferred fills keyed by boxed long id; values are PatternFill, RadialBrush or GradientBrush
	 * and are read back by writePatterns, in HashMap order rather than id order.
	 */
	private HashMap patternMap = new HashMap();
	/**
	 * Shared by pattern ids and clip ids, so PATTERNn and CLIPn never reuse the same number within
	 * one exporter.
	 */
	private long patternCounter = 0;
	/**
	 * Starts at 1 and only grows, so grad-N ids stay unique across all tiled patterns of the
	 * exporter.
	 */
	private long gradientCounter = 1;

	/// <summary>
	/// Initializes a new instance of the SvgExporter class.
	/// </summary>
	/// <param name="options">Save options.</param>
	public SvgExporter(SVGSaveOptions options)
	{
		this.options = options;
	}

	/// <summary>
	/// Begins the process of writing the elements of an SVG document.
	/// </summary>
	/// <param name="diagram">Diagram instance.</param>
	/// <param name="walker">Node tree to walk.</param>
	/// <param name="stream">Stream instance.</param>
	public void export(Diagram diagram, NodeTree walker, Stream stream) throws Exception
	{
		xmlWriter = new XmlWriter(stream, Encoding.getUTF8());
		this.diagram = diagram;
		// accept fires the visit callbacks, which all write into the writer created just above.
		walker.accept(this);
		// Flushes buffered output to the stream; the stream itself is left open for the caller.
		xmlWriter.flush();
	}

	/// <summary>
	/// Process the page and writes SVG page header.
	/// </summary>
	/// <param name="page">Page node.</param>
	@Override
	public void visitPageStart(PageNode page) throws Exception
	{
		xmlWriter.setIndent ( 1 );
		// The XML declaration is written per visited page, right before that page's svg root.
		xmlWriter.writeXmlDeclaration(true);
		xmlWriter.writeStartElement("svg");
		xmlWriter.writeOptionalStringAttribute("xmlns", "http://www.w3.org/2000/svg");
		xmlWriter.writeOptionalStringAttribute("xmlns:v", "http://schemas.microsoft.com/visio/2003/SVGExtensions/");
		xmlWriter.writeOptionalStringAttribute("xml:space", "preserve");
		xmlWriter.writeOptionalStringAttribute("xmlns:xlink", "http://www.w3.org/1999/xlink");
		// With fit-to-viewport the size is relative and the viewBox is the page size times 96/72,
		// e.g. width 612 becomes 816, which matches the scale(1.33333) applied to the content
		// group below.
		if (options.getSVGFitToViewPort())
		{
			xmlWriter.writeOptionalStringAttribute("width", "100%");
			xmlWriter.writeOptionalStringAttribute("height", "100%");
			xmlWriter.writeOptionalStringAttribute("viewBox", "0 0 " + toSvgNumber( (page.getWidth() * 96.0f / 72.0f) ) + " " + toSvgNumber( (page.getHeight() * 96.0f / 72.0f) ));
		}
		else
		{
			// Without fit-to-viewport the page size is written unscaled with a pt unit.
			xmlWriter.writeOptionalStringAttribute("width", toSvgNumber(page.getWidth()) + "pt");
			xmlWriter.writeOptionalStringAttribute("height", toSvgNumber(page.getHeight()) + "pt");
		}
		// User-defined properties are written only when the collection exists and is non-empty;
		// each user becomes one empty v:ud element inside v:userDefs.
		if (diagram.getDocumentSheet().getUsers() != null && diagram.getDocumentSheet().getUsers().getCount() > 0)
		{
			xmlWriter.writeStartElement("v:documentProperties");
			xmlWriter.writeStartElement("v:userDefs");
			for (User user : (Iterable<User>) diagram.getDocumentSheet().getUsers())
			{
				xmlWriter.writeStartElement("v:ud");
				xmlWriter.writeOptionalStringAttribute("v:nameU", user.getName());
				xmlWriter.writeOptionalStringAttribute("v:val", user.getValue().getVal());
				xmlWriter.endEmptyElement();
			}
			xmlWriter.endEmptyElement();
			xmlWriter.endEmptyElement();
		}
		// An empty SFixTitle group is written before the content.
		xmlWriter.writeStartElement("g");
		xmlWriter.writeOptionalStringAttribute("id", "SFixTitle");
		xmlWriter.endEmptyElement();
		// SContent and its scale group are left open so shape output nests inside them;
		// visitPageEnd closes both.
		xmlWriter.writeStartElement("g");
		xmlWriter.writeOptionalStringAttribute("id", "SContent");
		xmlWriter.writeStartElement("g");
		xmlWriter.writeOptionalStringAttribute("transform", "scale(1.33333)");
	}

	/// <summary>
	/// Finishes the page export operation.
	/// </summary>
	/// <param name="page">Page node.</param>
	@Override
	public void visitPageEnd(PageNode page) throws Exception
	{
		// закрываем <g transform>
		xmlWriter.endEmptyElement();
		// закрываем <g SContent>
		xmlWriter.endEmptyElement();
		// Pattern defs go after the content groups are closed but still inside svg, so every fill
		// registered while drawing the page is defined.
		writePatterns();
		// закрываем svg
		xmlWriter.endEmptyElement();
		// The line break follows the closed svg root.
		xmlWriter.writeLineBreak();
	}

	/// <summary>
	/// Writes patterns to the xml stream.
	/// </summary>
	private void writePatterns() throws Exception
	{
		// With no registered fills no defs element is written at all.
		if (patternMap.size() > 0)
		{
			xmlWriter.writeStartElement("defs");
			for (Iterator iterator = patternMap.keySet().iterator(); iterator.hasNext();)
			{
				// Keys were boxed from long in put calls, so unboxing them back to long is valid.
				long id = (long)iterator.next();
				Object o = patternMap.get(id);
				if (o instanceof PatternFill)
				{
					xmlWriter.writeStartElement("pattern");
					stringAttribute("id", "PATTERN" + id);
					stringAttribute("patternUnits", "userSpaceOnUse");

					PatternFill fill = (PatternFill)o;
					ImageNode image = fill.image;
					float imageDensityX = image.getSize().getWidth();
					float imageDensityY = image.getSize().getHeight();
					// Elements 0 and 3 of the matrix scale the tile, e.g. a 100x50 image with
					// scale 2 and 3 gives a 200x150 tile.
					if (fill.transform != null)
					{
						imageDensityX *= fill.transform.getElements()[0];
						imageDensityY *= fill.transform.getElements()[3];
					}
					floatAttribute("width", imageDensityX);
					floatAttribute("height", imageDensityY);
					// The size is divided by 72 because writeEmbeddedImageFill multiplies it by 72
					// again, so the embedded image matches the tile size; this changes the stored
					// ImageNode.
					image.setSize(new SizeF(imageDensityX / 72.0f, imageDensityY / 72.0f));
					writeEmbeddedImageFill(image);
					xmlWriter.endEmptyElement();
				}
				else
				{
					// RadialBrush is tested before the GradientBrush cast; among gradient brushes
					// compound is checked before tiled, and anything else becomes a plain linear
					// gradient.
					if (o instanceof RadialBrush)
					{
						writeRadialGradient((RadialBrush)o, id);
					}
					else
					{
						GradientBrush fill = (GradientBrush)o;
						if (fill.isCompound())
						{
							writeTiledPatternAlt((GradientBrush)o, id);
						}
						else if (fill.isTiled())
						{
							writeTiledPattern((GradientBrush)o, id);
						}
						else
						{
							writeLinearGradient((GradientBrush)o, id);
						}
					}
				}
			}
			xmlWriter.endEmptyElement();
		}
	}

	/// <summary>
	/// Writes tiled pattern to the xml stream.
	/// </summary>
	/// <param name="fill">Gradient brush.</param>
	/// <param name="id">Pattern id.</param>
	private void writeTiledPattern(GradientBrush fill, long id) throws Exception
	{
		// Builds a 1x1 tile in bounding-box content units, one path per child brush, then defines
		// one linear gradient per child after the pattern is closed.
		PathDataBuilder visitor = new PathDataBuilder();
		float width = 1;
		float height = 1;
		xmlWriter.writeStartElement("pattern");
		stringAttribute("id", "PATTERN" + id);
		floatAttribute("x", 0);
		floatAttribute("y", 0);
		floatAttribute("width", width);
		floatAttribute("height", height);
		stringAttribute("patternContentUnits", "objectBoundingBox");
		// Each child is given the current gradientCounter as its id so the second loop writes the
		// matching grad-N definition the path fill refers to.
		for (int i = 0; i < fill.getChildren().size(); i++)
		{
			GradientBrush child = (GradientBrush)fill.getChildren().get(i);
			xmlWriter.writeStartElement("path");
			stringAttribute("d", visitor.build(child.getShapePath()));
			stringAttribute("fill", "url(#grad-" + gradientCounter + ")");
			child.setId(gradientCounter);
			gradientCounter++;
			// Each child path is rotated 90 degrees about the tile centre (0.5, 0.5).
			stringAttribute("transform", "rotate(90 0.5 0.5)");
			xmlWriter.endEmptyElement();
		}
		xmlWriter.endEmptyElement();
		// Runs after the pattern element is closed, so the gradients become siblings of the
		// pattern inside defs.
		for (int i = 0; i < fill.getChildren().size(); i++)
		{
			GradientBrush child = (GradientBrush)fill.getChildren().get(i);
			xmlWriter.writeStartElement("linearGradient");
			stringAttribute("id", "grad-" + child.getId());
			floatAttribute("x1", 0F);
			floatAttribute("y1", 0F);
			floatAttribute("x2", 1F);
			floatAttribute("y2", 0F);
			// An angle of 0 writes no gradientTransform; otherwise the gradient is rotated about
			// the box centre.
			if (child.getAngle() != 0)
			{
				stringAttribute("gradientTransform", "rotate(" + child.getAngle() + " 0.5 0.5)");
			}
			writeStops(child);
			xmlWriter.endEmptyElement();
		}
	}

	/// <summary>
	/// Writes stops of the gradient.
	/// </summary>
	/// <param name="fill">Gradient brush.</param>
	private void writeStops(GradientBrush fill) throws Exception
	{
		// A null stop array writes no stop elements.
		if (fill.getStops() != null)
		{
			for (int i = 0; i < fill.getStops().length; i++)
			{
				xmlWriter.writeStartElement("stop");
				GradientStop stop = fill.getStops()[i];
				// Alpha maps to 0..1 opacity, e.g. A=128 gives about 0.502; A=0 gives 0.
				float opacity = stop.getColor().getA() > 0 ? stop.getColor().getA() / 255F : 0;
				floatAttribute("offset", stop.getOffset());
				stringAttribute("style", "stop-color:" + colorToHex(stop.getColor()));
				floatAttribute("stop-opacity", opacity);
				xmlWriter.endEmptyElement();
			}
		}
	}

	/// <summary>
	/// Writes tiled pattern to the xml stream.
	/// </summary>
	/// <param name="fill">Gradient brush.</param>
	/// <param name="id">Pattern id.</param>
	private void writeTiledPatternAlt(GradientBrush fill, long id) throws Exception
	{
		// Writes the same pattern-and-gradients structure as writeTiledPattern for brushes flagged
		// compound, advancing gradientCounter the same way.
		PathDataBuilder visitor = new PathDataBuilder();
		float width = 1;
		float height = 1;
		xmlWriter.writeStartElement("pattern");
		stringAttribute("id", "PATTERN" + id);
		floatAttribute("x", 0);
		floatAttribute("y", 0);
		floatAttribute("width", width);
		floatAttribute("height", height);
		stringAttribute("patternContentUnits", "objectBoundingBox");
		for (int i = 0; i < fill.getChildren().size(); i++)
		{
			GradientBrush child = (GradientBrush)fill.getChildren().get(i);
			xmlWriter.writeStartElement("path");
			stringAttribute("d", visitor.build(child.getShapePath()));
			stringAttribute("fill", "url(#grad-" + gradientCounter + ")");
			child.setId(gradientCounter);
			gradientCounter++;
			stringAttribute("transform", "rotate(90 0.5 0.5)");
			xmlWriter.endEmptyElement();
		}
		xmlWriter.endEmptyElement();
		for (int i = 0; i < fill.getChildren().size(); i++)
		{
			GradientBrush child = (GradientBrush)fill.getChildren().get(i);
			xmlWriter.writeStartElement("linearGradient");
			stringAttribute("id", "grad-" + child.getId());
			floatAttribute("x1", 0F);
			floatAttribute("y1", 0F);
			floatAttribute("x2", 1F);
			floatAttribute("y2", 0F);
			if (child.getAngle() != 0)
			{
				stringAttribute("gradientTransform", "rotate(" + child.getAngle() + " 0.5 0.5)");
			}
			writeStops(child);
			xmlWriter.endEmptyElement();
		}
	}

	/// <summary>
	/// Writes linear gradient to the xml stream.
	/// </summary>
	/// <param name="fill">Gradient brush.</param>
	/// <param name="id">Pattern id.</param>
	private void writeLinearGradient(GradientBrush fill, long id) throws Exception
	{
		// Places the gradient vector in user space by rotating the brush bounds about their
		// centre.
		RectangleF bounds = fill.getBounds();
		PointF[] points = null;
		PointF[] newPoints = new PointF[2];
		Matrix matrix = null;

		matrix = new Matrix();
		float angle = (float)fill.getAngle();
		PointF middle = new PointF(bounds.getLeft() + bounds.getWidth() / 2, bounds.getTop() + bounds.getHeight() / 2);
		matrix.rotateAt(angle, middle);
		// newWidth and newHeight are the bounding box of the bounds rotated by angle degrees; e.g.
		// a 2x1 box at 90 degrees gives 1x2.
		float newWidth = (float)(bounds.getWidth() * Math.abs(Math.cos(angle * Math.PI / 180)) + bounds.getHeight() * Math.abs(Math.sin(angle * Math.PI / 180)));
		float newHeight = (float)(bounds.getHeight() * Math.abs(Math.cos(angle * Math.PI / 180)) + bounds.getWidth() * Math.abs(Math.sin(angle * Math.PI / 180)));
		bounds = new RectangleF(middle.getX() - newWidth / 2, middle.getY() - newHeight / 2, newWidth, newHeight);
		// The vector runs across the horizontal midline of the expanded box and is then rotated;
		// for the 2x1 box at 90 degrees, points (cx-0.5, cy) and (cx+0.5, cy) become (cx, cy-0.5)
		// and (cx, cy+0.5), spanning the full height of 1.
		newPoints[0] = new PointF(bounds.getLeft(), bounds.getTop() + bounds.getHeight() / 2);
		newPoints[1] = new PointF(bounds.getRight(), bounds.getTop() + bounds.getHeight() / 2);
		matrix.transformPoints(newPoints);

		xmlWriter.writeStartElement("linearGradient");
		stringAttribute("id", "PATTERN" + id);
		// Coordinates are scaled by 72 and written with userSpaceOnUse, so they are absolute
		// rather than relative to the filled element.
		floatAttribute("x1", newPoints[0].getX() * 72);
		floatAttribute("y1", newPoints[0].getY() * 72);
		floatAttribute("x2", newPoints[1].getX() * 72);
		floatAttribute("y2", newPoints[1].getY() * 72);
		stringAttribute("gradientUnits", "userSpaceOnUse");
		if (fill.getStops() != null)
		{
			for (int i = 0; i < fill.getStops().length; i++)
			{
				xmlWriter.writeStartElement("stop");
				GradientStop stop = (GradientStop)fill.getStops()[i];
				float opacity = stop.getColor().getA() > 0 ? stop.getColor().getA() / 255F : 0;
				floatAttribute("offset", stop.getOffset());
				stringAttribute("style", "stop-color:" + colorToHex(stop.getColor()));
				floatAttribute("stop-opacity", opacity);
				xmlWriter.endEmptyElement();
			}
		}
		xmlWriter.endEmptyElement();
	}

	/// <summary>
	/// Writes radial gradient to the xml stream.
	/// </summary>
	/// <param name="fill">Radial gradient brush.</param>
	/// <param name="id">Pattern id.</param>
	private void writeRadialGradient(RadialBrush fill, long id) throws Exception
	{
		// A null brush writes nothing.
		if (fill == null)
		{
			return;
		}
		float radius = 0;
		float centerX = 0;
		float centerY = 0;
		PointF start = new PointF(0, 0);
		PointF end = new PointF(0, 0);
		PointF[] starts = new PointF[] { start };
		PointF[] ends = new PointF[] { end };
		// The path bounds come back through the one-element arrays, giving start and end corners.
		fill.getGradientPath().getBounds(starts, ends, new Matrix());
		start = starts[0];
		end = ends[0];
		float maxExtent = Math.max(end.getX() - start.getX(), end.getY() - start.getY());
		// radius subtracts the centre divided by 72 from end.x, e.g. end.x 2 and centre x 72 give
		// radius 1.
		radius = end.getX() - fill.getCenter().getX() / 72;
		float scaledRadius = radius / maxExtent * 100;
		// The centre is zeroed on an axis whose end coordinate is not positive.
		centerX = end.getX() > 0 ? fill.getCenter().getX() / 72 : 0;
		centerY = end.getY() > 0 ? fill.getCenter().getY() / 72 : 0;
		float fx = 0F;
		float fy = 0F;
		if (fill.getFocus() != null)
		{
			fx = end.getX() > 0 ? fill.getFocus().getX() / 72 : 0;
			fy = end.getY() > 0 ? fill.getFocus().getY() / 72 : 0;
		}
		xmlWriter.writeStartElement("radialGradient");
		stringAttribute("id", "PATTERN" + id);
		floatAttribute("cx", centerX);
		floatAttribute("cy", centerY);
		floatAttribute("r", radius);
		// Centre and radius are written in bounding-box units of the filled element.
		stringAttribute("gradientUnits", "objectBoundingBox");
		// The stop array is iterated without a null check, so it must be set here.
		for (int i = 0; i < fill.getStops().length; i++)
		{
			xmlWriter.writeStartElement("stop");
			GradientStop stop = (GradientStop)fill.getStops()[i];
			float opacity = stop.getColor().getA() > 0 ? stop.getColor().getA() / 255F : 0;
			floatAttribute("offset", stop.getOffset());
			stringAttribute("style", "stop-color:" + colorToHex(stop.getColor()));
			floatAttribute("stop-opacity", opacity);
			xmlWriter.endEmptyElement();
		}
		xmlWriter.endEmptyElement();
	}

	/// <summary>
	/// Writes clip path.
	/// </summary>
	/// <param name="geometry">Path node.</param>
	/// <returns>Clip id.</returns>
	private String writeClipPath(PathNode geometry) throws Exception
	{
		// The clip path sits in its own defs written at the current position, before the shape
		// group that refers to it.
		String clipId = null;
		xmlWriter.writeStartElement("defs");
		xmlWriter.writeStartElement("clipPath");
		// Uses the shared pattern counter, so a clip id like CLIP3 never equals a pattern number.
		clipId = "CLIP" + nextPatternId();
		stringAttribute("id", clipId);
		xmlWriter.writeStartElement("path");
		PathDataBuilder visitor = new PathDataBuilder();
		stringAttribute("d", visitor.build(geometry));
		xmlWriter.endEmptyElement();
		xmlWriter.endEmptyElement();
		// The three closes end path, clipPath and defs in that order.
		xmlWriter.endEmptyElement();
		return clipId;
	}

	/// <summary>
	/// Writes the start of a shape node.
	/// </summary>
	/// <remarks>As Visio treats hyperlink as a property of a shape, the conversion assigns it to a newly 
	/// created element that contains the shape group in its content. In this way, all shapes with hyperlinks appear
	/// as clickable objects on the diagram.</remarks>
	/// <param name="shape">Shape node.</param>
	@Override
	public void visitShapeStart(ShapeNode shape) throws Exception
	{
		// The clip is written before the a and g elements open so its defs does not end up inside
		// the shape group.
		boolean clip = ShapeClipping.needsClip(shape);
		String clipId = "";
		if (clip)
		{
			clipId = writeClipPath(shape.getClipPath());
		}
		// A hyperlink wraps the shape group in an a element, which visitShapeEnd closes only when
		// the hyperlink is still present there.
		if (shape.getHyperlink() != null)
		{
			xmlWriter.writeStartElement("a");
			String address = shape.getHyperlink().getAddress();
			// Addresses using the javascript scheme keep the a element but get no xlink:href.
			if (!isScriptAddress(address))
			{
				stringAttribute("xlink:href", address);
			}
			if (shape.getHyperlink().isNewWindow())
			{
				stringAttribute("xlink:show", "new");
				stringAttribute("target", "_blank");
			}
		}
		xmlWriter.writeStartElement("g");
		// The matrix, clip reference and v:mID are written only when a transform or clip exists,
		// so a plain shape gets a bare g.
		if (shape.getTransform() != null || clip)
		{
			if (shape.getTransform() != null)
			{
				float[] matrix = shape.getTransform().getElements();
				// The six matrix elements map in order to SVG matrix(a,b,c,d,e,f).
				stringAttribute("transform", StringHelper.format("matrix({0},{1},{2},{3},{4},{5})",
					toSvgNumber(matrix[0]), toSvgNumber(matrix[1]), toSvgNumber(matrix[2]), toSvgNumber(matrix[3]), toSvgNumber(matrix[4]), toSvgNumber(matrix[5])));
			}
			if (clip)
			{
				stringAttribute("clip-path", "url(#" + clipId + ")");
			}
			if (shape.getShape() != null && shape.getShape().getID() >= 0)
			{
				floatAttribute("v:mID", shape.getShape().getID());
			}
		}
		// The shape's NameU becomes a title child of the group.
		if (shape.getShape() != null)
		{
			xmlWriter.writeStartElement("title");
			xmlWriter.writeText(shape.getShape().getNameU());
			xmlWriter.endEmptyElement();
		}
	}

	/// <summary>
	/// Ends the shape node.
	/// </summary>
	/// <param name="shape">Shape node.</param>
	@Override
	public void visitShapeEnd(ShapeNode shape) throws Exception
	{
		// Closes the g opened in visitShapeStart, then the a wrapper if one was opened.
		xmlWriter.endEmptyElement();
		if (shape.getHyperlink() != null)
		{
			xmlWriter.endEmptyElement();
		}
	}

	/// <summary>
	/// Writes a text node.
	/// </summary>
	/// <param name="text">Text node.</param>
	@Override
	public void visitText(TextNode text) throws Exception
	{
		xmlWriter.writeStartElement("text");
		// Position and font size are scaled by 72 like the other geometry.
		floatAttribute("x", text.getPosition().getX() * 72);
		floatAttribute("y", text.getPosition().getY() * 72);
		FontInfo font = text.getFont();
		stringAttribute("font-family", font.getFamily());
		floatAttribute("font-size", font.getSize() * 72);
		stringAttribute("fill", colorToHex(text.getColor()));
		// Text opacity is alpha/255 and is written even when the colour is opaque.
		floatAttribute("opacity", text.getColor().getA() / 255F);
		if (font.isBold())
		{
			stringAttribute("font-weight", "bold");
		}
		if (font.isItalic())
		{
			stringAttribute("font-style", "italic");
		}
		if (text.getTransform() != null)
		{
			float[] matrix = text.getTransform().getElements();
			stringAttribute("transform", StringHelper.format("matrix({0},{1},{2},{3},{4},{5})",
				toSvgNumber(matrix[0]), toSvgNumber(matrix[1]), toSvgNumber(matrix[2]), toSvgNumber(matrix[3]), toSvgNumber(matrix[4]), toSvgNumber(matrix[5])));
		}
		String txt = text.getText();
		// For symbol fonts each character is remapped through SymbolFonts before writing.
		if (SymbolFonts.isSymbolFont(font.getFamily()))
		{
			String buffer = "";
			for (char ch : txt.toCharArray())
			{
				buffer += SymbolFonts.mapChar(ch);
			}
			txt = buffer;
		}
		xmlWriter.writeText(txt);
		xmlWriter.endEmptyElement();
	}

	/// <summary>
	/// Writes an embedded image element.
	/// </summary>
	/// <param name="shape">Image node.</param>
	private void writeEmbeddedImage(ImageNode shape) throws Exception
	{
		// Location and size are scaled by 72 to match path coordinates.
		xmlWriter.writeStartElement("image");
		floatAttribute("x", shape.getLocation().getX() * 72);
		floatAttribute("y", shape.getLocation().getY() * 72);
		floatAttribute("width", shape.getSize().getWidth() * 72);
		floatAttribute("height", shape.getSize().getHeight() * 72);
		String content = "";
		content = Convert.toBase64String(shape.getData());

		String contentBegin = "";
		// The type chooses the data URI prefix; an unlisted type leaves no prefix, so the href
		// holds bare base64.
		switch (shape.getImageType())
		{
			case 5:
				contentBegin = "data:image/png;base64,";
				break;
			case 4:
				contentBegin = "data:image/jpeg;base64,";
				break;
			case 6:
				contentBegin = "data:image/bmp;base64,";
				break;
			case 7:
				contentBegin = "data:image/gif;base64,";
				break;
			default:
				break;
		}

		stringAttribute("xlink:href", contentBegin + content);
		xmlWriter.endEmptyElement();
	}

	/// <summary>
	/// Writes an image node; metafiles are converted and rendered through this exporter.
	/// </summary>
	/// <param name="shape">Image node.</param>
	private void writeEmbeddedImageFill(ImageNode shape) throws Exception
	{
		// Types 5, 6 and 7 are embedded inline, type 4 goes through writeEmbeddedImage, types 1
		// and 2 are rendered by a metafile converter back into this exporter, and any other type
		// writes nothing.
		switch (shape.getImageType())
		{
			case 5:
			case 6:
			case 7:
				xmlWriter.writeStartElement("image");
				floatAttribute("x", shape.getLocation().getX() * 72);
				floatAttribute("y", shape.getLocation().getY() * 72);
				floatAttribute("width", shape.getSize().getWidth() * 72);
				floatAttribute("height", shape.getSize().getHeight() * 72);
				String content = "";
				MemoryStream imageStream = new MemoryStream();
				Bitmap image = null;
				try
				{
					// Decoding is retried once with repaired data; if both attempts fail, image
					// stays null and only skips the crop check.
					image = (Bitmap)Image.fromStream(new MemoryStream(shape.getData()));
				}
				catch (Exception e)
				{
					MemoryStream fixedStream = new MemoryStream(DpiProvider.repairImageData(shape.getData(), 0));
					try
					{
						image = (Bitmap)Image.fromStream(fixedStream);
					}
					catch (Exception ex)
					{
					}
				}
				boolean needsResize = false;
				CropRect srcRect = shape.getCropRect();
				// The crop rectangle is compared with the node size only when it is non-empty and
				// the image decoded.
				if (srcRect != null && !srcRect.isEmpty() && image != null)
				{
					if (srcRect.getBottom() - srcRect.getTop() > shape.getSize().getHeight() || srcRect.getRight() - srcRect.getLeft() > shape.getSize().getWidth() || srcRect.getBottom() - srcRect.getTop() < 0)
					{
						needsResize = true;
					}
				}
				if (needsResize)
				{
					// Either way the embedded content is the base64 of the node's original bytes,
					// not the decoded bitmap.
					content = Convert.toBase64String(shape.getData());
				}
				else
				{
					content = Convert.toBase64String(shape.getData());
				}
				String contentBegin = "";
				switch (shape.getImageType())
				{
					case 5:
						contentBegin = "data:image/png;base64,";
						break;
					case 4:
						contentBegin = "data:image/jpeg;base64,";
						break;
					case 6:
						contentBegin = "data:image/bmp;base64,";
						break;
					case 7:
						contentBegin = "data:image/gif;base64,";
						break;
					default:
						break;
				}
				stringAttribute("xlink:href", contentBegin + content);
				xmlWriter.endEmptyElement();
				break;
			case 4:
				writeEmbeddedImage(shape);
				break;
			case 1:
			case 2:
				try
				{
					// The converter draws through this exporter's visit methods, so its output
					// lands at the current position; any failure is swallowed.
					MetafileConverter converter = MetafileConverter.create(shape);
					converter.renderTo(this);
				}
				catch (Exception e)
				{
				}
				break;
			default:
				break;
		}
	}

	/// <summary>
	/// Writes an image node.
	/// </summary>
	/// <param name="shape">Image node.</param>
	@Override
	public void visitImage(ImageNode shape) throws Exception
	{
		// Standalone images follow the same path as image pattern fills.
		writeEmbeddedImageFill(shape);
	}

	/// <summary>
	/// Writes a picture brush as an image pattern fill.
	/// </summary>
	/// <param name="asset">Picture brush.</param>
	private void writePictureFill(Brush asset) throws Exception
	{
		// The picture is measured from its bytes and registered as a pattern fill at the origin,
		// writing the fill attribute onto the element currently open.
		byte[] imageBytes = BrushImages.getImageData((PictureBrush)asset);
		ImageSize imageSize = DpiProvider.getImageSize(imageBytes);
		RectangleF rect = new RectangleF(0, 0, imageSize.getWidth(), imageSize.getHeight());
		fillWithImage(imageBytes, rect, 0, null);
	}

	/// <summary>
	/// Reads the image data and size of an image brush.
	/// </summary>
	/// <param name="asset">Image brush.</param>
	private void writeAssetImage(ImageBrush asset) throws Exception
	{
		// Reads and measures the brush's image bytes but emits no SVG output; measuring errors are
		// ignored and the stream is closed in the finally block.
		ImageDataStream imageDataStream = new ImageDataStream(asset);
		try
		{
			byte[] buffer = StreamUtils.readAll(imageDataStream);
			try
			{
				ImageSize imageSize = null;
				imageSize = DpiProvider.getImageSize(buffer);
				RectangleF rect = new RectangleF(0, 0, imageSize.getWidth(), imageSize.getHeight());
			}
			catch (Exception e)
			{
			}
		}
		finally
		{
			if (imageDataStream != null)
			{
				imageDataStream.close();
			}
		}
	}

	/// <summary>
	/// Registers the image as a fill pattern and writes the fill attribute.
	/// </summary>
	/// <param name="content">Image content.</param>
	/// <param name="bounds">Image bounds.</param>
	/// <param name="type">Image content type.</param>
	/// <param name="transform">Image transform.</param>
	/// <returns>Empty string.</returns>
	public String fillWithImage(byte[] content, RectangleF bounds, int type, Matrix transform) throws Exception
	{
		// The fill attribute is written onto the currently open start element, so a caller must
		// have one open; the image itself is emitted later by writePatterns.
		ImageNode shape = new ImageNode(bounds.getLocation(), bounds.getSize(), content);
		PatternFill fill = new PatternFill();
		fill.image = shape;
		fill.transform = transform;
		long index = nextPatternId();
		patternMap.put(index, fill);
		stringAttribute("fill", "url(#PATTERN" + index + ")");
		return "";
	}

	/// <summary>
	/// Writes the start of a path node.
	/// </summary>
	/// <param name="geometry">Path node.</param>
	@Override
	public void visitPathStart(PathNode geometry) throws Exception
	{
		// A rect element is used only when the option is on and the path is a rectangle; its
		// bounds and radii are written as given, unscaled.
		if (options.getExportElementAsRectTag() && geometry.isRectangle())
		{
			xmlWriter.writeStartElement("rect");
			xmlWriter.writeDoubleAttribute("x", geometry.getBounds().getX());
			xmlWriter.writeDoubleAttribute("y", geometry.getBounds().getY());
			xmlWriter.writeDoubleAttribute("width", geometry.getBounds().getWidth());
			xmlWriter.writeDoubleAttribute("height", geometry.getBounds().getHeight());
			if (geometry.getRadiusX() != 0)
			{
				xmlWriter.writeDoubleAttribute("rx", geometry.getRadiusX());
			}
			if (geometry.getRadiusY() != 0)
			{
				xmlWriter.writeDoubleAttribute("ry", geometry.getRadiusY());
			}
		}
		else
		{
			// A single-figure ellipse becomes an ellipse element with centre and radii scaled by
			// 72; everything else is a path.
			if (geometry.isEllipse() && geometry.getFigures().size() == 1)
			{
				xmlWriter.writeStartElement("ellipse");
				xmlWriter.writeDoubleAttribute("cx", geometry.getEllipse().getX().getValue() * 72);
				xmlWriter.writeDoubleAttribute("cy", geometry.getEllipse().getY().getValue() * 72);
				xmlWriter.writeDoubleAttribute("rx", geometry.getEllipse().getC().getValue() * 72);
				xmlWriter.writeDoubleAttribute("ry", geometry.getEllipse().getB().getValue() * 72);
			}
			else
			{
				writePath(geometry);
			}
		}
		// Stroke and fill opacity are tracked separately so they can be merged into one attribute
		// below.
		float strokeOpacity = 1.0f;
		float fillOpacity = 1.0f;
		if (geometry.getPen() != null)
		{
			if (geometry.getPen().getBrush() instanceof SolidBrush)
			{
				stringAttribute("stroke", "#" + NumberFormatter.toHex(
						((SolidBrush)geometry.getPen().getBrush()).getColor().getR()) + (NumberFormatter.toHex(((SolidBrush)geometry.getPen().getBrush()).getColor().getG()) + NumberFormatter.toHex(((SolidBrush)geometry.getPen().getBrush()).getColor().getB())));
				// Alpha becomes opacity A/255, e.g. 128 gives about 0.502; 255 gives 1.0 and so
				// adds no attribute later.
				if (((SolidBrush)geometry.getPen().getBrush()).getColor().getA() != 1)
				{
					strokeOpacity = ((SolidBrush)geometry.getPen().getBrush()).getColor().getA() / (float)255;
				}
			}
			else if (geometry.getPen().getBrush() instanceof ImageBrush)
			{
				// An image pen brush writes no stroke colour.
				writeAssetImage(Convert.cast(geometry.getPen().getBrush(), ImageBrush.class));
			}
			// Stroke width is divided by the pen scale and scaled by 72, e.g. width 0.01 and scale
			// 1 give 0.72.
			floatAttribute("stroke-width", geometry.getPen().getWidth() / geometry.getPen().getScale() * 72);
			// Cap 1 maps to square and 2 to round; other values write nothing and leave the SVG
			// default.
			switch (geometry.getPen().getLineCap())
			{
				case 1:
					stringAttribute("stroke-linecap", "square");
					break;
				case 2:
					stringAttribute("stroke-linecap", "round");
					break;
				default:
					break;
			}
			if (geometry.getPen().getLineJoin() == 2)
			{
				stringAttribute("stroke-linejoin", "round");
			}
			// The dash array must be non-null; its values are joined with spaces by formatFloats.
			if (geometry.getPen().getDashPattern().length > 0)
			{
				stringAttribute("stroke-dasharray", formatFloats(geometry.getPen().getDashPattern()));
			}
		}
		else
		{
			// Without a pen the stroke is turned off explicitly.
			stringAttribute("stroke", "none");
			floatAttribute("stroke-width", 0);
		}
		if (geometry.getBrush() != null)
		{
			if (geometry.getBrush() instanceof SolidBrush)
			{
				SolidBrush fill = (SolidBrush)geometry.getBrush();
				stringAttribute("fill", "#" + NumberFormatter.toHex(fill.getColor().getR()) + (NumberFormatter.toHex(fill.getColor().getG()) + NumberFormatter.toHex(fill.getColor().getB())));
				if (fill.getColor().getA() != 1)
				{
					fillOpacity = fill.getColor().getA() / (float)255;
				}
				// Fill mode 0 maps to evenodd and 1 to nonzero; fill-rule is written only for
				// solid fills.
				switch (geometry.getFillMode())
				{
					case 0:
						stringAttribute("fill-rule", "evenodd");
						break;
					case 1:
						stringAttribute("fill-rule", "nonzero");
						break;
					default:
						break;

				}
			}
			else
			{
				// Gradient and radial fills are only registered here and written in defs when the
				// page ends.
				if (geometry.getBrush() instanceof GradientBrush)
				{
					GradientBrush fill = Convert.cast(geometry.getBrush(), GradientBrush.class);
					long id = nextPatternId();
					patternMap.put(id, fill);
					stringAttribute("fill", "url(#PATTERN" + id + ")");
				}
				else
				{
					if (geometry.getBrush() instanceof RadialBrush)
					{
						RadialBrush fill = Convert.cast(geometry.getBrush(), RadialBrush.class);
						long id = nextPatternId();
						patternMap.put(id, fill);
						stringAttribute("fill", "url(#PATTERN" + id + ")");
					}
					else
					{
						// Brush types not matched here write no fill attribute, leaving the SVG
						// default.
						if (geometry.getBrush() instanceof PictureBrush)
						{
							writePictureFill((PictureBrush)geometry.getBrush());
						}
					}
				}
			}
		}
		else
		{
			stringAttribute("fill", "none");
		}
		// Equal non-1 opacities merge into one opacity attribute, e.g. both 0.5; otherwise each is
		// written only if not 1, e.g. stroke 0.5 with fill 1 writes stroke-opacity alone.
		if (strokeOpacity == fillOpacity && fillOpacity != 1.0f)
		{
			stringAttribute("opacity", toSvgNumber(fillOpacity));
		}
		else
		{
			if (strokeOpacity != 1.0f)
			{
				stringAttribute("stroke-opacity", toSvgNumber(strokeOpacity));
			}
			if (fillOpacity != 1.0f)
			{
				stringAttribute("fill-opacity", toSvgNumber(fillOpacity));
			}
		}
		if (geometry.getTransform() != null)
		{
			float[] matrix = geometry.getTransform().getElements();;
			stringAttribute("transform", StringHelper.format("matrix({0},{1},{2},{3},{4},{5})",
				toSvgNumber(matrix[0]), toSvgNumber(matrix[1]), toSvgNumber(matrix[2]), toSvgNumber(matrix[3]), toSvgNumber(matrix[4]), toSvgNumber(matrix[5])));
		}
	}

	/// <summary>
	/// Ends the path node.
	/// </summary>
	/// <param name="geometry">Path node.</param>
	@Override
	public void visitPathEnd(PathNode geometry) throws Exception
	{
		// Closes whichever element visitPathStart opened: rect, ellipse or path.
		xmlWriter.endEmptyElement();
	}

	/// <summary>
	/// Writes a float attribute value.
	/// </summary>
	/// <param name="name">Attribute name.</param>
	/// <param name="value">Attribute value.</param>
	private void floatAttribute(String name, float value) throws Exception
	{
		// Formats through toSvgNumber, so the decimal separator does not depend on the current
		// locale.
		xmlWriter.writeOptionalStringAttribute(name, toSvgNumber(value));
	}

	/// <summary>
	/// Writes path to the xml stream.
	/// </summary>
	/// <param name="geometry">Path node.</param>
	private void writePath(PathNode geometry) throws Exception
	{
		// The path element is left open so visitPathStart can add stroke and fill attributes.
		xmlWriter.writeStartElement("path");
		PathDataBuilder visitor = new PathDataBuilder();
		stringAttribute("d", visitor.build(geometry));
	}

	/// <summary>
	/// Writes a string attribute value.
	/// </summary>
	/// <param name="name">Attribute name.</param>
	/// <param name="value">Attribute value.</param>
	private void stringAttribute(String name, String value) throws Exception
	{
		xmlWriter.writeOptionalStringAttribute(name, value);
	}

	/// <summary>
	/// Determines whether a hyperlink address uses the javascript scheme.
	/// </summary>
	/// <param name="address">Hyperlink address.</param>
	/// <returns>True if the address runs script when followed.</returns>
	private static boolean isScriptAddress(String address)
	{
		// A null address counts as not script.
		if (address == null)
		{
			return false;
		}
		StringBuilder builder = new StringBuilder();
		for (char ch : address.toCharArray())
		{
			// Characters at or below space are dropped and the rest lower-cased, so " Java
			// Script:x" still yields "javascript:x" and is detected.
			if (ch > ' ')
			{
				builder.append(Character.toLowerCase(ch));
			}
		}
		return builder.toString().startsWith("javascript:");
	}

	/// <summary>
	/// Converts to HTML color format.
	/// </summary>
	/// <param name="color">Color.</param>
	/// <returns>HTML color.</returns>
	private static String colorToHex(DrawingColor color)
	{
		// Alpha is not part of the colour string; callers write it separately as opacity.
		String hex = "#" + NumberFormatter.toHex(color.getR());
		hex += NumberFormatter.toHex(color.getG());
		hex += NumberFormatter.toHex(color.getB());
		return hex;
	}

	/// <summary>
	/// Formats a number for SVG output.
	/// </summary>
	/// <param name="value">Number value.</param>
	/// <returns>Number string.</returns>
	private static String toSvgNumber(float value)
	{
		// Uses the invariant culture so numbers use a period whatever the default locale.
		return NumberFormatter.format(value, CultureInfo.getInvariantCulture());
	}

	/// <summary>
	/// Formats an array of numbers separated by spaces.
	/// </summary>
	/// <param name="values">Numbers to format.</param>
	/// <returns>Number string.</returns>
	public static String formatFloats(float[] values)
	{
		// Values are space separated with no trailing space, e.g. {3, 1.5} gives "3 1.5"; an empty
		// array gives an empty string.
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < values.length; i++)
		{
			builder.append(formatNumber(values[i]));

			if (i < values.length - 1)
			{
				builder.append(" ");
			}
		}
		return StringHelper.asString(builder);
	}

	/// <summary>
	/// Formats a number with up to nine decimal places.
	/// </summary>
	/// <param name="value">Number value.</param>
	/// <returns>Number string.</returns>
	public static String formatNumber(float value)
	{
		// The pattern keeps at least one integer digit and up to nine optional decimals, e.g. 2
		// gives "2" and 0.5 gives "0.5".
		return NumberFormatter.format(value, "0.#########", CultureInfo.getInvariantCulture());
	}

	/// <summary>
	/// Returns the new pattern id.
	/// </summary>
	/// <returns>Next pattern id.</returns>
	private long nextPatternId()
	{
		// Post-increment returns the current value, so the first id is 0; clip and pattern ids
		// share this sequence.
		return patternCounter++;
	}

}
