/*
 * Where a version's content comes from; both ReviewVersion and Version use it.
 */
package com.welvitro.collaborator.json.interfaces.review.materials;

public enum Source {
    CHECKEDIN, LOCAL, UNKNOWN, PRINTED, SIMULINK
}
