/* Stand-in for the Android support library (not served by any reachable registry): only the members this app and its libraries call. */
package android.support.v7.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A list view over an Adapter: at each layout after a data change it binds one holder per item
 * (reusing recyclable holders of the same view type) and lets its LayoutManager place them.
 */
public class RecyclerView extends ViewGroup {
    static final int NO_POSITION = -1;

    final List<ViewHolder> holders = new ArrayList<>();
    private final List<ItemDecoration> decorations = new ArrayList<>();
    private final State state = new State();
    private Adapter adapter;
    private LayoutManager layout;
    private boolean dataChanged;
    private final AdapterDataObserver observer = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            // Until the next layout the holders show old data and have no adapter position.
            for (ViewHolder holder : holders) {
                holder.adapterPosition = NO_POSITION;
            }
            dataChanged = true;
            requestLayout();
        }
    };

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterAdapterDataObserver(observer);
        }
        // Holders of another adapter are never reused.
        holders.clear();
        removeAllViews();
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerAdapterDataObserver(observer);
        }
        observer.onChanged();
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void setLayoutManager(LayoutManager layout) {
        this.layout = layout;
        layout.recyclerView = this;
        requestLayout();
    }

    public LayoutManager getLayoutManager() {
        return layout;
    }

    public void addItemDecoration(ItemDecoration decoration) {
        decorations.add(decoration);
        requestLayout();
    }

    /** Nothing to gain here: every layout measures the items afresh. */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    /**
     * Besides layout clamping, this is the only way the list moves in this stub, which handles no
     * touch, whereas the support library's RecyclerView also scrolls when dragged or flung.
     */
    public void scrollToPosition(int position) {
        if (layout != null) {
            layout.scrollTo(position, 0);
        }
    }

    public int getChildAdapterPosition(View child) {
        for (ViewHolder holder : holders) {
            if (holder.itemView == child) {
                return holder.adapterPosition;
            }
        }
        return NO_POSITION;
    }

    /** Sums the offsets every decoration asks for around the child. */
    void getDecorationInsets(View child, Rect out) {
        Rect one = new Rect();
        out.setEmpty();
        for (ItemDecoration decoration : decorations) {
            one.setEmpty();
            decoration.getItemOffsets(one, child, this, state);
            out.left += one.left;
            out.top += one.top;
            out.right += one.right;
            out.bottom += one.bottom;
        }
    }

    /**
     * Each item gets a holder and a bind on every data change, unlike the support library, which
     * creates and binds holders only for items coming into view and keeps spares in a pool that
     * can outlive the adapter.
     */
    private void bindItems() {
        dataChanged = false;
        Map<Integer, ArrayDeque<ViewHolder>> free = new HashMap<>();
        for (ViewHolder holder : holders) {
            holder.layoutPosition = NO_POSITION;
            if (holder.recyclable) {
                free.computeIfAbsent(holder.viewType, type -> new ArrayDeque<>()).add(holder);
            }
        }
        holders.clear();
        removeAllViewsInLayout();
        int count = adapter == null ? 0 : adapter.getItemCount();
        for (int position = 0; position < count; position++) {
            int type = adapter.getItemViewType(position);
            ArrayDeque<ViewHolder> ofType = free.get(type);
            ViewHolder holder = ofType == null || ofType.isEmpty()
                    ? adapter.onCreateViewHolder(this, type) : ofType.poll();
            holder.viewType = type;
            holder.adapterPosition = holder.layoutPosition = position;
            adapter.onBindViewHolder(holder, position);
            holders.add(holder);
            LayoutParams params = holder.itemView.getLayoutParams();
            addViewInLayout(holder.itemView, -1, params != null ? params : generateDefaultLayoutParams(), true);
        }
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        if (layout == null) {
            super.onMeasure(widthSpec, heightSpec);
            return;
        }
        if (dataChanged) {
            bindItems();
        }
        int[] size = layout.measure(widthSpec, heightSpec);
        setMeasuredDimension(resolveSize(size[0], widthSpec), resolveSize(size[1], heightSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (layout != null) {
            layout.layout(r - l, b - t);
        }
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        private final List<AdapterDataObserver> observers = new ArrayList<>();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public long getItemId(int position) {
            return -1;
        }

        public final void notifyDataSetChanged() {
            for (AdapterDataObserver observer : new ArrayList<>(observers)) {
                observer.onChanged();
            }
        }

        public void registerAdapterDataObserver(AdapterDataObserver observer) {
            observers.add(observer);
        }

        public void unregisterAdapterDataObserver(AdapterDataObserver observer) {
            observers.remove(observer);
        }
    }

    public abstract static class AdapterDataObserver {
        public void onChanged() {
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int viewType;
        int adapterPosition = NO_POSITION;
        int layoutPosition = NO_POSITION;
        boolean recyclable = true;
        /** Where the layout manager put the item, without the list's padding and scroll. */
        final Rect bounds = new Rect();

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        public final int getAdapterPosition() {
            return adapterPosition;
        }

        public final int getLayoutPosition() {
            return layoutPosition;
        }

        /**
         * A plain flag here, whereas the support library counts the calls, so there two calls with
         * false need two calls with true before the holder can be recycled again.
         */
        public final void setIsRecyclable(boolean recyclable) {
            this.recyclable = recyclable;
        }
    }

    /**
     * Places the holders' item views. Scrolling keeps the item at anchor at anchorOffset pixels
     * from the start.
     */
    public abstract static class LayoutManager {
        RecyclerView recyclerView;
        int anchor;
        int anchorOffset;

        /** Measures the item views and sets their bounds; returns the size they need. */
        abstract int[] measure(int widthSpec, int heightSpec);

        abstract void layout(int width, int height);

        void scrollTo(int position, int offset) {
            anchor = position;
            anchorOffset = offset;
            if (recyclerView != null) {
                recyclerView.requestLayout();
            }
        }
    }

    public abstract static class ItemDecoration {
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
            outRect.set(0, 0, 0, 0);
        }
    }

    public static class State {
    }
}
