/*
 * Shows, in a dialog, the devices from a JSON reply that allow remote access, and switches the
 * channel on whichever device the user taps. The list is parsed from the JSON given to the
 * constructor, cached, and fed to a DeviceArrayAdapter. A tap hands that device and the owning
 * activity to TvNetworking.switchChannel and closes the dialog. When no device qualifies or
 * parsing fails, only the no-device message is shown.
 */
package sk.quavebex.tinetmobile.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sk.quavebex.tinetmobile.MainActivity;
import sk.quavebex.tinetmobile.R;
import sk.quavebex.tinetmobile.data.Device;
import sk.quavebex.tinetmobile.data.DeviceArrayAdapter;
import sk.quavebex.tinetmobile.networking.TvNetworking;

public class DeviceListDialog extends Dialog {

    private MainActivity activity;
    private JSONObject deviceJson;
    private ArrayList<Device> devices;
    private DeviceArrayAdapter deviceAdapter;



    public DeviceListDialog(MainActivity activity, JSONObject deviceJson) {
        super(activity);
        this.deviceJson = deviceJson;
        this.activity = activity;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_device_list);

        ListView deviceListView = (ListView)findViewById(R.id.device_listView);
        TextView noDeviceTextView = (TextView)findViewById(R.id.no_device_textView);
        // Start in the empty state, with the no-device text shown and the title hidden; both flip
        // only once at least one device is listed.
        noDeviceTextView.setVisibility(View.VISIBLE);

        TextView titleTextView = (TextView)findViewById(R.id.title_textView);
        titleTextView.setVisibility(View.GONE);

        try {
            deviceAdapter = new DeviceArrayAdapter(activity,getDeviceList());
            deviceListView.setAdapter(deviceAdapter);
            if(getDeviceList().size() > 0){
                titleTextView.setVisibility(View.VISIBLE);
                // Exactly one device picks the singular title string and two or more pick the
                // plural one; the repeated calls reuse the cached list.
                if(getDeviceList().size() == 1){
                    titleTextView.setText(R.string.text_device_title);
                }else{
                    titleTextView.setText(R.string.text_devices_title);
                }

                deviceListView.setOnItemClickListener(deviceListClickListener);
                noDeviceTextView.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private AdapterView.OnItemClickListener deviceListClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            TvNetworking.switchChannel(deviceAdapter.getItem(position),activity);
            dismiss();
        }
    };

    /**
     * Parses device_data.device_list on the first call and caches the result in devices, so later
     * calls return the same list without reading the JSON again. Entries whose remote_access is
     * false are skipped: three entries with one false yield a list of two.
     */
    private ArrayList<Device> getDeviceList() throws JSONException {
        if(devices == null){
            devices = new ArrayList<>();
            JSONArray deviceListJson = deviceJson.getJSONObject("device_data").getJSONArray("device_list");
            for(int i = 0; i < deviceListJson.length(); i++){
                JSONObject deviceJson = deviceListJson.getJSONObject(i);
                if(deviceJson.getBoolean("remote_access")){
                    Device device = new Device(deviceJson.getString("device_id"),deviceJson.getString("alias"),deviceJson.getString("device_os"),deviceJson.getBoolean("remote_access"));
                    devices.add(device);
                }

            }
        }
        return devices;
    }

}
