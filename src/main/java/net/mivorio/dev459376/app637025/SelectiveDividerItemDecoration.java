/*
 * Draws divider lines between chosen rows of a RecyclerView laid out vertically or horizontally by
 * a LinearLayoutManager, and adds spacing at the leading and trailing ends of the list.
 * getItemOffsets reserves room for each divider plus the padding before it. onDraw paints the line
 * inside that room. Both consult shouldDrawDivider: a row whose view holder implements Selectable
 * decides for itself, and other rows use showDefault.
 */
package net.mivorio.dev459376.app637025;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Implemented by view holders, not adapters, because shouldDrawDivider tests the holder of
     * each child view.
     */
    public interface Selectable
    {
        /*
         * Defines whether a row gets a divider drawn above it in a
         * SelectiveDividerItemDecoration.
         */
        boolean isDividerEnabled();
    }

    /**
     * Taken from the theme's listDivider attribute. Its intrinsic height (vertical) or width
     * (horizontal) is the thickness used for both offsets and drawing.
     */
    private Drawable divider;

    /*
     * True when a divider should be drawn when the adapter returns a row
     * that is not an instance of Selectable
     */
    private boolean showDefault;

    /*
     * Amount of padding to add before a divider
     */
    private int dividerPadding;

    /*
     * Amount of space between the edges and the content
     */
    private int edgeSpacing;

    private int orientation;

    /*
     * When true, the leading edge spacing goes to the item at position 1 instead of 0
     */
    private boolean hasLeadingDivider;

    /**
     * Sets both dividerPadding and edgeSpacing to the material_padding dimension in pixels, and
     * throws IllegalArgumentException for any orientation other than VERTICAL or HORIZONTAL.
     */
    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation)
    {
        final TypedArray a = context
                .obtainStyledAttributes(attrs, new int[] {android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();

        if (orientation != LinearLayoutManager.VERTICAL && orientation != LinearLayoutManager.HORIZONTAL) {
            throw new IllegalArgumentException("invalid orientation");
        }

        this.orientation = orientation;
        hasLeadingDivider = true;

        dividerPadding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);

        edgeSpacing = dividerPadding;
    }

    private boolean shouldDrawDivider(View v, RecyclerView parent)
    {
        RecyclerView.ViewHolder vh = parent.getChildViewHolder(v);
        if (vh instanceof Selectable) {
            return ((Selectable) vh).isDividerEnabled();
        } else {
            return showDefault;
        }
    }

    /**
     * Example, vertical, hasLeadingDivider true, padding and edge spacing 16, a 2px divider, more
     * than two rows. Position 1 with a divider gets top 16 + 16 + 2 = 34. The last position with a
     * divider gets top 16 + 2 = 18 and bottom 16. Position 0 gets all zeros.
     */
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
    {
        int index = parent.getChildLayoutPosition(view);
        int itemCount = parent.getAdapter().getItemCount();
        int topSpacing = 0;
        int bottomSpacing = 0;

        // Because of the else, a row that is both the leading one and the last one, such as
        // position 1 of two rows, gets only the leading spacing.
        if (index == (hasLeadingDivider ? 1 : 0)) {
            topSpacing = edgeSpacing;
        } else if (index == parent.getAdapter().getItemCount() - 1) {
            bottomSpacing = edgeSpacing;
        }

        // Position 0 never reserves divider space, since no row comes before it.
        if (index > 0 && shouldDrawDivider(view, parent)) {
            // add divider
            int adjustedTopSpacing = dividerPadding + topSpacing;
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                outRect.set(0, adjustedTopSpacing + divider.getIntrinsicHeight(), 0, bottomSpacing);
            } else {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(adjustedTopSpacing + divider.getIntrinsicWidth(), 0, bottomSpacing, 0);
            }
        } else {
            // no divider
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, topSpacing, 0, bottomSpacing);
            } else {
                outRect.set(topSpacing, 0, bottomSpacing, 0);
            }
        }
    }

    /**
     * Walks the visible children from the second one on, skipping the first whatever its adapter
     * position. Each line spans the RecyclerView's width or height minus its padding.
     */
    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state)
    {
        if (orientation == LinearLayoutManager.VERTICAL) {
            int left = parent.getPaddingLeft();
            int right = (parent.getWidth() - parent.getPaddingRight());
            int childCount = parent.getChildCount();

            int dividerHeight = divider.getIntrinsicHeight();

            for (int i = 1; i < childCount; i++) {
                View child = parent.getChildAt(i);
                if (shouldDrawDivider(child, parent)) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // Adding 0.5 before the int cast rounds the translation, so dividers follow
                    // animating rows; a translation of 2.6 becomes 3.
                    float translation = child.getTranslationY() + 0.5f;
                    // Places the divider just above the row's margin box, at the end of the space
                    // reserved by getItemOffsets, after the padding that goes before it.
                    final int top = child.getTop() - params.topMargin - dividerHeight + (int) translation;
                    divider.setBounds(left, top, right, top + dividerHeight);
                    divider.draw(canvas);
                }
            }
        } else {
            int top = parent.getPaddingTop();
            int bottom = parent.getHeight() - parent.getPaddingBottom();
            int childCount = parent.getChildCount();

            int dividerWidth = divider.getIntrinsicWidth();

            for (int i = 1; i < childCount; i++) {
                View child = parent.getChildAt(i);
                if (shouldDrawDivider(child, parent)) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    float translation = child.getTranslationX() + 0.5f;
                    // Mirrors the vertical case: the line ends at the left edge of the row's
                    // margin box.
                    final int left = child.getLeft() - params.leftMargin - dividerWidth + (int) translation;
                    divider.setBounds(left, top, left + dividerWidth, bottom);
                    divider.draw(canvas);
                }
            }
        }
    }
}
