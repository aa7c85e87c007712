/*
 * Shows the archived programmes of one channel for one day and reports taps to a listener. The
 * caller sets channelID, actual, minusDays and mListener. If archive is already filled, for
 * example from an earlier view of this instance, it is shown at once. Otherwise EPGAsyncTask sends
 * an "ArchiveChannelEpg" request through MainActivity's request handler for that day's
 * midnight-to-midnight span. It parses the reply with ProgrammeFactory and caches it in archive.
 * After either path, scrollList moves the list to the programme matching actual.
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

public class SmallArchiveFragment extends Fragment {

    /**
     * Called without a null check on every tap, so it must be assigned before the list can be
     * touched.
     */
    public ListViewOnClickListener mListener;

    /**
     * Receives the tapped list position together with the day offset of this page.
     */
    public interface ListViewOnClickListener{
        void onClick(int position, int minusDays);
    }

    public String channelID;
    public Programme actual;
    public Date date;
    /**
     * Null means not loaded yet. Because the value lives on the fragment instance, a recreated
     * view reuses it and makes no new request.
     */
    public List<Programme> archive = null;
    private ListView programmeList;
    public int minusDays;
    private ProgressBar progressBar;
    private EPGAsyncTask epgAsyncTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_small_epg, container, false);

        programmeList = (ListView) rootView.findViewById(R.id.channel_epg_listView);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);


        if(archive != null){
            ProgrammeAdapter adapter = new ProgrammeAdapter(getActivity(), archive);
            programmeList.setAdapter(adapter);
            scrollList();
        }else {
            epgAsyncTask = new EPGAsyncTask(this);
            epgAsyncTask.execute();
        }

        programmeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // minusDays is passed along so the receiver can tell which day's list the position
                // belongs to.
                mListener.onClick(position, minusDays);
            }
        });

        return rootView;
    }

    @Override
    public void onStop() {
        super.onStop();

        // isRunning turns true in onPreExecute and false only after a successful display.
        // cancel(true) may interrupt the background request, and per AsyncTask a cancelled task
        // does not get onPostExecute.
        if(epgAsyncTask != null && epgAsyncTask.isRunning){
            epgAsyncTask.cancel(true);
        }
    }

    /**
     * Truncates now to local midnight and then adds plusDays days, letting Calendar roll over
     * months and years. For example, at 14:30 with plusDays = -1 it gives yesterday at 00:00:00,
     * formatted as yyyy-MM-dd'T'00:00:00 followed by the device zone offset such as +0100.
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
     * Holds the activity only weakly, but keeps a strong reference to the fragment for the whole
     * task.
     */
    public static class EPGAsyncTask extends AsyncTask<Void, Void, JSONObject> {
        private WeakReference<MainActivity> activityReference;
        private SmallArchiveFragment fragment;
        boolean isRunning = false;

        EPGAsyncTask(SmallArchiveFragment fragment) {
            // The activity is captured on the calling thread at construction and must be a
            // MainActivity.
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
                requestJSON.put("function", "ArchiveChannelEpg");
                requestJSON.put("channel_id", fragment.channelID);
                // "from" and "to" are midnights one day apart, so an offset of 0 asks for today's
                // whole day only.
                requestJSON.put("from", fragment.createRequestDate(fragment.minusDays));
                requestJSON.put("to", fragment.createRequestDate(fragment.minusDays+1));
                return activityReference.get().getRequestHandler().handleRequest(requestJSON);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // A JSONException or IOException is printed and turns into a null result.
            return null;
        }

        @Override
        protected void onPostExecute(JSONObject response) {

            // the spinner goes away also when the request failed
            fragment.progressBar.setVisibility(View.GONE);
            if(response != null) {
                // The parsed list is stored on the fragment before display, so later views of this
                // instance skip the network.
                fragment.archive = ProgrammeFactory.fromJSON(response);
                // Without a parsed list the adapter is not replaced.
                if (fragment.archive != null) {
                    ProgrammeAdapter adapter = new ProgrammeAdapter(activityReference.get(), fragment.archive);
                    fragment.programmeList.setAdapter(adapter);
                    fragment.scrollList();
                    isRunning = false;
                }
            }
        }
    }

    /**
     * Scans the whole list and selects each item whose start time in epoch millis equals actual's,
     * so the last match wins. For example, if actual starts at 20:00 and the third item starts at
     * 20:00, setSelection(2) is called. Nothing moves when actual is null.
     */
    public void scrollList(){
        for(int i = 0; i<archive.size(); i++){
            Programme prg = archive.get(i);
            if(actual != null){
                if(prg.start.getTime() == actual.start.getTime()){
                    programmeList.setSelection(i);
                }
            }
        }
    }

}
