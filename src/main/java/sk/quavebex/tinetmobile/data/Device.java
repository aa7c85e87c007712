package sk.quavebex.tinetmobile.data;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import org.json.JSONException;
import org.json.JSONObject;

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
     * Device JSON sent with each request, the same one RequestHandler.getDeviceInfo builds
     */
    public static JSONObject getDevice(Context context) {
        JSONObject object = new JSONObject();
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            object.put("vendor", Build.MANUFACTURER);
            object.put("model", Build.MODEL);
            object.put("os_version", Build.VERSION.RELEASE);
            object.put("app_version", pInfo.versionName);
            object.put("type", "phone");
            object.put("os", "Android");
            object.put("service", "MOBILE");
            object.put("id", getDeviceId(context));
        } catch (JSONException | PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * The device id is the Android id, also used as the login of a not registered user
     */
    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
