package com.b2.livewants.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Container for a list of items with base functionality to add / remove / refresh the list of items shown
 * in some view.
 */
public abstract class AbstractBaseAdapter<T> extends BaseAdapter {
    /**
     * The list is held by reference, not copied, so changes made through this adapter also show up
     * in the caller's list and the other way round. Null stands for an empty list.
     */
    private List<T> mItems;
    private LayoutInflater mInflater;
    private int mLayoutResourceId;
    private boolean mNotifyOnChange = true;
    private Context mCtx;

    public AbstractBaseAdapter(Context ctx, int layoutResourceId, List<T> items) {
        mCtx = ctx;
        mInflater = LayoutInflater.from(ctx);
        mLayoutResourceId = layoutResourceId;
        // A null list is allowed here; getCount() then reports 0 and addList() creates a new list
        // on first use.
        mItems = items;
    }

    public AbstractBaseAdapter(Context ctx, int layoutResourceId) {
        this(ctx, layoutResourceId, null);
    }

    public void setNotifyOnChange(boolean notify) {
        mNotifyOnChange = notify;
    }

    private void onDataChange() {
        if (mNotifyOnChange) {
            notifyDataSetChanged();
        }
    }

    /**
     * Set the list to be shown by this adapter.
     * Calls notifyDataSetChanged() if notifyOnChange is true or is not explicitly set.
     *
     * @param l new list
     */
    public void setList(List<T> l) {
        // The list passed in is stored by reference, so later add and remove calls modify the
        // caller's list.
        mItems = l;
        onDataChange();
    }

    /**
     * Add all items of l to the list.
     * Calls notifyDataSetChanged() if notifyOnChange is true or is not explicitly set.
     *
     * @param l list of items to add
     */
    public void addList(List<T> l) {
        if (mItems == null) {
            // After clear() or the two-argument constructor the list is null, so one is created
            // here before items are added.
            mItems = new ArrayList<T>();
        }
        // A null argument makes addAll throw, even when the current list is empty.
        mItems.addAll(l);
        onDataChange();
    }

    /**
     * Clear the list of shown elements.
     * Calls notifyDataSetChanged() if notifyOnChange is true or is not explicitly set.
     */
    public void clear() {
        // Drops the reference instead of emptying the list, so the caller's list keeps its items.
        mItems = null;
        onDataChange();
    }

    /**
     * Remove the element at position pos.
     * Calls notifyDataSetChanged() if notifyOnChange is true or is not explicitly set.
     *
     * @param pos position of element to remove
     */
    public void remove(int pos) {
        // Indices out of range and a null list are ignored without any notification.
        if (mItems != null && pos >= 0 && pos < mItems.size()) {
            mItems.remove(pos);
            onDataChange();
        }
    }

    /**
     * Remove item from list shown by this adapter.
     * Calls notifyDataSetChanged() if notifyOnChange is true or is not explicitly set.
     *
     * @param item list item to remove
     */
    public void remove(T item) {
        if (mItems != null) {
            mItems.remove(item);
            onDataChange();
        }
    }

    /**
     * Remove list of items from the list shown by this adapter.
     * Calls notifyDataSetChanged() if notifyOnChange is true or is not explicitly set.
     *
     * @param l list of items to remove
     */
    public void remove(List<T> l) {
        if (mItems != null) {
            mItems.removeAll(l);
            onDataChange();
        }
    }

    public Context getContext() {
        return mCtx;
    }

    @Override
    public int getCount() {
        return mItems != null ? mItems.size() : 0;
    }

    @Override
    public T getItem(int position) {
        // This throws when the list is null, so it may only be called with position < getCount().
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so callers cannot use item ids to tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            // Views are inflated without being attached so that the parent's layout params apply.
            // Recycled views are passed to bindViewData() as they are.
            v = mInflater.inflate(mLayoutResourceId, parent, false);
        }

        return bindViewData(v, getItem(position));
    }

    /**
     * Implement this method to initialize all view with data from the element T item.
     *
     * @param convertView view to re-use
     * @param item        element holding the data to be shown by view
     * @return view that shows the data of item.
     */
    protected abstract View bindViewData(View convertView, T item);
}
