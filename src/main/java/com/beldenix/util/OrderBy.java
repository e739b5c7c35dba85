/*
 * Appends "field ORDER" to the base's sortOrder, comma-separated after earlier terms. For example,
 * orderDesc("date") followed by orderAsc("name") gives "date DESC, name ASC".
 */
package com.beldenix.util;

abstract class OrderBy extends QueryFilter {

    String field;

    @Override
    protected void prepare(QueryFilter base)
    {
        if (base.sortOrder == null)
            base.sortOrder = String.format("%s %s", field, order());
        else
            base.sortOrder = String.format("%s, %s %s", base.sortOrder, field, order());

    }

    abstract String order();

}
