/*
 * Four activity kinds; ReviewPhaseRequest uses one as its until value.
 */
package com.welvitro.collaborator.json.interfaces.review.request;

public enum ReviewActivityType {
    ANY, AUTHOR, FILE, POKE
}
