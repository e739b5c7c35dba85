/*
 * Linear layout manager that sizes the RecyclerView to the total of its items instead of to the
 * space the parent offers. onMeasure visits every adapter position through measureScrapChild. That
 * method borrows a view from the recycler, measures it, writes its size with margins into the
 * shared mMeasuredDimension array and hands it back. The sizes are summed along the orientation
 * and the cross size comes from the first item, but an EXACTLY spec from the parent overrides
 * either total.
 */
package com.beldenix.ui.custom;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class NoScrollLayoutManager extends LinearLayoutManager {

    /**
     * Scratch output of measureScrapChild, reused for every item: index 0 holds the width and
     * index 1 the height, both including margins.
     */
    private int[] mMeasuredDimension = new int[2];

    public NoScrollLayoutManager(Context context, int orientation,
                                 boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public void onMeasure(@NonNull RecyclerView.Recycler recycler, @NonNull RecyclerView.State state, int widthSpec,
                          int heightSpec) {
        final int widthMode = View.MeasureSpec.getMode(widthSpec);
        final int heightMode = View.MeasureSpec.getMode(heightSpec);
        final int widthSize = View.MeasureSpec.getSize(widthSpec);
        final int heightSize = View.MeasureSpec.getSize(heightSpec);
        int width, height;
        width = height = 0;

        // Example, vertical list with items 40, 50 and 60 px tall: height becomes 150 and width is
        // the first item's width; an empty adapter leaves both at 0.
        for (int i = 0; i < getItemCount(); i++) {
            measureScrapChild(recycler, i,
                    View.MeasureSpec.makeMeasureSpec(i,
                            View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(i,
                            View.MeasureSpec.UNSPECIFIED),
                    mMeasuredDimension);

            if (getOrientation() == HORIZONTAL) {
                width = width + mMeasuredDimension[0];
                if (i == 0) {
                    height = mMeasuredDimension[1];
                }
            } else {
                height = height + mMeasuredDimension[1];
                if (i == 0) {
                    width = mMeasuredDimension[0];
                }
            }
        }
        switch (widthMode) {
            // EXACTLY falls through into the empty AT_MOST case, so only EXACTLY replaces the
            // summed size; AT_MOST and UNSPECIFIED keep it even when it exceeds the size given.
            case View.MeasureSpec.EXACTLY:
                width = widthSize;
            case View.MeasureSpec.AT_MOST:
        }

        switch (heightMode) {
            case View.MeasureSpec.EXACTLY:
                height = heightSize;
            case View.MeasureSpec.AT_MOST:
        }

        setMeasuredDimension(width, height);
    }

    private void measureScrapChild(RecyclerView.Recycler recycler, int position, int widthSpec,
                                   int heightSpec, int[] measuredDimension) {

        View view = null;
        try {
            view = recycler.getViewForPosition(position);
        } catch (IndexOutOfBoundsException e) {
            // position out of range: leave the previous measurement
        }

        if (view != null) {
            RecyclerView.LayoutParams p = (RecyclerView.LayoutParams) view.getLayoutParams();

            // Padding is subtracted from the parent spec, and a child whose layout width is a
            // fixed size gets exactly that size.
            int childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec,
                    getPaddingLeft() + getPaddingRight(), p.width);
            int childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec,
                    getPaddingTop() + getPaddingBottom(), p.height);
            view.measure(childWidthSpec, childHeightSpec);
            measuredDimension[0] = view.getMeasuredWidth() + p.leftMargin + p.rightMargin;
            measuredDimension[1] = view.getMeasuredHeight() + p.bottomMargin + p.topMargin;
            // Hands the borrowed view back so the real layout pass can reuse it.
            recycler.recycleView(view);
        }

    }
}
