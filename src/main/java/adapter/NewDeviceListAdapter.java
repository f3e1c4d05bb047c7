package adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syveria.bluclock.R;

import java.util.ArrayList;

import bluetooth.protocol.BleDevice;

/**
 * Clocks found by the scan that are not paired yet (PairingActivity): name and MAC.
 */
public class NewDeviceListAdapter extends DeviceListAdapter {

    public NewDeviceListAdapter(Context context, ArrayList<BleDevice> devices) {
        super(context, devices);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Inflates its own row layout, so views recycled by this adapter always carry the
        // new-device field ids.
        if (view == null) {
            view = inflater.inflate(R.layout.item_new_device_dv, parent, false);
        }
        BleDevice device = devices.get(position);
        TextView name = view.findViewById(R.id.tv_name_item_new_device);
        TextView mac = view.findViewById(R.id.tv_mac_item_new_device);
        // The clock sends its name NUL-padded to 10 bytes.
        name.setText(device.getName() == null ? "" : device.getName().replace("\0", "").trim());
        // The MAC is shown as given; only the name gets its NUL padding stripped.
        mac.setText(device.getMac());
        return view;
    }
}
