/*
 * Shows one switch bound to the "autoplay" flag in the app's private preferences file: the flag is
 * read into the switch when the view is built and written back whenever the user toggles it.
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
import android.widget.CompoundButton;
import android.widget.Switch;

import sk.quavebex.tinetmobile.R;

public class AutoplayFragment extends Fragment implements CompoundButton.OnCheckedChangeListener {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_autoplay, container, false);
        SharedPreferences pref = getContext().getSharedPreferences("sk.quavebex.antikgo.preferences", Context.MODE_PRIVATE);
        // A key that was never written reads as true, so autoplay starts switched on.
        boolean autoplay = pref.getBoolean("autoplay", true);
        Switch autoplaySwitch = (Switch) rootView.findViewById(R.id.autoplay_switch);
        // The saved state is applied before the listener is attached, so restoring it does not
        // fire onCheckedChanged and rewrite the same value.
        autoplaySwitch.setChecked(autoplay);
        autoplaySwitch.setOnCheckedChangeListener(this);

        return rootView;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        SharedPreferences pref = getContext().getSharedPreferences("sk.quavebex.antikgo.preferences", Context.MODE_PRIVATE);
        // apply() updates the in-memory preferences at once and writes the file in the background.
        pref.edit().putBoolean("autoplay", b).apply();
    }
}
