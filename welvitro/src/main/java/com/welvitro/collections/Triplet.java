/*
 * Holds three values of independent types in final fields, set once by the constructor and read
 * back unchanged through getA, getB and getC.
 */
package com.welvitro.collections;

/**
 * Three values of any types, held together.
 */
public class Triplet<A, B, C>
{
    private final A a;
    private final B b;
    private final C c;

    public Triplet( A a, B b, C c )
    {
        this.a = a;
        this.b = b;
        this.c = c;
    }

    public A getA()
    {
        return a;
    }

    public B getB()
    {
        return b;
    }

    public C getC()
    {
        return c;
    }
}
