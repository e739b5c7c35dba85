/*
 * Ascending sort step that appends "field ASC" to the base's sort order.
 */
package com.beldenix.util;

class OrderAsc extends OrderBy {

    protected OrderAsc(String field) {
        this.field = field;
    }

    @Override
    String order() {
        return "ASC";
    }

}
