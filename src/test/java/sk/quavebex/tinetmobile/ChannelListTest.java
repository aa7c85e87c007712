/*
 * Robolectric tests of the channel lists: each test starts MainActivity, drives it through its
 * menu, tabs, clicks, synthetic touch events and preferences, and then reads the names and texts
 * the rows show. Reading always goes through list(tab), which first switches the ViewPager to that
 * tab and settles, and then takes the DragListView from that page's fragment; channelNames and row
 * both build on it. The expected running title comes from runningNow, which works it out from
 * stubs/api/data.json and the current minute, so the assertions hold at any hour. Tests also reach
 * into static state: MainActivity.channelsTv, MainActivity.tvListAdapter and
 * TvNetworking.registerAsyncTask.
 */
package sk.quavebex.tinetmobile;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.woxthebox.draglistview.DragListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import sk.quavebex.tinetmobile.networking.TvNetworking;

/**
 * Job: the start, the channel lists and their editing.
 */
@Config(qualifiers = "w360dp-h1000dp")
public class ChannelListTest extends AppTestBase {

    @Test
    public void firstStartListsTheChannelsPerTab() throws Exception {
        startApp();
        assertEquals(asList("TV", "Radio", "Cameras"), tabTitles());
        assertEquals(asList("Jednotka", "Dvojka", "News 24", "Night Club"), channelNames(0));
        View jednotka = row(0, "Jednotka");
        // The row must show whatever the schedule in data.json lists for the current minute, not a
        // fixed title.
        assertTrue(visibleTexts(jednotka).contains(runningNow("stv1")));
        ImageView logo = (ImageView) jednotka.findViewById(R.id.channel_list_big_imageView);
        // shadowOf reports which resource the drawable was created from, so this checks that the
        // placeholder logo is set.
        assertEquals(R.drawable.ic_no_logo, shadowOf(logo.getDrawable()).getCreatedFromResId());
        assertEquals(asList("Radio One", "Radio Jazz"), channelNames(1));
        assertEquals(asList("Tatry Cam", "Bridge Cam"), channelNames(2));
        assertFalse(activity.channelFragment.progressBar.isShown());
        // The false default makes a missing key fail the check, so the first start must have
        // written the flag.
        assertTrue(activity.getPreferences(Context.MODE_PRIVATE).getBoolean("registered", false));

        // the next start skips Register
        TvNetworking.registerAsyncTask = null;
        restart();
        assertNull(TvNetworking.registerAsyncTask);
        assertEquals(asList("Jednotka", "Dvojka", "News 24", "Night Club"), channelNames(0));
    }

    @Test
    public void anOrderAndAHiddenChannelSetInEditModeSurviveARestart() {
        startApp();
        // action_edit toggles edit mode; the first click shows the edit handles on every row, and
        // the second click below leaves edit mode.
        shadowOf(activity).clickMenuItem(R.id.action_edit);
        settle();
        assertTrue(row(0, "Jednotka").findViewById(R.id.edit_imageView).isShown());
        // In edit mode a tap hides the channel instead of playing it, but the row stays in the
        // edit list.
        row(0, "Dvojka").performClick();
        // Dvojka is still in the edit list, so position 2 is News 24. Moving it to 0 gives News
        // 24, Jednotka, Dvojka, Night Club, and leaving edit mode then drops the hidden Dvojka.
        drag(2, 0);
        shadowOf(activity).clickMenuItem(R.id.action_edit);
        settle();
        assertEquals(asList("News 24", "Jednotka", "Night Club"), channelNames(0));

        restart();
        assertEquals(asList("News 24", "Jednotka", "Night Club"), channelNames(0));
        // shown again, and a tap plays the channel it names
        shadowOf(activity).clickMenuItem(R.id.action_edit);
        settle();
        // The same tap in edit mode shows the channel again, and it comes back at the place the
        // saved order kept for it.
        row(0, "Dvojka").performClick();
        shadowOf(activity).clickMenuItem(R.id.action_edit);
        settle();
        assertEquals(asList("News 24", "Jednotka", "Dvojka", "Night Club"), channelNames(0));
        // Outside edit mode the tap opens the player, and the player's name view shows the tapped
        // channel.
        row(0, "Dvojka").performClick();
        settle();
        assertEquals("Dvojka", ((TextView) activity.findViewById(R.id.channel_name_textView)).getText().toString());
    }

    @Test
    public void aSavedOrderWithAChannelGoneFromTheServerKeepsADrag() {
        // "gone" is no longer offered by the server
        prefs().edit().putString("channelsTvOrder", "[{\"content_id\":\"gone\",\"is_show\":true},"
                + "{\"content_id\":\"stv2\",\"is_show\":true}]").commit();
        startApp();
        assertEquals(asList("Dvojka", "Jednotka", "News 24", "Night Club"), channelNames(0));
        shadowOf(activity).clickMenuItem(R.id.action_edit);
        settle();
        // With the unknown id skipped, position 2 is News 24. Dragging it to 0 must persist as
        // News 24, Dvojka, Jednotka, Night Club after the restart.
        drag(2, 0);
        shadowOf(activity).clickMenuItem(R.id.action_edit);
        settle();
        restart();
        assertEquals(asList("News 24", "Dvojka", "Jednotka", "Night Club"), channelNames(0));
    }

    @Test
    public void theRunningProgrammeIsAskedAgainWhenItEnds() throws Exception {
        // The expected title is read before the start so it can be compared once the refresh comes
        // in.
        String running = runningNow("stv1");
        startApp();
        // the shown programme is over
        MainActivity.channelsTv.get(0).actual.start.setTime(0);
        MainActivity.channelsTv.get(0).actual.title = "Over";
        // The adapter is told to redraw so that the altered entry is on screen before the refresh
        // replaces it.
        MainActivity.tvListAdapter.notifyDataSetChanged();
        assertTrue(visibleTexts(row(0, "Jednotka")).contains("Over"));
        // waitFor polls until the row shows the title from data.json again, which proves the
        // programme was asked for anew.
        activity.scheduleUpdateEpg(System.currentTimeMillis(), "stv1");
        waitFor(() -> visibleTexts(row(0, "Jednotka")).contains(running));
    }

    @Test
    public void anUnreachableApiShowsTheFailure() throws Exception {
        int port;
        // Port 0 makes the system pick a free port; try-with-resources closes the socket, so
        // nothing listens on that port afterwards.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The address is committed before startApp so that the start reads it.
        prefs().edit().putString("apiIp", "127.0.0.1:" + port).commit();
        startApp();
        assertTrue(screenTexts().contains(activity.getString(R.string.message_fail_connect)));
        assertFalse(activity.channelFragment.progressBar.isShown());
    }

    @Test
    public void tabletPlaysATappedChannelBesideTheList() {
        // The sw600dp landscape qualifiers select the tablet layout, where the channel pane sits
        // beside the player.
        RuntimeEnvironment.setQualifiers("sw600dp-w960dp-h600dp-land");
        startApp();
        row(0, "Jednotka").performClick();
        settle();
        ListView pane = (ListView) activity.findViewById(R.id.tv_channels_list);
        assertTrue(pane.isShown());
        assertEquals(asList("Jednotka", "Dvojka", "News 24", "Night Club"), names(pane));
        assertEquals("Jednotka", ((TextView) activity.findViewById(R.id.channel_name_textView)).getText().toString());
        // Position 1 with id 1 is the second entry in the pane, Dvojka.
        pane.performItemClick(pane.getChildAt(1), 1, 1);
        settle();
        assertEquals("Dvojka", ((TextView) activity.findViewById(R.id.channel_name_textView)).getText().toString());
    }

    private void restart() {
        // The old activity is run through pause, stop and destroy before a new one starts, as a
        // real restart would.
        controller.pause().stop().destroy();
        startApp();
    }

    private List<String> tabTitles() {
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabLayout);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.add(tabs.getTabAt(i).getText().toString());
        }
        return titles;
    }

    private DragListView list(int tab) {
        ((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(tab, false);
        settle();
        return (DragListView) activity.channelFragment.pagerAdapter.getItem(tab).getView().findViewById(R.id.dragListView);
    }

    private List<String> channelNames(int tab) {
        return names(list(tab).getRecyclerView());
    }

    /**
     * Only rows that are laid out are counted; the tall screen the class config sets lets every
     * row fit.
     */
    private static List<String> names(ViewGroup rows) {
        List<View> views = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            views.add(rows.getChildAt(i));
        }
        // A RecyclerView's child order need not match its screen order after drags and recycling,
        // so rows are sorted by their top edge.
        views.sort((a, b) -> a.getTop() - b.getTop());
        List<String> names = new ArrayList<>();
        for (View view : views) {
            names.add(((TextView) view.findViewById(R.id.channel_name_big_textView)).getText().toString());
        }
        return names;
    }

    /**
     * Only laid-out children are searched; a name that matches none of them fails with an
     * AssertionError.
     */
    private View row(int tab, String name) {
        RecyclerView rows = list(tab).getRecyclerView();
        for (int i = 0; i < rows.getChildCount(); i++) {
            View view = rows.getChildAt(i);
            if (name.equals(((TextView) view.findViewById(R.id.channel_name_big_textView)).getText().toString())) {
                return view;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    // drags the row at from by its edit handle onto the row at to, as a finger does
    private void drag(int from, int to) {
        DragListView list = list(0);
        RecyclerView rows = list.getRecyclerView();
        // Rows are found by adapter position, so from and to count every row in the list,
        // including hidden ones shown in edit mode.
        View handle = rows.findViewHolderForAdapterPosition(from).itemView.findViewById(R.id.edit_imageView);
        View target = rows.findViewHolderForAdapterPosition(to).itemView;
        int[] origin = new int[2], at = new int[2];
        list.getLocationInWindow(origin);
        handle.getLocationInWindow(at);
        // The touch goes to the DragListView, so coordinates are made relative to it; x and y are
        // the centre of the handle.
        float x = at[0] - origin[0] + handle.getWidth() / 2f, y = at[1] - origin[1] + handle.getHeight() / 2f;
        target.getLocationInWindow(at);
        float toY = at[1] - origin[1] + target.getHeight() / 2f;
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        // Ten moves each cover a tenth of the way. For example, from y 250 to toY 50 the moves
        // land at 230, 210 and so on down to 50.
        for (int i = 1; i <= 10; i++) {
            touch(list, MotionEvent.ACTION_MOVE, x, y + (toY - y) * i / 10);
        }
        touch(list, MotionEvent.ACTION_UP, x, toY);
        settle();
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same, and the meta state is 0; recycle hands the event
        // back to the pool once it has been dispatched.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        // Settling after each event lets the list's drag handling run before the next move
        // arrives.
        settle();
    }

    // the title the stand-in's daily schedule runs now on the channel
    private static String runningNow(String idContent) throws Exception {
        JSONArray tv = new JSONObject(new String(Files.readAllBytes(new File("stubs/api/data.json").toPath()), "UTF-8"))
                .getJSONObject("channels").getJSONArray("tv");
        Calendar now = Calendar.getInstance();
        // For example, 14:35 gives 14 * 60 + 35 = 875.
        int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        for (int i = 0; i < tv.length(); i++) {
            JSONArray schedule = tv.getJSONObject(i).getJSONArray("schedule");
            // The inner loop runs only for the channel whose id_content matches, and walks its
            // schedule.
            for (int j = 0; idContent.equals(tv.getJSONObject(i).getString("id_content")) && j < schedule.length(); j++) {
                String[] start = schedule.getJSONObject(j).getString("start").split(":");
                int from = Integer.parseInt(start[0]) * 60 + Integer.parseInt(start[1]);
                // The window is half-open: a programme at 14:00 lasting 60 minutes covers minutes
                // 840 to 899.
                if (minute >= from && minute < from + schedule.getJSONObject(j).getInt("minutes")) {
                    return schedule.getJSONObject(j).getString("title");
                }
            }
        }
        // A minute that falls in no programme, such as a gap in the schedule, fails the test.
        throw new AssertionError("nothing runs on " + idContent);
    }
}
