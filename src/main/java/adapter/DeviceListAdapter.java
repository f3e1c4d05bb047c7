/*
 * Binds a list of BleDevice objects to list rows, inflating a row only when no recycled view is
 * offered and otherwise refilling the recycled one. The adapter holds the caller's list reference
 * rather than a copy, and updateData swaps that reference. getView strips NUL characters and
 * whitespace from the name. It then sets the state text and one of two colours from whether
 * getFirstOutline() is non-zero.
 */
package adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.syveria.bluclock.R;

import java.util.ArrayList;

import bluetooth.protocol.BleDevice;

/**
 * Paired clocks on the device tab: name and online/offline state (getFirstOutline() == 0 is offline).
 */
public class DeviceListAdapter extends BaseAdapter {
    protected final LayoutInflater inflater;
    /**
     * May be null, and getCount then reports 0 rows.
     */
    protected ArrayList<BleDevice> devices;

    public DeviceListAdapter(Context context, ArrayList<BleDevice> devices) {
        this.inflater = LayoutInflater.from(context);
        this.devices = devices;
    }

    /**
     * Replaces the whole list rather than merging into it, and notifyDataSetChanged makes the
     * attached view ask again for counts and rows.
     */
    public void updateData(ArrayList<BleDevice> devices) {
        this.devices = devices;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return devices == null ? 0 : devices.size();
    }

    @Override
    public Object getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids shift whenever updateData reorders the list.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = inflater.inflate(R.layout.item_device_dv, parent, false);
        }
        BleDevice device = devices.get(position);
        TextView name = view.findViewById(R.id.tv_name_item_device);
        TextView state = view.findViewById(R.id.tv_state_item_device);
        // The clock sends its name NUL-padded to 10 bytes.
        name.setText(device.getName() == null ? "" : device.getName().replace("\0", "").trim());
        // Any non-zero value counts as online, for example 1 or 2; only 0 shows the offline text
        // and colour.
        boolean online = device.getFirstOutline() != 0;
        state.setText(online ? R.string.dv_online : R.string.dv_offline);
        state.setTextColor(online ? Color.parseColor("#B9F6CA") : Color.parseColor("#263238"));
        return view;
    }
}
