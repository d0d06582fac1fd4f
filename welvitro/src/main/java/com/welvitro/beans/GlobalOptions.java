/*
 * A plain mutable holder of three flags for one run. All start false, so by default debugging is
 * off, a browser may be opened and the user may be asked. None of its setters carries Property.
 */
package com.welvitro.beans;

/**
 * Options for one run of the version-control back ends; by default interactive, no debugging.
 */
public class GlobalOptions implements ISettableGlobalOptions, ValidateBean {
    private boolean debug;
    private boolean noBrowser;
    private boolean nonInteractive;

    @Override
    public boolean isDebug() {
        return debug;
    }

    @Override
    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    @Override
    public boolean isNoBrowser() {
        return noBrowser;
    }

    @Override
    public void setNoBrowser(boolean noBrowser) {
        this.noBrowser = noBrowser;
    }

    @Override
    public boolean isNonInteractive() {
        return nonInteractive;
    }

    @Override
    public void setNonInteractive(boolean nonInteractive) {
        this.nonInteractive = nonInteractive;
    }
}
