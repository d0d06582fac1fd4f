/*
 * Single-method contract for recomputing which buttons are enabled.
 */
package com.welvitro.ccollab.webclient.common;

public interface ButtonUpdatable
{
    void updateButtonEnablement();
}
