/*
 * Gives the display names of connection values A to E, in the same slots that
 * IScmConnectionParameters uses.
 */
package com.welvitro.scm;

/**
 * The names of a system's connection values A to E; null for a value the system doesn't use.
 */
public interface IScmConnectionParameterLabels {
    public String getLabelA();

    public String getLabelB();

    public String getLabelC();

    public String getLabelD();

    public String getLabelE();
}
