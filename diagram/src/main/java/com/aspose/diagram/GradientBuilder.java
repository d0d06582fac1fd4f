/*
 * Builds the gradient paint used to fill a shape, choosing the kind of gradient from the direction
 * value of the fill's gradient settings. createGradient passes control to one of four builders.
 * The rectangular, radial and edge builders each split the fill bounds into four triangles meeting
 * at the centre and wrap them in a GradientPaint. They then set an explicit angle, let applyAngle
 * apply pattern-type angles or rotations, load intensity tables with applyPresetStops, and fill
 * colour stops with addStops; the radial and edge builders also attach sub-paints in unit
 * coordinates. The angled builder reuses the rectangular paint as the base of a GradientFillData
 * shaped by an ellipse or arc.
 */
package com.aspose.diagram;

import java.util.ArrayList;

import com.aspose.diagram.support.ListUtil;
import com.aspose.diagram.support.PointF;
import com.aspose.diagram.support.RectangleF;
import com.aspose.diagram.support.SizeF;
import com.aspose.diagram.support.Matrix;
import com.aspose.diagram.support.AngleConverter;
import com.aspose.diagram.render.drawing.ColorStop;
import com.aspose.diagram.support.DrawingColor;
import com.aspose.diagram.support.EllipticArc;
import com.aspose.diagram.render.drawing.GradientFillData;
import com.aspose.diagram.render.drawing.GradientPaint;
import com.aspose.diagram.support.IntHolder;
import com.aspose.diagram.render.drawing.PathGeometry;
import com.aspose.diagram.render.drawing.PathSegment;
import com.aspose.diagram.support.RoundingUtil;
import com.aspose.diagram.render.drawing.ShapeGeometry;

/**
 * Holds no state: every member is static and builds a fresh paint on each call, so nothing is
 * shared between calls.
 */
class GradientBuilder {

	// Creates a gradient from the specified fill properties.
	public static IntHolder createGradient(FillProperties fillProperties, ShapeContext shapeContext) {
		// The direction is read without a null check on the gradient fill, unlike the other
		// methods here, which test getGradientFill() for null first.
		GradientFill gradientFill = fillProperties.getGradientFill();
		IntHolder paint;

		// Directions 1 to 7 give an angled gradient, 8, 9, 11 and 12 an edge gradient, 10 and 13 a
		// radial one, and 0 or any other value, negative ones included, falls to the rectangular
		// builder.
		switch (gradientFill.getGradientDir().getValue()) {
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
				// The angle argument is always 0 from this call, and it is only used when the
				// direction is 35, so it has no effect on this path.
				paint = GradientBuilder.createAngledGradient(fillProperties, 0, gradientFill.getGradientDir().getValue(), shapeContext);
				break;
			case 8:
			case 9:
			case 11:
			case 12:
				paint = GradientBuilder.createEdgeGradient(fillProperties, gradientFill.getGradientDir().getValue(), shapeContext);
				break;
			case 10:
			case 13:
				paint = GradientBuilder.createRadialGradient(fillProperties, shapeContext);
				break;
			case 0:
			default:
				paint = GradientBuilder.createRectGradient(fillProperties, shapeContext);
				break;
		}

		return paint;
	}

	// Creates the angled gradient for the specified fill properties.
	public static IntHolder createAngledGradient(FillProperties fillProperties, float anglee, int dir, ShapeContext shapeContext) {
		// The rectangular paint is built first and becomes the base of the returned fill data, so
		// everything createRectGradient does, including angle and preset stops, is carried into
		// the angled result.
		IntHolder gradientPaint = GradientBuilder.createRectGradient(fillProperties, shapeContext);
		// A transparency of exactly 1.0 replaces the colour with transparent; unlike the other
		// builders, there is no exception here for gradient-enabled value 2.
		DrawingColor foreColor = (fillProperties.getForeTransparency() == 1.0)
				? DrawingColor.fromSystemColor(DrawingColor.getTransparent())
				: DrawingColor.fromSystemColor(fillProperties.getForeColor());
		DrawingColor backColor = (fillProperties.getBackTransparency() == 1.0)
				? DrawingColor.fromSystemColor(DrawingColor.getTransparent())
				: DrawingColor.fromSystemColor(fillProperties.getBackColor());
		PointF focusPoint = new PointF();
		RectangleF focusScale = new RectangleF();
		EllipticArc ellipticArc;

		// Every branch, default included, overwrites the placeholder point and rectangle. The
		// focus rectangles are centred by construction: (-0.4, -0.4, 2.8, 2.8) spans -0.4 to 2.4
		// and centres at (1, 1), (-1.4, -0.4, ...) centres at (0, 1), (-0.4, -1.4, ...) at (1, 0),
		// and (-0.23, -0.23, 1.46, 1.46) at (0.5, 0.5).
		switch (dir) {
			case 1:
			case 39:
				focusPoint = new PointF(72f, 0.0f);
				focusScale = new RectangleF(-0.4f, -0.4f, 2.8f, 2.8f);
				break;
			case 2:
				focusPoint = new PointF(0f, 72.0f);
				focusScale = new RectangleF(-1.4f, -0.4f, 2.8f, 2.8f);
				break;
			case 3:
			case 40:
				focusPoint = new PointF(36f, 36f);
				focusScale = new RectangleF(-0.23f, -0.23f, 1.46f, 1.46f);
				break;
			case 6:
				focusPoint = new PointF(72f, 0f);
				focusScale = new RectangleF(-0.4f, -1.4f, 2.8f, 2.8f);
				break;
			case 7:
			case 36:
				focusPoint = new PointF(0f, 72.0f);
				focusScale = new RectangleF(-1.4f, -0.4f, 2.8f, 2.8f);
				break;
			default:
				focusPoint = new PointF(36f, 36f);
				focusScale = new RectangleF(-0.23f, -0.23f, 1.46f, 1.46f);
				break;
		}

		ShapeGeometry ellipse = new ShapeGeometry();
		ellipticArc = new EllipticArc(focusScale);

		// Only direction 35 uses an ellipse over the fill bounds rotated by the given angle; every
		// other direction uses the arc built from the focus rectangle.
		if (dir == 35) {
			ellipse.setEllipse(fillProperties.getBounds(), anglee);
		} else {
			ellipse.setArc(ellipticArc);
		}

		PathGeometry trianglePath = new PathGeometry();
		// The geometry is added as a path segment by a cast, so ShapeGeometry must be usable as a
		// PathSegment at run time or this line throws ClassCastException.
		trianglePath.addSegment((PathSegment) ellipse);

		GradientFillData gf = new GradientFillData(trianglePath, focusPoint);
		gf.setBase(gradientPaint);
		gf.setColor(fillProperties.getBounds());
		// The matrix carries the bounds width and height on its diagonal with zero offsets. For
		// 100 by 50 bounds, the unit-space focus values are stretched to the shape's size without
		// moving them.
		gf.setTransform(new Matrix(fillProperties.getBounds().getWidth(), 0f, 0f, fillProperties.getBounds().getHeight(), 0f, 0f));

		// Stops come from the gradient fill when present, otherwise from the fore and back colours
		if (fillProperties.getGradientFill() != null) {
			ArrayList<ColorStop> stops = new ArrayList<ColorStop>();
			// With one stop or none, setStops is never called on this path, so the fill data keeps
			// whatever stops it had on construction.
			if (fillProperties.getGradientFill().getGradientStops().getCount() > 1) {
				// The colour persists across loop iterations: a stop whose value has neither a '#'
				// nor a theme colour reuses the previous accepted colour, or black for the first
				// one.
				DrawingColor color = new DrawingColor(0, 0, 0);

				for (GradientStop gradientStop : (Iterable<GradientStop>) fillProperties.getGradientFill().getGradientStops()) {
					// A stop is taken only when its colour is set and not themed and its position
					// is set; skipped stops leave no gap, so positions are kept as read, in list
					// order and unsorted.
					if (!gradientStop.getColor().isDefault() && !gradientStop.getColor().isThemed() && !gradientStop.getPosition().isDefault()) {
						if (gradientStop.getColor().getValue().indexOf("#") != -1)
							color = DrawingColor.fromSystemColor(DrawingColor.fromHtml(gradientStop.getColor().getValue()));
						else if (RoundingUtil.isThemeColor(gradientStop.getColor().getValue()))
							color = DrawingColor.fromSystemColor((ShapeHelper.parseColor(gradientStop.getColor().getValue(), shapeContext.getShape().getDiagram().getColors())));
						stops.add(new ColorStop(color, (float)gradientStop.getPosition().getValue()));
					}
				}

				// The list is copied into a fresh array sized to the accepted stops, so the array
				// length always equals the number of stops that passed the filter.
				gf.setStops(new ColorStop[stops.size()]);

				for (int i = 0; i < stops.size(); i++) {
					gf.getStops()[i] = stops.get(i);
				}
			}
		} else {
			ArrayList<ColorStop> stops = new ArrayList<ColorStop>();
			// Without gradient settings, the fill runs from the fore colour at position 0 to the
			// back colour at 1.
			stops.add(new ColorStop(foreColor, 0f));
			stops.add(new ColorStop(backColor, 1f));

			gf.setStops(new ColorStop[stops.size()]);

			for (int i = 0; i < stops.size(); i++) {
				gf.getStops()[i] = stops.get(i);
			}
		}

		return gf;
	}

	// Creates the rectangular gradient for the specified fill properties.
	public static IntHolder createRectGradient(FillProperties fillProperties, ShapeContext shapeContext) {
		// A fully transparent fore colour becomes DrawingColor transparent, except when the gradient is
		// enabled with value 2, where the stored colour is kept. The comparison is exact, so any
		// transparency below 1 keeps the colour, and partial transparency is not folded in here.
		DrawingColor foreColor = (fillProperties.getForeTransparency() == 1.0
				&& !(fillProperties.getGradientFill() != null && fillProperties.getGradientFill().getGradientEnabled().getValue() == 2))
				? DrawingColor.fromSystemColor(DrawingColor.getTransparent())
				: DrawingColor.fromSystemColor(fillProperties.getForeColor());
		// The back colour follows the same rule as the fore colour above, so both ends become
		// transparent together only when both transparencies are exactly 1.
		DrawingColor backColor = (fillProperties.getBackTransparency() == 1.0
				&& !(fillProperties.getGradientFill() != null && fillProperties.getGradientFill().getGradientEnabled().getValue() == 2))
				? DrawingColor.fromSystemColor(DrawingColor.getTransparent())
				: DrawingColor.fromSystemColor(fillProperties.getBackColor());

		RectangleF rect = fillProperties.getBounds();

		// The four triangles share the centre and together cover the bounds. For bounds (0, 0,
		// 100, 50), the centre is (50, 25), and the triangle through topLeft, center and
		// bottomLeft is the left quarter, the one through topLeft and topRight the top quarter,
		// and so on clockwise.
		PathGeometry trianglePath = new PathGeometry();
		PointF center = new PointF((rect.getLeft() + rect.getRight()) / 2f,
				(rect.getTop() + rect.getBottom()) / 2f);
		PointF topLeft = new PointF(rect.getLeft(), rect.getTop());
		PointF topRight = new PointF(rect.getRight(), rect.getTop());
		PointF bottomRight = new PointF(rect.getRight(), rect.getBottom());
		PointF bottomLeft = new PointF(rect.getLeft(), rect.getBottom());

		PathSegment topSegment = PathGeometry.createTriangle(topLeft, center, bottomLeft);
		trianglePath.addSegment(topSegment);
		PathSegment leftSegment = PathGeometry.createTriangle(topLeft, center, topRight);
		trianglePath.addSegment(leftSegment);
		PathSegment rightSegment = PathGeometry.createTriangle(topRight, center, bottomRight);
		trianglePath.addSegment(rightSegment);
		PathSegment bottomSegment = PathGeometry.createTriangle(bottomRight, center, bottomLeft);
		trianglePath.addSegment(bottomSegment);

		GradientPaint gradientPaint = new GradientPaint(trianglePath, fillProperties.getBounds(), foreColor, backColor);
		// The stored angle is converted and subtracted from 360, so a converted 90 becomes 270; a
		// zero angle leaves the paint's default angle.
		if (fillProperties.getGradientFill() != null && fillProperties.getGradientFill().getGradientAngle().getValue() != 0) {
			gradientPaint.setAngle(360 - AngleConverter.convert(fillProperties.getGradientFill().getGradientAngle().getValue()));
		}
		// This must come after the explicit angle above: applyAngle either keeps it, when
		// gradient-enabled value 2 and a nonzero angle are both set, or overwrites or rotates it
		// according to the pattern type.
		applyAngle(gradientPaint, fillProperties);
		applyPresetStops(gradientPaint, fillProperties.getPatternType());
		// Stops are added last, so any stops from the preset tables are not read back here; the
		// two arrays are set independently.
		GradientBuilder.addStops(gradientPaint, fillProperties, shapeContext, foreColor, backColor);

		return gradientPaint;
	}

	// Creates the radial gradient for the specified fill properties.
	public static IntHolder createRadialGradient(FillProperties fillProperties, ShapeContext shapeContext) {
		// The int literal 1 is promoted for the comparison, so this matches exactly 1.0 as in the
		// rectangular builder, with the same gradient-enabled exception.
		DrawingColor foreColor = (fillProperties.getForeTransparency() == 1
				&& !(fillProperties.getGradientFill() != null && fillProperties.getGradientFill().getGradientEnabled().getValue() == 2))
				? DrawingColor.fromSystemColor(DrawingColor.getTransparent())
				: DrawingColor.fromSystemColor(fillProperties.getForeColor());
		DrawingColor backColor = (fillProperties.getBackTransparency() == 1
				&& !(fillProperties.getGradientFill() != null && fillProperties.getGradientFill().getGradientEnabled().getValue() == 2))
				? DrawingColor.fromSystemColor(DrawingColor.getTransparent())
				: DrawingColor.fromSystemColor(fillProperties.getBackColor());

		RectangleF rect = fillProperties.getBounds();

		PathGeometry trianglePath = new PathGeometry();
		PointF center = new PointF((rect.getLeft() + rect.getRight()) / 2f,
				(rect.getTop() + rect.getBottom()) / 2f);
		PointF topLeft = new PointF(rect.getLeft(), rect.getTop());
		PointF topRight = new PointF(rect.getRight(), rect.getTop());
		PointF bottomRight = new PointF(rect.getRight(), rect.getBottom());
		PointF bottomLeft = new PointF(rect.getLeft(), rect.getBottom());

		PathSegment topSegment = PathGeometry.createTriangle(topLeft, center, bottomLeft);
		trianglePath.addSegment(topSegment);
		PathSegment leftSegment = PathGeometry.createTriangle(topLeft, center, topRight);
		trianglePath.addSegment(leftSegment);
		PathSegment rightSegment = PathGeometry.createTriangle(topRight, center, bottomRight);
		trianglePath.addSegment(rightSegment);
		PathSegment bottomSegment = PathGeometry.createTriangle(bottomRight, center, bottomLeft);
		trianglePath.addSegment(bottomSegment);

		GradientPaint gradientPaint = new GradientPaint(trianglePath, fillProperties.getBounds(), foreColor, backColor);
		// The main paint is marked rectangular while it still covers the whole bounds with the
		// four corner-to-centre triangles; the four sub-paints below add per-edge pieces.
		gradientPaint.setRectangular(true);
		if (fillProperties.getGradientFill() != null && fillProperties.getGradientFill().getGradientAngle().getValue() != 0) {
			gradientPaint.setAngle(360 - AngleConverter.convert(fillProperties.getGradientFill().getGradientAngle().getValue()));
		}
		applyAngle(gradientPaint, fillProperties);
		applyPresetStops(gradientPaint, fillProperties.getPatternType());
		GradientBuilder.addStops(gradientPaint, fillProperties, shapeContext, foreColor, backColor);

		// Sub-paint triangles use unit-square coordinates, 0 to 1, with the centre at (0.5, 0.5),
		// while the main path uses the bounds' own coordinates. This one joins the left edge, from
		// (0,1) to (0,0), to the centre.
		PathGeometry trianglePath2 = PathGeometry.createTriangle(new PointF(0.0f, 1.0f), new PointF(0.5f, 0.5f), new PointF(0.0f, 0.0f));
		GradientPaint gradientPaint2 = new GradientPaint(trianglePath2, fillProperties.getBounds(), foreColor, backColor);
		// Each sub-paint gets a fixed angle and no applyAngle call, so pattern types never change
		// these four angles: left 180, right 360, top 270 and bottom 90.
		gradientPaint2.setAngle(180f);
		applyPresetStops(gradientPaint2, fillProperties.getPatternType());
		GradientBuilder.addStops(gradientPaint2, fillProperties, shapeContext, foreColor, backColor);

		PathGeometry trianglePath3 = PathGeometry.createTriangle(new PointF(1.0f, 1.0f), new PointF(0.5f, 0.5f), new PointF(1.0f, 0.0f));
		GradientPaint gradientPaint3 = new GradientPaint(trianglePath3, fillProperties.getBounds(), foreColor, backColor);
		gradientPaint3.setAngle(360f);
		applyPresetStops(gradientPaint3, fillProperties.getPatternType());
		GradientBuilder.addStops(gradientPaint3, fillProperties, shapeContext, foreColor, backColor);

		PathGeometry trianglePath4 = PathGeometry.createTriangle(new PointF(1.0f, 0.0f), new PointF(0.5f, 0.5f), new PointF(0.0f, 0.0f));
		GradientPaint gradientPaint4 = new GradientPaint(trianglePath4, fillProperties.getBounds(), foreColor, backColor);
		gradientPaint4.setAngle(270f);
		applyPresetStops(gradientPaint4, fillProperties.getPatternType());
		GradientBuilder.addStops(gradientPaint4, fillProperties, shapeContext, foreColor, backColor);

		PathGeometry trianglePath5 = PathGeometry.createTriangle(new PointF(1.0f, 1.0f), new PointF(0.5f, 0.5f), new PointF(0.0f, 1.0f));
		GradientPaint gradientPaint5 = new GradientPaint(trianglePath5, fillProperties.getBounds(), foreColor, backColor);
		gradientPaint5.setAngle(90f);
		applyPresetStops(gradientPaint5, fillProperties.getPatternType());
		GradientBuilder.addStops(gradientPaint5, fillProperties, shapeContext, foreColor, backColor);

		// Sub-paints are appended in the order left, right, top, bottom, so any consumer that
		// draws them in list order paints them in that sequence.
		ListUtil.add(gradientPaint.getSubPaints(), gradientPaint2);
		ListUtil.add(gradientPaint.getSubPaints(), gradientPaint3);
		ListUtil.add(gradientPaint.getSubPaints(), gradientPaint4);
		ListUtil.add(gradientPaint.getSubPaints(), gradientPaint5);

		return gradientPaint;
	}

	// Creates the edge gradient for the specified fill properties.
	public static IntHolder createEdgeGradient(FillProperties fillProperties, int dir, ShapeContext shapeContext) {
		DrawingColor foreColor = (fillProperties.getForeTransparency() == 1
				&& !(fillProperties.getGradientFill() != null && fillProperties.getGradientFill().getGradientEnabled().getValue() == 2))
				? DrawingColor.fromSystemColor(DrawingColor.getTransparent())
				: DrawingColor.fromSystemColor(fillProperties.getForeColor());
		DrawingColor backColor = (fillProperties.getBackTransparency() == 1
				&& !(fillProperties.getGradientFill() != null && fillProperties.getGradientFill().getGradientEnabled().getValue() == 2))
				? DrawingColor.fromSystemColor(DrawingColor.getTransparent())
				: DrawingColor.fromSystemColor(fillProperties.getBackColor());

		RectangleF rect = fillProperties.getBounds();

		PathGeometry trianglePath = new PathGeometry();
		PointF center = new PointF((rect.getLeft() + rect.getRight()) / 2f,
				(rect.getTop() + rect.getBottom()) / 2f);
		PointF topLeft = new PointF(rect.getLeft(), rect.getTop());
		PointF topRight = new PointF(rect.getRight(), rect.getTop());
		PointF bottomRight = new PointF(rect.getRight(), rect.getBottom());
		PointF bottomLeft = new PointF(rect.getLeft(), rect.getBottom());

		PathSegment topSegment = PathGeometry.createTriangle(topLeft, center, bottomLeft);
		trianglePath.addSegment(topSegment);
		PathSegment leftSegment = PathGeometry.createTriangle(topLeft, center, topRight);
		trianglePath.addSegment(leftSegment);
		PathSegment rightSegment = PathGeometry.createTriangle(topRight, center, bottomRight);
		trianglePath.addSegment(rightSegment);
		PathSegment bottomSegment = PathGeometry.createTriangle(bottomRight, center, bottomLeft);
		trianglePath.addSegment(bottomSegment);

		GradientPaint subGradientPaint;
		GradientPaint gradientPaint = new GradientPaint(trianglePath, fillProperties.getBounds(), foreColor, backColor);
		// The main paint is marked radial and gets the same explicit angle and pattern handling as
		// the rectangular builder before any sub-paints are added.
		gradientPaint.setRadial(true);
		if (fillProperties.getGradientFill() != null && fillProperties.getGradientFill().getGradientAngle().getValue() != 0) {
			gradientPaint.setAngle(360 - AngleConverter.convert(fillProperties.getGradientFill().getGradientAngle().getValue()));
		}
		applyAngle(gradientPaint, fillProperties);
		applyPresetStops(gradientPaint, fillProperties.getPatternType());
		GradientBuilder.addStops(gradientPaint, fillProperties, shapeContext, foreColor, backColor);

		// Each handled direction adds two unit-square halves split along a diagonal; any direction
		// other than 8, 9, 11 or 12 returns the main paint with no sub-paints.
		switch (dir) {
			case 8:
				// Direction 8 splits along the diagonal from (0,0) to (1,1): this half lies above
				// it and keeps the paint's default angle unless applyAngle changes it.
				PathGeometry trianglePath2 = PathGeometry.createTriangle(new PointF(1.0f, 1.0f), new PointF(0f, 0f), new PointF(1.0f, 0.0f));
				subGradientPaint = new GradientPaint(trianglePath2, fillProperties.getBounds(), foreColor, backColor);
				applyAngle(subGradientPaint, fillProperties);
				applyPresetStops(subGradientPaint, fillProperties.getPatternType());
				GradientBuilder.addStops(subGradientPaint, fillProperties, shapeContext, foreColor, backColor);
				ListUtil.add(gradientPaint.getSubPaints(), subGradientPaint);

				PathGeometry trianglePath3 = PathGeometry.createTriangle(new PointF(1.0f, 1.0f), new PointF(0f, 0f), new PointF(0.0f, 1.0f));
				subGradientPaint = new GradientPaint(trianglePath3, fillProperties.getBounds(), foreColor, backColor);
				// The fixed angle is set before applyAngle, so pattern types 27 to 30, 35 and 40
				// replace it, and types 31 to 34 and 36 to 39 rotate its transform.
				subGradientPaint.setAngle(90.0f);
				applyAngle(subGradientPaint, fillProperties);
				applyPresetStops(subGradientPaint, fillProperties.getPatternType());
				GradientBuilder.addStops(subGradientPaint, fillProperties, shapeContext, foreColor, backColor);
				ListUtil.add(gradientPaint.getSubPaints(), subGradientPaint);
				break;
			case 9:
				// Direction 9 splits along the diagonal from (1,0) to (0,1): the first half holds
				// corner (0,0) at angle 270, the second corner (1,1) at angle 360.
				PathGeometry trianglePath4 = PathGeometry.createTriangle(new PointF(1.0f, 0.0f), new PointF(0f, 1.0f), new PointF(0.0f, 0.0f));
				subGradientPaint = new GradientPaint(trianglePath4, fillProperties.getBounds(), foreColor, backColor);
				subGradientPaint.setAngle(270.0f);
				applyAngle(subGradientPaint, fillProperties);
				applyPresetStops(subGradientPaint, fillProperties.getPatternType());
				GradientBuilder.addStops(subGradientPaint, fillProperties, shapeContext, foreColor, backColor);
				ListUtil.add(gradientPaint.getSubPaints(), subGradientPaint);

				PathGeometry trianglePath5 = PathGeometry.createTriangle(new PointF(1.0f, 0.0f), new PointF(0f, 1.0f), new PointF(1.0f, 1.0f));
				subGradientPaint = new GradientPaint(trianglePath5, fillProperties.getBounds(), foreColor, backColor);
				subGradientPaint.setAngle(360.0f);
				applyAngle(subGradientPaint, fillProperties);
				applyPresetStops(subGradientPaint, fillProperties.getPatternType());
				GradientBuilder.addStops(subGradientPaint, fillProperties, shapeContext, foreColor, backColor);
				ListUtil.add(gradientPaint.getSubPaints(), subGradientPaint);
				break;
			case 11:
				// Direction 11 uses the same diagonal as 9: the half with corner (0,0) at 180 and
				// the half with corner (1,1) at 90.
				PathGeometry trianglePath6 = PathGeometry.createTriangle(new PointF(0f, 0f), new PointF(0f, 1.0f), new PointF(1.0f, 0.0f));
				subGradientPaint = new GradientPaint(trianglePath6, fillProperties.getBounds(), foreColor, backColor);
				subGradientPaint.setAngle(180.0f);
				applyAngle(subGradientPaint, fillProperties);
				applyPresetStops(subGradientPaint, fillProperties.getPatternType());
				GradientBuilder.addStops(subGradientPaint, fillProperties, shapeContext, foreColor, backColor);
				ListUtil.add(gradientPaint.getSubPaints(), subGradientPaint);

				PathGeometry trianglePath7 = PathGeometry.createTriangle(new PointF(1.0f, 1.0f), new PointF(0f, 1.0f), new PointF(1.0f, 0.0f));
				subGradientPaint = new GradientPaint(trianglePath7, fillProperties.getBounds(), foreColor, backColor);
				subGradientPaint.setAngle(90.0f);
				applyAngle(subGradientPaint, fillProperties);
				applyPresetStops(subGradientPaint, fillProperties.getPatternType());
				GradientBuilder.addStops(subGradientPaint, fillProperties, shapeContext, foreColor, backColor);
				ListUtil.add(gradientPaint.getSubPaints(), subGradientPaint);

				break;
			case 12:
				// Direction 12 uses the same diagonal as 8: the half with corner (0,1) at 180 and
				// the half with corner (1,0) at 270.
				PathGeometry trianglePath8 = PathGeometry.createTriangle(new PointF(1.0f, 1.0f), new PointF(0f, 0f), new PointF(0.0f, 1.0f));
				subGradientPaint = new GradientPaint(trianglePath8, fillProperties.getBounds(), foreColor, backColor);
				subGradientPaint.setAngle(180.0f);
				applyAngle(subGradientPaint, fillProperties);
				applyPresetStops(subGradientPaint, fillProperties.getPatternType());
				GradientBuilder.addStops(subGradientPaint, fillProperties, shapeContext, foreColor, backColor);
				ListUtil.add(gradientPaint.getSubPaints(), subGradientPaint);

				PathGeometry trianglePath9 = PathGeometry.createTriangle(new PointF(1.0f, 1.0f), new PointF(0f, 0f), new PointF(1.0f, 0.0f));
				subGradientPaint = new GradientPaint(trianglePath9, fillProperties.getBounds(), foreColor, backColor);
				subGradientPaint.setAngle(270.0f);
				applyAngle(subGradientPaint, fillProperties);
				applyPresetStops(subGradientPaint, fillProperties.getPatternType());
				GradientBuilder.addStops(subGradientPaint, fillProperties, shapeContext, foreColor, backColor);
				ListUtil.add(gradientPaint.getSubPaints(), subGradientPaint);
				break;
		}
		return gradientPaint;
	}

	// Adds the stops for the specified fill properties and shape context to the gradient.
	private static void addStops(GradientPaint gradientPaint, FillProperties fillProperties,
								 ShapeContext shapeContext, DrawingColor foreColor, DrawingColor backColor) {
		// The stop array on the paint is always replaced, even when the list stays empty: with
		// gradient settings of fewer than two stops, the paint ends with a zero-length stop array.
		ArrayList<ColorStop> stops = new ArrayList<ColorStop>();
		DrawingColor color;

		if (fillProperties.getGradientFill() != null) {
			// Unlike the fallback branch below, this branch never uses the fore or back colours,
			// so stops that fail the filter are dropped rather than replaced.
			if (fillProperties.getGradientFill().getGradientStops().getCount() > 1) {
				color = new DrawingColor(0, 0, 0);

				for (GradientStop gradientStop : (Iterable<GradientStop>) fillProperties.getGradientFill().getGradientStops()) {
					if (!gradientStop.getColor().isDefault() && !gradientStop.getColor().isThemed() && !gradientStop.getPosition().isDefault()) {
						// A value containing '#' is parsed as an HTML colour; otherwise a theme
						// colour is resolved against the colour table of the shape's diagram,
						// which needs the shape context to reach a diagram.
						if (gradientStop.getColor().getValue().indexOf("#") != -1) {
							color = DrawingColor.fromSystemColor(DrawingColor.fromHtml(gradientStop.getColor().getValue()));
						} else if (RoundingUtil.isThemeColor(gradientStop.getColor().getValue())) {
							color = DrawingColor.fromSystemColor((ShapeHelper.parseColor(gradientStop.getColor().getValue(), shapeContext.getShape().getDiagram().getColors())));
						}

						// The stop position is narrowed to float and stored as given, with no
						// clamping to the 0 to 1 range.
						stops.add(new ColorStop(color, (float)gradientStop.getPosition().getValue()));
					}
				}
			}
		} else {
			// Pattern type 29 mirrors the colours, with back at both ends and fore in the middle,
			// matching its preset intensity table, which also falls to 0 at 0.5 and rises back.
			if (fillProperties.getPatternType() == 29) {
				stops.add(new ColorStop(backColor, 0.0f));
				stops.add(new ColorStop(foreColor, 0.5f));
				stops.add(new ColorStop(backColor, 1f));
			} else {
				stops.add(new ColorStop(foreColor, 0f));
				stops.add(new ColorStop(backColor, 1f));
			}
		}

		// The array is sized first and then filled in place through getStops(), so the paint must
		// return the same array it was given for the copy to take effect.
		gradientPaint.setStops(new ColorStop[stops.size()]);

		for (int i = 0; i < stops.size(); i++) {
			gradientPaint.getStops()[i] = stops.get(i);
		}
	}

	// Applies the angle to the specified gradient paint and pattern type.
	private static void applyAngle(GradientPaint gradientPaint, FillProperties fillProperties) {
		int type = fillProperties.getPatternType();
		RectangleF rect = fillProperties.getBounds();

		// An explicit nonzero angle under gradient-enabled value 2 wins over every pattern type;
		// with any other enabled value, the pattern switch below still runs and may replace that
		// angle.
		if (fillProperties.getGradientFill() != null && fillProperties.getGradientFill().getGradientEnabled().getValue() == 2) {
			if (fillProperties.getGradientFill().getGradientAngle().getValue() != 0) {
				return;
			}
		}

		// Types 27 to 30, 35 and 40 set a fixed angle; types 31 to 34 and 36 to 39 instead rotate
		// the transform about the centre of the bounds, and any other type leaves the paint
		// unchanged.
		switch (type) {
			case 27:
				gradientPaint.setAngle(180.0f);
				break;
			case 28:
				gradientPaint.setAngle(270.0f);
				break;
			case 29:
				gradientPaint.setAngle(90.0f);
				break;
			case 30:
				gradientPaint.setAngle(90.0f);
				break;
			case 31:
			case 36:
				// computeRotation must run before rotateAt, because it installs the square
				// transform and translation that the rotation is then applied to.
				float angle6 = computeRotation(gradientPaint);
				PointF pt6 = new PointF(gradientPaint.getBounds().getWidth() / 2f,
						gradientPaint.getBounds().getHeight() / 2f);
				// The rotation centre is half the bounds' width and height, read after
				// computeRotation has run, so it is relative to the bounds size rather than the
				// bounds location.
				gradientPaint.getTransform().rotateAt(-angle6, pt6);
				break;
			case 32:
			case 37:
				float angle5 = computeRotation(gradientPaint);
				PointF pt5 = new PointF(gradientPaint.getBounds().getWidth() / 2f,
						gradientPaint.getBounds().getHeight() / 2f);
				// The four rotating groups differ only in how they use the diagonal angle a: minus
				// a, a plus 180, a, and 180 minus a. For a 3 by 4 box, where a is about 53.13
				// degrees, these give about -53.13, 233.13, 53.13 and 126.87.
				gradientPaint.getTransform().rotateAt(angle5 + 180f, pt5);
				break;
			case 33:
			case 38:
				float angle4 = computeRotation(gradientPaint);
				PointF pt4 = new PointF(gradientPaint.getBounds().getWidth() / 2f,
						gradientPaint.getBounds().getHeight() / 2f);
				gradientPaint.getTransform().rotateAt(angle4, pt4);
				break;
			case 34:
			case 39:
				float angle2 = computeRotation(gradientPaint);
				PointF pt2 = new PointF(gradientPaint.getBounds().getWidth() / 2f,
						gradientPaint.getBounds().getHeight() / 2f);
				// Type 39 reaches this rotation here and also takes its own preset table in
				// applyPresetStops, so the two methods treat it as a separate type from 34.
				gradientPaint.getTransform().rotateAt(180f - angle2, pt2);
				break;
			case 35:
			case 40:
				// Types 35 and 40 only fix the angle at 90, and applyPresetStops gives them the
				// symmetric table that dips to 0.08 at the middle.
				gradientPaint.setAngle(90.0f);
				break;
		}
	}

	// Computes the rotation angle for the specified gradient paint.
	private static float computeRotation(GradientPaint gradientPaint) {

		// The angle is that of the diagonal against the width. For width 3 and height 4, the
		// diagonal is 5 and acos(3/5) is about 0.927 radians, which is then passed through
		// AngleConverter. With zero width and height, 3/5 becomes 0/0, so the result is NaN.
		float diagonal = (float)Math.sqrt(gradientPaint.getBounds().getWidth() * gradientPaint.getBounds().getWidth() + gradientPaint.getBounds().getHeight() * gradientPaint.getBounds().getHeight());
		float angle = (float) AngleConverter.convert((float) Math.acos(gradientPaint.getBounds().getWidth() / diagonal));

		// The offsets are half the gap between the diagonal and each side: for 3 by 4 they are
		// (5-3)/2 = 1 and (5-4)/2 = 0.5, centring the diagonal-sized square over the original box.
		float tx = (diagonal - gradientPaint.getBounds().getWidth()) / 2f;
		float ty = (diagonal - gradientPaint.getBounds().getHeight()) / 2f;

		// The square transform is set before the translation, so the translation applies to the
		// new transform; swapping the two steps would lose the offset.
		setScaleTransform(gradientPaint);
		gradientPaint.getTransform().translate(-tx, -ty);
		return angle;
	}

	// Apply preset stops
	private static void applyPresetStops(GradientPaint gradientPaint, int type) {
		// In every table, positions and intensities have matching lengths (9, 11, 11, 11 and 6),
		// so each intensity pairs with the position at the same index.
		switch (type) {
			case 26:
			case 29:
				// The curve is symmetric, from 1 down to 0 at position 0.5 and back to 1, with
				// uneven position steps near the ends.
				gradientPaint.setIntensities(new float[] {1.0f, 0.6f, 0.4f, 0.2f, 0.0f, 0.2f, 0.4f, 0.6f, 1.0f});
				gradientPaint.setPositions(new float[] {0.0f, 0.2f, 0.3f, 0.4f, 0.5f, 0.6f, 0.7f, 0.8f, 1.0f});
				break;
			case 31:
			case 32:
			case 33:
			case 34:
				// The curve rises from 0 to 1 over eleven evenly spaced positions, with uneven
				// steps in intensity.
				gradientPaint.setIntensities(new float[] {0.00f, 0.10f, 0.23f, 0.35f, 0.46f, 0.57f, 0.68f, 0.79f, 0.85f, 0.95f, 1.00f});
				gradientPaint.setPositions(new float[] {00.00f, 0.10f, 0.20f, 0.30f, 0.40f, 0.50f, 0.60f, 0.70f, 0.80f, 0.90f, 1.00f});
				break;
			case 35:
			case 40:
				// The curve is symmetric, dipping to 0.08 at position 0.5 rather than to 0.
				gradientPaint.setIntensities(new float[] {1.00f, 0.85f, 0.65f, 0.45f, 0.20f, 0.08f, 0.20f, 0.45f, 0.65f, 0.85f, 1.00f});
				gradientPaint.setPositions(new float[] {00.00f, 0.10f, 0.20f, 0.30f, 0.40f, 0.50f, 0.60f, 0.70f, 0.80f, 0.90f, 1.00f});
				break;
			case 36:
			case 37:
			case 38:
			case 39:
				// The curve reaches full intensity at position 0.7 and stays at 1 for the last
				// four positions.
				gradientPaint.setIntensities(new float[] {0.00f, 0.15f, 0.30f, 0.45f, 0.55f, 0.70f, 0.85f, 1.00f, 1.00f, 1.00f, 1.00f});
				gradientPaint.setPositions(new float[] {00.00f, 0.10f, 0.20f, 0.30f, 0.40f, 0.50f, 0.60f, 0.70f, 0.80f, 0.90f, 1.00f});
				break;
			default:
				// The default is a straight ramp: intensity equals position at each 0.2 step.
				gradientPaint.setIntensities(new float[] {0.0f, 0.2f, 0.4f, 0.6f, 0.8f, 1.0f});
				gradientPaint.setPositions(new float[] {0.0f, 0.2f, 0.4f, 0.6f, 0.8f, 1.0f});
				break;
		}
	}

	// Replaces the bounds with a square whose side is the diagonal of the current bounds.
	private static void setScaleTransform(GradientPaint gradientPaint) {
		// The side is recomputed from the current bounds as the square root of width squared plus
		// height squared, so for 3 by 4 bounds the rectangle passed is 5 by 5 at the same
		// location.
		gradientPaint.setTransform(new RectangleF(gradientPaint.getBounds().getLocation(),
				new SizeF((float)(Math.sqrt(gradientPaint.getBounds().getWidth() * gradientPaint.getBounds().getWidth() + gradientPaint.getBounds().getHeight() * gradientPaint.getBounds().getHeight())),
						(float)(Math.sqrt(gradientPaint.getBounds().getWidth() * gradientPaint.getBounds().getWidth() + gradientPaint.getBounds().getHeight() * gradientPaint.getBounds().getHeight())))));
	}
}
