/*
 * Runs the app's account, device, voucher, plugin and feedback server calls off the main thread
 * and pushes each result back into the fragment that asked for it. Each public static method reads
 * what it needs, usually from the fragment's views, and starts a private AsyncTask. The task
 * builds a JSON request through JsonHandlerFactory, sends it in doInBackground through the hosting
 * MainActivity's request handler, and applies the reply in onPostExecute on the UI thread. Network
 * and JSON errors are printed and turned into a null or false result, so every UI step branches on
 * that instead of on an exception. Login and logout also rewrite the stored registration state in
 * the activity's preferences, then reload settings and channels.
 */
package sk.quavebex.tinetmobile.networking;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.exoplayer.io.RequestHandler;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

import sk.quavebex.tinetmobile.MainActivity;
import sk.quavebex.tinetmobile.R;
import sk.quavebex.tinetmobile.data.Account;
import sk.quavebex.tinetmobile.factory.JsonHandlerFactory;
import sk.quavebex.tinetmobile.fragments.DeviceIdentificationFragment;
import sk.quavebex.tinetmobile.fragments.FeedbackFragment;
import sk.quavebex.tinetmobile.fragments.LoginFragment;
import sk.quavebex.tinetmobile.fragments.PluginFragment;
import sk.quavebex.tinetmobile.fragments.VoucherFragment;

public class Networking {
    /**
     * Starts fetching the code shown on the device identification screen; the result goes into the
     * fragment's ping code text view.
     */
    public static void getPingDevice(DeviceIdentificationFragment mFragment) {
        new GetPingDeviceTask(mFragment).execute();
    }

    /**
     * Holds the activity only weakly but keeps a strong reference to the fragment, whose rootView
     * and hasPingCode field are changed when the reply arrives.
     */
    private static class GetPingDeviceTask extends AsyncTask<Void, Void, String> {

        private WeakReference<MainActivity> activityReference;
        private DeviceIdentificationFragment fragment;

        GetPingDeviceTask(DeviceIdentificationFragment fragment) {
            // The cast means this task, like every task here, expects the fragment to be hosted by
            // MainActivity.
            activityReference = new WeakReference<>((MainActivity) fragment.getActivity());
            this.fragment = fragment;
        }

        @Override
        protected String doInBackground(Void... params) {
            JSONObject responseJson = null;

            // A failed request leaves responseJson null, so the parsing block below is skipped and
            // the task returns null.
            try {
                responseJson = activityReference.get().getRequestHandler().handleRequest(
                        JsonHandlerFactory.getJsonHandler().createGetPingDeviceJsonRequest(fragment.getContext()));
            } catch (JSONException | IOException e) {
                e.printStackTrace();
            }

            try {
                if (responseJson != null) {
                    // The reply is read only after the JSON handler accepts its shape; a reply it
                    // rejects gives null, the same as a network failure.
                    if (JsonHandlerFactory.getJsonHandler().isValidGetPingDevice(responseJson)) {
                        return JsonHandlerFactory.getJsonHandler().getPingDevice(responseJson);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String pingCode) {
            // On a null result the text view keeps its old value and hasPingCode is not set, so
            // the fragment can tell that no code arrived.
            if (pingCode != null) {
                TextView pinCodeTextView = (TextView) fragment.rootView.findViewById(R.id.ping_code_textView);
                pinCodeTextView.setText(pingCode);
                fragment.hasPingCode = true;
            }
        }
    }

    /**
     * Reads the credentials on the calling thread, because the EditText views must not be touched
     * from doInBackground.
     */
    public static void login(LoginFragment mFragment) {
        EditText usernameEditText = (EditText) mFragment.rootView.findViewById(R.id.username_editText);
        EditText passwordEditText = (EditText) mFragment.rootView.findViewById(R.id.password_editText);

        String username = usernameEditText.getText().toString();
        String password = passwordEditText.getText().toString();

        new LoginTask(mFragment, username, password).execute();
    }

    /**
     * Carries the typed username and password so they can be stored once the server accepts them.
     */
    private static class LoginTask extends AsyncTask<Void, Void, JSONObject> {

        private WeakReference<MainActivity> activityReference;
        private LoginFragment fragment;
        private String username;
        private String password;

        LoginTask(LoginFragment fragment, String username, String password) {
            activityReference = new WeakReference<>((MainActivity) fragment.getActivity());
            this.fragment = fragment;
            this.username = username;
            this.password = password;
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            // Login builds a fresh RequestHandler from the activity's apiIp and the typed
            // credentials instead of calling getRequestHandler(), so the attempt uses the new
            // credentials rather than whatever the activity already holds.
            RequestHandler requestHandler = new RequestHandler(activityReference.get().apiIp,username, password, fragment.getContext());

            try {
                return requestHandler.handleRequest(JsonHandlerFactory.getJsonHandler()
                        .createLoginJsonRequest(activityReference.get()));
            } catch (JSONException | IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            // Any non-null reply counts as a successful login; the response body itself is not
            // inspected here.
            if (response != null) {
                // The soft keyboard is hidden only when some view has focus, because
                // hideSoftInputFromWindow needs that view's window token.
                View view = fragment.getActivity().getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) fragment.getActivity().getSystemService(Context
                            .INPUT_METHOD_SERVICE);
                    assert imm != null;
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                ((MainActivity) fragment.getActivity()).requestHandler = null;
                // The same keys are read back elsewhere; user_registration is set to true here and
                // to false by LogoutTask.
                fragment.getActivity().getPreferences(Context.MODE_PRIVATE).edit()
                        .putString("username",username)
                        .putString("password",password)
                        .putBoolean("user_registration",true)
                        .apply();
                // After the preferences change, settings are fetched again, the login screen is
                // popped with onBackPressed, and the channel list is refreshed.
                TvNetworking.getSetting(((MainActivity) fragment.getActivity()));
                fragment.getActivity().onBackPressed();
                activityReference.get().refreshChannels();
                Toast.makeText(activityReference.get(), R.string.login_success, Toast.LENGTH_LONG).show();
            } else {
                // A null reply covers both wrong credentials and any network or JSON failure, so
                // both show the same message.
                Toast.makeText(fragment.getContext(), fragment.getString(R.string.wrong_credencials), Toast.LENGTH_LONG).show();
            }
        }
    }
    public static void logout(LoginFragment mFragment){
        new LogoutTask(mFragment).execute();
    }

    /**
     * Uses the activity's current request handler, which carries the logged-in account, to send
     * the logout request.
     */
    private static class LogoutTask extends AsyncTask<Void, Void, JSONObject>{
        private WeakReference<MainActivity> activityReference;
        private LoginFragment fragment;

        LogoutTask(LoginFragment fragment){
            activityReference = new WeakReference<>((MainActivity) fragment.getActivity());
            this.fragment = fragment;
        }

        @Override
        protected JSONObject doInBackground(Void... params) {

            try {
                return activityReference.get().getRequestHandler().handleRequest(JsonHandlerFactory.getJsonHandler()
                        .createLogoutJsonRequest(activityReference.get()));
            } catch (JSONException | IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            // A failed logout does nothing visible: preferences, screen and handler all stay as
            // they were.
            if(response!=null){
                // Unlike login, logout clears only the requestHandler field and the registration
                // flag; the stored username and password keys are left in the preferences.
                activityReference.get().requestHandler=null;
                activityReference.get().getPreferences(Context.MODE_PRIVATE).edit()
                        .putBoolean("user_registration",false)
                        .apply();
                TvNetworking.getSetting(activityReference.get());
                activityReference.get().onBackPressed();
                activityReference.get().refreshChannels();
                Toast.makeText(activityReference.get(), R.string.logout_success, Toast.LENGTH_LONG).show();
            }
        }
    }

    public static void getVoucher(VoucherFragment mFragment) {
        // Dashes are removed before sending, so a typed "ABCD-1234-EFGH" goes to the server as
        // "ABCD1234EFGH".
        String voucherCode = mFragment.voucherEditText.getText().toString().replace("-", "");
        new GetVoucherTask(mFragment, voucherCode).execute();
    }

    private static class GetVoucherTask extends AsyncTask<Void, Void, Boolean> {

        private WeakReference<MainActivity> activityReference;
        private VoucherFragment fragment;
        private String voucherCode;

        GetVoucherTask(VoucherFragment fragment, String voucherCode) {
            activityReference = new WeakReference<>((MainActivity) fragment.getActivity());
            this.fragment = fragment;
            this.voucherCode = voucherCode;
        }

        /**
         * The progress bar is shown on the UI thread before the request starts and is hidden again
         * in onPostExecute whatever the outcome.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            assert fragment.voucherProgressBar != null;
            fragment.voucherProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            try {
                JSONObject response = activityReference.get().getRequestHandler().handleRequest(JsonHandlerFactory
                        .getJsonHandler().createGetVoucherJsonRequest(activityReference.get(), voucherCode));
                if (response != null) {
                    // A reply that is present still counts only if the JSON handler reports the
                    // voucher as activated; every other path ends in false.
                    return JsonHandlerFactory.getJsonHandler().isVoucherActivated(response);
                }
            } catch (JSONException | IOException e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean isActivated) {

            fragment.voucherProgressBar.setVisibility(View.GONE);
            // Only success clears the input and notifies the fragment's listener, so a rejected
            // code stays in the field for correction.
            if (isActivated) {
                Toast.makeText(activityReference.get(), R.string.voucher_activated, Toast.LENGTH_SHORT).show();
                fragment.voucherEditText.setText("");
                fragment.mListener.onVoucherActivated();
            } else {
                Toast.makeText(activityReference.get(), R.string.wrong_voucher, Toast.LENGTH_SHORT).show();
            }
        }
    }


    public static void getPlugins(PluginFragment mFragment) {
        new GetPluginsTask(mFragment).execute();
    }

    /**
     * Loads the plugin list and hands the raw JSON reply to the fragment to parse; a failed
     * request leaves the fragment untouched.
     */
    private static class GetPluginsTask extends AsyncTask<Void, Void, JSONObject> {

        private WeakReference<MainActivity> activityReference;
        private PluginFragment fragment;

        GetPluginsTask(PluginFragment fragment) {
            activityReference = new WeakReference<>((MainActivity) fragment.getActivity());
            this.fragment = fragment;
        }

        @Override
        protected JSONObject doInBackground(Void... voids) {
            try {
                return activityReference.get().getRequestHandler().handleRequest(JsonHandlerFactory
                        .getJsonHandler().createGetPluginJsonRequest(activityReference.get()));
            } catch (JSONException | IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            if (response != null) {
                fragment.parsePlugin(response);
            }
        }
    }


    /**
     * Both plugin calls start their own task; register sends an id and pin, unregister sends the
     * id and keeps the category only for the UI update.
     */
    public static void registerPlugins(PluginFragment mFragment, String id, String pin) {
        new RegisterPluginsTask(mFragment, id, pin).execute();
    }

    public static void unregisterPlugins(PluginFragment mFragment, int category, String id) {
        new UnregisterPluginsTask(mFragment, category, id).execute();
    }

    private static class RegisterPluginsTask extends AsyncTask<Void, Void, JSONObject> {

        private WeakReference<MainActivity> activityReference;
        private PluginFragment fragment;
        private String id;
        private String pin;

        RegisterPluginsTask(PluginFragment fragment, String id, String pin) {
            activityReference = new WeakReference<>((MainActivity) fragment.getActivity());
            this.fragment = fragment;
            this.id = id;
            this.pin = pin;
        }

        /**
         * The reply is passed to setRegisteredPlugin as it is; this task does not check whether
         * the server accepted the pin.
         */
        @Override
        protected JSONObject doInBackground(Void... voids) {
            try {
                return activityReference.get().getRequestHandler().handleRequest(JsonHandlerFactory
                        .getJsonHandler().createRegisterPluginJsonRequest(activityReference.get(), id, pin));
            } catch (JSONException | IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            if (response != null) {
                fragment.setRegisteredPlugin(response);
            }
        }
    }


    /**
     * The category is never put into the request; it is kept so setUnregisterPlugin knows which
     * category the removed id belongs to.
     */
    private static class UnregisterPluginsTask extends AsyncTask<Void, Void, JSONObject> {

        private WeakReference<MainActivity> activityReference;
        private PluginFragment fragment;
        private String id;
        private int category;

        UnregisterPluginsTask(PluginFragment fragment, int category, String id) {
            activityReference = new WeakReference<>((MainActivity) fragment.getActivity());
            this.fragment = fragment;
            this.id = id;
            this.category = category;
        }

        @Override
        protected JSONObject doInBackground(Void... voids) {
            try {
                return activityReference.get().getRequestHandler().handleRequest(JsonHandlerFactory
                        .getJsonHandler().createUnregisterPluginJsonRequest(activityReference.get(), id));
            } catch (JSONException | IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            // A null reply skips the UI update, so the plugin stays listed when unregistering
            // fails.
            if (response!=null) {
                fragment.setUnregisterPlugin(category,response,id);
            }
        }
    }


    public static void getMyAccountInfo(LoginFragment mFragment) {

        new GetMyAccountInfoTask(mFragment).execute();
    }


    /**
     * Converts the account info reply into an Account object off the UI thread, so the fragment
     * only receives the finished object.
     */
    private static class GetMyAccountInfoTask extends AsyncTask<Void, Void, Account> {

        private WeakReference<MainActivity> activityReference;
        private LoginFragment fragment;

        GetMyAccountInfoTask(LoginFragment fragment) {
            activityReference = new WeakReference<>((MainActivity) fragment.getActivity());
            this.fragment = fragment;
        }

        @Override
        protected Account doInBackground(Void... voids) {
            JSONObject responseJson = null;
            try {
                responseJson = activityReference.get().getRequestHandler().handleRequest(JsonHandlerFactory.getJsonHandler().createGetMyAccountInfoJsonRequest(activityReference.get()));
            } catch (JSONException | IOException e) {
                e.printStackTrace();
            }
            // Account stays null when the request fails or the JSON cannot be turned into an
            // Account, and that null is still passed on.
            Account account = null;
            if (responseJson != null) {
                try {
                    account = JsonHandlerFactory.getJsonHandler().getAccountFromJson(responseJson);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return account;
        }

        @Override
        protected void onPostExecute(Account account) {
            // setAccount is called even with null, so the fragment must handle both a missing and
            // a present account.
            fragment.setAccount(account);
        }
    }

    /**
     * Sends the user's email, subject and message as one feedback request; the fragment is told
     * the result either way.
     */
    public static void setFeedback (FeedbackFragment mFragment,String email,String subject,String message){
        new SetFeedbackTask(mFragment,email,subject,message).execute();
    }


    /**
     * Unlike the other tasks, this one does not decide success itself; the raw reply, or null,
     * goes straight to the fragment.
     */
    private static class SetFeedbackTask extends AsyncTask<Void, Void, JSONObject> {

        private WeakReference<MainActivity> activityReference;
        private FeedbackFragment fragment;
        private String email;
        private String subject;
        private String message;

        SetFeedbackTask(FeedbackFragment fragment ,String email, String subject,String message) {
            activityReference = new WeakReference<>((MainActivity) fragment.getActivity());
            this.fragment = fragment;
            this.email = email;
            this.subject = subject;
            this.message = message;
        }

        @Override
        protected JSONObject doInBackground(Void... voids) {
            JSONObject responseJson = null;
            try {
                responseJson = activityReference.get().getRequestHandler().handleRequest(JsonHandlerFactory.getJsonHandler()
                        .createSetFeedbackJsonRequest(activityReference.get(),email,subject,message));
            } catch (JSONException | IOException e) {
                e.printStackTrace();
            }
            return responseJson;
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            // Receives null when the request threw, so handleResponse covers both the failure and
            // the success case.
            fragment.handleResponse(response);
        }
    }
}
