/*
 * Shows the channels from MainActivity.channelsTv that have a bigProgramme, and redraws their rows
 * every few seconds. onCreateView inflates the layout with the loading spinner and hands this
 * fragment to TvNetworking.getActualEpg; setAdapter and setNoData are the two public entry points,
 * and both hide the spinner. One Handler drives a self-reposting refresh Runnable. Scrolling
 * pauses that loop, an idle list restarts it, and onPause stops it.
 */
package sk.quavebex.tinetmobile.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import java.util.ArrayList;

import sk.quavebex.tinetmobile.MainActivity;
import sk.quavebex.tinetmobile.R;
import sk.quavebex.tinetmobile.data.Channel;
import sk.quavebex.tinetmobile.data.ProgrammeChannelArrayAdapter;
import sk.quavebex.tinetmobile.networking.TvNetworking;

public class ProgrammeFragment extends Fragment{
    private View rootView;
    private ProgrammeChannelArrayAdapter adapter;
    /**
     * Built with no Looper argument, so it posts to the looper of the thread that creates the
     * fragment.
     */
    private Handler handler = new Handler();
    /**
     * Each run redraws the rows and then queues itself again 3000 ms later, so one post keeps the
     * loop going until removeCallbacks. It relies on adapter being non-null, which setAdapter
     * ensures before the first post.
     */
    private Runnable updateProgress = new Runnable() {
        @Override
        public void run() {
            adapter.notifyDataSetChanged();
            handler.postDelayed(this, 3000); //3 seconds
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true); //so fragment will control menu when selected
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView =  inflater.inflate(R.layout.fragment_programme, container, false);
        // rootView must already be set here, because setAdapter and setNoData look up views
        // through it.
        TvNetworking.getActualEpg(this);

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // After this, the loop restarts only on the next setAdapter call or when a scroll returns
        // to idle.
        handler.removeCallbacks(updateProgress);
    }

    /**
     * On later calls the existing adapter and scroll listener are kept, and the filtered list
     * built below is used only when the adapter is first created.
     */
    public void setAdapter(){
        rootView.findViewById(R.id.loading_progressBar).setVisibility(View.GONE);
        ArrayList<Channel> channels = new ArrayList<>();
        for(Channel channel : MainActivity.channelsTv){
            if(channel.bigProgramme != null){
                channels.add(channel);
            }
        }
        // a reply without any programme says so, as a failed one does
        if (channels.isEmpty()) {
            setNoData();
            return;
        }
        ListView listView = (ListView) rootView.findViewById(R.id.programme_listView);
        if(adapter == null) {
            adapter = new ProgrammeChannelArrayAdapter(getContext(), channels);
            listView.setAdapter(adapter);

            listView.setOnScrollListener(onScrollListener);
        }

        // Clearing any pending run first means repeated calls leave a single loop, whose first
        // redraw comes 2000 ms later.
        handler.removeCallbacks(updateProgress);
        handler.postDelayed(updateProgress, 2000);
    }

    private AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // An idle list redraws at once and resumes the 3 s cycle, while touch scrolling or
            // flinging removes the pending run so rows aren't redrawn mid-scroll.
            if(scrollState== AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                handler.post(updateProgress);
            } else {
                handler.removeCallbacks(updateProgress);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        }
    };

    /**
     * No adapter is created on this path, so the refresh loop never starts.
     */
    public void setNoData(){
        rootView.findViewById(R.id.loading_progressBar).setVisibility(View.GONE);
        rootView.findViewById(R.id.no_epg_textView).setVisibility(View.VISIBLE);
    }

}
