package com.fenrilix.clouddrive.ui;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;

public abstract class RecyclerCursorAdapter<VH extends RecyclerView.ViewHolder>
	extends RecyclerView.Adapter<VH>
{
	protected Cursor cursor;
 
	public RecyclerCursorAdapter() { }
 
	/**
	 * The replaced cursor is closed here; use the returned value of swapCursor instead to keep it
	 * open.
	 */
	public void changeCursor(Cursor cursor) {
		Cursor old = swapCursor(cursor);
		if (old != null) {
			old.close();
		}
	}
 
	private Cursor swapCursor(Cursor cursor) {
		// Passing the current cursor again is a no-op, so it is not closed while in use.
		if (this.cursor == cursor) {
			return null;
		}
		Cursor oldCursor = this.cursor;
		this.cursor = cursor;
		// A null cursor empties the list, so any subclass reading cursor must handle null.
		this.notifyDataSetChanged();
		return oldCursor;
	}
}
