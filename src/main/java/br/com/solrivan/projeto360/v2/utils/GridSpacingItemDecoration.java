/*
 * Spaces the cells of a grid RecyclerView by setting each child's offsets from its adapter
 * position. The column comes from position modulo spanCount, and the left and right shares are
 * split so that every column keeps the same total width.
 */
package br.com.solrivan.projeto360.v2.utils;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;

/**
 * Equal gaps between a grid's columns and rows; with includeEdge, also along its outer edges.
 */
public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

    private int spanCount;
    private int spacing;
    private boolean includeEdge;

    public GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge) {
        this.spanCount = spanCount;
        this.spacing = spacing;
        this.includeEdge = includeEdge;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // Assumes items fill the grid row by row with span size one; position 5 in 2 columns is
        // column 1.
        int column = position % spanCount;

        if (includeEdge) {
            // Example with spanCount 2 and spacing 10: column 0 gets left 10 and right 5, column 1
            // gets left 5 and right 10, so both edges get 10 and the gap between columns is
            // 5+5=10.
            outRect.left = spacing - column * spacing / spanCount;
            outRect.right = (column + 1) * spacing / spanCount;
            outRect.top = position < spanCount ? spacing : 0;
            outRect.bottom = spacing;
        } else {
            // Example with spanCount 2 and spacing 10: column 0 gets left 0 and right 5, column 1
            // gets left 5 and right 0. Only the inner gap remains, and the first row gets no top.
            outRect.left = column * spacing / spanCount;
            outRect.right = spacing - (column + 1) * spacing / spanCount;
            outRect.top = position >= spanCount ? spacing : 0;
        }
    }

    /**
     * Scales by the screen density and rounds, for example 8 dp at density 1.5 gives 12 px.
     */
    public static int dpToPx(int dp, Context context) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }
}
