/*
 * Lists the trigger commands; CONTENT_REVIEWED is the only one.
 */
package com.welvitro.collaborator.json.interfaces.triggers.request;

public enum TriggerCommand {
    CONTENT_REVIEWED
}
