package com.aspose.diagram.support;


/**
 * Arc of the ellipse inscribed in the rectangle at origin with the given size. Angles are kept in
 * degrees; startAngle is measured from the centre and sweepAngle is signed.
 */
public class EllipticArc
{

	// the arc is assumed to be clockwise.
	// for counter-clockwise arcs, use negative SweepAngle
	public EllipticArc()
	{
	}

	/**
	 * Copies location and size out of bounds. The angles are stored as given, in degrees, with no
	 * normalising.
	 */
	public EllipticArc(RectangleF bounds, double startAngle, double sweepAngle)
	{
		this.origin = bounds.getLocation();
		this.size = bounds.getSize();
		this.startAngle = startAngle;
		this.sweepAngle = sweepAngle;
	}

	/**
	 * Whole ellipse: start 0, sweep 360.
	 */
	public EllipticArc(RectangleF bounds)
	{
		this(bounds, 0, 360);
	}

	/**
	 * Both angles come from atan2 around the centre of bounds, so the points need not lie on the
	 * ellipse; only their direction from the centre counts.
	 */
	public EllipticArc(RectangleF bounds, PointF start, PointF end)
	{
		// Points are given in absolute coordinates
		SizeF halfSize = new SizeF(bounds.getWidth() / 2f, bounds.getHeight() / 2f);
		PointF center = new PointF(bounds.getX() + halfSize.getWidth(),
									bounds.getY() + halfSize.getHeight());

		double startPointAngle = Math.atan2((double) (start.getY() - center.getY()),
				(double) (start.getX() - center.getX()));
		double endPointAngle = Math.atan2((double) (end.getY() - center.getY()),
				(double) (end.getX() - center.getX()));

		this.origin = bounds.getLocation();
		this.size = bounds.getSize();
		this.startAngle = AngleConverter.toDegrees(startPointAngle);

		// The sign of sweep follows the raw difference: a start at 170 degrees and an end at -170
		// degrees give -340, not +20.
		double sweep = endPointAngle - startPointAngle;

		// Equal start and end directions mean a full ellipse.
		if (sweep == 0)
			sweepAngle = 360;
		else
		{
			if (sweep > 2 * Math.PI)
				sweep -= 2 * Math.PI;
			else if (sweep < -2 * Math.PI)
				sweep += 2 * Math.PI;
			sweepAngle = AngleConverter.toDegrees(sweep);
		}
	}

	public PointF getStartPoint()
	{
		return PointAtAngle(AngleConverter.toRadians(getStartAngle()));
	}

	/**
	 * Splits the sweep into pieces of at most 45 degrees, rounding the count up and capping it at
	 * 8. A sweep of 100 gives 45, 45, 10, and a sweep of -100 gives three negative pieces. A sweep
	 * of 0 gives an empty array. Anything past 360 is covered only up to 8 x 45.
	 */
	public BezierSegment[] getBezierSegments()
	{
		// For an arc to be handled by bezier approximation the following must
		// hold:
		// The angle must not be greater than 45 degrees
		int segCount = (int) (Math.abs(getSweepAngle()) / 45.0);
		if (getSweepAngle() % 45.0 != 0)
			segCount += 1;
		segCount = Math.min(segCount, 8);

		BezierSegment[] segments = new BezierSegment[segCount];

		double angleOffset = getStartAngle();
		double delta = 0.0;
		double signum = Math.signum(getSweepAngle());

		for (int i = 0; i < segCount; i++)
		{
			// This is the remaining sweep clipped to 45 and given the sweep's sign, so the last
			// piece takes the remainder.
			delta = Math.min(45, Math.abs((getStartAngle() + getSweepAngle()) - angleOffset)) * signum;
			segments[i] = createBezierSegment(angleOffset, delta);
			angleOffset += delta;
		}

		return segments;
	}
	
	/**
	 * Builds one cubic segment for a piece of up to 45 degrees. The end points lie on the ellipse,
	 * and the control points are pushed along the ellipse tangent by kappa times the half axes.
	 */
	private BezierSegment createBezierSegment(double startAngle, double sweepAngle)
	{
		double startAngleRad = AngleConverter.toRadians(startAngle);
		double sweepAngleRad = AngleConverter.toRadians(sweepAngle);
		double startAngleParametric = parametricAngle(startAngleRad);
		double endAngleParametric = parametricAngle(startAngleRad + sweepAngleRad);

		// Let the first point be P1: (x1,y1) and let the last point be
		// P4(x4,y4), we have to find the two control points to be placed
		// between these two end points

		// Let s be the hypotenuse of triangle P1OP4, L be the angle of the arc,
		// L1
		// be and L2 be the angles of the two triangles into which the original
		// angle of arc is divided as shown below:
		// (assuming +ve rotation for demonstration)

		//               P4(x4,y4)
		//               |
		//               |    /
		//               |   /
		//               |  /     s
		//               | /
		//            o=0-------P1
		//                  L
		// Control point P2 will be along the line perpendicular to s passing
		// through P1.
		// Control point P3 will be along the line perpendicular to s passing
		// through P4.

		double Theta = endAngleParametric - startAngleParametric;
		// Theta represents the sweep angle in the parametric form of the ellipse

		double kappa = Math.sin(Theta) * (Math.sqrt(4 + 3 * Math.pow(Math.tan(Theta / 2), 2)) - 1.0) / 3.0;
		// Kappa for circular arcs is known to be:
		// (sqrt(4+3*tang(Theta/2)^2)-1)/3
		// For elliptic arcs, the special case of Theta = 0 still holds (whereby
		// kappa = 0).
		// For non-zero values of kappa, the general formula should be:
		// (sqrt(4+3*tang(Theta/2)^2)-1)/3 X sin(Theta)
		// (This formula is derived from mapping points from the parametric
		// circle to the correct locations on the ellipse.)

		BezierSegment segment = new BezierSegment();
		segment.setStartPoint(PointAtAngle(startAngleRad));
		segment.setEndPoint(PointAtAngle(startAngleRad + sweepAngleRad));
		// The tangent at parametric angle t is (-a sin t, b cos t), so the first control point
		// moves forward from the start point.
		segment.setControlPoint1(new PointF((float) (segment.getStartPoint().getX() - kappa * getHalfSize().getWidth() * Math.sin(startAngleParametric)),
				(float) (segment.getStartPoint().getY() + kappa * getHalfSize().getHeight() * Math.cos(startAngleParametric))));
		// The second control point moves backward along the tangent at the end point.
		segment.setControlPoint2(new PointF((float) (segment.getEndPoint().getX() + kappa * getHalfSize().getWidth() * Math.sin(endAngleParametric)),
				(float) (segment.getEndPoint().getY() - kappa * getHalfSize().getHeight() * Math.cos(endAngleParametric))));
		return segment;
	}

	/// <summary>
	/// The angle paramter used to deterime the coordinates of a point on the
	/// ellipse is not a geometric angle.
	/// </summary>
	private PointF PointAtAngle(double angleRad)
	{
		// Gives the point where a ray from the centre at angleRad meets the ellipse. For a circle
		// the parametric angle equals angleRad.
		double parametricAngle = parametricAngle(angleRad);
		return new PointF((float) (getCenter().getX() + (getHalfSize().getWidth() * Math.cos(parametricAngle))),
							(float) (getCenter().getY() + (getHalfSize().getHeight() * Math.sin(parametricAngle))));

	}

	/**
	 * atan2 with both terms scaled keeps the quadrant of the input. Tan of the result is (width /
	 * height) times tan of the input.
	 */
	private double parametricAngle(double geometricAngle)
	{
		return Math.atan2((1.0 / (double) getHalfSize().getHeight()) * Math.sin(geometricAngle),
							(1.0 / (double) getHalfSize().getWidth()) * Math.cos(geometricAngle));
	}

	public PointF getOrigin()
	{
		return origin;
	}

	public void setOrigin(PointF value)
	{
		origin = value;
	}

	private PointF origin = PointF.empty();

	public SizeF getSize()
	{
		return size;
	}

	public void setSize(SizeF value)
	{
		size = value;
	}

	private SizeF size = SizeF.empty();

	public double getStartAngle()
	{
		return startAngle;
	}

	public void setStartAngle(double value)
	{
		startAngle = value;
	}

	private double startAngle;

	public double getSweepAngle()
	{
		return sweepAngle;
	}

	public void setSweepAngle(double value)
	{
		sweepAngle = value;
	}

	private double sweepAngle;

	/**
	 * Built fresh from size on every call.
	 */
	public SizeF getHalfSize()
	{
		// Size is the height and width of the bounding rectangle of the ellipse
		// If we divide both by 2 we get the distance from the center of the
		// ellipse to the ellipse on the y-axis, and on the x-axis
		return new SizeF(getSize().getWidth() / 2f, getSize().getHeight() / 2f);
	}

	public PointF getCenter()
	{
		// Origin corresponds to the upper-left corner of the ellipse's bounding
		// rectangle.
		return new PointF(getOrigin().getX() + getHalfSize().getWidth(),
							getOrigin().getY() + getHalfSize().getHeight());
	}
}
