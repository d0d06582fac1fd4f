package com.aspose.diagram;

class CoshFunction implements Evaluable{
    public CoshFunction(){
    }

    /** Evaluates the function using the passed array as input. */
    @Override
    public double evaluate(double[] tuple, int count){
        // Computes (e^x + e^-x) / 2 directly, so x = 0 gives (1 + 1) / 2 = 1.
        return (Math.pow(2.71828182845904523536, tuple[0]) + Math.pow(2.71828182845904523536, -tuple[0])) / 2.0;
    }

    /** Return true if this expression can use the given number of arguments. */
    @Override
    public boolean accepts(int argCount){
        return argCount == 1;
    }

    @Override
    public String toString(){
        return "cosh(x)";
    }

}
