package com.talvatix.mnewsapp.data;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.support.v7.widget.RecyclerView;

/**
 * RecyclerView adapter over a Cursor: one item per row, item ids from the "_id" column. The cursor
 * is moved to the position before the subclass binds it (a subclass may add items of its own).
 * Without a valid cursor the list is empty.
 */
public abstract class CursorRecyclerViewAdapter<VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<VH> {

    private Cursor mCursor;
    private boolean mDataValid;
    private int mRowIdColumn;
    private final DataSetObserver mDataSetObserver = new NotifyingDataSetObserver();

    public CursorRecyclerViewAdapter(Context context, Cursor cursor) {
        // Set before any observer registers; RecyclerView refuses the change afterwards.
        setHasStableIds(true);
        swapCursor(cursor);
    }

    public abstract void onBindViewHolder(VH viewHolder, Cursor cursor, int position);

    public Cursor getCursor() {
        return mCursor;
    }

    @Override
    public int getItemCount() {
        // An invalidated cursor shows an empty list until onChanged fires or a new cursor arrives.
        return (mDataValid && mCursor != null) ? mCursor.getCount() : 0;
    }

    @Override
    public long getItemId(int position) {
        // Returns NO_ID for a row that cannot be reached, so a stale position never gets a row's
        // id.
        if (mDataValid && mCursor != null && mCursor.moveToPosition(position)) {
            return mCursor.getLong(mRowIdColumn);
        }
        return RecyclerView.NO_ID;
    }

    @Override
    public void onBindViewHolder(VH viewHolder, int position) {
        if (!mDataValid) {
            throw new IllegalStateException("Binding position " + position + " without a valid cursor");
        }
        // A subclass that shows more items than rows (ad cards) moves the cursor to the row itself.
        mCursor.moveToPosition(position);
        onBindViewHolder(viewHolder, mCursor, position);
    }

    /**
     * Puts a new cursor in place and returns the old one, not closed (the loader owns it), or null
     * when the same cursor is passed again.
     */
    public Cursor swapCursor(Cursor newCursor) {
        // Passing the same cursor neither registers the observer again nor refreshes the list.
        if (newCursor == mCursor) {
            return null;
        }
        Cursor oldCursor = mCursor;
        if (oldCursor != null) {
            oldCursor.unregisterDataSetObserver(mDataSetObserver);
        }
        mCursor = newCursor;
        if (mCursor != null) {
            mCursor.registerDataSetObserver(mDataSetObserver);
            // A cursor without an "_id" column throws IllegalArgumentException here.
            mRowIdColumn = mCursor.getColumnIndexOrThrow("_id");
            mDataValid = true;
        } else {
            mRowIdColumn = -1;
            mDataValid = false;
        }
        notifyDataSetChanged();
        return oldCursor;
    }

    private class NotifyingDataSetObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            // The cursor's data became usable again, for example after a requery.
            mDataValid = true;
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            mDataValid = false;
            notifyDataSetChanged();
        }
    }
}
