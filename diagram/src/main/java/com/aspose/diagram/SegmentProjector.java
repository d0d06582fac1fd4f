package com.aspose.diagram;

class SegmentProjector {

    public static Object lock = new Object();
    public static Object otherLock = new Object();

    public static double projectOntoSegment(double[] start, double[] end, double[] pt, double[] result, int dimension)

    {
        double x, c1, c2;
        double[] vec;
        vec = result;

        //determine the line segment: Y = A + t.Vec
        for (int k = 0; k < dimension; k++)
            vec[k] = end[k] - start[k];

        //compute the squared length of the vector
        c1 = 0;
        for (int k = 0; k < dimension; k++)
            c1 += vec[k] * vec[k];

        //return nearest point a if the vector has zero length
        if (c1 != 0) {
            //compute the scaling factor of the vector 
            //t = (P - A).*Vec/|Vec|^2
            c2 = 0;
            for (int k = 0; k < dimension; k++)
                c2 += vec[k] * (pt[k] - start[k]);
            x = c2 / c1;

            if (x < 0)
                x = 0;
            else if (x > 1)
                x = 1;
        } else
            x = 0;

        //point position on a closest to p
        for (int k = 0; k < dimension; k++)
            result[k] = start[k] + x * vec[k];

        //projection position x
        result[dimension] = x;

        //point distance to p
        c1 = 0;
        for (int k = 0; k < dimension; k++) {
            c2 = pt[k] - result[k];
            c1 += c2 * c2;
        }

        return c1;
    }
}
