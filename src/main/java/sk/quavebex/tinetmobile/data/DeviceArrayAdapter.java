/*
 * Lists devices, one row per Device from item_device showing its alias and OS. A recycled row view
 * is reused when the list passes one, and both texts are rewritten for every position so no stale
 * values remain.
 */
package sk.quavebex.tinetmobile.data;

import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import sk.quavebex.tinetmobile.MainActivity;
import sk.quavebex.tinetmobile.R;

/**
 * Devices the current content can be switched to, one row per device with its alias and system.
 */
public class DeviceArrayAdapter extends ArrayAdapter<Device> {

    public DeviceArrayAdapter(MainActivity activity, ArrayList<Device> devices) {
        // The adapter keeps this list, so later changes to it appear after notifyDataSetChanged.
        super(activity, R.layout.item_device, devices);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.item_device, parent, false);
        }

        Device device = getItem(position);
        TextView aliasTextView = (TextView) view.findViewById(R.id.device_alias_textView);
        aliasTextView.setText(device.alias);
        TextView osTextView = (TextView) view.findViewById(R.id.device_os_textView);
        osTextView.setText(device.os);

        return view;
    }
}
