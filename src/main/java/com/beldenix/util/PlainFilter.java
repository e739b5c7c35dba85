/*
 * Groups filters without adding a clause of its own. LogicalOp splices its subfilters into the
 * enclosing operator, so prepare does nothing here.
 */
package com.beldenix.util;

class PlainFilter extends QueryFilter {

    QueryFilter[] subfilters;

    protected PlainFilter(QueryFilter... subfilters) {
        this.subfilters = subfilters;
    }

    @Override
    protected void prepare(QueryFilter base)
    {
        //no-op;
    }

}
