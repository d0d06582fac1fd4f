/*
 * The writable side of IGlobalOptions; GlobalOptions implements both.
 */
package com.welvitro.beans;

public interface ISettableGlobalOptions extends IGlobalOptions {
    public void setDebug(boolean debug);

    public void setNoBrowser(boolean noBrowser);

    public void setNonInteractive(boolean nonInteractive);
}
