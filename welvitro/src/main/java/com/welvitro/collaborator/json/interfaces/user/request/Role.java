/*
 * The roles carried by the file and template subscription edit requests in this package.
 */
package com.welvitro.collaborator.json.interfaces.user.request;

public enum Role {
    MODERATOR, OBSERVER, REVIEWER
}
