/*
 * Shows either a login prompt or the signed-in account's details, depending on account data that
 * is fetched as soon as the view is created. setAccount takes the result: null shows an error, an
 * anonymous account shows the login form, and any other account shows its name, optional email and
 * package list with a logout button. Both buttons share one listener, which hands this fragment to
 * Networking for login or logout.
 */
package sk.quavebex.tinetmobile.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import sk.quavebex.tinetmobile.R;
import sk.quavebex.tinetmobile.data.Account;
import sk.quavebex.tinetmobile.data.PackageAdapter;
import sk.quavebex.tinetmobile.networking.Networking;

public class LoginFragment extends Fragment {

    public View rootView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_login, container, false);
        // Starts the account request as soon as the view is inflated; rootView must already be set
        // because setAccount reads it.
        Networking.getMyAccountInfo(this);
        return rootView;
    }

    /**
     * Handles all three outcomes and hides the progress bar in every case, so loading never stays
     * visible.
     */
    public void setAccount(Account account) {

        View loginInclude = rootView.findViewById(R.id.login_include);
        View accountInclude = rootView.findViewById(R.id.account_include);

        TextView titleTextView = (TextView) rootView.findViewById(R.id.login_title_textView);
        rootView.findViewById(R.id.progressBar).setVisibility(View.GONE);

        if (account != null) {
            rootView.findViewById(R.id.error_textView).setVisibility(View.GONE);

            // An anonymous account means nobody is signed in, so the login form is shown and the
            // account section is hidden.
            if (account.anonymous) {
                titleTextView.setText(getString(R.string.text_login_title));
                loginInclude.setVisibility(View.VISIBLE);
                accountInclude.setVisibility(View.GONE);
                Button loginButton = (Button) rootView.findViewById(R.id.login_button);
                loginButton.setOnClickListener(clickListener);
            } else {
                titleTextView.setText(getString(R.string.account));
                loginInclude.setVisibility(View.GONE);
                accountInclude.setVisibility(View.VISIBLE);

                TextView userNameTextView = (TextView) rootView.findViewById(R.id.user_name_value_textView);
                userNameTextView.setText(account.name);

                TextView emailValueTextView = ((TextView) rootView.findViewById(R.id.email_value_textView));
                // A missing email, or the literal text "null", hides both the value and its label
                // instead of showing an empty row.
                if (account.email != null && !"null".equals(account.email)) {
                    emailValueTextView.setText(account.email);
                } else {
                    emailValueTextView.setVisibility(View.GONE);
                    rootView.findViewById(R.id.email_textView).setVisibility(View.GONE);
                }

                PackageAdapter adapter = new PackageAdapter(getContext(), account.packages);
                ListView packageListView = (ListView) rootView.findViewById(R.id.package_listView);
                packageListView.setAdapter(adapter);

                Button logoutButton = (Button) rootView.findViewById(R.id.logout_button);
                logoutButton.setOnClickListener(clickListener);
            }

        } else {
            // A null account means the fetch failed; both the login and account sections keep
            // their layout visibility.
            titleTextView.setText(getString(R.string.account));
            rootView.findViewById(R.id.error_textView).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Created when the fragment is constructed, so it exists before setAccount attaches it to
     * either button.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.login_button:
                    Networking.login(LoginFragment.this);
                    break;
                case R.id.logout_button:
                    Networking.logout(LoginFragment.this);
                    break;
            }
        }
    };
}
