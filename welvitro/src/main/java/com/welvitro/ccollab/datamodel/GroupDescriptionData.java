/*
 * Serves only as a type token: the private constructor means it is never instantiated, and its
 * type argument ties rows to GroupDescription.
 */
package com.welvitro.ccollab.datamodel;

/**
 * The row class of groups (table groupdescription); searches and loads by id name it for
 * GroupDescription, whose properties are the table's columns without their prefix (title,
 * description, type, source, active, reportingOnly, reviewPool, ...).
 */
public final class GroupDescriptionData implements IEngineObjectData<GroupDescription>
{
    private GroupDescriptionData()
    {
    }
}
