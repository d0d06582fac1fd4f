package com.welvitro.ccollab.datamodel;

/**
 * A row class of the data model (e.g. UserData): its type parameter names the object that a row
 * of it becomes, so that Engine.loadByIds returns objects of that type.
 */
public interface IEngineObjectData<T extends IEngineObject>
{
}
