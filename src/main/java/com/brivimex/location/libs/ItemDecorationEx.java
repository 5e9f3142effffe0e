/*
 * Gives every RecyclerView item the same fixed pixel insets on all four sides, using values fixed
 * at construction.
 */
package com.brivimex.location.libs;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class ItemDecorationEx extends RecyclerView.ItemDecoration {
    private int top;
    private int right;
    private int bottom;
    private int left;

    /**
     * Arguments run top, right, bottom, left, not the left, top, right, bottom order of Rect.
     */
    public ItemDecorationEx(int top,int right,int bottom,int left) {
        this.top=top;
        this.right=right;
        this.bottom=bottom;
        this.left=left;
    }



    @Override
    @Deprecated
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // All four sides are overwritten right after this call, so whatever the superclass puts in
        // outRect is replaced.
        super.getItemOffsets(outRect, view, parent, state);
        outRect.top = top;
        outRect.right = right;
        outRect.bottom = bottom;
        outRect.left=left;

    }

}
