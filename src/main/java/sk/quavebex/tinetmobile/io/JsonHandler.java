/*
 * Builds the JSON request objects sent to a remote service and reads fields out of its responses.
 * Each create method returns a new object whose "function" key names the remote call, and every
 * one of them adds the result of Device.getDevice(context) under "device". The parsing methods
 * work on a response object passed in and throw JSONException when a required key is missing,
 * while account and package fields use opt getters that fall back to defaults. The class holds no
 * fields, so its methods can be called in any order.
 */
package sk.quavebex.tinetmobile.io;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.Settings;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sk.quavebex.tinetmobile.data.Account;
import sk.quavebex.tinetmobile.data.Device;
import sk.quavebex.tinetmobile.data.Package;
import sk.quavebex.tinetmobile.data.Utils;

/**
 * JSON data handler: builds request JSON and parses response JSON.
 */
public class JsonHandler {

    public JSONObject createGetPingDeviceJsonRequest(Context context) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("function", "MwGetPingDevice");
        // The ping request takes this value from the "wlan0" interface, while the voucher request
        // sends ANDROID_ID under the same "mac_address" key.
        json.put("mac_address", Utils.getMACAddress("wlan0"));
        json.put("device", Device.getDevice(context));
        return json;
    }

    public boolean isValidGetPingDevice(JSONObject jsonResponse) throws JSONException {
        // A response without "device_data" or "stb_status" throws JSONException rather than
        // returning false, and only the exact, case-sensitive string "OK" counts as valid.
        return "OK".equals(jsonResponse.getJSONObject("device_data").getString("stb_status"));
    }

    public String getPingDevice(JSONObject jsonResponse) throws JSONException {
        // Reads from the same nested "device_data" object as the status check and throws if either
        // key is absent.
        return jsonResponse.getJSONObject("device_data").getString("ping_code");
    }

    public JSONObject createLoginJsonRequest(Context context) throws JSONException {
        JSONObject json = new JSONObject();
        // The login request carries only the function name and the device block, with no user
        // credentials.
        json.put("function", "MwGetServerActualTime");
        json.put("device", Device.getDevice(context));

        return json;
    }

    public JSONObject createLogoutJsonRequest(Context context) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("function", "MwUnregisterDevice");
        json.put("device", Device.getDevice(context));

        return json;
    }

    @SuppressLint("HardwareIds")
    public JSONObject createGetVoucherJsonRequest(Context context, String voucherCode) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("function", "MwGetVoucher");
        json.put("voucher", voucherCode);
        // The SuppressLint annotation above silences the lint warning about reading a hardware
        // identifier.
        json.put("mac_address", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        json.put("device", Device.getDevice(context));

        return json;
    }

    public boolean isVoucherActivated(JSONObject jsonResponse) throws JSONException {
        // Unlike the ping check, "stb_status" is read at the top level of the response, and only
        // the exact value "activated" returns true.
        return "activated".equals(jsonResponse.getString("stb_status"));
    }

    public JSONObject createGetPluginJsonRequest(Context context) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("function", "MwGetAddons");
        json.put("without_empty_sources", true);
        json.put("device", Device.getDevice(context));

        return json;
    }

    public JSONObject createRegisterPluginJsonRequest(Context context, String id, String pin) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("function", "MwRegisterAddon");
        json.put("id", id);
        // With a null pin the "pin" key is left out entirely, so the request then holds only
        // "function", "id" and "device".
        if (pin != null) {
            json.put("pin", pin);
        }
        json.put("device", Device.getDevice(context));

        return json;
    }

    public JSONObject createUnregisterPluginJsonRequest(Context context, String id) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("function", "MwUnregisterAddon");
        json.put("id", id);
        json.put("device", Device.getDevice(context));

        return json;
    }

    public JSONObject createGetMyAccountInfoJsonRequest(Context context) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("function", "MwGetMyAccountInfo");
        json.put("device", Device.getDevice(context));

        return json;
    }

    public Account getAccountFromJson(JSONObject jsonResponse) throws JSONException {
        Account account = new Account();

        // Only the first element of "data" is used, so an empty array or a missing "account_data"
        // object throws JSONException.
        JSONObject accountJson = jsonResponse.getJSONArray("data").getJSONObject(0).getJSONObject("account_data");
        // The opt getters give 0, an empty string or false for missing keys, so a sparse account
        // object still parses.
        account.guestId = accountJson.optInt("guest_id");
        account.name = accountJson.optString("name");
        account.identifier = accountJson.optString("identifier");
        account.phone = accountJson.optString("phone");
        account.email = accountJson.optString("email");
        account.country = accountJson.optString("country");
        account.city = accountJson.optString("city");
        account.address = accountJson.optString("address");
        account.birthDate = accountJson.optString("birth_date");
        account.anonymous = accountJson.optBoolean("anonymous");
        account.language = accountJson.optString("language");
        account.localityId = accountJson.optInt("locality_id");

        // If "packages" is missing or is not an array, optJSONArray returns null and the loop is
        // skipped.
        JSONArray packagesJson = jsonResponse.getJSONArray("data").getJSONObject(0).optJSONArray("packages");

        ArrayList<Package> packages = new ArrayList<>();
        if (packagesJson != null) {
            for (int i = 0; i < packagesJson.length(); i++) {
                JSONObject packageJson = packagesJson.getJSONObject(i);

                Package p = new Package();
                p.id = packageJson.optInt("channels_package_id");
                p.name = packageJson.optString("channels_package");
                p.validFrom = packageJson.optString("valid_from");
                p.validFromTime = packageJson.optString("valid_time_from");
                p.validTo = packageJson.optString("valid_to");
                p.validToTime = packageJson.optString("valid_time_to");

                packages.add(p);
            }
        }
        // The packages list is never null here: it is empty when the response has no packages.
        account.packages = packages;

        return account;
    }

    public JSONObject createSetFeedbackJsonRequest(Context context, String email, String subject, String message) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("function", "MwSetFeedback");
        json.put("device", Device.getDevice(context));

        // The feedback fields go in a nested "data" object, while "function" and "device" stay at
        // the top level like in the other requests.
        JSONObject data = new JSONObject();
        data.put("email", email);
        data.put("subject", subject);
        data.put("message", message);

        json.put("data", data);
        return json;
    }

}
