/*
 * Outlines a phase control can take; BasePhaseControl maps each one to a style class.
 */
package com.welvitro.ccollab.webclient.reviewsummary.header.controls;

public enum PhaseControlShape {
    START, FINISH, ARROW, CHISEL_SPIKE, CHISEL_TAIL, DOUBLE_TAIL, TOP_CHISEL_TAIL_REV, CHISEL_TAIL_FINISH,
}
