/*
 * Shows a fixed array of strings as a simple list, one TextView per row from the item_more layout.
 * Rows are recycled through a holder kept in the view's tag, and each row's position serves as its
 * id.
 */
package ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.syveria.bluclock.R;

public class MoreListAdapter extends BaseAdapter {
    private String[] items;
    private LayoutInflater mInflater;

    private class ItemViewHolder {
        TextView label;
    }

    public MoreListAdapter(Context context, String[] items) {
        this.items = items;
        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override // android.widget.Adapter
    public int getCount() {
        return this.items.length;
    }

    @Override // android.widget.Adapter
    public Object getItem(int position) {
        return this.items[position];
    }

    @Override // android.widget.Adapter
    public long getItemId(int position) {
        return position;
    }

    @Override // android.widget.Adapter
    public View getView(int position, View view, ViewGroup parent) {
        // A fresh holder is made on every call, but for a recycled view it is replaced by the one
        // in the tag, so only a newly inflated row uses it.
        ItemViewHolder itemViewHolder = new ItemViewHolder();
        if (view == null) {
            View inflate = this.mInflater.inflate(R.layout.item_more, null);
            itemViewHolder.label = (TextView) inflate.findViewById(R.id.tv_item_more);
            inflate.setTag(itemViewHolder);
            view = inflate;
        } else {
            itemViewHolder = (ItemViewHolder) view.getTag();
        }
        itemViewHolder.label.setText(this.items[position]);
        return view;
    }
}
