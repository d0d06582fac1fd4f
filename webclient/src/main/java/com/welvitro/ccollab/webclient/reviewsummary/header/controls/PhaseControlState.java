/*
 * Progress states for a phase control; BasePhaseControl maps each one to a style class.
 */
package com.welvitro.ccollab.webclient.reviewsummary.header.controls;

public enum PhaseControlState {
    ACTIVE, AHEAD, NEXT, PASSED, DECLINED,
}
