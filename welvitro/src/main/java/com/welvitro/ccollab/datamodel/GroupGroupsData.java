/*
 * A type token only; the private constructor means no instance is ever made.
 */
package com.welvitro.ccollab.datamodel;

/**
 * The row class of the relations of parent and child groups (table groupgroups); counts of
 * objects (Engine.getObjectDataCount) name it for the number of relations.
 */
public final class GroupGroupsData
{
    private GroupGroupsData()
    {
    }
}
