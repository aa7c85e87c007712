/*
 * Lets the user choose how many minutes before a programme a reminder fires, and lists the
 * reminders held by MainActivity. The int "remindBefore" in a private SharedPreferences file
 * (default 5) is shown as the field's hint. Saving writes the new value back, sets it on the
 * activity's reminderList and reloads that list. The host activity must be MainActivity, because
 * the adapter and the list are both taken from it.
 */
package sk.quavebex.tinetmobile.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import sk.quavebex.tinetmobile.MainActivity;
import sk.quavebex.tinetmobile.R;
import sk.quavebex.tinetmobile.adapters.ReminderAdapter;

public class ReminderFragment extends Fragment implements View.OnClickListener{
    public ReminderAdapter reminderAdapter;
    private EditText minuteEditText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView =  inflater.inflate(R.layout.fragment_reminder, container, false);

        SharedPreferences pref = getContext().getSharedPreferences("sk.quavebex.antikgo.preferences", Context.MODE_PRIVATE);
        int remindBefore = pref.getInt("remindBefore", 5);
        Button saveButton = (Button) rootView.findViewById(R.id.save_button);
        saveButton.setOnClickListener(this);
        minuteEditText = (EditText) rootView.findViewById(R.id.minute_editText);
        // The current value goes into the hint rather than the text, so the field stays empty
        // until the user types.
        minuteEditText.setHint(String.valueOf(remindBefore));

        //setting RecyclerView
        RecyclerView reminderRecyclerView = (RecyclerView) rootView.findViewById(R.id.reminder_recyclerView);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
        reminderRecyclerView.setLayoutManager(layoutManager);

        reminderAdapter = new ReminderAdapter((MainActivity)getActivity());
        reminderRecyclerView.setAdapter(reminderAdapter);


        // The empty-state message is decided once, when the view is created.
        if(((MainActivity)getActivity()).reminderList.size() == 0){
            rootView.findViewById(R.id.no_reminders_textView).setVisibility(View.VISIBLE);
        }

        return rootView;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.save_button:
                String minute = minuteEditText.getText().toString();
                // Empty input is ignored, and anything else is parsed as an int for both the
                // preference and the reminder list.
                if(!"".equals(minute)) {
                    SharedPreferences pref = getContext().getSharedPreferences("sk.quavebex.antikgo.preferences", Context.MODE_PRIVATE);
                    pref.edit().putInt("remindBefore", Integer.valueOf(minute)).apply();
                    // The field is cleared and the new value shown as the hint, matching how
                    // onCreateView displays the stored value. The value is then passed to
                    // reminderList, which reloads its reminders with the new lead time.
                    minuteEditText.setText("");
                    minuteEditText.setHint(minute);

                    ((MainActivity) getActivity()).reminderList.setMinutesBefore(Integer.valueOf(minute));
                    ((MainActivity) getActivity()).reminderList.reloadReminders();
                }
                break;
        }
    }

}
