/*
 * Builds a 24-hour programme grid: a timeline of hour labels, a marker at the current time, and
 * one row per TV channel in a RecyclerView. onCreateView draws the timeline, scrolls it near the
 * current hour, and builds one MultiEpg per entry in MainActivity.channelsTv. It then creates the
 * adapter and requests EPG data from today's midnight to tomorrow's midnight. epg is the callback
 * for that request: it always hides the loading layout, and it refreshes the adapter only when
 * data came back.
 */
package sk.quavebex.tinetmobile.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import sk.quavebex.tinetmobile.MainActivity;
import sk.quavebex.tinetmobile.R;
import sk.quavebex.tinetmobile.adapters.NewProgrammeAdapter;
import sk.quavebex.tinetmobile.data.MultiEpg;
import sk.quavebex.tinetmobile.data.MyHorizontalScrollView;
import sk.quavebex.tinetmobile.networking.TvNetworking;

public class NewProgrammeFragment extends Fragment {

    public RecyclerView programmeRecyclerView;
    /**
     * Built before the adapter and the request, and the same list instance is passed to
     * TvNetworking.getEpgData.
     */
    public List<MultiEpg> multiEpgs;
    public MyHorizontalScrollView horizontalScrollView;
    private NewProgrammeAdapter newProgrammeAdapter;
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_new_programme, container, false);

        horizontalScrollView = (MyHorizontalScrollView) rootView.findViewById(R.id.horizontalScrollView);
        LinearLayout timelineLayout = (LinearLayout) rootView.findViewById(R.id.timeline_layout);
        createTimeline(timelineLayout);
        // Needs rootView and horizontalScrollView already set, because it scrolls the view and
        // moves the timeline marker inside rootView.
        setTimeLine();

        programmeRecyclerView = (RecyclerView) rootView.findViewById(R.id.programme_recyclerView);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
        programmeRecyclerView.setLayoutManager(layoutManager);
        createMultiEpgs();
        newProgrammeAdapter = new NewProgrammeAdapter(this);
        programmeRecyclerView.setAdapter(newProgrammeAdapter);

        // Offsets 0 and 1 give today's and tomorrow's local midnight, so the request covers
        // exactly the current day.
        TvNetworking.getEpgData(this, multiEpgs, createRequestDate(0), createRequestDate(1));
        return rootView;
    }

    public void createTimeline(LinearLayout layout) {
        // Adds a divider and a label for each hour, 48 children in all; label i reads "07:00" for
        // i=7 and "15:00" for i=15.
        for (int i = 0; i < 24; i++) {
            View view = new View(getContext());
            view.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(getResources().getDimensionPixelSize(R.dimen.timeline_divider_width), getResources().getDimensionPixelSize(R.dimen.timeline_height));
            view.setLayoutParams(lp);
            TextView textView = new TextView(getContext());
            String s = "00:00";
            if (i < 10) {
                s = "0" + i + s.substring(s.indexOf(":"));
            } else {
                s = i + s.substring(s.indexOf(":"));
            }
            textView.setText(s);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.timeline_text_size));
            textView.setWidth(getResources().getDimensionPixelSize(R.dimen.timeline_width));
            textView.setHeight(getResources().getDimensionPixelSize(R.dimen.timeline_height));
            layout.addView(view);
            layout.addView(textView);
        }
    }

    public void setTimeLine() {
        Calendar calendar = Calendar.getInstance();
        int hr = calendar.get(Calendar.HOUR_OF_DAY);
        int min = calendar.get(Calendar.MINUTE);
        int px;
        // Scrolls to one hour before now, so the current time is not at the very left edge; at
        // 14:30 the offset is 13*60 minute widths. Done once laid out: before that it stays at 0.
        final int x = (hr - 1) * 60 * getResources().getDimensionPixelOffset(R.dimen.minute_width);
        horizontalScrollView.post(new Runnable() {
            @Override
            public void run() {
                horizontalScrollView.scrollTo(x, 0);
            }
        });
        // The marker offset is minutes since midnight times the minute width; 14:30 gives 870
        // minute widths.
        px = (hr * 60 + min) * getResources().getDimensionPixelOffset(R.dimen.minute_width);
        View timelineView = rootView.findViewById(R.id.timeline_view);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) timelineView.getLayoutParams();
        lp.setMarginStart(px);
        timelineView.setLayoutParams(lp);
        timelineView.setVisibility(View.VISIBLE);
    }

    public void epg(JSONObject programs) {
        // The loading layout is hidden even when programs is null, so a failed request does not
        // leave the spinner showing.
        if (rootView.findViewById(R.id.loading_layout).getVisibility() == View.VISIBLE) {
            rootView.findViewById(R.id.loading_layout).setVisibility(View.GONE);
        }
        // Only the response's null-ness is checked here; the response's contents are not read.
        if (programs != null) {
            newProgrammeAdapter.notifyDataSetChanged();
        }
    }

    public String createRequestDate(int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DATE, day);
        // The Z pattern adds the numeric zone offset, so the server gets local midnight with its
        // offset.
        String pattern = "yyyy-MM-dd'T'HH:mm:ssZ";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern, Locale.US);
        return simpleDateFormat.format(calendar.getTime());
    }

    /**
     * Rebuilds the list from scratch, copying the id, name, logo and actual fields of each channel
     * in channelsTv order.
     */
    public void createMultiEpgs() {
        multiEpgs = new ArrayList<>();
        for (int i = 0; i < MainActivity.channelsTv.size(); i++) {
            MultiEpg multiEpg = new MultiEpg();
            multiEpg.channelId = MainActivity.channelsTv.get(i).content_id;
            multiEpg.channelName = MainActivity.channelsTv.get(i).name;
            multiEpg.channelLogo = MainActivity.channelsTv.get(i).logo;
            multiEpg.actual = MainActivity.channelsTv.get(i).actual;
            multiEpgs.add(multiEpg);
        }
    }
}
