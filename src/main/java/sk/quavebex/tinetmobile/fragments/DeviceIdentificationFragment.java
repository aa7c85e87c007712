/*
 * Inflates the screen for the device ping code and asks the networking layer for the code as soon
 * as the view exists. It passes itself, with its public rootView and hasPingCode fields, to that
 * call.
 */
package sk.quavebex.tinetmobile.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import sk.quavebex.tinetmobile.R;
import sk.quavebex.tinetmobile.networking.Networking;

/**
 * Shows the ping code that identifies this device at the service.
 */
public class DeviceIdentificationFragment extends Fragment {

    public View rootView;
    public boolean hasPingCode = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_device_identification, container, false);
        // The request runs on every view creation, so a recreated view asks again.
        Networking.getPingDevice(this);
        return rootView;
    }
}
