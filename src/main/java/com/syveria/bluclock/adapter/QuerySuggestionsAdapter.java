/*
 * Shows one line of text per cursor row: newView inflates the platform simple_list_item_1 layout,
 * and bindView fills it from the row's SUGGEST_COLUMN_TEXT_1 column.
 */
package com.syveria.bluclock.adapter;

import android.app.SearchManager;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

public class QuerySuggestionsAdapter extends CursorAdapter {
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ((TextView) view).setText(cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
    }

    /**
     * Starts without a context or cursor, so the list shows no rows until a cursor is swapped in.
     */
    protected QuerySuggestionsAdapter() {
        super(null, null);
    }
}
