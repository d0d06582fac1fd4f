/*
 * Resolves everything needed to draw one diagram shape on a page: transforms, geometry, line and
 * fill styles, text, fields and an optional foreign image. Cells the shape leaves default are
 * taken from its master shape, and theme rules fill in colors and fonts. The constructor computes
 * the transforms, then recursively builds child contexts, then resolves theme properties and the
 * theme style. Line and fill styles are built lazily on first request and cached, and the Pen and
 * paint built from them are recolored when exactly one layer with a color matches. Building the
 * line style can append extra child contexts that place arrow or line-pattern masters along the
 * first geometry.
 */
package com.aspose.diagram;

import com.aspose.diagram.support.MathUtil;
import com.aspose.diagram.support.StringHelper;
import com.aspose.diagram.support.Convert;
import com.aspose.diagram.support.PointF;
import com.aspose.diagram.support.RectangleF;
import com.aspose.diagram.support.SizeF;
import com.aspose.diagram.render.support.ClippedImage;
import com.aspose.diagram.render.support.CropMargins;
import com.aspose.diagram.support.DrawingColor;
import com.aspose.diagram.render.support.GradientBrush;
import com.aspose.diagram.render.support.HatchBrush;
import com.aspose.diagram.support.IntHolder;
import com.aspose.diagram.support.Matrix;
import com.aspose.diagram.render.support.Pen;
import com.aspose.diagram.support.RoundingUtil;
import com.aspose.diagram.render.support.SolidBrush;

/**
	Resolved drawing state of a shape.
*/
class ShapeContext 
{
	/**
	 * Both collection getters read through the owning diagram, so they need shape.getDiagram() to
	 * be non-null.
	 */
	public FontCollection getFonts2()
	{
		return shape.getDiagram().getFonts();
	}

	public ColorEntryCollection getColors2()
	{
		return shape.getDiagram().getColors();
	}

	public Matrix getCachedTransform()
	{
		return this.cachedTransform;
	}

	/**
	 * Reads the resolved xForm built in the constructor, not the raw shape cell, and narrows the
	 * double value to float.
	 */
	public float getWidth()
	{
		return (float)this.xForm.getWidth().getValue();
	}

	public float getHeight()
	{
		return (float)this.xForm.getHeight().getValue();
	}

	/**
	 * Pin coordinates come from the resolved xForm, so they already include whatever
	 * TransformHelper.createXForm inherited or computed.
	 */
	public float getPinX2()
	{
		return (float)this.xForm.getPinX().getValue();
	}

	public float getPinY2()
	{
		return (float)this.xForm.getPinY().getValue();
	}

	/**
	 * Each call builds a new matrix from xForm through TransformHelper; nothing is cached, so
	 * callers that need it often should keep the result.
	 */
	public Matrix getXFormTransform()
	{
		return TransformHelper.toMatrix(this.xForm);
	}

	public Matrix getInverseTransform()
	{
		return TransformHelper.toInverseMatrix(this.xForm);
	}

	/**
	 * A context created with fromMaster set reports no children, so drawing it never recurses;
	 * each call then returns a new empty list, and anything added to that list is not kept.
	 * Otherwise the live list from the constructor is returned, which addArrowShape and addShapeAt
	 * also append to.
	 */
	public ShapeList getSubShapes()
	{
		if (this.fromMaster)
			return new ShapeList();

		return this.subShapes;
	}

	/**
	 * Children come from the master shape only when the shape has none of its own and a master
	 * exists. Each child is built with the same page and fromMaster false, and its own constructor
	 * recurses into its children.
	 */
	private void createSubShapes() throws Exception
	{
		this.subShapes = new ShapeList();
		if (this.shape.getShapes().getCount() == 0 && this.shape.getMasterShape() != null)
		{
			for (Shape shape : (Iterable<Shape>) this.shape.getMasterShape().getShapes())
				this.subShapes.add(new ShapeContext(shape, this.page, false));
		}
		else
		{
			for (Shape shape : (Iterable<Shape>) this.shape.getShapes())
				this.subShapes.add(new ShapeContext(shape, this.page, false));
		}

	}

	/**
	 * A Del value of 2 hides the context outright; because && short-circuits,
	 * ShapeHelper.isShapeVisible is then not called.
	 */
	public boolean isVisible()
	{
		return (shape.getDel() != 2) && (ShapeHelper.isShapeVisible(shape, page));
	}

	/**
	 * Reads the lazily built fill style, so the first call triggers buildFillStyle.
	 */
	public boolean hasVisibleLine() throws Exception
	{
		FillProperties fillProps = getFillStyle2();
		// For a nested shape (non-null parent) whose shadow-show value is 0, a zero fill pattern
		// alone rules out a visible line, whatever the shadow cells say.
		if (fillProps.getShapeShdwShow().getValue() == 0 && shape.getParentShape() != null)
			if (fillProps.getFillPattern() == 0)
				return false;

		// Otherwise true on a nonzero fill pattern, on the theme shadow pattern, or when
		// shadow-show is 2, the shadow pattern is nonzero, the shape is not hidden and the shadow
		// foreground is set, non-empty and not black by ARGB value.
		return (fillProps.getFillPattern() != 0 || hasShadowPattern() || ((fillProps.getShapeShdwShow().getValue() == 2) && (fillProps.getShadowPattern() != 0) && !shape.isHidden() && (fillProps.getShadowForeground() != null) && !fillProps.getShadowForeground().isEmpty() && (fillProps.getShadowForeground().toArgb() != DrawingColor.getBlack().toArgb())));
	}

	/**
	 * Three routes lead to true: a themed non-master context of type 0 (or with effect scheme
	 * index 3 or 4) whose master has QuickStyleShadow 2 and ShapeSplit 2; a themed nested type-1
	 * shape whose master's shadow-show is 1; or the shape's own shadow-show being 1.
	 */
	public boolean hasShadow()
	{
		if (!this.fromMaster && (themeStyle != null) && (((shape.getType() == 0) || (themeProps != null && (themeProps.getEffectSchemeIndex().getValue() == 4 || themeProps.getEffectSchemeIndex().getValue() == 3))) && (shape.getMasterShape() != null) && (shape.getMasterShape().getThemeProps().getQuickStyleShadow().getValue() == 2) && (shape.getMasterShape().getLayout().getShapeSplit().getValue() == 2)))
			return true;
		else if (!fromMaster && themeStyle != null && shape.getParentShape() != null && shape.getType() == 1 && shape.getMasterShape() != null && shape.getMasterShape().getFill().getShapeShdwShow().getValue() == 1)
			return true;
		else if (shape.getFill().getShapeShdwShow().getValue() == 1)
			return true;

		return false;
	}

	/**
	 * Leaves every field null or false; nothing in the shown code calls it.
	 */
	private ShapeContext()
	{
	}

	/**
	 * The order of steps matters: xForm is set before the text xForm, children are built before
	 * the theme is resolved, and line and fill styles wait until first use.
	 */
	public ShapeContext(Shape shape, Page page, boolean fromMaster) throws Exception
	{
		this.page = page;
		this.shape = shape;
		this.fromMaster = fromMaster;
		// createTextXForm is handed this context while only page, shape, fromMaster and xForm are
		// set; styles, children and theme fields are still null at that point.
		this.xForm = TransformHelper.createXForm(this.shape);
		this.textXForm = TransformHelper.createTextXForm(this.shape, this);
		// shapes pinned at their origin get a fixed text pin offset
		if (shape.isTextShape() && shape.getXForm().getLocPinX().getValue() == 0.0 && shape.getXForm().getLocPinY().getValue() == 0.0)
		{
			// For example, a TxtLocPinX of 0.0 becomes 3.05; the offset is added to whatever value
			// the text xForm already holds.
			this.textXForm.getTxtLocPinX().setValue(this.textXForm.getTxtLocPinX().getValue() + 3.05);
		}

		// themeStyle and themeProps are still null while the children are built; each child
		// resolves its own theme in its own constructor.
		createSubShapes();
		initThemeProps();
	}

	/**
	 * Requires a nonzero shadow pattern, a default shadow foreground and one of two style routes,
	 * plus a theme whose first effect style has a shadow with color type 9, blur 63500 and
	 * distance 38130.
	 */
	public boolean hasShadowPattern()
	{
		// First route: non-empty layer membership and a master whose fill style has an ID above 6
		// and whose parent style has a THEMEVAL() shadow-type formula and a themed shadow
		// foreground. Second route: no master, a default fill pattern, fill style ID 1 and two
		// further style levels carrying the same themed markers.
		return shape.getFill().getShdwPattern().getValue() != 0 && shape.getFill().getShdwForegnd().isDefault()
			&& (!StringHelper.equals(shape.getLayerMem().getLayerMember().getValue(), "")
			&& shape.getMasterShape() != null && shape.getMasterShape().getFillStyle() != null
			&& shape.getMasterShape().getFillStyle().getID() > 6
			&& "THEMEVAL()".equals(shape.getMasterShape().getFillStyle().getFillStyle().getFill().getShapeShdwType().getUfe().getF())
			&& shape.getMasterShape().getFillStyle().getFillStyle().getFill().getShdwForegnd().isThemed()
			|| shape.getMasterShape() == null && shape.getFill().getFillPattern().isDefault()
			&& shape.getFillStyle() != null && shape.getFillStyle().getID() == 1
			&& shape.getFillStyle().getFillStyle().getFillStyle() != null
			&& shape.getFillStyle().getFillStyle().getFillStyle().getFill().getShdwForegnd().isThemed()
			&& "THEMEVAL()".equals(shape.getFillStyle().getFillStyle().getFillStyle().getFill().getShapeShdwType().getUfe().getF()))
			&& themeStyle != null && themeStyle.getEffectScheme() != null
			&& themeStyle.getEffectScheme().getEffectStyles().getCount() > 0
			&& themeStyle.getEffectScheme().getEffectStyles().getItem(0).getShadow().getColor().getColorType() == 9
			&& themeStyle.getEffectScheme().getEffectStyles().getItem(0).getShadow().blur == 63500
			&& themeStyle.getEffectScheme().getEffectStyles().getItem(0).getShadow().distance == 38130;
	}

	public boolean isFromMaster()
	{
		return this.fromMaster;
	}

	/**
	 * hasVisibleLine runs first, so the fill style is built even when the shape type is not 3.
	 */
	public boolean isVisibleLineOnly() throws Exception
	{
		return hasVisibleLine() && shape.getType() == 3;
	}

	/**
	 * Only group shapes can count as text-empty; a non-group always returns false.
	 */
	public boolean isTextEmpty()
	{
		if (shape.isGroup())
		{
			// Parsed as (no own chars and the master is absent or has no chars) or theme index 37;
			// themeProps is read here, so it must already be set by initThemeProps.
			if (shape.getChars().getCount() == 0 && (shape.getMasterShape() == null || shape.getMasterShape().getChars().getCount() == 0) || themeProps.getThemeIndex().getValue() == 37)
				return true;
		}

		return false;
	}

	/**
	 * A HideText value of 2 on the shape hides the text. The master's value of 2 counts only when
	 * the shape's own value is 0, so a shape can show text its master hides.
	 */
	public boolean isTextHidden()
	{
		if (shape.getMisc().getHideText().getValue() == 2)
			return true;
		else if (shape.getMasterShape() != null && shape.getMasterShape().getMisc().getHideText().getValue() == 2 && shape.getMisc().getHideText().getValue() == 0)
			return true;

		return false;
	}

	public boolean isOneD()
	{
		return shape.getOneD();
	}

	/**
	 * Picks which geometry collection is drawn; later code such as buildLineStyle indexes get(0)
	 * on the result, so that code needs at least one geometry.
	 */
	public GeomCollection getGeometries() throws Exception
	{
		// A master-derived context with several geometries draws just one of them.
		if (this.fromMaster && shape.getGeoms().getCount() > 1)
		{
			GeomCollection result = new GeomCollection(null);
			if (shape.getMasterShape() != null)
			{
				// Takes the first inherited geometry whose NoShow is not 2. For example, NoShow
				// values [2, 0, 0] select the second geometry, and if every value is 2 the result
				// stays empty.
				for (Geom _geom : (Iterable<Geom>) InheriteHelper.inheritGeoms(shape))
				{
					if (_geom.getNoShow().getValue() != 2)
					{
						result.add(_geom);
						break;
					}
				}
			}
			else
			{
				result.add(shape.getGeoms().get(0));
			}

			return result;
		}
		else
		{
			// With no own geometry, the master's collection is returned as is; with neither, an
			// empty collection results.
			if (shape.getGeoms().getCount() == 0)
			{
				if (shape.getMasterShape() != null)
				{
					return shape.getMasterShape().getGeoms();
				}
				return new GeomCollection(null);
			}
			else
			{
				// Own geometry wins outright when there is no master or the master has none; when
				// both have geometry, InheriteHelper merges them.
				if ((shape.getGeoms().getCount() > 0) && (shape.getMasterShape() == null || shape.getMasterShape().getGeoms().getCount() == 0))
				{
					return shape.getGeoms();
				}
				else
				{
					if (shape.getMasterShape() != null)
					{
						return InheriteHelper.inheritGeoms(shape);
					}
					return new GeomCollection(null);
				}
			}
		}
	}

	/**
	 * Built once on first call and then reused for the life of this context, so later cell changes
	 * are not picked up.
	 */
	public LineStyle getLineStyle() throws Exception
	{
		if (this.lineStyle == null)
			this.buildLineStyle();

		return this.lineStyle;
	}

	/**
	 * Same lazy pattern as getLineStyle; buildFillStyle assigns the field before its theme checks
	 * run.
	 */
	public FillProperties getFillStyle2() throws Exception
	{
		if (this.fillStyle == null)
			this.buildFillStyle();

		return this.fillStyle;
	}

	/**
	 * Builds a new Pen on every call, though the line style underneath is cached.
	 */
	public Pen getGeometry() throws Exception
	{
		return this.buildGeometry();
	}

	/**
	 * The returned holder's value is the brush type tag that buildFillPaint switches on.
	 */
	public IntHolder getFillPaint() throws Exception
	{
		return this.buildFillPaint();
	}

	public ClippedImage getForeignImage() throws Exception
	{
		return this.buildForeignImage();
	}

	/**
	 * Mirrors Y and moves the origin up by the height converted with a factor of 72; for example,
	 * a height of 2 gives a translation of 144.
	 */
	public Matrix getFlipTransform()
	{
		return new Matrix(1, 0, 0, -1, 0, (float)this.xForm.getHeight().getValue() * 72f);
	}

	public Matrix getTextTransform()
	{
		Matrix matrix = new Matrix();
		XForm parentxForm = this.shape.getParentShape() != null ? this.shape.getParentShape().getXForm() : null;
		// The parent's xForm is passed only for nested shapes; a top-level shape passes null.
		return TransformHelper.createTextMatrix(this, this.textXForm, this.xForm, parentxForm);
	}

	public float getLeftMargin() throws Exception
	{
		return this.computeLeftMargin();
	}

	public RectangleF getTextBounds() throws Exception
	{
		return this.computeTextBounds();
	}

	public Text getText2()
	{
		return this.findText();
	}

	public TextBlock getTextBlock2() throws Exception
	{
		return this.inheritTextBlock();
	}

	public DrawingColor getTextBackground() throws Exception
	{
		TextBlock textBlock = this.inheritTextBlock();
		// A default text background gives an empty color; otherwise the value is parsed as an
		// index into the diagram's color table.
		if (textBlock != null && !textBlock.getTextBkgnd().isDefault())
		{
			return ShapeHelper.parseColorIndex(textBlock.getTextBkgnd().getValue(), shape.getDiagram().getColors());
		}
		return DrawingColor.getEmpty();
	}

	/**
	 * Built per call from this context and the page, so the result reflects the current xForm.
	 */
	public Matrix getShapeTransform() throws Exception
	{
		return TransformHelper.createShapeMatrix(this, this.page);
	}

	/**
	 * Can return null; callers treat null as "keep the shape's own color".
	 */
	public DrawingColor getLayerColor()
	{
		return this.computeLayerColor();
	}

	Shape getShape()
	{
		return shape;
	}

	Page getPage()
	{
		return page;
	}

	/**
	 * Starts from the character format inherited at pos, then layers theme color, accent color,
	 * per-shape color overrides and font fallbacks onto it, in that order.
	 */
	public Char resolveChar(int pos) throws Exception
	{
		boolean themed = false;
		// The hidden flag widens which colors count as themable in shouldUseThemeChar and is
		// handed on to applyCharTheme.
		boolean hidden = hasHiddenFlag();
		Char _char = InheriteHelper.inheritChar(pos, this.shape);
		// shouldUseThemeChar returns false for a null _char, so the theme is applied only to an
		// existing format.
		if (shouldUseThemeChar(_char, hidden, pos))
		{
			themeStyle.applyCharTheme(_char, themeProps, hidden);
			themed = true;
		}

		if (_char != null)
		{
			// Black left over after a theme was applied, with theme index 65535, is replaced by
			// the accent color of the master named in the theme formula.
			if ("#000000".equals(_char.getColor().getValue()) && themeStyle != null && themeProps.getThemeIndex().getValue() == 65535 && themed)
			{
				this.applyCharThemeColor(_char);
			}
		}

		// Applies only when the color comes from a single default-colored char (the shape's own,
		// or the master's when the shape has no chars and a default line color), the size is set,
		// the master's text background is not white, and a theme exists.
		if (_char != null && (shape.getChars().getCount() == 1 && getShape().getChars().get(0).getColor().isDefault() || shape.getChars().getCount() == 0 && shape.getMasterShape() != null && shape.getMasterShape().getChars().getCount() == 1 && shape.getLine().getLineColor().isDefault() && getShape().getMasterShape().getChars().get(0).getColor().isDefault()) && !_char.getSize().isDefault() && (shape.getMasterShape() == null || shape.getMasterShape() != null && !"#ffffff".equals(shape.getMasterShape().getTextBlock().getTextBkgnd().getValue())) && themeStyle != null)
		{
			// Font scheme indices 33, 34, 35 and 43 qualify, as does 65534 when the shape has
			// chars and the theme's own font scheme index is 33; the theme's main color is used
			// only when no char theme was applied above.
			if ((themeProps.getFontSchemeIndex().getValue() == 33) || (themeProps.getFontSchemeIndex().getValue() == 65534 && shape.getChars().getCount() > 0 && themeStyle.getFontScheme().getSchemeIndex() == 33) || (themeProps.getFontSchemeIndex().getValue() == 43) || (themeProps.getFontSchemeIndex().getValue() == 34) || (themeProps.getFontSchemeIndex().getValue() == 35))
			{
				if (!themed)
				{
					DrawingColor color = themeStyle.getColorScheme().getMainColor();
					_char.getColor().setValue(ColorConverter.toColorString(color));
				}
			}

			// When the master has one char with a themed color, the shape's BackCharColor user
			// value replaces the color even after the step above.
			if ((shape.getMasterShape() != null && (shape.getMasterShape().getChars().getCount() == 1 && shape.getMasterShape().getChars().get(0).getColor().isThemed() && shape.getUsers().getUser("BackCharColor") != null)))
				_char.getColor().setValue(shape.getUsers().getUser("BackCharColor").getValue().getVal());
		}

		Char tempChar;
		// The inherited char list is read again here; when pos is past its end the font fix-ups
		// below are skipped.
		CharCollection chars = InheriteHelper.inheritChars(shape);
		if (pos < (chars.getCount()))
		{
			tempChar = chars.get(pos);
			// Both font names set to Themed, with no char theme applied, means the font must be
			// chosen here.
			if ("Themed".equals(tempChar.getAsianFontName().getValue()) && "Themed".equals(tempChar.getFontName().getValue()) && !themed)
			{
				if (themeStyle != null)
				{
					// With a theme, the minor font's typeface is used, and the font ID is set only
					// if the diagram's font table knows that name.
					_char.getFontName().setValue(themeStyle.getFontScheme().getMinorFont().getTypeface());
					if (shape.getDiagram() != null)
					{
						Font _font = shape.getDiagram().getFonts().findByName(_char.getFontName().getValue());
						if (_font != null)
						{
							_char.getFont().setValue(_font.getID());
						}
					}

				}
				else
				{
					if (shape.getDiagram() != null)
					{
						// Without a theme, font and name come from the first char of the first
						// style sheet, so that style sheet must have at least one char.
						_char.getFont().setValue(shape.getDiagram().getStyleSheets().get(0).getChars().get(0).getFont().getValue());
						_char.getFontName().setValue(shape.getDiagram().getStyleSheets().get(0).getChars().get(0).getFontName().getValue());

					}
				}

			}
			else if ("Themed".equals(_char.getFontName().getValue()) && _char.getFont().getValue() == Integer.MIN_VALUE)
			{
				// A Themed name with an unset font ID (Integer.MIN_VALUE) takes both values from
				// the inherited char at the same position.
				_char.getFont().setValue(tempChar.getFont().getValue());
				_char.getFontName().setValue(tempChar.getFontName().getValue());
			}
		}

		return _char;
	}

	public Para resolvePara(int pos) throws Exception
	{
		return InheriteHelper.inheritPara(pos, shape);
	}

	public TabCollection resolveTabs(int pos) throws Exception
	{
		return InheriteHelper.inheritTabs(pos, shape);
	}

	/**
	 * Returns the largest own char size converted by the page scales; master chars are not
	 * consulted.
	 */
	public double computeFontSize(float _default)
	{
		double fontSize = 0;
		// Starting from 0 means zero or negative sizes never win, and an empty char list leaves 0.
		for (Char _char : (Iterable<Char>) shape.getChars())
		{
			if (_char.getSize().getValue() > fontSize)
			{
				fontSize = _char.getSize().getValue();
			}
		}

		// No positive size found means the caller's default is returned unscaled.
		if (fontSize == 0)
			return _default;
		// Dividing by (1 / drawingScale) * pageScale is the same as multiplying by drawingScale /
		// pageScale; for example, size 12 with drawing scale 2 and page scale 1 gives 12 / 0.5 =
		// 24.
		return fontSize / ((1 / this.page.getPageSheet().getPageProps().getDrawingScale().getValue()) * this.page.getPageSheet().getPageProps().getPageScale().getValue());
	}

	/**
	 * Prefers the shape's own field at pos when it holds a usable value; otherwise falls back to
	 * the master's field at the same position.
	 */
	public Field resolveField(int pos)
	{
		Field _field = shape.getFields().getByPosition(pos);
		// The own field must have a non-empty V or not be blank, and a non-null Val.
		if (_field != null && ((!(StringHelper.equals(_field.getValue().getUfev().getV(), "")) || !_field.isValueBlank())) && _field.getValue().getVal() != null)
		{
			// It is then kept if Val is non-empty, or its formula is not Inh, or the first own
			// char is black, or V is the text "null".
			if ((!(StringHelper.equals(_field.getValue().getVal(), "")) || !("Inh".equals(_field.getValue().getUfev().getF())) || (shape.getChars().getCount() != 0 && ("#000000".equals(shape.getChars().get(0).getColor().getValue()))) || ("null".equals(_field.getValue().getUfev().getV()))))
			{
				return _field;
			}
		}

		if (shape.getMasterShape() != null)
		{
			Field mField = shape.getMasterShape().getFields().getByPosition(pos);
			if (mField != null)
			{
				if ((mField.getValue().getUfev().getF() != null))
				{
					// An inherited field whose master formula mentions User.ValueText stays with
					// the shape when the shape's ValueText user cell exists and is empty.
					if ((_field != null && "Inh".equals(_field.getValue().getUfev().getF())) && mField.getValue().getUfev().getF().indexOf("User.ValueText") != - 1)
					{
						User user = shape.getUsers().getUser("ValueText");
						if (user != null && "".equals(user.getValue().getVal()))
						{
							return _field;
						}
					}
				}
			}

			// With a master present, its field is returned even if null, and even when the shape's
			// own field was rejected above.
			return mField;
		}

		// No master: the own field is returned, possibly null and possibly one rejected by the
		// checks above.
		return _field;
	}

	/**
	 * Builds the line style from the inherited Line, then applies a chain of overrides; later
	 * steps win, and alpha from transparency is applied last.
	 */
	private void buildLineStyle() throws Exception
	{
		Line _line = InheriteHelper.inheritLine(shape);
		lineStyle = new LineStyle();
		lineStyle.setLinePattern(_line.getLinePattern().getValue());
		lineStyle.setTransparency(_line.getLineColorTrans().getValue());
		lineStyle.setLineWeight((float)_line.getLineWeight().getValue());
		// An own LineWeight formula containing pt is parsed as a length and replaces the inherited
		// weight; the check reads the shape's own line, not the inherited one.
		if ((shape.getLine().getLineWeight().getUfe().getF().indexOf("pt") != - 1))
		{
			lineStyle.setLineWeight((float)FormulaEvaluator.parseLength(shape.getLine().getLineWeight().getUfe().getF()));
		}

		// Negative rounding is clamped to 0.
		lineStyle.setRounding((float)_line.getRounding().getValue());
		if (lineStyle.getRounding() < 0)
		{
			lineStyle.setRounding(0.0F);
		}

		// LineCap 2 maps to cap style 0; every other value maps to 2.
		lineStyle.setCapStyle(_line.getLineCap().getValue() == 2 ? 0 : 2);
		// Default arrow cells become 0 so that later checks on the arrow value see no arrow.
		lineStyle.setBeginArrow(_line.getBeginArrow().isDefault() ? 0 : _line.getBeginArrow().getValue());
		lineStyle.setEndArrow(_line.getEndArrow().isDefault() ? 0 : _line.getEndArrow().getValue());
		lineStyle.setBeginArrowSize(_line.getBeginArrowSize().getValue());
		lineStyle.setEndArrowSize(_line.getEndArrowSize().getValue());
		// LineCap 1 on a line with no arrows at either end also sets start cap 2.
		if (_line.getLineCap().getValue() == 1)
		{
			if (_line.getBeginArrow().getValue() == 0 && _line.getEndArrow().getValue() == 0)
			{
				lineStyle.setStartCap(2);
			}
		}

		// A normal context parses its own line color, and Themed falls back to black when no theme
		// exists or the shape is hidden. A master-derived context takes the fill foreground
		// instead, which builds the fill style if needed.
		if (!this.fromMaster)
		{
			lineStyle.setColor(ShapeHelper.parseColor(_line.getLineColor().getValue(), shape.getDiagram().getColors()));
			if ("Themed".equals(_line.getLineColor().getValue()) && (themeStyle == null || shape.isHidden()))
			{
				lineStyle.setColor(DrawingColor.getBlack());
			}
		}
		else
		{
			lineStyle.setColor(getFillStyle2().getForeground());
		}

		// shouldUseLineTheme reads lineStyle.isColorDefault, so it must run after lineStyle is
		// assigned and colored above.
		boolean styleLine = shouldUseLineTheme(_line);
		if (styleLine)
		{
			themeStyle.applyLineTheme(lineStyle, themeProps, hasHiddenFlag());
		}

		// Theme index 65535 with a color still default takes the accent color from the master
		// named in the theme formula.
		if (lineStyle.isColorDefault() && themeStyle != null && themeProps.getThemeIndex().getValue() == 65535)
		{
			this.applyLineThemeAccent(styleLine);
		}

		if (!this.fromMaster && (themeStyle != null && "#ffffff".equals(shape.getQuickStyle().getLine().getColor().getValue())))
		{
			// The diagram color table is indexed at theme index minus 6, and only when that index
			// lies strictly between 0 and the table size; for example, theme index 10 picks entry
			// 4 if the table has at least 5 entries.
			int transStyle = themeProps.getThemeIndex().getValue() - 6;
			if (transStyle > 0 && transStyle < shape.getDiagram().getColors().getCount())
			{
				lineStyle.setColor(shape.getDiagram().getColors().get(transStyle).getColor());
			}

		}

		if (!this.fromMaster && (themeStyle != null && styleLine && (shape.getMasterShape() != null && (shape.getMasterShape().getUsers().getCount() > 0))))
		{
			// The CFFStyle user cell is looked up on the shape first, then on the master.
			User user = shape.getUsers().getUser("CFFStyle");
			if (user == null)
				user = shape.getMasterShape().getUsers().getUser("CFFStyle");
			if (user != null && (RoundingUtil.isNumber(user.getValue().getVal())))
			{
				// A numeric CFFStyle value shifts the index further; for example, theme index 20
				// and CFFStyle 4 give 20 - 4 - 6 = 10.
				int transStyle = themeProps.getThemeIndex().getValue() - (int)RoundingUtil.toNumber(user.getValue().getVal()) - 6;
				if (transStyle > 0 && transStyle < shape.getDiagram().getColors().getCount())
				{
					lineStyle.setColor(shape.getDiagram().getColors().get(transStyle).getColor());
				}
			}
		}

		// This case needs a default or 0 line color, a positive own weight, ObjType 1,
		// Relationships 1 and an empty quick-style line color, all with a theme present.
		if (!this.fromMaster && (((themeStyle != null) && ((_line.getLineColor().isDefault()) || ("0".equals(_line.getLineColor().getValue()))) && (shape.getLine().getLineWeight().getValue() > 0) && (shape.getMisc().getObjType().getValue() == 1) && (shape.getLayout().getRelationships().getValue() == 1) && ("".equals(shape.getQuickStyle().getLine().getColor().getValue())))))
		{
			// A themed line uses theme index minus 9; otherwise minus 3, with the same bounds
			// check on the color table.
			int transStyle = themeProps.getThemeIndex().getValue() - 9;
			if (styleLine)
			{
				if (transStyle > 0 && transStyle < shape.getDiagram().getColors().getCount())
				{
					lineStyle.setColor(shape.getDiagram().getColors().get(transStyle).getColor());
				}

			}
			else
			{
				transStyle = themeProps.getThemeIndex().getValue() - 3;
				if (transStyle > 0 && transStyle < shape.getDiagram().getColors().getCount())
				{
					lineStyle.setColor(shape.getDiagram().getColors().get(transStyle).getColor());
				}

			}

		}

		// A shadow forces a white line, overriding every color set above.
		if (hasShadow())
			lineStyle.setColor(DrawingColor.getWhite());

		// Master-derived contexts get the theme's shadow line rules on top of the fill-derived
		// color.
		if (this.fromMaster && themeStyle != null)
			themeStyle.applyShadowLineTheme(lineStyle, themeProps);

		// A theme weight is applied only when the effect scheme index is set and the inherited
		// weight formula calls THEMEVAL("LineWeight".
		if (!themeProps.getEffectSchemeIndex().isDefault() && themeStyle != null && (_line.getLineWeight().getUfe().getF()).indexOf("THEMEVAL(\"LineWeight\"") != - 1)
		{
			themeStyle.applyLineWeight(lineStyle, themeProps.getEffectSchemeIndex().getValue());
		}

		// A begin arrow whose low byte is 254 on a path of more than one coordinate is drawn as an
		// extra child built from an arrow master; the end-arrow check below works the same way.
		if ((lineStyle.getBeginArrow() & 0xff) == 254 && (getGeometries().get(0).getCoordinateCol().getCount() > 1))
		{
			addArrowShape(_line, true);
		}

		if ((lineStyle.getEndArrow() & 0xff) == 254 && (getGeometries().get(0).getCoordinateCol().getCount() > 1))
		{
			addArrowShape(_line, false);
		}

		// The same low byte on the line pattern places pattern-master instances along the path
		// instead.
		if ((lineStyle.getLinePattern() & 0xff) == 254 && (getGeometries().get(0).getCoordinateCol().getCount() > 1))
		{
			addLineSegmentShapes(_line);
		}

		// A low-byte pattern of 1 with cap style 2 and no own end arrow gets end arrow 4, but only
		// under a theme and when the master's ObjType, GlueType, NoAlignBox and DynFeedback are
		// all 2.
		if ((lineStyle.getLinePattern() & 0xff) == 1 && (lineStyle.getCapStyle() == 2) && (shape.getLine().getEndArrow().isDefault()) && (themeStyle != null) && (shape.getMasterShape() != null) && (shape.getMasterShape().getMisc().getObjType().getValue() == 2) && (shape.getMasterShape().getMisc().getGlueType().getValue() == 2) && (shape.getMasterShape().getMisc().getNoAlignBox().getValue() == 2) && (shape.getMasterShape().getMisc().getDynFeedback().getValue() == 2))
		{
			lineStyle.setEndArrow(4);
		}

		// A line color transparency of exactly 1 empties the color.
		if (_line.getLineColorTrans().getValue() == 1)
			lineStyle.setColor(DrawingColor.getEmpty());

		// Only fully opaque colors get transparency-derived alpha.
		if ((lineStyle.getColor().getA() & 0xff) == 255)
		{
			// Alpha is 255 minus transparency times 255, truncated, and anything outside 0 to 255
			// resets to 255; for example, 0.5 gives 127 and 1.2 gives -51, which becomes 255.
			int alpha = (int)(255 - lineStyle.getTransparency() * 255);
			if ((alpha > 255) || (alpha < 0))
			{
				alpha = 255;
			}

			lineStyle.setColor(DrawingColor.fromArgb(alpha, lineStyle.getColor()));
		}

	}

	/**
	 * Measures the vertical extent from MoveTo and LineTo Y values only; relative and other
	 * coordinate types are ignored.
	 */
	private RectangleF computeGeomYBounds(float width) throws Exception
	{
		double minY = Double.MAX_VALUE;
		double maxY =  - Double.MAX_VALUE;
		// Every geometry from getGeometries is scanned, not just the first.
		for (Geom geom : (Iterable<Geom>) getGeometries())
		{
			for (Coordinate coord : (Iterable<Coordinate>) geom.getCoordinateCol())
			{
				if (coord instanceof MoveTo)
				{
					minY = Math.min(minY, Convert.as(coord, MoveTo.class).getY().getValue());
					maxY = Math.max(maxY, Convert.as(coord, MoveTo.class).getY().getValue());
				}
				else if (coord instanceof LineTo)
				{
					minY = Math.min(minY, Convert.as(coord, LineTo.class).getY().getValue());
					maxY = Math.max(maxY, Convert.as(coord, LineTo.class).getY().getValue());
				}
			}
		}

		// The rectangle is built with x set to maxY, y 0 and height maxY - minY; for example, Y
		// values 1 and 3 give (3, 0, width, 2). With no MoveTo or LineTo, both extremes stay at
		// their start values, and the x and height come out as infinities.
		return new RectangleF((float)maxY, 0, width, (float)(maxY - minY));
	}

	/**
	 * Sets the fill foreground from an accent user cell of the master named in the theme-index
	 * formula; every exception is caught and leaves the foreground unchanged.
	 */
	private void applyFillThemeAccent(boolean flag)
	{
		try
		{
			String formula = this.themeProps.getThemeIndex().getUfe().getF();
			// A shape without a master throws here, inside the try, so the method returns without
			// a change.
			int parentIndex = this.shape.getMaster().getPosition() - 1;
			// Only formulas containing USE are handled.
			if (formula.indexOf("USE") != - 1)
			{
				int index = formula.indexOf("{");
				int index2 = formula.indexOf("}");
				if (index != - 1 && index2 != - 1)
				{
					// The start plus length reduce to index2, so the name is the text strictly
					// between the first { and the first }; for example, {AB} gives AB.
					String masterName = formula.substring(index + 1, (index + 1) + (index2 - index - 1));
					Master master = shape.getDiagram().getMasters().getByNameU(masterName);
					if (master != null)
					{
						for (User item : (Iterable<User>) master.getShapes().get(0).getUsers())
						{

							// The user cell is chosen by this shape's master position minus 1: 0
							// takes msvThemeAccentColor, 1 or 8 take msvThemeAccentColor2, 2 takes
							// msvThemeAccentColor3, 9 takes msvThemeAccentColor4, and -1 takes
							// msvThemeAccentColor3. Other positions change nothing.
							switch (parentIndex)
							{
									case 0:
										if (item.getNameU().equals("msvThemeAccentColor"))
										{
											fillStyle.setForeground(DrawingColor.fromHtml(item.getValue().getVal()));
											return;
										}
										break;
									case 1:
									case 8:
										if (item.getNameU().equals("msvThemeAccentColor2"))
										{
											fillStyle.setForeground(DrawingColor.fromHtml(item.getValue().getVal()));
											return;
										}
										break;
									case 2:
										if (item.getNameU().equals("msvThemeAccentColor3"))
										{
											fillStyle.setForeground(DrawingColor.fromHtml(item.getValue().getVal()));
											return;
										}
										break;
									// Position 9 with a theme-applied fill and an empty foreground
									// returns at once with the second-to-last diagram color,
									// whatever the first user cell is.
									case 9:
										if (flag && (fillStyle.getForeground().isEmpty()))
										{
											fillStyle.setForeground(getColors2().getEntry(getColors2().getCount() - 2).getColor());
											return;
										}
										if (item.getNameU().equals("msvThemeAccentColor4"))
										{
											fillStyle.setForeground(DrawingColor.fromHtml(item.getValue().getVal()));
											return;
										}
										break;
									// Position -1 does the same with the third-to-last color
									// before it falls back to msvThemeAccentColor3.
									case -1:
										if (flag && (fillStyle.getForeground().isEmpty()))
										{
											fillStyle.setForeground(getColors2().getEntry(getColors2().getCount() - 3).getColor());
											return;
										}
										if (item.getNameU().equals("msvThemeAccentColor3"))
										{
											fillStyle.setForeground(DrawingColor.fromHtml(item.getValue().getVal()));
											return;
										}
										break;
							}
						}
					}

					return;
				}

			}

			return;
		}
		catch (Exception ex)
		{
			return;
		}

	}

	/**
	 * Uses the same formula parsing as applyFillThemeAccent, but applies msvThemeAccentColor to
	 * the char color.
	 */
	private void applyCharThemeColor(Char _char)
	{
		try
		{
			String formula = this.themeProps.getThemeIndex().getUfe().getF();
			if (formula.indexOf("USE") != - 1)
			{
				int index = formula.indexOf("{");
				int index2 = formula.indexOf("}");
				if (index != - 1 && index2 != - 1)
				{
					String masterName = formula.substring(index + 1, (index + 1) + (index2 - index - 1));
					Master master = shape.getDiagram().getMasters().getByNameU(masterName);
					if (master != null)
					{
						for (User item : (Iterable<User>) master.getShapes().get(0).getUsers())
						{
							// Only a shape with no master of its own whose char color is still
							// black takes the accent color.
							if (shape.getMaster() == null && "#000000".equals(_char.getColor().getValue()))
							{
								if (item.getNameU().equals("msvThemeAccentColor"))
								{
									_char.getColor().setValue(item.getValue().getVal());
									return;
								}
							}
						}
					}

					return;
				}

			}

			return;
		}
		catch (Exception ex)
		{
			return;
		}

	}

	/**
	 * Line counterpart of applyFillThemeAccent; only master position 11 (index 10) with a themed
	 * line and an empty color takes msvThemeAccentColor.
	 */
	private void applyLineThemeAccent(boolean flag)
	{
		try
		{
			String formula = this.themeProps.getThemeIndex().getUfe().getF();
			int parentIndex = this.shape.getMaster().getPosition() - 1;
			if (formula.indexOf("USE") != - 1)
			{
				int index = formula.indexOf("{");
				int index2 = formula.indexOf("}");
				if (index != - 1 && index2 != - 1)
				{
					String masterName = formula.substring(index + 1, (index + 1) + (index2 - index - 1));
					Master master = shape.getDiagram().getMasters().getByNameU(masterName);
					if (master != null)
					{
						for (User item : (Iterable<User>) master.getShapes().get(0).getUsers())
						{
							switch (parentIndex)
							{
								case 10:
									if (flag && lineStyle.getColor().isEmpty())
									{
										if (item.getNameU().equals("msvThemeAccentColor"))
										{
											lineStyle.setColor(DrawingColor.fromHtml(item.getValue().getVal()));
											return;
										}
									}
									break;
							}
						}
					}

					return;
				}

			}

			return;
		}
		catch (Exception ex)
		{
			return;
		}

	}

	/**
	 * Builds the fill from the inherited Fill. A normal context uses the fill cells plus theme,
	 * transparency and gradient rules; a master-derived context is painted from the shadow cells
	 * instead.
	 */
	private void buildFillStyle() throws Exception
	{
		Fill fill;
		boolean hidden = this.hasHiddenFlag();
		boolean dynamicFill = false;
		fill = InheriteHelper.inheritFill(shape);
		fillStyle = new FillProperties();
		if (!this.fromMaster)
		{
			fillStyle.setFillPattern(fill.getFillPattern().getValue());
			fillStyle.getShapeShdwShow().setValue(fill.getShapeShdwShow().getValue());
			fillStyle.setForeground(ShapeHelper.parseColor(fill.getFillForegnd().getValue(), shape.getDiagram().getColors()));
			fillStyle.setBackground(ShapeHelper.parseColor(fill.getFillBkgnd().getValue(), shape.getDiagram().getColors()));
			// Height is compared after rounding to 2 decimals; for example, 0.004 rounds to 0, so
			// the bounds come from the geometry's Y extent instead of the xForm size.
			if ((MathUtil.round(xForm.getHeight().getValue(), 2) != 0))
				fillStyle.setBounds(new RectangleF(0, 0, (float)this.xForm.getWidth().getValue(), (float)this.xForm.getHeight().getValue()));
			else
				fillStyle.setBounds(computeGeomYBounds((float)this.xForm.getWidth().getValue()));
			fillStyle.setForegroundTransparency(fill.getFillForegndTrans().getValue());
			// shouldUseThemeFill checks fillStyle.isForegroundDefault, so the foreground must be
			// parsed into fillStyle before this call.
			if (this.shouldUseThemeFill(fill))
			{
				themeStyle.applyFillTheme(fillStyle, themeProps);
				dynamicFill = true;
			}

			// The accent fallback needs both the resolved and the shape's own foreground to be
			// default, plus theme index 65535.
			if (fillStyle.isForegroundDefault() && themeStyle != null && themeProps.getThemeIndex().getValue() == 65535 && shape.getFill().getFillForegnd().isDefault())
			{
				this.applyFillThemeAccent(dynamicFill);
			}

			// Nested shapes with a default own foreground: an inherited 0 under theme index 34
			// takes the alternate color, and a theme-applied fill under index 49 takes the main
			// color.
			if (themeStyle != null && shape.getFill().getFillForegnd().isDefault() && shape.getParentShape() != null)
			{
				if ("0".equals(fill.getFillForegnd().getValue()) && themeProps.getThemeIndex().getValue() == 34)
				{
					fillStyle.setForeground(themeStyle.getColorScheme().getAlternateColor());
				}

				if (dynamicFill && themeProps.getThemeIndex().getValue() == 49)
					fillStyle.setForeground(themeStyle.getColorScheme().getMainColor());
			}

			// Transparency of exactly 1 empties the color; partial values become alpha further
			// below.
			if (fillStyle.getForegroundTransparency() == 1)
				fillStyle.setForeground(DrawingColor.getEmpty());
			fillStyle.setBackgroundTransparency(fill.getFillBkgndTrans().getValue());
			if (fillStyle.getBackgroundTransparency() == 1)
				fillStyle.setBackground(DrawingColor.getEmpty());
			fillStyle.setShadowPattern(fill.getShdwPattern().getValue());
			// A themed shadow foreground is not parsed and keeps whatever FillProperties starts
			// with.
			if (!fill.getShdwForegnd().isThemed())
			{
				fillStyle.setShadowForeground(ShapeHelper.parseColor(fill.getShdwForegnd().getValue(), shape.getDiagram().getColors()));
			}

			// Shadow alpha is (1 - transparency) * 255, truncated; for example, 0.25 gives 191.
			if (fill.getShdwForegndTrans().getValue() > 0)
			{
				fillStyle.setShadowForeground(DrawingColor.fromArgb((int)((1 - fill.getShdwForegndTrans().getValue()) * 255), fillStyle.getShadowForeground()));
			}

			fillStyle.setShadowBackground(ShapeHelper.parseColor(fill.getShdwBkgnd().getValue(), shape.getDiagram().getColors()));
			if (fill.getShdwBkgndTrans().getValue() > 0)
			{
				fillStyle.setShadowBackground(DrawingColor.fromArgb((int)((1 - fill.getShdwBkgndTrans().getValue()) * 255), fillStyle.getShadowBackground()));
			}

			fillStyle.setShadowOffsetX(fill.getShapeShdwOffsetX().getValue());
			fillStyle.setShadowOffsetY(fill.getShapeShdwOffsetY().getValue());
			fillStyle.setShadowScaleFactor(fill.getShapeShdwScaleFactor().getValue());
			fillStyle.setShadowObliqueAngle(fill.getShapeShdwObliqueAngle().getValue());
			fillStyle.getShapeShdwType().setValue(fill.getShapeShdwType().getValue());
			// Same clamped formula as the line alpha; for example, a background transparency of
			// 0.4 gives 255 - 102 = 153.
			int alphaValue = (int)(255 - fillStyle.getBackgroundTransparency() * 255);
			if ((alphaValue > 255) || (alphaValue < 0))
			{
				alphaValue = 255;
			}

			int alphaValue2 = (int)(255 - fillStyle.getForegroundTransparency() * 255);
			if ((alphaValue2 > 255) || (alphaValue2 < 0))
			{
				alphaValue2 = 255;
			}

			// fromArgb replaces the alpha of the colors resolved so far, including theme colors.
			fillStyle.setBackground(DrawingColor.fromArgb(alphaValue, fillStyle.getBackground()));
			fillStyle.setForeground(DrawingColor.fromArgb(alphaValue2, fillStyle.getForeground()));
			// The gradient is inherited separately from the plain fill cells.
			GradientFill gradientFill = InheriteHelper.inheritGradientFill(shape);

			// A gradient is used when GradientEnabled is 2 and either the fill type is 3 or stops
			// exist.
			if ((gradientFill.getGradientEnabled().getValue() == 2) && ((fill.getFillType() == 3) || (gradientFill.getGradientStops().getCount() > 0)))
			{
				fillStyle.gradient = new GradientFill(shape.getSheetOwner());
				fillStyle.gradient = gradientFill;

				// With exactly 2 stops, or more than 3, the first two stop colors replace
				// foreground and background when set; 1 or 3 stops leave both colors alone. These
				// colors are set after the alpha step, so they carry no transparency alpha.
				if ((gradientFill.getGradientStops().getCount() == 2) || (gradientFill.getGradientStops().getCount() > 3))
				{
					if (!gradientFill.getGradientStops().get(0).getColor().isDefault())
						fillStyle.setForeground(ShapeHelper.parseColor(gradientFill.getGradientStops().get(0).getColor().getValue(), shape.getDiagram().getColors()));
					if (!gradientFill.getGradientStops().get(1).getColor().isDefault())
						fillStyle.setBackground(ShapeHelper.parseColor(gradientFill.getGradientStops().get(1).getColor().getValue(), shape.getDiagram().getColors()));
				}

			}

		}
		else
		{
			// A master-derived context draws with its shadow pattern, but only where the fill
			// pattern is nonzero.
			fillStyle.setFillPattern(fill.getFillPattern().getValue() == 0 ? 0 : fill.getShdwPattern().getValue());
			fillStyle.getShapeShdwShow().setValue(fill.getShapeShdwShow().getValue());
			// Shadow-show 2 with shadow pattern 0 still forces solid pattern 1.
			if (fill.getShapeShdwShow().getValue() == 2 && fill.getShdwPattern().getValue() == 0)
				fillStyle.setFillPattern(1);
			// Colors come from the shadow cells; a fill foreground transparency of exactly 1 still
			// empties the color.
			fillStyle.setForeground(ShapeHelper.parseColor(fill.getShdwForegnd().getValue(), shape.getDiagram().getColors()));
			if (fill.getShdwForegndTrans().getValue() > 0)
				fillStyle.setForeground(DrawingColor.fromArgb((int)((1 - fill.getShdwForegndTrans().getValue()) * 255), fillStyle.getForeground()));

			if (fill.getFillForegndTrans().getValue() == 1)
				fillStyle.setForeground(DrawingColor.getEmpty());
			fillStyle.setBackground(ShapeHelper.parseColor(fill.getShdwBkgnd().getValue(), shape.getDiagram().getColors()));
			if (fill.getShdwBkgndTrans().getValue() > 0)
				fillStyle.setBackground(DrawingColor.fromArgb((int)((1 - fill.getShdwBkgndTrans().getValue()) * 255), fillStyle.getBackground()));
			fillStyle.setShadowOffsetX(fill.getShapeShdwOffsetX().getValue());
			fillStyle.setShadowOffsetY(fill.getShapeShdwOffsetY().getValue());
			fillStyle.setShadowScaleFactor(fill.getShapeShdwScaleFactor().getValue());
			fillStyle.setShadowObliqueAngle(fill.getShapeShdwObliqueAngle().getValue());
			fillStyle.getShapeShdwType().setValue(fill.getShapeShdwType().getValue());
			// A theme shadow pattern replaces the offsets and color with the theme's first effect
			// shadow.
			if (this.hasShadowPattern())
			{
				fillStyle.setShadowOffsetX(0.0);
				// The shadow distance in points over 72 becomes a downward Y offset; for example,
				// 36 gives -0.5.
				fillStyle.setShadowOffsetY(-(float)themeStyle.getEffectScheme().getEffectStyles().getItem(0).getShadow().getDistanceInPoints() / 72.0F);
				// The theme color alpha is read on a scale of 100000 and mapped to 0 to 255; for
				// example, 50000 gives 127.
				fillStyle.setForeground(DrawingColor.fromArgb((int)(themeStyle.getEffectScheme().getEffectStyles().getItem(0).getShadow().getColor().getAlpha() / 100000.0 * 255.0), DrawingColor.getBlack()));
				fillStyle.setFillPattern(1);
			}

		}

	}

	/**
	 * Turns the cached line style into a Pen scaled for the page, then applies a layer color if
	 * one matches.
	 */
	private Pen buildGeometry() throws Exception
	{
		Pen geometry = ShapeHelper.buildLineStyle(this.getLineStyle());
		if (geometry != null)
		{
			// scale is pageScale / drawingScale; for example, drawing scale 4 and page scale 1
			// give 0.25, so the pen width becomes 0.25 and a dash entry of 2 becomes 8.
			double scale = (1 / this.page.getPageSheet().getPageProps().getDrawingScale().getValue()) * this.page.getPageSheet().getPageProps().getPageScale().getValue();
			geometry.setWidth((float)scale);
			// Each dash entry is divided by scale so the dash lengths stay in step with the width
			// set above.
			float[] dashArray = geometry.getDashPattern();
			for (int i = 0; i < dashArray.length; i++)
				dashArray[i] /= (float)scale;
		}

		// A single colored matching layer replaces the pen brush; null leaves the pen as built.
		DrawingColor color = computeLayerColor();
		if (geometry != null && color != null)
			geometry.setBrush(new SolidBrush(color));

		return geometry;
	}

	/**
	 * Builds the fill brush and, when a layer color applies, recolors it according to its type
	 * tag.
	 */
	private IntHolder buildFillPaint() throws Exception
	{
		// The holder returned here is cast directly to the matching brush class below, so its tag
		// must agree with its class.
		IntHolder paint = ShapeHelper.buildShapeFill(this.getFillStyle2(), this);
		DrawingColor color = computeLayerColor();
		if (paint != null && color != null)
		{
			SolidBrush solidPaint;
			GradientBrush shadePaint;
			HatchBrush hatchPaint;
			// paint types: 0 solid, 1 gradient, 3 hatch
			if (paint.getValue() == 0)
			{
				solidPaint = Convert.as(paint, SolidBrush.class);
				solidPaint.setColor(color);
			}
			else if (paint.getValue() == 1)
			{
				shadePaint = Convert.as(paint, GradientBrush.class);
				// For a normal context a gradient runs from the layer color to white; a
				// master-derived context gets a plain solid brush in the layer color.
				if (!this.fromMaster)
				{
					shadePaint.setStartColor(color);
					shadePaint.setEndColor(DrawingColor.fromSystemColor(DrawingColor.getWhite()));
				}
				else
					paint = new SolidBrush(color);

			}
			else if (paint.getValue() == 3)
			{
				// Hatch brushes follow the same split, with white as the background.
				if (!this.fromMaster)
				{
					hatchPaint = Convert.as(paint, HatchBrush.class);
					hatchPaint.setForegroundColor(color);
					hatchPaint.setBackgroundColor(DrawingColor.fromSystemColor(DrawingColor.getWhite()));
				}
				else
				{
					paint = new SolidBrush(color);
				}

			}

		}

		return paint;
	}

	/**
	 * Returns null when the shape belongs to no layer, or when not exactly one layer matches.
	 */
	private DrawingColor computeLayerColor()
	{
		if ((StringHelper.equals(shape.getLayerMem().getLayerMember().getValue(), "")))
			return null;
		LayerCollection matchingLayers = ShapeHelper.filterLayers(shape.getLayerMem().getLayerMember().getValue(), page.getPageSheet().getLayers());
		// That one layer also needs a color that is non-null, non-empty and not 255.
		if (matchingLayers.getCount() == 1 && matchingLayers.get(0).getColor().getValue() != null && !(StringHelper.equals(matchingLayers.get(0).getColor().getValue(), "")) && !("255".equals(matchingLayers.get(0).getColor().getValue())))
		{
			return DrawingColor.fromSystemColor(ShapeHelper.parseColor(matchingLayers.get(0).getColor().getValue(), shape.getDiagram().getColors()));
		}

		return null;
	}

	/**
	 * Builds a clipped image only for a non-master context whose Foreign section is not deleted
	 * (Del is not 2), using valid foreign data from the shape or else from its master.
	 */
	private ClippedImage buildForeignImage() throws Exception
	{
		if ((shape.getForeign().getDel() != 2) && !this.fromMaster)
		{
			ForeignData foreignData = null;
			// The shape's own data is preferred; the master's is used only when the own data is
			// invalid.
			if (!shape.getForeignData().isInvalid())
			{
				foreignData = shape.getForeignData();
			}
			else if (shape.getMasterShape() != null && !shape.getMasterShape().getForeignData().isInvalid())
			{
				foreignData = shape.getMasterShape().getForeignData();
			}

			if (foreignData != null && foreignData.getValue() != null && foreignData.getImageData() != null)
			{
				Foreign copyForeign = new Foreign(null);
				// When the own image size holds the sentinel value compared here and the master's
				// does not, the master's size is used; the width on the next line follows the same
				// rule.
				copyForeign.getImgHeight().setValue((shape.getForeign().getImgHeight().getValue() == -1.7976931348623157E+308) && (shape.getMasterShape() != null) && (shape.getMasterShape().getForeign().getImgHeight().getValue() != -1.7976931348623157E+308) ? shape.getMasterShape().getForeign().getImgHeight().getValue() : shape.getForeign().getImgHeight().getValue());
				copyForeign.getImgWidth().setValue((shape.getForeign().getImgWidth().getValue() == -1.7976931348623157E+308) && (shape.getMasterShape() != null) && (shape.getMasterShape().getForeign().getImgWidth().getValue() != -1.7976931348623157E+308) ? shape.getMasterShape().getForeign().getImgWidth().getValue() : shape.getForeign().getImgWidth().getValue());
				// When either size is zero or absent, the xForm size is written into copyForeign,
				// which the rectangle below uses.
				if (copyForeign.getImgHeight().getValue() == 0 || copyForeign.getImgWidth().getValue() == 0 || copyForeign.getImgHeight().getValue() == -1.7976931348623157E+308 || copyForeign.getImgWidth().getValue() == -1.7976931348623157E+308)
				{
					copyForeign.getImgHeight().setValue(xForm.getHeight().getValue());
					copyForeign.getImgWidth().setValue(xForm.getWidth().getValue());
				}

				// Offsets come only from the shape's own cells; master offsets are not consulted.
				if (!shape.getForeign().getImgOffsetX().isDefault())
				{
					copyForeign.getImgOffsetX().setValue(shape.getForeign().getImgOffsetX().getValue());
				}

				if (!shape.getForeign().getImgOffsetY().isDefault())
				{
					copyForeign.getImgOffsetY().setValue(shape.getForeign().getImgOffsetY().getValue());
				}

				// The image rectangle is measured from the top of the shape in flipped Y, and the
				// shape rectangle starts at the origin.
				RectangleF foreignRect = computeForeignRect(copyForeign);
				RectangleF shapeRect = computeShapeRect();
				RectangleF clipRect = RectangleF.intersect(shapeRect, foreignRect);
				// An intersection with zero width or height yields no image.
				if (clipRect.getWidth() != 0 && clipRect.getHeight() != 0)
				{
					double left = 0;
					double top = 0;
					double right = 0;
					double bottom = 0;
					// Each margin is the overhanging part as a fraction of the image size; for
					// example, an image starting at x -1 with width 4 over a shape starting at 0
					// gives a left crop of 0.25.
					if (foreignRect.getLeft() < shapeRect.getLeft())
						left = (shapeRect.getLeft() - foreignRect.getLeft()) / foreignRect.getWidth();
					if (foreignRect.getRight() > shapeRect.getRight())
						right = (foreignRect.getRight() - shapeRect.getRight()) / foreignRect.getWidth();
					if (foreignRect.getTop() < shapeRect.getTop())
						top = (shapeRect.getTop() - foreignRect.getTop()) / foreignRect.getHeight();
					if (foreignRect.getBottom() > shapeRect.getBottom())
						bottom = (foreignRect.getBottom() - shapeRect.getBottom()) / foreignRect.getHeight();
					CropMargins cropValues = new CropMargins(left, right, top, bottom);
					Object usageHint = null;
					return new ClippedImage(clipRect.getLocation(), clipRect.getSize(), foreignData.getImageData(), cropValues);
				}

				return null;
			}

			return null;
		}

		return null;
	}

	/**
	 * The rectangle starts at the origin and uses the xForm size.
	 */
	private RectangleF computeShapeRect() throws Exception
	{
		SizeF size = new SizeF((float)this.xForm.getWidth().getValue(),
			(float)this.xForm.getHeight().getValue());
		// Top-level shapes, and shapes on a page whose Background value is 2, are shrunk by half
		// the line width; for example, width 2 with line width 0.02 becomes 1.99.
		if ((shape.getPage() != null && shape.getPage().getBackground() == 2) || (shape.getParentShape() == null))
		{
			size = new SizeF((float)this.xForm.getWidth().getValue() - this.getLineStyle().getLineWidth() / 2,
					(float)this.xForm.getHeight().getValue() - this.getLineStyle().getLineWidth() / 2);
		}

		return new RectangleF(new PointF(0, 0), size);
	}

	private RectangleF computeForeignRect(Foreign foreignData)
	{
		double offsetX = foreignData.getImgOffsetX().isDefault() ? 0 : foreignData.getImgOffsetX().getValue();
		double offsetY = foreignData.getImgOffsetY().isDefault() ? 0 : foreignData.getImgOffsetY().getValue();
		double x = offsetX;
		// Y is flipped: height minus the Y offset minus the image height; for example, height 3,
		// offset 0.5 and image height 1 give y 1.5.
		double y = (this.xForm.getHeight().getValue() - offsetY) - foreignData.getImgHeight().getValue();
		PointF offset = new PointF((float)x, (float)y);
		SizeF size = new SizeF((float)foreignData.getImgWidth().getValue(),
			(float)foreignData.getImgHeight().getValue());
		return new RectangleF(offset, size);
	}

	private TextBlock inheritTextBlock() throws Exception
	{
		return InheriteHelper.inheritTextBlock(this.shape);
	}

	/**
	 * Text area size with the text block's left and right margins removed; it also sets
	 * autoSizeText as a side effect.
	 */
	private RectangleF computeTextBounds() throws Exception
	{
		RectangleF textBounds = new RectangleF();
		// Falls back to the shape size when the text xForm is missing, unset, or has a non-finite
		// width or height.
		if ((textXForm == null || textXForm.isUnset() || (!RoundingUtil.isFiniteValue(textXForm.getTxtWidth().getValue())) || (!(RoundingUtil.isFiniteValue(textXForm.getTxtHeight().getValue())))))
		{
			textBounds.setWidth((float)xForm.getWidth().getValue());
			textBounds.setHeight((float)xForm.getHeight().getValue());
		}
		else
		{
			textBounds.setWidth((float)textXForm.getTxtWidth().getValue());
			textBounds.setHeight((float)textXForm.getTxtHeight().getValue());
		}

		TextBlock _textBlock = this.inheritTextBlock();
		if (_textBlock != null)
		{
			// Margins are subtracted only while the width is nonzero; for example, width 2 with
			// both margins at 0.1 gives 1.8.
			if (!_textBlock.getRightMargin().isDefault() && textBounds.getWidth() != 0)
				textBounds.setWidth(textBounds.getWidth() - (float)_textBlock.getRightMargin().getValue());
			if (!_textBlock.getLeftMargin().isDefault() && textBounds.getWidth() != 0)
			{
				textBounds.setWidth(textBounds.getWidth() - (float)_textBlock.getLeftMargin().getValue());
			}
		}

		// A TxtWidth formula containing MAX(TEXTWIDTH(TheText) marks the text as auto-sized.
		if (textXForm.getTxtWidth().getUfe().getF().indexOf("MAX(TEXTWIDTH(TheText)") != - 1)
		{
			this.autoSizeText = true;
		}

		return textBounds;
	}

	/**
	 * Only computeTextBounds sets this, and only to true, so read it after calling getTextBounds.
	 */
	public boolean autoSizeText = false;

	/**
	 * Returns 0 when there is no text block or its left margin is default.
	 */
	private float computeLeftMargin() throws Exception
	{
		float margin = 0;
		TextBlock _textBlock = this.inheritTextBlock();

		if (_textBlock != null)
		{
			if (!_textBlock.getLeftMargin().isDefault())
				margin = (float)_textBlock.getLeftMargin().getValue();
		}

		return margin;
	}

	private Text findText()
	{
		Text result = null;
		// Non-blank own text always wins.
		if (!shape.getText().isBlank())
		{
			result = shape.getText();
		}
		else if (shape.getMasterShape() != null && !shape.getMasterShape().getText().isBlank() && !shape.isGroup()
			&& ((shape.getFields().getCount() == 1 && shape.getFields().get(0).getUICod().getValue() == shape.getFields().get(0).getUIFmt().getValue() && shape.getChars().getCount() > 0 && (shape.getTextXForm().getTxtPinY().getValue() >= 0 || shape.getMasterShape() != null && shape.getMasterShape().getTextXForm().getTxtPinY().getValue() >= 0))
			|| (shape.getParentShape() == null && shape.getType() == 1)
			|| (shape.getParentShape() != null && (shape.getParentShape().isGroup() && shape.getType() == 0 || shape.getMasterShape().isGroup() && shape.getMasterShape().getChars().getCount() > 0 || shape.getType() == 1 && !shape.getParentShape().isGroup() || shape.getChars().getCount() > 0))
			|| shape.getParentShape() == null && shape.getType() == 0 && !shape.getShapes().isEmpty()))
		{
			// Master text is used for non-group shapes under one of several layout conditions: a
			// single field with matching UICod and UIFmt and own chars, a top-level type-1 shape,
			// various nested cases, or a top-level type-0 shape that has children.
			return shape.getMasterShape().getText();
		}

		return result;
	}

	/**
	 * Places instances of the pattern master along the first geometry, spaced 0.475 apart, as
	 * extra children of this context.
	 */
	private void addLineSegmentShapes(Line _line) throws Exception
	{
		Master master = findLineMaster(_line);
		if (master != null)
		{
			int count = getGeometries().get(0).getCoordinateCol().getCount();
			MoveTo move1 = Convert.as(getGeometries().get(0).getCoordinateCol().get(0), MoveTo.class);
			double x1 = 0, y1 = 0, x2 = 0, y2 = 0;
			if (move1 != null)
			{
				x1 = (float)move1.getX().getValue();
				y1 = (float)move1.getY().getValue();
			}

			LineTo line = Convert.as(getGeometries().get(0).getCoordinateCol().get(count - 1), LineTo.class);
			if (line != null)
			{
				x2 = (float)line.getX().getValue();
				y2 = (float)line.getY().getValue();
			}

			// A two-point path whose summed deltas are under 1 in magnitude gets one instance; for
			// example, from (0,0) to (0,0.8) it is placed at (0, 0.4), half the Y difference.
			if (Math.abs((x2 - x1) + (y2 - y1)) < 1 && count == 2)
			{
				if (x1 == x2)
					addShapeAt(x1, (y2 - y1) / 2, master, move1, line, null);
				else
					addShapeAt((x2 - x1) / 2, y1, master, move1, line, null);
			}

			if (count > 2)
			{
				double offset = 0;
				// Longer paths are walked backwards from the last coordinate, one segment at a
				// time.
				for (int i = count - 1; i > 0; i--)
				{
					double x, y;
					LineTo cur = Convert.as(getGeometries().get(0).getCoordinateCol().get(i), LineTo.class);
					LineTo next = Convert.as(getGeometries().get(0).getCoordinateCol().get(i - 1), LineTo.class);
					// A segment that starts at the MoveTo is treated as vertical when the X values
					// match and as horizontal otherwise.
					if (next == null)
					{
						MoveTo move = Convert.as(getGeometries().get(0).getCoordinateCol().get(i - 1), MoveTo.class);
						if (cur.getX().getValue() == move.getX().getValue())
						{
							x = cur.getX().getValue();
							y = cur.getY().getValue() + 0.25;
							if (offset != 0)
								y = cur.getY().getValue() + offset;
							// Instances are placed from 0.25 past the current point while below
							// the earlier point; for example, from 0 toward 1 they go at 0.25 and
							// 0.725, and the loop stops at 1.2.
							while ((y < move.getY().getValue()))
							{
								addShapeAt(x, y, master, move, cur, null);
								y += .475;
							}

							// The overshoot (0.2 in that example) is carried as offset into the
							// next segment so the spacing continues around corners.
							offset = y - move.getY().getValue();
						}
						else
						{
							x = cur.getX().getValue() + 0.25;
							y = cur.getY().getValue();
							if (offset != 0)
								x -= offset;
							while ((x < move.getX().getValue()))
							{
								addShapeAt(x, y, master, move, cur, null);
								x += .475;
							}

							offset = x - move.getX().getValue();
						}

					}
					else
					{
						// Between two LineTo points only exactly vertical or exactly horizontal
						// segments get instances, and a segment whose earlier point lies below or
						// left of the later one gets none, because each loop only counts upward.
						if (cur.getX().getValue() == next.getX().getValue())
						{
							x = cur.getX().getValue();
							y = cur.getY().getValue() + 0.25;
							if (offset != 0)
								y -= offset;
							while ((y < next.getY().getValue()))
							{
								addShapeAt(x, y, master, null, next, cur);
								y += .475;
							}

							offset = y - next.getY().getValue();
						}
						else if (cur.getY().getValue() == next.getY().getValue())
						{
							y = cur.getY().getValue();
							x = cur.getX().getValue() + 0.25;
							if (offset != 0)
								x -= offset;
							while ((x < next.getX().getValue()))
							{
								addShapeAt(x, y, master, null, next, cur);
								x += .475;
							}

							offset = x - next.getX().getValue();
						}

					}

				}

			}

		}

	}

	private void addShapeAt(double x, double y, Master master, MoveTo move, LineTo line1, LineTo line2) throws Exception
	{
		Shape shape = new Shape();
		shape.getXForm().getFlipX().setValue(2);
		shape.getXForm().getFlipY().setValue(2);
		shape.getXForm().getPinX().setValue((float)x);
		shape.getXForm().getPinY().setValue((float)y);
		// The angle comes from the segment ends passed in: a MoveTo with the line end, or two
		// LineTo points.
		shape.getXForm().getAngle().setValue(computeAngle(move, line1, line2));
		shape.setMaster(master);
		shape.setMasterShape(master.getShapes().get(0));
		shape.setDiagram(this.shape.getDiagram());
		// The new shape has no children of its own, so the child context copies the master's
		// children; it is appended through getSubShapes.
		ShapeContext subShape = new ShapeContext(shape, this.page, false);
		getSubShapes().add(subShape);
	}

	/**
	 * Adds one child at the path start or end, drawn from the arrow master found by
	 * findArrowMaster.
	 */
	private void addArrowShape(Line _line, boolean _begin) throws Exception
	{
		Master master = findArrowMaster(_line, _begin);
		if (master != null)
		{
			Shape shape = new Shape();
			// A begin arrow is flipped in both axes and pinned at the first MoveTo; an end arrow
			// is pinned at the last LineTo.
			if (_begin)
			{
				shape.getXForm().getFlipX().setValue(2);
				shape.getXForm().getFlipY().setValue(2);
				MoveTo move1 = Convert.as(getGeometries().get(0).getCoordinateCol().get(0), MoveTo.class);
				if (move1 != null)
				{
					shape.getXForm().getPinX().setValue((float)move1.getX().getValue());
					shape.getXForm().getPinY().setValue((float)move1.getY().getValue());
				}
			}
			else
			{
				LineTo line = Convert.as(getGeometries().get(0).getCoordinateCol().get(getGeometries().get(0).getCoordinateCol().getCount() - 1), LineTo.class);
				if (line != null)
				{
					shape.getXForm().getPinX().setValue((float)line.getX().getValue());
					shape.getXForm().getPinY().setValue((float)line.getY().getValue());
				}

			}

			shape.getXForm().getAngle().setValue(computeArrowAngle(_begin));
			shape.setMaster(master);
			shape.setMasterShape(master.getShapes().get(0));
			// The master's geometries are copied with coordinates scaled down by 72.
			for (Geom _geom : (Iterable<Geom>) master.getShapes().get(0).getGeoms())
				shape.getGeoms().add(this.copyGeomScaled(_geom));

			if (shape.getGeoms().getCount() > 0)
			{
				// A first geometry of exactly 5 coordinates moves the local pin to the origin.
				if (shape.getGeoms().get(0).getCoordinateCol().getCount() == 5)
				{
					shape.getXForm().getLocPinX().setValue(0);
					shape.getXForm().getLocPinY().setValue(0);
					// Clearing the master shape's geometries makes getGeometries for the new child
					// return only the copied geometry; the master object itself is changed.
					shape.getMasterShape().getGeoms().clear();
				}

			}

			shape.setDiagram(this.shape.getDiagram());
			ShapeContext subShape = new ShapeContext(shape, page, false);
			getSubShapes().add(subShape);
		}

	}

	/**
	 * Only MoveTo, LineTo, RelMoveTo and RelLineTo are copied; other coordinate types are dropped.
	 */
	private Geom copyGeomScaled(Geom _geom)
	{
		Geom result = new Geom();
		// coordinates are divided by 72 (points to inches)
		for (Coordinate _coord : (Iterable<Coordinate>) _geom.getCoordinateCol())
		{

			// For example, a value of 36 becomes 0.5.
			if (_coord instanceof MoveTo)
			{
				MoveTo move = new MoveTo(result.getGeomOwner());
				move.getX().setValue(((MoveTo)_coord).getX().getValue() / 72);
				move.getY().setValue(((MoveTo)_coord).getY().getValue() / 72);
				result.getCoordinateCol().add(move);
			}

			if (_coord instanceof LineTo)
			{
				LineTo line = new LineTo(result.getGeomOwner());
				line.getX().setValue(((LineTo)_coord).getX().getValue() / 72);
				line.getY().setValue(((LineTo)_coord).getY().getValue() / 72);
				result.getCoordinateCol().add(line);
			}

			if (_coord instanceof RelMoveTo)
			{

				RelMoveTo move = new RelMoveTo(result.getGeomOwner());
				move.getX().setValue(((RelMoveTo)_coord).getX().getValue() / 72);
				move.getY().setValue(((RelMoveTo)_coord).getY().getValue() / 72);
				result.getCoordinateCol().add(move);
			}

			if (_coord instanceof RelLineTo)
			{
				RelLineTo line = new RelLineTo(result.getGeomOwner());
				line.getX().setValue(((RelLineTo)_coord).getX().getValue() / 72);
				line.getY().setValue(((RelLineTo)_coord).getY().getValue() / 72);
				result.getCoordinateCol().add(line);
			}

		}

		return result;
	}

	/**
	 * Angle for a segment, with ends compared at one decimal place; each later matching check
	 * overwrites the angle, and a rightward segment keeps 0.
	 */
	private double computeAngle(MoveTo move, LineTo line1, LineTo line2)
	{
		double angle = 0;
		// With a move point, upward gives PI/2, downward gives -PI/2 and leftward gives PI.
		if (move != null)
		{
			if (move != null && line1 != null)
			{
				if (isSameCoord(move.getX().getValue(), line1.getX().getValue()) && ((move.getY().getValue() < line1.getY().getValue())))
					angle = Math.PI / 2;
				if (isSameCoord(move.getX().getValue(), line1.getX().getValue()) && ((move.getY().getValue() > line1.getY().getValue())))
					angle =  - Math.PI / 2;
				if (isSameCoord(move.getY().getValue(), line1.getY().getValue()) && ((move.getX().getValue() > line1.getX().getValue())))
					angle = Math.PI;

				// A diagonal gets an angle only when the move point's own X and Y round equal.
				if (!isSameCoord(move.getY().getValue(), line1.getY().getValue()) && (!isSameCoord(move.getX().getValue(), line1.getX().getValue())) && isSameCoord(move.getX().getValue(), move.getY().getValue()))
				{
					double lx = line1.getX().getValue() - move.getX().getValue();
					double ly = line1.getY().getValue() - move.getY().getValue();
					// For example, from (1,1) to (2,2), asin(0.7071) is 45 degrees, so the angle
					// is (-180 + 45) / 180 = -0.75.
					angle = ( - 180 + Math.asin(lx / Math.sqrt(lx * lx + ly * ly)) * 180 / Math.PI) / 180;
				}
			}
		}
		else
		{
			// Without a move point the two LineTo points are compared with the same rules, and
			// diagonals keep 0.
			if (line1 != null && line2 != null)
			{
				if (isSameCoord(line1.getX().getValue(), line2.getX().getValue()) && ((line1.getY().getValue() < line2.getY().getValue())))
					angle = Math.PI / 2;
				if (isSameCoord(line1.getX().getValue(), line2.getX().getValue()) && ((line1.getY().getValue() > line2.getY().getValue())))
					angle =  - Math.PI / 2;
				if (isSameCoord(line1.getY().getValue(), line2.getY().getValue()) && ((line1.getX().getValue() > line2.getX().getValue())))
					angle = Math.PI;
			}

		}

		return angle;
	}

	/**
	 * Begin arrows use the first two coordinates and end arrows the last two; buildLineStyle calls
	 * this only when the path has more than one coordinate.
	 */
	private double computeArrowAngle(boolean _begin) throws Exception
	{
		double angle = 0;
		if (_begin)
		{
			MoveTo move = Convert.as(getGeometries().get(0).getCoordinateCol().get(0), MoveTo.class);
			LineTo line = Convert.as(getGeometries().get(0).getCoordinateCol().get(1), LineTo.class);
			if (move != null && line != null)
			{
				if (isSameCoord(move.getX().getValue(), line.getX().getValue()) && ((move.getY().getValue() < line.getY().getValue())))
					angle = Math.PI / 2;
				if (isSameCoord(move.getX().getValue(), line.getX().getValue()) && ((move.getY().getValue() > line.getY().getValue())))
					angle =  - Math.PI / 2;
				if (isSameCoord(move.getY().getValue(), line.getY().getValue()) && ((move.getX().getValue() > line.getX().getValue())))
					angle = Math.PI;

				if (!isSameCoord(move.getY().getValue(), line.getY().getValue()) && (!isSameCoord(move.getX().getValue(), line.getX().getValue())) && isSameCoord(move.getX().getValue(), move.getY().getValue()))
				{
					double lx = line.getX().getValue() - move.getX().getValue();
					double ly = line.getY().getValue() - move.getY().getValue();
					angle = ( - 180 + Math.asin(lx / Math.sqrt(lx * lx + ly * ly)) * 180 / Math.PI) / 180;
				}

			}

		}
		else
		{
			// The end case needs both of the last two coordinates to be LineTo, or the angle stays
			// 0.
			LineTo line1 = Convert.as(getGeometries().get(0).getCoordinateCol().get(getGeometries().get(0).getCoordinateCol().getCount() - 2), LineTo.class);
			LineTo line2 = Convert.as(getGeometries().get(0).getCoordinateCol().get(getGeometries().get(0).getCoordinateCol().getCount() - 1), LineTo.class);
			if (line1 != null && line2 != null)
			{
				if (isSameCoord(line1.getX().getValue(), line2.getX().getValue()) && ((line1.getY().getValue() < line2.getY().getValue())))
					angle = Math.PI / 2;
				if (isSameCoord(line1.getX().getValue(), line2.getX().getValue()) && ((line1.getY().getValue() > line2.getY().getValue())))
					angle =  - Math.PI / 2;
				if (isSameCoord(line1.getY().getValue(), line2.getY().getValue()) && ((line1.getX().getValue() > line2.getX().getValue())))
					angle = Math.PI;
			}

		}

		return angle;
	}

	/**
	 * Compares at one decimal place; for example, 1.04 and 0.96 both round to 1.0 and match, but
	 * 1.04 and 1.06 round to 1.0 and 1.1 and do not.
	 */
	private static boolean isSameCoord(double x1, double x2)
	{
		return MathUtil.round(x1, 1) == MathUtil.round(x2, 1);
	}

	/**
	 * Gets the master name from the line pattern formula and looks it up in the diagram's masters.
	 */
	private Master findLineMaster(Line _line) throws Exception
	{
		String formula = _line.getLinePattern().getUfe().getF();

		// A formula containing IF is evaluated to text first.
		if (formula.indexOf("IF") != - 1)
		{
			formula = new FormulaEvaluator(new FormulaContext(shape)).evaluateText(shape, _line.getLinePattern().getUfe());
		}

		// A result of 3 characters or fewer falls back to the master's raw formula when a master
		// exists.
		if (formula.length() <= 3 && shape.getMasterShape() != null)
		{
			formula = shape.getMasterShape().getLine().getLinePattern().getUfe().getF();
		}

		// Drops the first three characters, then a leading (, a trailing ) and surrounding quotes;
		// for example, USE("Dots") becomes Dots.
		if (formula.length() > 3)
		{
			formula = StringHelper.trim(StringHelper.trimEnd(StringHelper.trimStart(formula.substring(3), "(".toCharArray()), ")".toCharArray()), "\"".toCharArray());
		}

		return shape.getDiagram().getMasters().getMasterByName(formula);
	}

	/**
	 * Same name extraction as findLineMaster, using the begin or end arrow formula.
	 */
	private Master findArrowMaster(Line _line, boolean _begin) throws Exception
	{
		String format;
		String formula;
		format = _begin ? _line.getBeginArrow().getUfe().getF() : _line.getEndArrow().getUfe().getF();
		if (format.indexOf("IF") != - 1)
		{
			FormulaContext context = new FormulaContext(shape);
			FormulaEvaluator evaluator = new FormulaEvaluator(context);
			formula = (_begin) ? evaluator.evaluateText(shape, _line.getBeginArrow().getUfe()) : evaluator.evaluateText(shape, _line.getEndArrow().getUfe());
			format = formula;
		}

		if (format.length() <= 3 && shape.getMasterShape() != null)
			format = (_begin) ? shape.getMasterShape().getLine().getBeginArrow().getUfe().getF() : shape.getMasterShape().getLine().getEndArrow().getUfe().getF();
		if (format.length() > 3)
		{
			format = StringHelper.trim(StringHelper.trimEnd(StringHelper.trimStart(format.substring(3), "(".toCharArray()), ")".toCharArray()), "\"".toCharArray());
		}

		return shape.getDiagram().getMasters().getMasterByName(format);
	}

	/**
	 * Resolves themeProps and themeStyle once, for use by every later theme check in this context.
	 */
	private void initThemeProps() throws Exception
	{
		// The inherited properties are then merged with the page's theme properties when a page
		// exists.
		themeProps = InheriteHelper.inheritThemeProps(shape);
		if (page != null)
		{
			InheriteHelper.inheritThemeProps(themeProps, page.getPageSheet().getPageThemeProps());
		}

		if (shape.getDiagram() != null)
		{
			// Lookup order is the theme matching themeProps, then the page theme, then the only
			// theme if the diagram has exactly one.
			themeStyle = shape.getDiagram().getThemes().findTheme(themeProps);
			if (themeStyle == null && page != null)
				themeStyle = page.getTheme();
			// The parent shape's theme properties are tried only when the diagram does not have
			// exactly one theme.
			if (themeStyle == null && shape.getDiagram().getThemes().getCount() == 1)
			{
				themeStyle = shape.getDiagram().getThemes().getAt(0);
			}
			else if (themeStyle == null && shape.getParentShape() != null && shape.getParentShape().getThemeProps() != null)
			{
				themeStyle = shape.getDiagram().getThemes().findTheme(shape.getParentShape().getThemeProps());
			}

		}

		// Master variation color 103, a set non-white line color and a single char colored #feffff
		// switch both variation indices to 100.
		if (themeStyle != null && shape.getMasterShape() != null && shape.getMasterShape().getThemeProps().getVariationColorIndex().getValue() == 103 && (!shape.getLine().getLineColor().isDefault()) && !"#ffffff".equals(shape.getLine().getLineColor().getValue()) && shape.getChars().getCount() == 1 && "#feffff".equals(shape.getChars().get(0).getColor().getValue()))
		{
			themeProps.getVariationColorIndex().setValue(100);
			themeProps.getVariationStyleIndex().setValue(100);
		}

	}

	/**
	 * Decides whether the theme fill applies; it may call getLineStyle, whose non-master path
	 * never reads the fill style, so the two lazy builds do not recurse into each other.
	 */
	private boolean shouldUseThemeFill(Fill fill) throws Exception
	{
		// A default foreground, non-empty text and a theme are all required before the detailed
		// checks.
		if (fillStyle.isForegroundDefault() && !isTextEmpty() && themeStyle != null)
		{
			// Nested shapes depend on their parent's fill and the parent's master, and top-level
			// shapes on a set color scheme index; after that the own foreground must be default
			// and a style level must carry a themed foreground.
			if ((getShape().getParentShape() != null && (shape.getParentShape().getFill().getFillForegnd().isDefault() && shape.getParentShape().getMasterShape() == null || shape.getParentShape().getMasterShape() != null && (shape.getParentShape().getMasterShape().getFill().getFillForegnd().isDefault() || "#ffffff".equals(shape.getParentShape().getMasterShape().getFill().getFillForegnd().getValue()) || fill.getFillForegnd().isThemed() || "1".equals(shape.getParentShape().getMasterShape().getFill().getFillForegnd().getValue())))
				|| getShape().getParentShape() == null && !themeProps.getColorSchemeIndex().isDefault() && themeProps.getColorSchemeIndex().getValue() != 65534 && (shape.getFill().getFillBkgnd().isDefault() && (shape.getMasterShape() == null || shape.getMasterShape() != null && !"#000000".equals(shape.getMasterShape().getFill().getFillBkgnd().getValue())) || !shape.getLine().getLineColor().isDefault() && shape.getChars().getCount() > 0 && ("#feffff".equals(shape.getChars().get(0).getColor().getValue()) || "#ffffff".equals(shape.getChars().get(0).getColor().getValue())) && !"#000000".equals(shape.getFill().getFillBkgnd().getValue()) || "#c8c8c8".equals(shape.getLine().getLineColor().getValue()) || getLineStyle().getColor().toArgb() == - 1))
				&& shape.getFill().getFillForegnd().isDefault()
				&& (shape.getFillStyle() != null && (shape.getFillStyle().getFill().getFillForegnd().isThemed() || shape.getFillStyle().getFillStyle() != null && shape.getFillStyle().getFillStyle().getFill().getFillForegnd().isThemed() && shape.getFillStyle().getFill().getFillForegnd().isDefault()) || shape.getFillStyle() == null && shape.getMasterShape() != null && (shape.getMasterShape().getFill().getFillForegnd().isDefault() || shape.getMasterShape().getFill().getFillForegnd().isThemed()) && (shape.getMasterShape().getFillStyle().getFill().getFillForegnd().isThemed() || shape.getMasterShape().getFillStyle().getFillStyle() != null && shape.getMasterShape().getFillStyle().getFillStyle().getFill().getFillForegnd().isThemed())))
				return true;
		}

		return false;
	}

	private boolean shouldUseLineTheme(Line _line)
	{
		// Requires a normal context, a nonzero pattern, a default or themed color with an empty,
		// Inh or THEMEVAL() formula, and a default fill or a BackLineColor user cell. It also
		// needs a theme with color scheme index above 0 and not 65534, non-empty text, and master
		// conditions on chars, split, shadow and ReplaceLockShapeData.
		if (!fromMaster && _line.getLinePattern().getValue() != 0 && (lineStyle.isColorDefault() || (_line.getLineColor().isThemed())) && ((_line.getLineColor().getUfe().isFormulaEmpty() || ("Inh".equals(_line.getLineColor().getUfe().getF())) || (_line.getLineColor().getUfe().getF().indexOf("THEMEVAL()") != - 1))) && (shape.getFill().getFillForegnd().isDefault() || shape.getUsers().getUser("BackLineColor") != null) && themeStyle != null && themeProps.getColorSchemeIndex().getValue() > 0 && themeProps.getColorSchemeIndex().getValue() != 65534 && !isTextEmpty() && (shape.getMasterShape() == null || shape.getMasterShape().getChars().getCount() != 1 || shape.getParentShape() == null || ((shape.getMasterShape().getLayout().getShapeSplit().getValue() != 2 || shape.getMasterShape().getThemeProps().getQuickStyleShadow().getValue() != 2))) && (shape.getMasterShape() == null || shape.getMasterShape().getMisc().isReplaceLockShapeData().getValue() != 2))
		{
			return true;
		}

		return false;
	}

	private boolean shouldUseThemeChar(Char _char, boolean hidden, int pos)
	{
		// An own char at pos with an explicit color that is not themed never takes the theme.
		if (!(((shape.getChars().getCount() > pos) && (!shape.getChars().get(pos).getColor().isDefault() && !shape.getChars().get(pos).getColor().isThemed()))))
		{
			// The inherited color must be default, 0, THEMEVAL(), or themed while the shape is
			// hidden.
			if ((_char != null && (_char.getColor().isDefault() || ("0".equals(_char.getColor().getValue())) || (hidden && _char.getColor().isThemed()) || ("THEMEVAL()".equals(_char.getColor().getUfe().getF())))))
			{
				// Then either master-based conditions hold or the quick-style flag (bit 2) or the
				// hidden flag applies together with a 0 or themed color; in every case a theme
				// must exist.
				if ((shape.getMasterShape() != null && (shape.getMasterShape().getChars().getCount() == 0 && _char.getColor().isThemed() || shape.getMasterShape().getChars().getCount() > pos && (shape.getMasterShape().getChars().get(pos).getColor().isThemed() || themeProps != null && themeProps.getQuickStyleVariation().getValue() == 1 || (shape.getMasterShape().getThemeProps().getQuickStyleFlags().getValue() == 6 && shape.getMasterShape().getMisc().getObjType().getValue() != 8 || shape.getFill().getShapeShdwShow().getValue() == 2 && shape.getThemeProps().getQuickStyleVariation().getValue() == 1) && shape.getMasterShape().getChars().get(pos).getColor().isDefault() || (shape.getMasterShape().getThemeProps().getQuickStyleFlags().getValue() & 2) != 0 && shape.getMasterShape().getMisc().isReplaceLockShapeData().getValue() == 2 || "".equals(shape.getMasterShape().getChars().get(pos).getColor().getValue()) && !shape.getMasterShape().getChars().get(pos).getFont().isDefault() && !shape.getMasterShape().getChars().get(pos).getLangID().isDefault())) || ((shape.getThemeProps().getQuickStyleFlags().getValue() & 2) != 0 || hidden) && (shape.getChars().getCount() > 0 || shape.getThemeProps().getQuickStyleFlags().getValue() == 3) && ("0".equals(_char.getColor().getValue()) || _char.getColor().isThemed())) && (themeStyle != null))
				{
					return true;
				}
				return false;
			}

			return false;
		}

		return false;
	}

	/**
	 * Reads the shape's own hidden state each time; nothing is cached.
	 */
	private boolean hasHiddenFlag()
	{
		return shape.isHidden();
	}

	// Fields
	private LineStyle lineStyle;
	/**
	 * Null until getFillStyle2 first builds it; lineStyle, declared just above, follows the same
	 * lazy pattern through getLineStyle.
	 */
	private FillProperties fillStyle;
	/**
	 * May be null; initThemeProps checks it, but the page scale and layer code dereferences it.
	 */
	private Page page;
	private Shape shape;
	private XForm xForm;
	private TextXForm textXForm;
	/**
	 * Switches the context to master variants: no children, line color taken from the fill, fill
	 * taken from the shadow cells, solid layer brushes, and no foreign image.
	 */
	private boolean fromMaster;
	private Matrix cachedTransform;
	/**
	 * Filled in the constructor and later appended to by the arrow and line-pattern builders.
	 */
	private ShapeList subShapes;
	/**
	 * Null when no theme was found; most theme checks test this before using themeProps.
	 */
	private DocumentSource themeStyle;
	private ThemeProps themeProps;
}
