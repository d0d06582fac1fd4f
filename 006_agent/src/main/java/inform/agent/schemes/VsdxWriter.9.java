package inform.agent.schemes;

import inform.adt.collections.DoubleIntegerMap;
import inform.agent.Core;
import java.util.HashSet;

public class VsdxWriter 
{
	/**
	 * Scheme object
	 */
	private final Scheme _scheme;
		
	/**
	 * Scheme engine
	 */
	private final SchemeEngine _engine;
	
	/**
	 * Contains Id of headings for current selected Scheme objects
	 * 
	 * Will be used for setting correct rotation angle value
	 * 
	 */
	private double _currentHeadingId = 0.0;
	
	/**
	 * Contains edge of headings for current selected Scheme objects.
	 * 
	 * Will be used for setting correct rotation angle value & position in current Shape
	 */
	private byte _currentHeadingEdge = 0;
	
	/**
	 * Select master and master-master blocks template for write.
	 */
	private boolean _useMasterPart = false;
	
	/**
	 * Select master-master def mode		
	 */
	private boolean _usePageMasterDefMode = false;
	
	/**
	 * Current Shape Id, for relationships.
	 * Initial value is 6
	  */
	private int _shapeCount = 6;
	
	/**
	 * Id of new Master-Master def
	 */
	private int _pageMasterDefID = 0;
	
	/**
	 * Relationship test mode for measure mode of writing 
	 */
	private boolean _relationshipTestMode = false;

	/**
	 * Auxiliary fields
	 */
	PhxGraphicInsert _curInsert = null;
	GraphicBlock _primBlock = null;
	private String _pinXStrDef = "";
	private String _pinYStrDef = "";
	private String _beginXYEndXYDef = "";
	
	/**
	 * Buffer String fields
	 */
	private StringBuilder _visioPagesPage1Part = new StringBuilder();
	private StringBuilder _visioMastersMasterPart = new StringBuilder();
	private StringBuilder _pageMasterDef = new StringBuilder();
		
	/**
	 * hash table
	 */
	private DoubleIntegerMap _relationshipHashTable = new DoubleIntegerMap();
	
	/**
	 * Write graphic block
	 */
	private void writeGraphicBlock(GraphicBlock block, int parentId, double parentWidth, 
			double parentHeight, double parentWidthCoeff, double parentHeightCoeff) throws Exception
    {
		// The measuring pass writes no XML and only maps a contained block's ID to the shape
		// number it will get. This runs before the empty check, so empty blocks are still mapped.
		if (_relationshipTestMode && block.ContainerID != 0)
		{
			_relationshipHashTable.put(block.ID, _shapeCount);			
		}

		if (block.Objects == null || block.Objects.isEmpty())
			return;
		
		HashSet<Integer>  layerHash = new HashSet<Integer>();
		int layerIndex = getLayerIndex(block); //default value
		StringBuilder layerMemberStr = new StringBuilder();
		if (!_relationshipTestMode)
		{
			layerMemberStr.append(layerIndex);
		}
		
		// Layer fallback order: the block's own layer, then the insert's layer, then the cosmetic
		// layer. If none is found, nothing is written for the block.
		SchemeObject layerObj = _scheme.layerById(block.LayerID);
		if (layerObj == null)
		{
			if (_curInsert != null)
				layerObj = _scheme.layerById(_curInsert.LayerID);
			else
				layerObj = getCosmeticLayer();
			if (layerObj == null)
			{
				if (!_relationshipTestMode)
				{
					Core.logger.info("Ошибка записи фигуры: отсутствует косметический слой");					
				}
				return;
			}
		}
		
		BaseGraphic layerGraphic = layerObj.BG;
		if (!_relationshipTestMode && !_useMasterPart &&
				layerGraphic != null && (layerGraphic instanceof PhxLayer))		
		{
			layerHash.add(layerIndex);
			fillLayerMemberStr(block, layerHash, layerMemberStr);			
		}
		
		String customTagsContent = "";
		double locPinXOffset = 0;
		double locPinYOffset = 0;
		double width = 0;
		double height = 0;
		double locPinX = 0;	//mm -> inch + K
		double locPinY = 0;	//mm -> inch + K
		double pinX = 0;	//mm -> inch + K
		double pinY = 0;	//mm -> inch + K
		String pinXFStr = "";
		String pinYFStr = "";
		String widthFStr = "";
		String heightFStr = "";
		String locPinXFStr = " F=\"Width*0.5\"";
		String locPinYFStr = " F=\"Height*0.5\"";
		double angle = 0;
		double centerX = 0;
		double centerY = 0;
		double scaleX = 0;
		double scaleY = 0;
		double sizeX = 0;
		double sizeY = 0;
		String flipXStr = null;
		String flipYStr = null;
		
		
		double parentWC = parentWidthCoeff;
		double parentHC = parentHeightCoeff;
		boolean heading90 = false;
		
		if (!_relationshipTestMode)
		{
			// Degrees become radians with the sign reversed. A normalized 90 gives about -1.5708.
			// A null TransProps means no rotation, no offset and scale 1.
			angle = -SchemeEngine.NormAngle(block.TransProps == null ? 0 : block.TransProps.Angle)*Math.PI/180;
			centerX = block.TransProps == null ? 0 : block.TransProps.CenterX;
			centerY = block.TransProps == null ? 0 : block.TransProps.CenterY;
			scaleX = block.TransProps == null ? 1: block.TransProps.ScaleX;
			scaleY = block.TransProps == null ? 1: block.TransProps.ScaleY;
			sizeX = Math.abs(block.MaxPtX - block.MinPtX);
			sizeY = Math.abs(block.MaxPtY - block.MinPtY);
		if (_useMasterPart && block == _primBlock)
		{
			customTagsContent = String.format(getMargnsTemplate(), "0", "0", "0", "0");
		}
		else
		{
			customTagsContent = getShapeRelationshipContent(block);
			if ( block.ID == _currentHeadingId)
			{
				customTagsContent += getContainerHeadingContent(_currentHeadingEdge);
			}
		}
			locPinXOffset = mmToInch(centerX) * parentWC * Math.abs(scaleX);
			locPinYOffset = mmToInch(centerY) * parentHC * Math.abs(scaleY);
			width = Math.abs(mmToInch(sizeX)) * parentWC * Math.abs(scaleX);
			height = Math.abs(mmToInch(sizeY)) * parentHC * Math.abs(scaleY);

		// A heading rotated by 270 on an edge other than 2 or 3 runs along the parent's other
		// axis, so the width and height coefficients are swapped for its size and offsets.
		heading90 = parentId != 0 && block.ID == _currentHeadingId && _currentHeadingEdge != 2 && _currentHeadingEdge != 3 && block.TransProps != null  && SchemeUtils.isEqual(block.TransProps.Angle, 270);
		if (heading90)
		{
			locPinXOffset = mmToInch(centerX) * parentHC * Math.abs(scaleX);
			locPinYOffset = mmToInch(centerY) * parentWC * Math.abs(scaleY);
			width = Math.abs(mmToInch(sizeX)) * parentHC * Math.abs(scaleX);
			height = Math.abs(mmToInch(sizeY)) * parentWC * Math.abs(scaleY);
		}
			
			// X subtracts the offset and Y adds it because Y is mirrored (OrgY is negated below).
			// With width 2 and offset 0.5, locPinX is 0.5.
			locPinX = width / 2 - locPinXOffset;
			locPinY = height / 2 + locPinYOffset;
			
			// OrgX and OrgY are measured from the parent's centre, so half the parent size is
			// added. A zero origin in a 4 inch wide parent gives pinX 2.
			pinX = mmToInch(block.OrgX)*parentWidthCoeff + parentWidth / 2; //mm -> inch
			pinY = mmToInch(-block.OrgY)*parentHeightCoeff + parentHeight / 2; //mm -> inch
			if (_useMasterPart && block == _primBlock)
			{
				pinX = 0;
				pinY = 0;
			}
			
			// The default formula centres the pin. A ratio formula is written only for a real
			// offset and a non-degenerate size.
			if (Math.abs(locPinXOffset) > BaseGraphic.FloatTolerance && width > 1e-5)
				locPinXFStr = String.format(" F=\"Width*%s\"", getTrueFloatValStr(locPinX/width));			
			if (Math.abs(locPinYOffset) > BaseGraphic.FloatTolerance && height > 1e-5)
				locPinYFStr = String.format(" F=\"Height*%s\"", getTrueFloatValStr(locPinY/height));
			
			flipXStr = (scaleX < 0 ? "1" : "0");
			flipYStr = (scaleY < 0 ? "1" : "0");
			
			// Nested shapes get formulas as ratios of the parent sheet. pinX 1 in a parent 4 wide
			// gives Sheet.N!Width times 0.25. Near-zero parent sizes are skipped to avoid dividing
			// by them.
			if (parentId != 0)
			{
				if (parentWidth > 1e-5)
				{
					pinXFStr = String.format(" F = \"Sheet.%d!Width*%s\"", parentId, getTrueFloatValStr(pinX/parentWidth));
					widthFStr = String.format(" F = \"Sheet.%d!Width*%s\"", parentId, getTrueFloatValStr(width/parentWidth));
					
				}
				if (parentHeight > 1e-5)
				{
					pinYFStr = String.format(" F = \"Sheet.%d!Height*%s\"", parentId, getTrueFloatValStr(pinY/parentHeight));
					heightFStr = String.format(" F = \"Sheet.%d!Height*%s\"", parentId, getTrueFloatValStr(height/parentHeight));
				}
				if (heading90)
				{
					if (parentHeight > 1e-5)
						widthFStr=String.format(" F = \"Sheet.%d!Height*%s\"", parentId, getTrueFloatValStr(width/parentHeight));
					if (parentWidth > 1e-5)
						heightFStr=String.format(" F = \"Sheet.%d!Width*%s\"", parentId, getTrueFloatValStr(height/parentWidth));
				}
			}
			// A connection point definition replaces the pin formulas and adds begin/end
			// coordinates.
			if (getConnPointDef(block, -1))
			{
				pinXFStr = _pinXStrDef;
				pinYFStr = _pinYStrDef;
				customTagsContent +=_beginXYEndXYDef;				
			}

			
		}
		
		//страничное определение
		if (_curInsert != null && _usePageMasterDefMode)
		{
			int actualParentId = parentId;
			boolean useGroup = false;
			if (!_relationshipTestMode)
			{
				useGroup = checkUseGroup(block);
				if (useGroup)
				{
					// Children are parented to the group shape opened here. Without a group they
					// attach directly to parentId.
					actualParentId = _shapeCount;
				}
				
				//mustered header					
				if (useGroup)
				{
					 _pageMasterDef.append(String.format(getShapeMasterGroupHeaderTemplate(),
							 _shapeCount,
							 _pageMasterDefID, 
							 getTrueFloatValStr(pinX),
							 pinXFStr, 
							 getTrueFloatValStr(pinY), 
							 pinYFStr, 
							 getTrueFloatValStr(width),
							 widthFStr, 
							 getTrueFloatValStr(height), 
							 heightFStr, 
							 getTrueFloatValStr(locPinX), 
							 locPinXFStr,
							 getTrueFloatValStr(locPinY),
							 locPinYFStr, 
							 customTagsContent));
				}
			}
			
			for (int i = 0; i < block.Objects.size(); ++i)
			{
				if (block.Objects.get(i) instanceof AttributeRef)
					continue;
				if (block.Objects.get(i) instanceof AttributeDef)
					continue;
				
				writeShape(block.Objects.get(i), actualParentId, width, height, parentWC * Math.abs(scaleX), parentHC * Math.abs(scaleY));
			}
			
			if (!_relationshipTestMode && useGroup)
			{
				//mustered footer
				_pageMasterDef.append("</Shapes></Shape>");
			}
			
			// This mode writes only the page master definition, never the main page or master
			// part.
			return;
		}
		
		Primitive prim = _scheme.findPrimInLibsById(block.SourceID, block.LibID);
		if (prim != null && !prim.PrimParams.isEmpty())
		{
			// Overwrites the block's own parameters whenever the library primitive has any.
			block.BlockParams = prim.PrimParams;
		}
		
		if (!_relationshipTestMode)
			customTagsContent += getGluePointsContent(block, pinX, pinY, locPinX, locPinY);
		
		
		StringBuilder currentPart = null;
		if (!_relationshipTestMode)
		{
			if (_useMasterPart)
			{
				currentPart = _visioMastersMasterPart;
				// Master shapes always use layer member 0.
				layerMemberStr = new StringBuilder();
				layerMemberStr.append("0");	
			}
			else
				currentPart = _visioPagesPage1Part;
			
			currentPart.append(String.format(
					getVisioPagesPageGroupMainTemplate(), 
					this._shapeCount, 
					getTrueFloatValStr(pinX), 
					pinXFStr, 
					getTrueFloatValStr(pinY),
					pinYFStr, 
					getTrueFloatValStr(width), 
					widthFStr, 
					getTrueFloatValStr(height),
					heightFStr,  
					getTrueFloatValStr(locPinX), 
					locPinXFStr,
					getTrueFloatValStr(locPinY), 
					locPinYFStr, 
					flipXStr, 
					flipYStr, 
					getTrueFloatValStr(angle), 
					layerMemberStr.toString(),  
					customTagsContent,
					getMasterPropertySectionContent(block))
				);
		}
		
		// Captured before the child loop so every child refers to this block's shape, even if
		// writing children advances _shapeCount.
		int parentShapeId = this._shapeCount;	
        for (int i = 0; i < block.Objects.size(); ++i)
        {
        	if (block.Objects.get(i) instanceof AttributeRef)
        		continue;
        	if (block.Objects.get(i) instanceof AttributeDef)
        		continue;
        
        	if (heading90)
        	{
        		writeShape(block.Objects.get(i), parentShapeId, width, height, parentHC * Math.abs(scaleX), parentWC * Math.abs(scaleY));        		
        	}
        	else
        	{
        		writeShape(block.Objects.get(i), parentShapeId, width, height, parentWC * Math.abs(scaleX), parentHC * Math.abs(scaleY));
        	}
        	
        }
        
        // Attributes are written after all other children, using the same parent shape.
        if (block.Objects != null && !block.Objects.isEmpty())
        {
	        int count = block.Objects.size();
	        for (int i=0;i<count;i++)
	        {
	        	BaseGraphic bg=block.Objects.get(i);
	        	if (bg==null) continue;
	        	if (!(bg instanceof AttributeDef)) continue;
	        	if (_useMasterPart == true) continue;
	        	Attribute attr=(Attribute)bg;
	        	if (attr.invisible()) continue;
	        	if (attr.getText().isEmpty()) continue;
	        	RectTextLine line=(RectTextLine)attr.Lines.get(0);
	        	// Invisible attributes, empty text and the symbol font produce no shape.
	        	if (line.FontName.equalsIgnoreCase("symbol")) continue;
		        // Inscribed text without auto size is fitted to the block before writing. The
		        // engine is attached first if missing.
		        if (attr.Inscribe && !attr.AutoSize)
		        {
		            if (attr.getEngine() == null) attr.setEngine(_engine);
		            attr.setInscribeExt(block, true, true, false);
		        }
	        	// Outside the measuring pass, non-inscribed text is never shrunk. A scale of 0.5
	        	// becomes 1, while 2 stays 2.
	        	double attrScaleX = (_relationshipTestMode == false && attr.Inscribe == false && scaleX < 1) ? 1 : scaleX;
	        	double attrScaleY = (_relationshipTestMode == false && attr.Inscribe == false && scaleY < 1) ? 1 : scaleY;
	        	writeShape(attr, parentShapeId, width, height, parentWC*Math.abs(attrScaleX), parentHC*Math.abs(attrScaleY));
	        }
        }

        // Closes the group opened by the main template. currentPart is set only when that template
        // was written.
        if (!_relationshipTestMode && currentPart != null)
        {
	        currentPart.append("</Shapes>");
	        currentPart.append("</Shape>");
        }
    }

	
}
