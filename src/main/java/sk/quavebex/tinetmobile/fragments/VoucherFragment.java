/*
 * Lets the user send a voucher code. Tapping the button hands the whole fragment to the networking
 * layer, where the public voucherEditText, voucherProgressBar and mListener fields are reachable.
 * The hosting activity is stored as the listener when the fragment attaches, so it must implement
 * the listener interface.
 */
package sk.quavebex.tinetmobile.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;

import sk.quavebex.tinetmobile.R;
import sk.quavebex.tinetmobile.networking.Networking;

/**
 * Sends a voucher code to the service; the activity is told when it was activated.
 */
public class VoucherFragment extends Fragment {

    public EditText voucherEditText;
    public ProgressBar voucherProgressBar;
    public OnVoucherActivatedListener mListener;

    public interface OnVoucherActivatedListener {
        void onVoucherActivated();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the activity does not implement
        // OnVoucherActivatedListener.
        mListener = (OnVoucherActivatedListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_voucher, container, false);
        voucherEditText = (EditText) rootView.findViewById(R.id.voucher_editText);
        voucherProgressBar = (ProgressBar) rootView.findViewById(R.id.voucher_progressBar);
        rootView.findViewById(R.id.voucher_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap starts a request with whatever the field holds at that moment.
                Networking.getVoucher(VoucherFragment.this);
            }
        });
        return rootView;
    }
}
