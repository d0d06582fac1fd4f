/*
 * Declares a review materials service with no members beyond ServiceImpl.
 */
package com.welvitro.ccollab.jsonrpc.impl.review;

import com.welvitro.ccollab.jsonrpc.impl.common.ServiceImpl;

public class ReviewMaterialsServiceImpl extends ServiceImpl
{
}
