/*
 * Robolectric tests of the programme overview (R.id.programme_listView) and of the day grid in
 * NewProgrammeFragment, checked against the schedules in the JSON that data() returns. Expected
 * values are worked out from the current minute of the day, so the tests hold at any hour. Some
 * tests edit that JSON and call restartServer before startApp, to get gaps, empty schedules or
 * more channels. Grid cells are read by scrolling the grid's horizontalScrollView and turning
 * pixel positions into minutes with the minute_width dimension. assertAligned checks that each
 * cell stands under its start time on the shared timeline.
 */
package sk.quavebex.tinetmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import sk.quavebex.tinetmobile.fragments.NewProgrammeFragment;

/**
 * Job: the programme overview (ActualEpg) and the day grid of the TV channels (Epg).
 */
public class ProgrammeTest extends AppTestBase {

    @Test
    public void overviewListsEachChannelWithItsRunningAndNextProgrammes() throws Exception {
        startApp();
        shadowOf(activity).clickMenuItem(R.id.action_programme);
        settle();
        ListView list = activity.findViewById(R.id.programme_listView);
        JSONArray tv = data().getJSONObject("channels").getJSONArray("tv");
        assertEquals(tv.length(), list.getAdapter().getCount());
        for (int i = 0; i < tv.length(); i++) {
            // Selecting row i scrolls it into view, so getChildAt(i - first visible position) is
            // its view.
            list.setSelection(i);
            settle();
            View row = list.getChildAt(i - list.getFirstVisiblePosition());
            JSONArray schedule = tv.getJSONObject(i).getJSONArray("schedule");
            int running = 0;
            // The running programme is the last entry whose start is not after now. For example,
            // with starts at 06:00, 09:00 and 12:00, at 10:15 (minute 615) it is index 1. Before
            // the first start, index 0 is kept.
            while (running + 1 < schedule.length() && minutes(schedule.getJSONObject(running + 1)) <= minuteOfDay()) {
                running++;
            }
            // the running programme and the next four, each with its start and minutes
            List<String> expected = new ArrayList<>(List.of(tv.getJSONObject(i).getString("name")));
            for (int j = 0; j < 5; j++) {
                // The modulo wraps past the end of the day. With 8 entries and running at index 6,
                // the row shows entries 6, 7, 0, 1 and 2.
                JSONObject p = schedule.getJSONObject((running + j) % schedule.length());
                expected.addAll(List.of(p.getString("start"), p.getString("title"), p.getInt("minutes") + " min"));
            }
            assertEquals(expected, visibleTexts(row));
            ProgressBar progress = row.findViewById(R.id.programme_progressBar);
            // The maximum is in seconds: a 60-minute programme gives 3600.
            assertEquals(schedule.getJSONObject(running).getInt("minutes") * 60, progress.getMax());
            // Progress divided by 60 is the number of minutes elapsed; a delta of 1 allows for
            // crossing a minute boundary between the two reads.
            assertEquals(minuteOfDay() - minutes(schedule.getJSONObject(running)), progress.getProgress() / 60, 1);
        }
    }

    @Test
    public void overviewSaysNoEpgWhenTheReplyIsEmptyOrFails() throws Exception {
        JSONObject data = data();
        JSONArray tv = data.getJSONObject("channels").getJSONArray("tv");
        for (int i = 0; i < tv.length(); i++) {
            tv.getJSONObject(i).remove("schedule");
        }
        // The server restarts with every schedule removed before the app starts.
        restartServer(data);
        startApp();
        shadowOf(activity).clickMenuItem(R.id.action_programme);
        settle();
        assertEquals(List.of(activity.getString(R.string.label_no_epg)), visibleTexts(activity.findViewById(R.id.container)));

        activity.onBackPressed();
        // The second pass runs with the server stopped, so the request fails; it must give the
        // same single no-EPG text and a hidden loading bar.
        server.stop();
        shadowOf(activity).clickMenuItem(R.id.action_programme);
        settle();
        assertEquals(List.of(activity.getString(R.string.label_no_epg)), visibleTexts(activity.findViewById(R.id.container)));
        assertEquals(View.GONE, activity.findViewById(R.id.loading_progressBar).getVisibility());
    }

    @Test
    public void gridGivesEachChannelTodaysProgrammesUnderTheirTimes() throws Exception {
        startApp();
        NewProgrammeFragment grid = openGrid();
        List<String> hours = visibleTexts(activity.findViewById(R.id.timeline_layout));
        // There are 24 labels, one per hour from 00:00, so index 7 reads 07:00.
        assertEquals(24, hours.size());
        assertEquals("07:00", hours.get(7));
        // The now marker stands at minute of the day times minute width, within one minute. For
        // example, 10:15 with 4 px per minute gives 2460.
        assertEquals(minuteOfDay() * minuteWidth(), activity.findViewById(R.id.timeline_view).getLeft(), minuteWidth());

        Map<String, List<String>> expected = new LinkedHashMap<>();
        JSONArray tv = data().getJSONObject("channels").getJSONArray("tv");
        for (int i = 0; i < tv.length(); i++) {
            List<String> cells = new ArrayList<>();
            JSONArray schedule = tv.getJSONObject(i).getJSONArray("schedule");
            for (int j = 0; j < schedule.length(); j++) {
                JSONObject p = schedule.getJSONObject(j);
                // Each cell is written in the same form cells() reads, such as "19:00 Evening News
                // @1140 +60".
                cells.add(p.getString("start") + " " + p.getString("title") + " @" + minutes(p) + " +" + p.getInt("minutes"));
            }
            expected.put(tv.getJSONObject(i).getString("name"), cells);
        }
        // Map equality ignores channel order, but each channel's cells are compared in order.
        assertEquals(expected, cells(grid));
    }

    @Test
    @Config(qualifiers = "mr") // a language with digits of its own; the server reads Latin ones
    public void gridLoadsInALanguageWithOtherDigits() {
        startApp();
        assertFalse(cells(openGrid()).get("Jednotka").isEmpty());
    }

    @Test
    public void gridFillsGapsAndSaysNoEpgForAChannelWithoutProgrammes() throws Exception {
        JSONObject data = data();
        JSONArray tv = data.getJSONObject("channels").getJSONArray("tv");
        tv.getJSONObject(0).getJSONArray("schedule").remove(7); // Jednotka: no Prime Movie before Late Sport
        tv.getJSONObject(3).getJSONArray("schedule").remove(0); // Night Club: nothing before 06:00
        tv.getJSONObject(2).remove("schedule"); // News 24: nothing at all
        restartServer(data);
        startApp();
        NewProgrammeFragment grid = openGrid();
        Map<String, List<String>> cells = cells(grid);

        List<String> jednotka = cells.get("Jednotka");
        // The removed programme leaves a filler cell with an empty start and title, hence the two
        // leading spaces. It runs from minute 1200 for 120 minutes, up to Late Sport at 1320.
        assertEquals(List.of("19:00 Evening News @1140 +60", "  @1200 +120", "22:00 Late Sport @1320 +120"),
                jednotka.subList(jednotka.size() - 3, jednotka.size()));
        // Without its first entry, Night Club gets a filler from midnight up to 06:00, that is 360
        // minutes.
        assertEquals(List.of("  @0 +360", "06:00 Off Air @360 +960", "22:00 Late Night @1320 +120"), cells.get("Night Club"));
        // A channel with no schedule has no cells at all; its row instead shows its name and the
        // no-EPG label.
        assertEquals(List.of(), cells.get("News 24"));
        assertEquals(List.of("News 24", activity.getString(R.string.label_no_epg)),
                visibleTexts(grid.programmeRecyclerView.getChildAt(2)));
    }

    @Test
    public void gridOpensAnHourBeforeNowAndASwipedRowTakesTheTimelineAndTheOtherRows() {
        startApp();
        NewProgrammeFragment grid = openGrid();
        // The grid opens at the start of the previous hour, floored at 0 before 01:00. For
        // example, at 10:15 it opens at 9 * 60 * minute width.
        int hourBefore = Math.max(0, (minuteOfDay() / 60 - 1) * 60 * minuteWidth());
        assertEquals(hourBefore, grid.horizontalScrollView.getScrollX());
        assertAligned(grid);

        // a finger drags the second row to the left
        View row = grid.programmeRecyclerView.getChildAt(1).findViewById(R.id.programme_recyclerView);
        long time = SystemClock.uptimeMillis();
        for (int i = 0; i <= 6; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 6 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // There are seven events 100 ms apart: down at x 200, moves to 170, 140, 110, 80 and
            // 50, and up at 50, because min caps the step at 5. That is a 150 px drag to the left.
            MotionEvent event = MotionEvent.obtain(time, time + i * 100, action, 200 - Math.min(i, 5) * 30, 20, 0);
            row.dispatchTouchEvent(event);
            event.recycle();
        }
        settle();
        // Scrolling one row must move the shared horizontal scroll view forward, and every row
        // must follow it.
        assertTrue(grid.horizontalScrollView.getScrollX() > hourBefore);
        assertAligned(grid);
    }

    @Test
    public void gridRowsThatComeIntoViewStandAtTheTimelinesTime() throws Exception {
        JSONObject data = data();
        JSONArray tv = data.getJSONObject("channels").getJSONArray("tv");
        // The existing channels are copied in turn until there are 24, each with a fresh id,
        // id_content and name, so the list holds more rows than fit on screen.
        for (int i = tv.length(); i < 24; i++) {
            JSONObject channel = new JSONObject(tv.getJSONObject(i % 4).toString());
            tv.put(channel.put("id", "" + (i + 1)).put("id_content", "more" + i).put("name", "More " + i));
        }
        restartServer(data);
        startApp();
        NewProgrammeFragment grid = openGrid();
        assertAligned(grid);
        // at noon on the timeline, the channel rows scroll down: new rows, then reused ones
        grid.horizontalScrollView.scrollTo(12 * 60 * minuteWidth(), 0);
        settle();
        for (int i = 0; i < 3; i++) {
            // Each scroll moves down one screen height, first bringing in new rows and then reused
            // ones, which must take the timeline's position.
            grid.programmeRecyclerView.scrollBy(0, grid.programmeRecyclerView.getHeight());
            settle();
            assertAligned(grid);
        }
    }

    /** Each row's programmes stand under their start times on the timeline. */
    private void assertAligned(NewProgrammeFragment grid) {
        int scroll = grid.horizontalScrollView.getScrollX();
        int cells = 0;
        for (int i = 0; i < grid.programmeRecyclerView.getChildCount(); i++) {
            ViewGroup programmes = grid.programmeRecyclerView.getChildAt(i).findViewById(R.id.programme_recyclerView);
            for (int j = 0; j < programmes.getChildCount(); j++) {
                View cell = programmes.getChildAt(j);
                String start = text(cell, R.id.time_start_textView);
                // A filler cell has an empty start and is skipped.
                if (!start.isEmpty()) {
                    String[] hhmm = start.split(":");
                    int minute = Integer.parseInt(hhmm[0]) * 60 + Integer.parseInt(hhmm[1]);
                    // A cell's left edge plus the scroll offset is its place on the timeline,
                    // checked within one minute width; the start text serves as the failure
                    // message.
                    assertEquals(start, minute * minuteWidth(), cell.getLeft() + scroll, minuteWidth());
                    cells++;
                }
            }
        }
        // Requiring at least one checked cell keeps a grid with no cells from passing.
        assertTrue(cells > 0);
    }

    private NewProgrammeFragment openGrid() {
        shadowOf(activity).clickMenuItem(R.id.action_epg);
        settle();
        // The grid replaces whatever fragment was in R.id.container.
        return (NewProgrammeFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Scrolls the timeline through the day and reads each channel's cells as "start title @minute of the
     * timeline it stands at +minutes of its width" (an empty cell has no start and title).
     */
    private Map<String, List<String>> cells(NewProgrammeFragment grid) {
        int minute = minuteWidth();
        Map<String, List<String>> rows = new LinkedHashMap<>();
        // The loop steps 100 px at a time across the whole day, reading only the cells laid out at
        // each step.
        for (int x = 0; x < 24 * 60 * minute; x += 100) {
            grid.horizontalScrollView.scrollTo(x, 0);
            settle();
            int scroll = grid.horizontalScrollView.getScrollX();
            for (int i = 0; i < grid.programmeRecyclerView.getChildCount(); i++) {
                View row = grid.programmeRecyclerView.getChildAt(i);
                // Rows are grouped by channel name, in the order they are first seen.
                List<String> cells = rows.computeIfAbsent(text(row, R.id.channel_name_textView), name -> new ArrayList<>());
                ViewGroup programmes = row.findViewById(R.id.programme_recyclerView);
                for (int j = 0; j < programmes.getChildCount(); j++) {
                    View cell = programmes.getChildAt(j);
                    String text = text(cell, R.id.time_start_textView) + " " + text(cell, R.id.textView)
                            + " @" + (cell.getLeft() + scroll) / minute + " +" + cell.getWidth() / minute;
                    // The same cell is seen at several scroll steps; keeping only its first
                    // reading leaves the list in left-to-right order.
                    if (!cells.contains(text)) {
                        cells.add(text);
                    }
                }
            }
        }
        return rows;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private int minuteWidth() {
        // The number of pixels the grid uses for one minute; every pixel to minute conversion in
        // these tests depends on it.
        return activity.getResources().getDimensionPixelSize(R.dimen.minute_width);
    }

    private static int minuteOfDay() {
        Calendar now = Calendar.getInstance();
        return now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
    }

    private static int minutes(JSONObject programme) throws Exception {
        // For example, "19:00" gives 19 * 60 + 0 = 1140.
        String[] hhmm = programme.getString("start").split(":");
        return Integer.parseInt(hhmm[0]) * 60 + Integer.parseInt(hhmm[1]);
    }
}
