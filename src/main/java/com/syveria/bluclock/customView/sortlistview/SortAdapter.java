package com.syveria.bluclock.customView.sortlistview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.syveria.bluclock.R;

import java.util.List;

/**
 * List adapter for the sorted rows; the first row of each section shows the section letter.
 */
public class SortAdapter extends BaseAdapter {

    private List<SortModel> list;
    private final Context context;

    public SortAdapter(Context context, List<SortModel> list) {
        this.context = context;
        this.list = list;
    }

    /** Replaces the rows, e.g. with the filtered list. */
    public void updateList(List<SortModel> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /** Section of a row: the char code of its letter. */
    public int getSectionForPosition(int position) {
        // The section is the char code of the letter's first character, so a row needs a non-empty
        // letter.
        return list.get(position).getSortLetter().charAt(0);
    }

    /** First row whose letter is the given char, or -1. */
    public int getPositionForSection(int section) {
        // A linear scan from the top, so every getView costs one pass over the rows.
        for (int i = 0; i < getCount(); i++) {
            if (list.get(i).getSortLetter().toUpperCase().charAt(0) == section) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_select_tz, parent, false);
        }
        TextView letter = convertView.findViewById(R.id.tv_letter_item_tz);
        TextView name = convertView.findViewById(R.id.tv_name_item_tz);
        SortModel model = list.get(position);
        // The heading shows only on the first row with that letter, so a section's rows must sit
        // together, as PinyinComparator orders them.
        if (position == getPositionForSection(getSectionForPosition(position))) {
            letter.setVisibility(View.VISIBLE);
            letter.setText(model.getSortLetter());
        } else {
            // Set in both branches because a recycled convertView keeps the visibility of the row
            // it showed before.
            letter.setVisibility(View.GONE);
        }
        name.setText(model.getName());
        return convertView;
    }
}
