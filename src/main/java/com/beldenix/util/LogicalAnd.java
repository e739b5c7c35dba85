/*
 * Joins its subfilters' selections with AND when LogicalOp prepares it.
 */
package com.beldenix.util;

class LogicalAnd extends LogicalOp {

    protected LogicalAnd(QueryFilter... subfilters) {
        this.subfilters = subfilters;
    }

    @Override
    protected String logicalOperatorr() {
        return "AND";
    }

}
