package com.fenrilix.clouddrive.ui.folders;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * A RecyclerView that gives its place to an empty view while its adapter has no items. Without
 * an empty view it always shows.
 */
public class EmptyRecyclerView extends RecyclerView {
    private View emptyView;

    // Every adapter change re-checks whether the list is empty.
    private final AdapterDataObserver emptyObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            checkIfEmpty();
        }
    };

    public EmptyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmptyRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        Adapter oldAdapter = getAdapter();
        if (oldAdapter != null) {
            oldAdapter.unregisterAdapterDataObserver(emptyObserver);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(emptyObserver);
        }
        checkIfEmpty();
    }

    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
        checkIfEmpty();
    }

    private void checkIfEmpty() {
        if (emptyView == null) {
            return;
        }
        boolean empty = getAdapter() == null || getAdapter().getItemCount() == 0;
        emptyView.setVisibility(empty ? VISIBLE : GONE);
        setVisibility(empty ? GONE : VISIBLE);
    }
}
