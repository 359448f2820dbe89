/* Stand-in for the Android support library (not served by any reachable registry): only the members this app and its libraries call. */
package android.support.v7.widget;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;

/**
 * Lays the items out one after another along its orientation, in lines of getSpanCount() cells
 * (one for a plain list) that span the list across.
 */
public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    private final boolean vertical;
    /** Length of all items along the orientation. */
    private int total;

    public LinearLayoutManager(Context context) {
        this(context, VERTICAL, false);
    }

    /** The app never asks for a reversed layout. */
    public LinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        // The reverseLayout argument is ignored here, while the support library with true lays the
        // items out from the end of the list toward its start.
        vertical = orientation == VERTICAL;
    }

    public void scrollToPositionWithOffset(int position, int offset) {
        scrollTo(position, offset);
    }

    int getSpanCount() {
        return 1;
    }

    int getSpanSize(int position) {
        return 1;
    }

    @Override
    int[] measure(int widthSpec, int heightSpec) {
        RecyclerView list = recyclerView;
        int crossSpec = vertical ? widthSpec : heightSpec;
        int crossPadding = vertical ? list.getPaddingLeft() + list.getPaddingRight()
                : list.getPaddingTop() + list.getPaddingBottom();
        int spans = getSpanCount();
        int cell = (MeasureSpec.getSize(crossSpec) - crossPadding) / spans;
        int unbounded = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        Rect insets = new Rect();
        int lineStart = 0, lineSize = 0, used = spans, cross = 0;
        // Every item is measured and given bounds on each pass, whereas the support library
        // measures and places only the items that fill the viewport, plus the few it keeps ready
        // for scrolling.
        for (RecyclerView.ViewHolder holder : list.holders) {
            int span = getSpanSize(holder.layoutPosition);
            if (used + span > spans) {
                lineStart += lineSize;
                lineSize = 0;
                used = 0;
            }
            View child = holder.itemView;
            list.getDecorationInsets(child, insets);
            ViewGroup.LayoutParams params = child.getLayoutParams();
            if (params instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) params;
                insets.left += margins.leftMargin;
                insets.top += margins.topMargin;
                insets.right += margins.rightMargin;
                insets.bottom += margins.bottomMargin;
            }
            int cellSpec = MeasureSpec.makeMeasureSpec(cell * span, MeasureSpec.getMode(crossSpec));
            int h = insets.left + insets.right, v = insets.top + insets.bottom;
            child.measure(ViewGroup.getChildMeasureSpec(vertical ? cellSpec : unbounded, h, params.width),
                    ViewGroup.getChildMeasureSpec(vertical ? unbounded : cellSpec, v, params.height));
            int width = child.getMeasuredWidth(), height = child.getMeasuredHeight();
            int crossStart = used * cell;
            int left = (vertical ? crossStart : lineStart) + insets.left;
            int top = (vertical ? lineStart : crossStart) + insets.top;
            holder.bounds.set(left, top, left + width, top + height);
            lineSize = Math.max(lineSize, vertical ? height + v : width + h);
            cross = Math.max(cross, crossStart + (vertical ? width + h : height + v));
            used += span;
        }
        total = lineStart + lineSize;
        int paddingW = list.getPaddingLeft() + list.getPaddingRight();
        int paddingH = list.getPaddingTop() + list.getPaddingBottom();
        return vertical ? new int[]{cross + paddingW, total + paddingH} : new int[]{total + paddingW, cross + paddingH};
    }

    @Override
    void layout(int width, int height) {
        RecyclerView list = recyclerView;
        int viewport = vertical ? height - list.getPaddingTop() - list.getPaddingBottom()
                : width - list.getPaddingLeft() - list.getPaddingRight();
        int shift = 0;
        if (anchor < list.holders.size()) {
            Rect bounds = list.holders.get(anchor).bounds;
            shift = anchorOffset - (vertical ? bounds.top : bounds.left);
        }
        // No scrolling before the first item or past the last one.
        shift = Math.max(Math.min(shift, 0), Math.min(0, viewport - total));
        int dx = list.getPaddingLeft() + (vertical ? 0 : shift);
        int dy = list.getPaddingTop() + (vertical ? shift : 0);
        for (RecyclerView.ViewHolder holder : list.holders) {
            Rect b = holder.bounds;
            holder.itemView.layout(b.left + dx, b.top + dy, b.right + dx, b.bottom + dy);
        }
    }
}
