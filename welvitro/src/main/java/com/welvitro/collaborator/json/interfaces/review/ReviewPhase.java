/*
 * Enumerates seven review phases; their declaration order fixes ordinal() and compareTo results.
 */
package com.welvitro.collaborator.json.interfaces.review;

public enum ReviewPhase {
    PLANNING, ANNOTATING, INSPECTING, REWORK, COMPLETED, REJECTED, CANCELLED
}
