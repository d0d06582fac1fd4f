package com.aspose.diagram;

/**
 * Cosine of a single argument in radians; count is not used.
 */
class CosFunction implements Evaluable{
    public CosFunction(){
    }

    /** Evaluates the function using the passed array as input. */
    @Override
    public double evaluate(double[] tuple, int count){
        return Math.cos(tuple[0]);
    }

    /** Return true if this expression can use the given number of arguments. */
    @Override
    public boolean accepts(int argCount){
        return argCount == 1;
    }

    @Override
    public String toString(){
        return "cos(x)";
    }

}
