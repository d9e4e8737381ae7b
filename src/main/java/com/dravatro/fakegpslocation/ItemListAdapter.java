/*
 * Shows a list of saved places by name in a RecyclerView, one platform text row each, and on a tap
 * passes that row's ItemInfo to a listener. ResultSearchAdapter reuses its ViewHolder.
 */
package com.dravatro.fakegpslocation;

import android.app.Dialog;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dravatro.fakegpslocation.data.ItemInfo;

import java.util.List;

/**
 * Lists saved favorites or history rows by name. A tap hands the row to the listener.
 */
public class ItemListAdapter extends RecyclerView.Adapter<ItemListAdapter.ViewHolder> {

    public interface OnClickItemListener {
        void onClick(ItemInfo info);
    }

    private final Context mContext;
    private final List<ItemInfo> mData;
    private final OnClickItemListener mListener;

    /**
     * The dialog that shows the list is handed in by MainActivity; the listener closes it.
     */
    public ItemListAdapter(Context context, Dialog dialog, List<ItemInfo> data, OnClickItemListener listener) {
        mContext = context;
        mData = data;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The platform layout has a single TextView with the id text1, which ViewHolder looks up.
        View view = LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_1, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final ItemInfo info = mData.get(position);
        holder.tvName.setText(info.mName);
        // A fresh listener is set on each bind, so a recycled row always reports the item it now
        // shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onClick(info);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list shows as an empty one.
        return mData == null ? 0 : mData.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView tvName;

        ViewHolder(View itemView) {
            super(itemView);
            // Found once per holder, so binding only sets text.
            tvName = itemView.findViewById(android.R.id.text1);
        }
    }
}
