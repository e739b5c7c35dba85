/*
 * Combines subfilters into one selection. Each subfilter is prepared with this node as base, its
 * selection is wrapped in parentheses and joined with the subclass's operator, and its arguments
 * are appended in order so they line up with the ? placeholders. PlainFilter entries are expanded
 * in place at the front of the work list, so their children are handled before later siblings.
 */
package com.beldenix.util;

import java.util.ArrayList;
import java.util.Arrays;

abstract class LogicalOp extends QueryFilter {

    QueryFilter[] subfilters;

    @Override
    protected void prepare(QueryFilter base)
    {
        // A working copy is used, so unfolding PlainFilter entries does not alter the subfilters
        // array.
        ArrayList<QueryFilter> filters = new ArrayList<QueryFilter>(Arrays.asList(subfilters));
        while (!filters.isEmpty())
        {
            QueryFilter filter = filters.remove(0);
            if (filter instanceof PlainFilter)
            {
                filters.addAll(0, Arrays.asList(((PlainFilter) filter).subfilters));
            } else
            {
                filter.prepare(this);
                // Filters that set no selection, such as ordering or base URI nodes, act only
                // through the base and add neither a clause nor arguments.
                if (filter.selection != null)
                {
                    if (this.selection == null)
                    {
                        this.selection = String.format("(%s)", filter.selection);
                    }
                    else
                    {
                        // With eq("a", 1) and eq("b", 2) under AND, this yields "(a = ?) AND (b =
                        // ?) " with arguments ["1", "2"].
                        this.selection = String.format("%s %s (%s) ", this.selection, logicalOperatorr(), filter.selection);
                    }
                    if (this.selectionArgs == null)
                    {
                        this.selectionArgs = new String[]{};
                    }
                    // This assumes that a filter which set a selection also set a non-null
                    // argument array.
                    String[] args = new String[this.selectionArgs.length + filter.selectionArgs.length];
                    System.arraycopy(this.selectionArgs, 0, args, 0, this.selectionArgs.length);
                    System.arraycopy(filter.selectionArgs, 0, args, this.selectionArgs.length, filter.selectionArgs.length);
                    this.selectionArgs = args;
                }
            }
        }
    }

    protected abstract String logicalOperatorr();
}
