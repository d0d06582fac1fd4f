/*
 * Lets code read a guid from any request type; Value has no setter, so its guid stays null unless
 * the field is filled directly.
 */
package com.welvitro.collaborator.json.interfaces;

/**
 * A request that names a group (or user) by its guid. Requests that are typed as HasGuid itself are
 * read into {@link Value}.
 */
public interface HasGuid {
    String getGuid();

    class Value implements HasGuid {
        private String guid;

        public String getGuid() {
            return guid;
        }
    }
}
