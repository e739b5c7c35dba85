/*
 * Equality comparison that renders "field = ?" with the value as its bound argument.
 */
package com.beldenix.util;

class EQ extends Compare {

    public EQ(String field, Object value) {
        this.field = field;
        this.value = value;
    }

    @Override
    String operator() {
        return "=";
    }
}
