package com.welvitro.collaborator.json.interfaces.review.materials;

public enum Action {
    ADDED, MODIFIED, DELETED, UNKNOWN
}
