/*
 * RecyclerView holder that wraps an item view without adding state or behaviour.
 */
package com.pelroria.widget.waterfall.adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class WaterFallViewHolder extends RecyclerView.ViewHolder {
    public WaterFallViewHolder(View itemView) {
        super(itemView);
    }
}
