package sk.quavebex.tinetmobile.data;

import android.content.Context;
import android.provider.Settings;

import org.json.JSONObject;

import sk.quavebex.tinetmobile.MainActivity;

/**
 * One device of the account (from MwGetMyDeviceList), and the description of this device that
 * every request carries.
 */
public class Device {
    public String id;
    public String alias;
    public String os;
    public boolean remoteAccess;

    public Device(String id, String alias, String os, boolean remoteAccess) {
        this.id = id;
        this.alias = alias;
        this.os = os;
        this.remoteAccess = remoteAccess;
    }

    /**
     * Device JSON sent with each request, as the request handler builds it
     */
    public static JSONObject getDevice(Context context) {
        return ((MainActivity) context).getRequestHandler().getDeviceInfo();
    }

    /**
     * The device id is the Android id, also used as the login of a not registered user
     */
    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
