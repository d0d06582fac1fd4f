/*
 * Adds nothing to BaseVersionDescriptor; it gives the base version that VersionDescriptor points
 * to a type of its own.
 */
package com.welvitro.collaborator.json.interfaces.review.materials;

public class PreviousVersionDescriptor extends BaseVersionDescriptor {
}
