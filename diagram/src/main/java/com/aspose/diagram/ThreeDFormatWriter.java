/*
 * Writes a ThreeDFormat's bevel, lighting, material, rotation, ground-distance and perspective
 * settings as named cells through an XmlWriter. writeThreeDFormat calls one method per cell in a
 * fixed order, and that order is the cell order in the output. Measurements and angles go through
 * writeCellDoubleValue and colors through writeCellColorValue. Enumerated settings go through
 * writeCellIntValue, which receives both the getUfe result and the getValue number of the type
 * object. Three of the enumerated cells are skipped for one particular value each.
 */
package com.aspose.diagram;

class ThreeDFormatWriter
{
	private ThreeDFormat	threeDFormat;
	private XmlWriter 		writer;
	
	ThreeDFormatWriter(ThreeDFormat threeDFormat, XmlWriter writer)
	{
		this.threeDFormat = threeDFormat;
		this.writer = writer;
	}
	
	/**
	 * The order is not alphabetical. BevelTopWidth and BevelTopType follow BevelTopHeight, and
	 * RotationType comes before the distance, perspective and angle cells. Moving a call moves its
	 * cell in the output.
	 */
	void writeThreeDFormat() throws Exception
	{
		writeBevelBottomHeight();
		writeBevelBottomType();
		writeBevelBottomWidth();
		writeBevelContourColor();
		writeBevelContourSize();
		writeBevelDepthColor();
		writeBevelDepthSize();
		writeBevelLightingAngle();
		writeBevelLightingType();
		writeBevelMaterialType();
		writeBevelTopHeight();
		
		writeBevelTopWidth();
		writeBevelTopType();
		writeRotationType();
		writeDistanceFromGround();
		writePerspective();
		writeRotationXAngle();
		writeRotationYAngle();
		writeRotationZAngle();
	}
	
	void writeBevelBottomHeight() throws Exception
	{
		// The double is handed over as read, with no conversion in this class.
		writer.writeCellDoubleValue("BevelBottomHeight", threeDFormat.getBevelBottomHeight() );
	}
	void writeBevelBottomWidth() throws Exception
	{
		writer.writeCellDoubleValue("BevelBottomWidth", threeDFormat.getBevelBottomWidth() );
	}
	void writeBevelBottomType() throws Exception
	{
		// Every enumerated cell passes getUfe alongside getValue, so the writer receives both for
		// the same cell.
		writer.writeCellIntValue("BevelBottomType", threeDFormat.getBevelBottomType().getUfe(), threeDFormat.getBevelBottomType().getValue() );
	}
	
	void writeBevelContourColor() throws Exception
	{
		// Color cells take the color object itself rather than a number.
		writer.writeCellColorValue("BevelContourColor", threeDFormat.getBevelContourColor() );
	}
	void writeBevelContourSize() throws Exception
	{
		writer.writeCellDoubleValue("BevelContourSize", threeDFormat.getBevelContourSize() );
	}
	void writeBevelDepthColor() throws Exception
	{
		writer.writeCellColorValue("BevelDepthColor", threeDFormat.getBevelDepthColor() );
	}
	void writeBevelDepthSize() throws Exception
	{
		writer.writeCellDoubleValue("BevelDepthSize", threeDFormat.getBevelDepthSize() );
	}
	
	void writeBevelLightingAngle() throws Exception
	{
		writer.writeCellDoubleValue("BevelLightingAngle", threeDFormat.getBevelLightingAngle() );
	}
	/**
	 * For example, a lighting type whose getValue is 27 makes this method return having written
	 * nothing, so no BevelLightingType cell appears. Any other value, such as 3, is written.
	 */
	void writeBevelLightingType() throws Exception
	{
		// a lighting type value of 27 is not written
		if( threeDFormat.getBevelLightingType().getValue() != 27 )
			writer.writeCellIntValue("BevelLightingType", threeDFormat.getBevelLightingType().getUfe(), threeDFormat.getBevelLightingType().getValue() );
	}
	
	/**
	 * The skip is an early return here rather than a guarded call, with the same effect: nothing
	 * is written for that one value.
	 */
	void writeBevelMaterialType() throws Exception
	{
		// a material type value of 15 is not written
		if( threeDFormat.getBevelMaterialType().getValue() == 15 )
			return;
		
		writer.writeCellIntValue("BevelMaterialType", threeDFormat.getBevelMaterialType().getUfe(), threeDFormat.getBevelMaterialType().getValue() );
	}
	void writeBevelTopHeight() throws Exception
	{
		writer.writeCellDoubleValue("BevelTopHeight", threeDFormat.getBevelTopHeight() );
	}
	
	void writeBevelTopWidth() throws Exception
	{
		writer.writeCellDoubleValue("BevelTopWidth", threeDFormat.getBevelTopWidth() );
	}
	/**
	 * For example, a rotation type of 7 leaves the RotationType cell out, while the three rotation
	 * angle cells that follow are still written.
	 */
	void writeRotationType() throws Exception
	{
		// a rotation type value of 7 is not written
		if( threeDFormat.getRotationType().getValue() == 7 )
			return;
		
		writer.writeCellIntValue("RotationType", threeDFormat.getRotationType().getUfe(), threeDFormat.getRotationType().getValue() );
	}
	void writeBevelTopType() throws Exception
	{
		// BevelTopType has no skip value, unlike the lighting, material and rotation types.
		writer.writeCellIntValue("BevelTopType", threeDFormat.getBevelTopType().getUfe(), threeDFormat.getBevelTopType().getValue() );
	}
	
	void writeDistanceFromGround() throws Exception
	{
		writer.writeCellDoubleValue("DistanceFromGround", threeDFormat.getDistanceFromGround() );
	}
	void writePerspective() throws Exception
	{
		writer.writeCellDoubleValue("Perspective", threeDFormat.getPerspective() );
	}
	
	void writeRotationXAngle() throws Exception
	{
		writer.writeCellDoubleValue("RotationXAngle", threeDFormat.getRotationXAngle() );
	}
	void writeRotationYAngle() throws Exception
	{
		writer.writeCellDoubleValue("RotationYAngle", threeDFormat.getRotationYAngle() );
	}
	void writeRotationZAngle() throws Exception
	{
		// The Z angle is the last cell written by writeThreeDFormat.
		writer.writeCellDoubleValue("RotationZAngle", threeDFormat.getRotationZAngle() );
	}
}
