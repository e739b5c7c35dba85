/*
 * Base for binary comparisons. prepare writes "field op ?" into selection and binds
 * String.valueOf(value) as the single argument, so a null value is bound as the text "null".
 */
package com.beldenix.util;

abstract class Compare extends QueryFilter {

    String field;
    Object value;

    @Override
    protected void prepare(QueryFilter base)
    {
        String val = String.valueOf(value);
        selection = String.format("%s %s ?", field, operator());
        selectionArgs = new String[]{val};
    }

    abstract String operator();

}
