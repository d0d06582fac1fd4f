/*
 * Holds the engine that section subclasses pass on to the tables they construct.
 */
package com.welvitro.ccollab.report.detailreport.reviewdetail;

import com.welvitro.ccollab.datamodel.Engine;

public class ReviewDetailSectionBase {

    protected final Engine engine;

    protected ReviewDetailSectionBase( Engine engine ) {
        this.engine = engine;
    }
}
