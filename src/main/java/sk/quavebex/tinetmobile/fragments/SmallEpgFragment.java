/*
 * Shows one day of a channel's programme guide, highlights the programme in actual, flags
 * programmes that have reminders, and opens programme details on tap. The day is today plus
 * plusDays. Each onCreateView resets epg, so a newly created view loads again. onResume either
 * rebinds loaded data or starts EPGAsyncTask, which sends a "ChannelEpg" request for that day
 * through MainActivity's request handler. After a successful load the order is setReminders, a new
 * adapter, the click listener and then scrollList, so flags and the highlight are in place when
 * rows bind. date is used only to build the label from getFormattedDate.
 */
package sk.quavebex.tinetmobile.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import sk.quavebex.tinetmobile.MainActivity;
import sk.quavebex.tinetmobile.R;
import sk.quavebex.tinetmobile.data.Programme;
import sk.quavebex.tinetmobile.data.ProgrammeAdapter;
import sk.quavebex.tinetmobile.data.ProgrammeFactory;

public class SmallEpgFragment extends Fragment implements AdapterView.OnItemClickListener  {
    public String channelID;
    public Programme actual;
    public int plusDays;
    /**
     * Must be set before getFormattedDate is called, since it is formatted directly.
     */
    public Date date;
    private List<Programme> epg;
    public ProgrammeAdapter adapter;
    private ListView programmeList;
    private ProgressBar progressBar;
    private EPGAsyncTask epgAsyncTask;
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_small_epg, container, false);

        programmeList = (ListView) rootView.findViewById(R.id.channel_epg_listView);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);

        // Resetting here makes every new view fetch fresh data, while a resume of an existing view
        // reuses the loaded list.
        epg = null;

        return rootView;

    }

    @Override
    public void onResume() {
        super.onResume();

        // The click listener is attached only where data exists, so taps before loading do
        // nothing.
        if(epg != null){
            adapter = new ProgrammeAdapter(getActivity(), epg);
            programmeList.setAdapter(adapter);
            programmeList.setOnItemClickListener(this);
            scrollList();
        }else {
            epgAsyncTask = new EPGAsyncTask(this);
            epgAsyncTask.execute();
        }

    }

    @Override
    public void onStop() {
        super.onStop();

        // Cancels a load that is still running. isRunning is cleared only after a successful
        // display, and cancel on a task that has already finished has no effect.
        if(epgAsyncTask.isRunning){
            epgAsyncTask.cancel(true);
        }
    }

    /**
     * Same midnight logic as the request window. plusDays = 1 gives tomorrow at 00:00:00, and the
     * task pairs it with plusDays = 2 as the end of the span.
     */
    public String createRequestDate(int plusDays){
        Calendar date  = Calendar.getInstance();
        date.set(Calendar.HOUR_OF_DAY, 0);
        date.set(Calendar.MINUTE, 0);
        date.set(Calendar.SECOND, 0);
        date.set(Calendar.MILLISECOND, 0);
        date.add(Calendar.DATE, plusDays);

        SimpleDateFormat requestFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        return requestFormat.format(date.getTime());
    }

    /**
     * Formats date as abbreviated weekday, comma, day number, a dot and abbreviated month, using
     * the device locale's names.
     */
    public String getFormattedDate() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, d.MMM", Locale.getDefault());
        return dateFormat.format(date);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // This fragment is passed along with the programme so tvFragment knows which day page the
        // tap came from.
        Programme programme = adapter.getItem(position);
        if(programme != null) {
            ((MainActivity)getActivity()).tvFragment.showProgrammeInfo(programme, this);
        }
    }


    /**
     * Like the archive task, it keeps a weak activity reference but a strong fragment reference.
     */
    private static class EPGAsyncTask extends AsyncTask<Void, Void, JSONObject> {
        private WeakReference<MainActivity> activityReference;
        private SmallEpgFragment fragment;
        boolean isRunning = false;

        EPGAsyncTask(SmallEpgFragment fragment) {
            activityReference = new WeakReference<>((MainActivity) fragment.getActivity());
            this.fragment = fragment;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            fragment.progressBar.setVisibility(View.VISIBLE);
            isRunning = true;
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            try {
                JSONObject requestJSON = new JSONObject();
                requestJSON.put("function", "ChannelEpg");
                requestJSON.put("channel_id", fragment.channelID);
                requestJSON.put("from", fragment.createRequestDate(fragment.plusDays));
                requestJSON.put("to", fragment.createRequestDate(fragment.plusDays+1));
                // On a JSONException or IOException the stack trace is printed and null is
                // returned below.
                return activityReference.get().getRequestHandler().handleRequest(requestJSON);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            // The spinner is hidden whatever the outcome, and the no-data text then shows for both
            // a null response and an unparsable one.
            fragment.progressBar.setVisibility(View.GONE);
            TextView noDataTextView = (TextView) fragment.rootView.findViewById(R.id.no_data_textView);
            if(response != null) {
                fragment.epg = ProgrammeFactory.fromJSON(response);

                if (fragment.epg != null) {
                    // Reminder flags must be set before the adapter is built so the first binding
                    // of rows already shows them.
                    fragment.setReminders();
                    fragment.adapter = new ProgrammeAdapter(activityReference.get(), fragment.epg);
                    fragment.programmeList.setAdapter(fragment.adapter);
                    fragment.programmeList.setOnItemClickListener(fragment);
                    fragment.scrollList();
                    isRunning = false;
                    noDataTextView.setVisibility(View.GONE);
                }else{
                    noDataTextView.setVisibility(View.VISIBLE);
                }
            }else{
                noDataTextView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Finds items whose start Date equals actual's. For each one it sets adapter.selected so the
     * row is highlighted, redraws, and scrolls there. Callers always set adapter before calling
     * this.
     */
    public void scrollList(){
        if(epg != null) {
            for (int i = 0; i < epg.size(); i++) {
                Programme prg = epg.get(i);
                if (actual != null) {
                    if (actual.start.compareTo(prg.start) == 0) {
                        adapter.selected = i;
                        adapter.notifyDataSetChanged();
                        programmeList.setSelection(i);
                    }
                }
            }
        }
    }

    /**
     * For every reminder in MainActivity.reminderList whose channelId equals channelID, marks the
     * first programme with an identical start time. For example, reminders on this channel at
     * 18:00 and 21:00 flag the two programmes starting then. Flags are only set, never cleared,
     * and this needs an attached activity plus non-null epg and channelID.
     */
    public void setReminders(){
        for(int i = 0; i < ((MainActivity)getActivity()).reminderList.size(); i++){
            if(channelID.equals(((MainActivity)getActivity()).reminderList.get(i).channelId)){
                for(int j = 0;j<epg.size(); j++){
                    if(((MainActivity)getActivity()).reminderList.get(i).programme.start.compareTo(epg.get(j).start) == 0){
                        epg.get(j).reminder = true;
                        break;
                    }
                }
            }
        }
    }

}
