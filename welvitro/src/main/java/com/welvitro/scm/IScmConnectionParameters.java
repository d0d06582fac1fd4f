/*
 * Holds up to five values that together name one server, read in slots A to E or in that order as
 * a list. The back ends here build these values from a list: AccuRev gives server and depot, and
 * ClearCase gives only the registry region. The values are Comparable, so sets of them can be
 * sorted and compared with each other.
 */
package com.welvitro.scm;

import java.util.List;

/**
 * The values (at most five, A to E) that identify one server of a version-control system, as the
 * client tools and the server agree on them; their meaning is given by the system's
 * {@link IScmConnectionParameterLabels}.
 */
public interface IScmConnectionParameters extends Comparable<IScmConnectionParameters> {
    public String getConfigA();

    public String getConfigB();

    public String getConfigC();

    public String getConfigD();

    public String getConfigE();

    /**
     * The values in order A to E.
     */
    public List<String> asList();
}
