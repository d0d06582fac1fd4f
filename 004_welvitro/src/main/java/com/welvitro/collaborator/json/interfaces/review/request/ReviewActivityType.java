package com.welvitro.collaborator.json.interfaces.review.request;

public enum ReviewActivityType {
    AUTHOR, FILE, POKE
}
