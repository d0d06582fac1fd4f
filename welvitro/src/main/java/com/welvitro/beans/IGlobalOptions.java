package com.welvitro.beans;

/**
 * How the version-control back ends may deal with the person at the keyboard.
 */
public interface IGlobalOptions {
    /** Whether to log the commands run and their output. */
    public boolean isDebug();

    /** True when no web browser may be opened. */
    public boolean isNoBrowser();

    /** True when nobody may be asked anything. */
    public boolean isNonInteractive();
}
