/*
 * Joins its subfilters' selections with OR when LogicalOp prepares it.
 */
package com.beldenix.util;

class LogicalOr extends LogicalOp {

    protected LogicalOr(QueryFilter... subfilters) {
        this.subfilters = subfilters;
    }

    @Override
    protected String logicalOperatorr() {
        return "OR";
    }

}
