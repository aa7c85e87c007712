/*
 * Shows the host part of the stored API address and provides a field for entering a new one. The
 * soft keyboard is forced open each time the screen resumes and hidden again when it pauses, and
 * the input is cleared on every resume.
 */
package sk.quavebex.tinetmobile.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import sk.quavebex.tinetmobile.R;

public class IPSetupFragment extends Fragment {

    public TextView actualIpTextView;
    public EditText newIpEditText;
    private String apiIp;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        SharedPreferences pref = getContext().getSharedPreferences("sk.quavebex.antikgo.preferences", Context.MODE_PRIVATE);
        // Falls back to a built-in default address when no "apiIp" value has been saved.
        apiIp = pref.getString("apiIp", "203.0.113.10:180");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_ipsetup, container, false);

        actualIpTextView = (TextView) rootView.findViewById(R.id.actual_ip_textView);
        // Only the text before the first colon is shown, so "host:8080" displays as "host"; a
        // value without a port is shown as it is.
        if (apiIp.contains(":")) {
            actualIpTextView.setText(apiIp.substring(0, apiIp.indexOf(":")));
        } else {
            actualIpTextView.setText(apiIp);
        }

        newIpEditText = (EditText) rootView.findViewById(R.id.ip_editText);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }

        // Clears the input on every resume, so text typed before leaving the screen is not kept.
        newIpEditText.setText("");
    }

    @Override
    public void onPause() {
        super.onPause();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Uses the edit text's window token, so this relies on onCreateView having set
            // newIpEditText.
            imm.hideSoftInputFromWindow(newIpEditText.getWindowToken(), 0);
        }
    }
}
