package com.bradatra.leltekultrasound.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * RecyclerView adapter over a list, every row inflated from one layout. Subclasses fill a row in
 * doOnBindViewHolder. The list is the caller's own: after changing it, the caller calls
 * notifyDataSetChanged.
 */
public abstract class BaseAdapter<T> extends RecyclerView.Adapter<BaseViewHolder> {
    protected Context mContext;
    protected List<T> mData;
    protected int mLayoutId;
    /**
     * Position of the row tapped last, which plays the select animation on its next bind; -1 for
     * none. lastSelected keeps the one before.
     */
    protected int selected = -1;
    protected int lastSelected = -1;

    public BaseAdapter(Context context, List<T> data, int layoutId) {
        mContext = context;
        mData = data;
        mLayoutId = layoutId;
    }

    public abstract void doOnBindViewHolder(BaseViewHolder holder, int position);

    /**
     * Sets the last tapped row, e.g. -1 before a whole-list refresh so that no row animates.
     */
    public void setLastItem(int position) {
        selected = position;
        lastSelected = position;
    }

    @NonNull
    @Override
    public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(mLayoutId, parent, false);
        return new BaseViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull BaseViewHolder holder, int position) {
        doOnBindViewHolder(holder, position);
    }

    @Override
    public int getItemCount() {
        return mData == null ? 0 : mData.size();
    }
}
