/*
 * Collects an email address, a subject and feedback text, checks them in that order, and sends
 * them through Networking only when all three pass. Each failed check shows a toast and stops the
 * send. handleResponse takes the JSON result: code 200 clears the form, any other code shows the
 * server's status text, and a null result shows a generic failure message.
 */
package sk.quavebex.tinetmobile.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONObject;

import sk.quavebex.tinetmobile.R;
import sk.quavebex.tinetmobile.networking.Networking;

public class FeedbackFragment extends Fragment implements View.OnClickListener {

    /**
     * Kept so that onClick and handleResponse can look up the input fields after the view has been
     * created.
     */
    private View rootView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_feedback, container, false);

        Button sendButton = (Button) rootView.findViewById(R.id.send_button);
        sendButton.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.send_button:
                EditText emailEditText = (EditText) rootView.findViewById(R.id.email_editText);
                String email = emailEditText.getText().toString();
                // Each check breaks out of the switch, so the first failing field is the only one
                // reported and no request is made.
                if ("".equals(email)) {
                    Toast.makeText(getContext(), getString(R.string.type_email_address), Toast.LENGTH_LONG).show();
                    break;
                }
                // The email check uses the platform's EMAIL_ADDRESS pattern, and the whole text
                // must match it.
                if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    Toast.makeText(getContext(), getString(R.string.incorrect_email_address_format), Toast.LENGTH_LONG).show();
                    break;
                }
                EditText subjectEditText = (EditText) rootView.findViewById(R.id.subject_editText);
                String subject = subjectEditText.getText().toString();
                if ("".equals(subject)) {
                    Toast.makeText(getContext(), getString(R.string.type_subject), Toast.LENGTH_LONG).show();
                    break;
                }
                EditText feedbackEditText = (EditText) rootView.findViewById(R.id.feedback_editText);
                String feedback = feedbackEditText.getText().toString();
                if ("".equals(feedback)) {
                    Toast.makeText(getContext(), getString(R.string.type_feedback), Toast.LENGTH_LONG).show();
                    break;
                }
                // This fragment is passed so the networking code has a target to report back to.
                Networking.setFeedback(this, email, subject, feedback);
                break;
        }
    }

    public void handleResponse(JSONObject response) {
        if (response != null) {
            // optInt returns 0 when "code" is missing or not a number, so such responses take the
            // failure branch.
            if (response.optInt("code") == 200) {
                Toast.makeText(getContext(), getString(R.string.sent_successfully), Toast.LENGTH_LONG).show();

                EditText emailEditText = (EditText) rootView.findViewById(R.id.email_editText);
                EditText subjectEditText = (EditText) rootView.findViewById(R.id.subject_editText);
                EditText feedbackEditText = (EditText) rootView.findViewById(R.id.feedback_editText);

                emailEditText.setText("");
                subjectEditText.setText("");
                feedbackEditText.setText("");
            } else {
                // Shows the server's "status" text when present, and the generic failure string
                // when that key is absent.
                Toast.makeText(getContext(), response.optString("status", getString(R.string.failed_to_send)), Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(getContext(), getString(R.string.failed_to_send), Toast.LENGTH_LONG).show();
        }
    }
}
