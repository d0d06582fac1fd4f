/*
 * Lets code read an id from any request type; Value has no setter, so its id stays null unless the
 * field is filled directly.
 */
package com.welvitro.collaborator.json.interfaces;

/**
 * A request or object that names something by its numeric id. Requests that are typed as HasId
 * itself are read into {@link Value}.
 */
public interface HasId {
    Integer getId();

    class Value implements HasId {
        private Integer id;

        public Integer getId() {
            return id;
        }
    }
}
