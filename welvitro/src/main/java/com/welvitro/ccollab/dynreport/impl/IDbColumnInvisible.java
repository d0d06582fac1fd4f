package com.welvitro.ccollab.dynreport.impl;

/**
 * Marks this column as invisible
 */

public interface IDbColumnInvisible {

}
