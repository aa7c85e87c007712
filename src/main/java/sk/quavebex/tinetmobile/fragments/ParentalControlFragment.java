/*
 * Manages a parental lock PIN and an on/off lock switch, keeping both in the app's private shared
 * preferences under "lockPin" and "activeLock" and mirroring the lock flag in MainActivity's
 * activeLock field. The change button checks the typed current PIN against the stored one before
 * it saves a new one. Turning the switch on takes effect at once. Turning it off opens a dialog
 * that clears the lock only after the stored PIN is entered. Both listeners read pref and the
 * views that onCreateView sets up, so they only work once the view has been created.
 */
package sk.quavebex.tinetmobile.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.Toast;

import sk.quavebex.tinetmobile.MainActivity;
import sk.quavebex.tinetmobile.R;

public class ParentalControlFragment extends Fragment {
    private View rootView;
    private SharedPreferences pref;
    private Switch activeLockSwitch;

    /**
     * Handles the change button. The typed current PIN must be at least four characters and equal
     * the stored one, which defaults to "0000" when none was saved. The new PIN must then be at
     * least four characters and match the repeat field. For example, with nothing stored, current
     * "0000", new "12345" and repeat "12345" saves "12345". A new PIN of "123" or a mismatched
     * repeat only shows the wrong-new-PIN toast and keeps all fields.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.change_button:
                    String pin = pref.getString("lockPin", "0000");
                    final EditText currentPinEditText = (EditText) rootView.findViewById(R.id.pin_editText);
                    String currentPin = currentPinEditText.getText().toString();

                    if (currentPin.length() >= 4 && pin.equals(currentPin)) {
                        final EditText newPinEditText = (EditText) rootView.findViewById(R.id.pin_new_editText);
                        final EditText repeatPinEditText = (EditText) rootView.findViewById(R.id.pin_repeat_editText);
                        String newPin = newPinEditText.getText().toString();
                        String repeatPin = repeatPinEditText.getText().toString();

                        if (newPin.length() < 4 || !newPin.equals(repeatPin)) {
                            Toast.makeText(getContext(), getString(R.string.toast_wrong_new_pin), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getContext(), getString(R.string.toast_pin_save), Toast.LENGTH_SHORT).show();
                            pref.edit().putString("lockPin", newPin).apply();
                            // Clearing all three fields after a save means the next change has to
                            // start by typing the newly stored PIN.
                            currentPinEditText.setText("");
                            newPinEditText.setText("");
                            repeatPinEditText.setText("");
                        }
                    } else {
                        Toast.makeText(getContext(), getString(R.string.toast_wrong_pin), Toast.LENGTH_SHORT).show();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Switching on sets the lock at once with no PIN check. Switching off changes nothing here; it
     * asks for the PIN through showAlertDialog, which decides whether the lock is really cleared.
     */
    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (!isChecked) {
                showAlertDialog();
            } else {
                ((MainActivity) getActivity()).activeLock = true;
                pref.edit().putBoolean("activeLock", true).apply();
            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_parental_control, container, false);

        pref = getContext().getSharedPreferences("sk.quavebex.antikgo.preferences", Context.MODE_PRIVATE);

        Button changeButton = (Button) rootView.findViewById(R.id.change_button);

        changeButton.setOnClickListener(onClickListener);

        activeLockSwitch = (Switch) rootView.findViewById(R.id.active_lock_switch);

        // The switch is set from MainActivity's flag before the listener is attached, so restoring
        // the initial state never fires onCheckedChanged or opens the PIN dialog.
        activeLockSwitch.setChecked(((MainActivity) getActivity()).activeLock);
        activeLockSwitch.setOnCheckedChangeListener(onCheckedChangeListener);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Builds a new PIN dialog on every call; the stored PIN is read once when the dialog opens and
     * defaults to "0000".
     */
    public void showAlertDialog() {
        final String lockPin = pref.getString("lockPin", "0000");

        final View contentView = getActivity().getLayoutInflater().inflate(R.layout.dialog_parental_control, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getString(R.string.dialog_title_parental_control))
                .setView(contentView)
                .setPositiveButton(getString(R.string.dialog_button_positive_lock), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        EditText pinEditText = (EditText) contentView.findViewById(R.id.pin_editText);
                        String pin = pinEditText.getText().toString();

                        // Only an exact match with the stored PIN clears the lock, both in
                        // MainActivity and in preferences.
                        if (lockPin.equals(pin)) {
                            // The switch is already off when this dialog is open, so this call
                            // changes no state and fires no listener.
                            activeLockSwitch.setChecked(false);

                            ((MainActivity) getActivity()).activeLock = false;
                            pref.edit().putBoolean("activeLock", false).apply();

                            dialog.dismiss();
                        } else {
                            pinEditText.setText("");
                            // Turning the switch back on fires onCheckedChanged with true, which
                            // sets activeLock and writes it again. A wrong PIN therefore leaves
                            // the lock on and only clears the typed text.
                            activeLockSwitch.setChecked(true);
                        }
                    }
                })
                .setNegativeButton(getString(R.string.dialog_button_negative_lock), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancel only closes the dialog; neither MainActivity's flag nor the
                        // stored preference is touched.
                        dialog.dismiss();
                    }
                });
        AlertDialog dialog = builder.create();
        // However the dialog closes (cancel, back), the switch shows the lock as it is.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                activeLockSwitch.setChecked(((MainActivity) getActivity()).activeLock);
            }
        });

        dialog.show();
    }
}
