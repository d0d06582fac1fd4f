/*
 * Gives each persisted object its id, its owning engine and a save whose timing depends on the
 * flag it is passed and on the engine's mode.
 */
package com.welvitro.ccollab.datamodel;

/**
 * An object of the data model that an Engine loads and saves.
 */
public interface IEngineObject
{
    /** The object's id in the store, null until it is first saved. */
    Integer getId();

    Engine getEngine();

    /**
     * Writes the object: at once when immediately is true or the engine saves immediately,
     * else when the engine's saveAll runs.
     */
    void save( boolean immediately );
}
