/*
 * Base for RecyclerView adapters that share one row-click callback; subclasses pass clicks to
 * dispatchItemClick.
 */
package com.torneren.V3.social.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class ItemClickAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    /**
     * One listener at a time; setting another replaces it.
     */
    OnItemClickListener itemClickListener = null;

    public void setOnItemClickListener(final OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * Does nothing while no listener is set.
     */
    protected void dispatchItemClick(View view, int position) {
        if (itemClickListener != null) itemClickListener.onItemClick(view, position);
    }
}
