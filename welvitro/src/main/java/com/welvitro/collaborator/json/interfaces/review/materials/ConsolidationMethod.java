/*
 * Three ways to consolidate, stored per string key in ReviewSummaryRequest's consolidationMethods
 * map.
 */
package com.welvitro.collaborator.json.interfaces.review.materials;

public enum ConsolidationMethod {
    CONSOLIDATE_ALL, CONSOLIDATE_NON_ATOMIC, CONSOLIDATE_NONE
}
