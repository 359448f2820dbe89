package com.fenrilix.clouddrive.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds the table and WHERE clause of one provider call; every where() adds a clause in
 * parentheses, joined with AND, and its arguments in the same order.
 */
public class SelectionBuilder {
    private String table;
    private final StringBuilder selection = new StringBuilder();
    private final List<String> selectionArgs = new ArrayList<>();

    public SelectionBuilder table(String table) {
        this.table = table;
        return this;
    }

    /**
     * An empty selection adds nothing.
     */
    public SelectionBuilder where(String selection, String... selectionArgs) {
        if (TextUtils.isEmpty(selection)) {
            return this;
        }
        if (this.selection.length() > 0) {
            this.selection.append(" AND ");
        }
        this.selection.append('(').append(selection).append(')');
        if (selectionArgs != null) {
            this.selectionArgs.addAll(Arrays.asList(selectionArgs));
        }
        return this;
    }

    private String getSelection() {
        return selection.toString();
    }

    private String[] getSelectionArgs() {
        return selectionArgs.toArray(new String[selectionArgs.size()]);
    }

    private void checkTable() {
        if (table == null) {
            throw new IllegalStateException("Table not specified");
        }
    }

    public Cursor query(SQLiteDatabase db, String[] columns, String orderBy) {
        checkTable();
        return db.query(table, columns, getSelection(), getSelectionArgs(), null, null, orderBy);
    }

    public int update(SQLiteDatabase db, ContentValues values) {
        checkTable();
        return db.update(table, values, getSelection(), getSelectionArgs());
    }

    public int updateWithOnConflictStrategy(SQLiteDatabase db, ContentValues values, int conflictAlgorithm) {
        checkTable();
        return db.updateWithOnConflict(table, values, getSelection(), getSelectionArgs(), conflictAlgorithm);
    }

    public int delete(SQLiteDatabase db) {
        checkTable();
        return db.delete(table, getSelection(), getSelectionArgs());
    }
}
