/*
 * Descending sort step that appends "field DESC" to the base's sort order.
 */
package com.beldenix.util;

class OrderDesc extends OrderBy {

    protected OrderDesc(String field) {
        this.field = field;
    }

    @Override
    String order() {
        return "DESC";
    }

}
