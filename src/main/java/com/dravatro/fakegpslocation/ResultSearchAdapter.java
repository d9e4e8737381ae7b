/*
 * Shows the addresses a search returned, one platform text row each, and on a tap passes the
 * chosen Address to a listener. It reuses ItemListAdapter.ViewHolder instead of declaring its own.
 */
package com.dravatro.fakegpslocation;

import android.content.Context;
import android.location.Address;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

/**
 * Lists the addresses an address search found. A tap hands the address to the listener.
 */
public class ResultSearchAdapter extends RecyclerView.Adapter<ItemListAdapter.ViewHolder> {

    public interface OnClickItemListener {
        void onClick(Address address);
    }

    private final Context mContext;
    private final List<Address> mAddresses;
    private final OnClickItemListener mListener;

    public ResultSearchAdapter(Context context, List<Address> addresses, OnClickItemListener listener) {
        mContext = context;
        mAddresses = addresses;
        mListener = listener;
    }

    @Override
    public ItemListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_1, parent, false);
        // The holder's TextView is the layout's text1.
        return new ItemListAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ItemListAdapter.ViewHolder holder, int position) {
        final Address address = mAddresses.get(position);
        // Only the first address line is shown; getAddressLine returns null when the address has
        // no lines, which leaves the row blank.
        holder.tvName.setText(address.getAddressLine(0));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onClick(address);
            }
        });
    }

    @Override
    public int getItemCount() {
        // Unlike ItemListAdapter, this has no null check, so the list passed in must not be null.
        return mAddresses.size();
    }
}
