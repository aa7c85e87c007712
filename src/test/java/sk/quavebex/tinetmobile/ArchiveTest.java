/*
 * Robolectric tests that open the archive from the menu and drive BigArchiveFragment through its
 * levels, the genre grid, the main item list, the series list and the season list, which slide so
 * that the shown level stands at x = 0. They check a genre's items page by page, search and the
 * popular list, back and up navigation one level at a time, playing a programme in the embedded
 * player or, in a tablet configuration, in TVFragment, and fullscreen switching driven by
 * accelerometer readings. Wherever the player's readiness comes from another thread, waitFor polls
 * for it instead of a single settle.
 */
package sk.quavebex.tinetmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import sk.quavebex.tinetmobile.data.GenreItem;
import sk.quavebex.tinetmobile.fragments.BigArchiveFragment;
import sk.quavebex.tinetmobile.fragments.ChannelFragment;
import sk.quavebex.tinetmobile.fragments.TVFragment;

/**
 * Job: the archive browser (genres, their items page by page, search, series and seasons) and playing
 * its programmes.
 */
public class ArchiveTest extends AppTestBase {

    @Test
    public void genreShowsItsItemsPageByPage() {
        BigArchiveFragment archive = openArchive();
        // visibleTexts returns the grid's labels in view order, so this also pins the genre order.
        assertEquals(List.of("News", "Movies", "Sport", "Documentary", "Series", "Popular"), visibleTexts(archive.genreGridView));

        shadowOf(archive.genreGridView).performItemClick(0);
        settle();
        assertShown(archive, archive.listBrowserMain);
        ListAdapter items = archive.listBrowserMain.getAdapter();
        // The first page holds 20 items.
        assertEquals(20, items.getCount());
        // nearing the end asks the next page, until all of them are there
        int count;
        // Each pass selects the last row to ask for the next page; the loop ends when a settle
        // adds nothing, leaving count at the full total.
        do {
            count = items.getCount();
            archive.listBrowserMain.setSelection(count - 1);
            settle();
        } while (items.getCount() > count);
        assertTrue(count > 20);
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < count; i++) {
            GenreItem item = (GenreItem) items.getItem(i);
            // Each item must belong to the clicked genre (title ending in News) and be unique by
            // channel_id joined with start, so no page came twice.
            assertTrue(item.title, item.title.endsWith("News") && seen.add(item.channel_id + item.start));
        }
    }

    @Test
    public void searchFindsOnlyMatchingItemsAndBackDropsIt() {
        BigArchiveFragment archive = openArchive();
        archive.searchEditText.setText("lakes");
        archive.searchButton.performClick();
        settle();
        assertShown(archive, archive.listBrowserMain);
        List<String> titles = titles(archive.listBrowserMain);
        // "lakes" matches "Mountain Lakes" despite the case, and the result set holds no other
        // title.
        assertTrue(titles.size() >= 7);
        assertEquals(Set.of("Mountain Lakes"), new HashSet<>(titles));

        // Back from search results returns to the genre grid, from which the popular list then
        // opens in the main list.
        activity.onBackPressed();
        settle();
        assertShown(archive, archive.genreLayout);
        archive.popularLayout.performClick();
        settle();
        assertTrue(titles(archive.listBrowserMain).containsAll(List.of("Hospital Stories", "Night Mix")));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // texts as wide as on a phone
    public void seriesSeasonProgrammePlaysAndBackStepsBackLevelByLevel() {
        BigArchiveFragment archive = openArchive();
        // Position 4 is the fifth genre in the grid order checked in the first test, Series.
        shadowOf(archive.genreGridView).performItemClick(4);
        settle();
        assertEquals(List.of("Hospital Stories"), titles(archive.listBrowserMain));
        shadowOf(archive.listBrowserMain).performItemClick(0);
        settle();
        assertShown(archive, archive.listBrowserSeries);
        assertEquals(2, archive.listBrowserSeries.getAdapter().getCount());
        shadowOf(archive.listBrowserSeries).performItemClick(1);
        settle();
        assertShown(archive, archive.listBrowserSeasons);
        assertEquals(List.of("Hospital Stories 2/1", "Hospital Stories 2/2", "Hospital Stories 2/3"), titles(archive.listBrowserSeasons));

        shadowOf(archive.listBrowserSeasons).performItemClick(2);
        // Playback starts on the player's thread, so isVideoPlaying is polled.
        waitFor(() -> archive.isVideoPlaying);
        settle();
        assertEquals(0, archive.playerLayout.getY(), 0);
        // the seek bar spans the recording (from 21:55 in the stand-in), the position is the programme's start
        List<String> texts = visibleTexts(archive.playerLayout);
        assertTrue(texts.containsAll(List.of("Hospital Stories 2/3", "22:45:00")));
        // Index 1 is the position text after the title; only hour and minute are fixed, the
        // seconds are left open.
        assertTrue(texts.get(1), texts.get(1).startsWith("22:00:"));
        SeekBar seekBar = archive.playerLayout.findViewById(R.id.live_tv_progressBar);
        // 21:55 to 22:45 is 50 minutes, so the maximum is 50 × 60000 = 3000000 ms.
        assertEquals(50 * 60000, seekBar.getMax());
        // the times beside the seek bar, which has room to seek
        assertTrue(archive.actualStartTextView.getRight() <= seekBar.getLeft() && seekBar.getRight() <= archive.actualEndTextView.getLeft());
        assertTrue(seekBar.getWidth() > archive.playerLayout.getWidth() / 2);

        // back and the up arrow: player, season, series, main list, genres, then the archive is left
        activity.onBackPressed();
        settle();
        assertEquals(View.GONE, archive.playerLayout.getVisibility());
        assertShown(archive, archive.listBrowserSeasons);
        // android.R.id.home is the up arrow, which must step back exactly one level as back does.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        settle();
        assertShown(archive, archive.listBrowserSeries);
        // the season left is loaded anew
        shadowOf(archive.listBrowserSeries).performItemClick(1);
        settle();
        assertShown(archive, archive.listBrowserSeasons);
        assertEquals(3, archive.listBrowserSeasons.getAdapter().getCount());
        // Two backs: seasons to series, then series to the main list.
        activity.onBackPressed();
        settle();
        activity.onBackPressed();
        settle();
        assertShown(archive, archive.listBrowserMain);
        shadowOf(activity).clickMenuItem(android.R.id.home);
        settle();
        assertShown(archive, archive.genreLayout);
        // Back from the genre grid leaves the archive for ChannelFragment.
        activity.onBackPressed();
        settle();
        assertTrue(current() instanceof ChannelFragment);
    }

    @Test
    public void turningThePhoneOnItsSideWatchesFullscreenButUpsideDownDoesNot() {
        SensorManager sensors = (SensorManager) context().getSystemService(Context.SENSOR_SERVICE);
        // Added before the archive opens, so the app can register on it and getDefaultSensor in
        // tilt finds it.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        BigArchiveFragment archive = openArchive();
        shadowOf(archive.genreGridView).performItemClick(0);
        settle();
        shadowOf(archive.listBrowserMain).performItemClick(0);
        waitFor(() -> archive.isVideoPlaying);
        tilt(sensors, 0, -9.8f); // upside down
        assertFalse(archive.isTvFullscreen);
        tilt(sensors, 9.8f, 0); // on its side
        assertTrue(archive.isTvFullscreen);
        // upright again while the screen is still landscape: the player is as wide as in portrait
        RuntimeEnvironment.setQualifiers("+land");
        tilt(sensors, 0, 9.8f);
        assertFalse(archive.isTvFullscreen);
        ViewGroup.LayoutParams player = archive.playerLayout.getLayoutParams();
        // 180 = 320 × 9 / 16, a 16:9 player at the portrait width.
        assertEquals(List.of(320, 180), List.of(player.width, player.height));
    }

    @Test
    public void popularAndSearchWaitForTheGenres() {
        // With the server down the genres never load, so the popular and search taps must leave
        // the grid level in place.
        server.stop();
        BigArchiveFragment archive = openArchive();
        // Both taps go in before any settle.
        archive.popularLayout.performClick();
        archive.searchButton.performClick();
        settle();
        assertShown(archive, archive.genreLayout);
    }

    @Test
    @Config(qualifiers = "sw600dp-w960dp-h600dp-land")
    public void tabletPlaysTheProgrammeInTheTvScreen() {
        BigArchiveFragment archive = openArchive();
        shadowOf(archive.genreGridView).performItemClick(0);
        settle();
        // Taken before the tap, to compare its channel, title and times with what the TV screen
        // shows.
        GenreItem item = (GenreItem) archive.listBrowserMain.getAdapter().getItem(0);
        shadowOf(archive.listBrowserMain).performItemClick(0);
        settle();
        TVFragment tv = (TVFragment) current();
        SimpleDateFormat time = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        // the seek bar holds the recording once the player is ready
        waitFor(() -> tv.seekBar.getMax() >= item.stop.getTime() - item.start.getTime());
        settle();
        // a 16:9 player in the pane beside the channels
        View player = activity.findViewById(R.id.player_layout);
        // 640 × 360 is 16:9.
        assertEquals(List.of(640, 360), List.of(player.getWidth(), player.getHeight()));
        assertTrue(screenTexts().containsAll(List.of(item.channel, item.title, time.format(item.stop))));
        // it plays from the programme's start
        String start = new SimpleDateFormat("HH:mm:", Locale.getDefault()).format(item.start);
        assertTrue(screenTexts().stream().anyMatch(text -> text.startsWith(start)));

        // back returns to the archive's genres, and the genre opens again
        activity.onBackPressed();
        settle();
        assertShown(archive, archive.genreLayout);
        shadowOf(archive.genreGridView).performItemClick(0);
        settle();
        assertShown(archive, archive.listBrowserMain);
        // The genre opened again starts from its first page of 20.
        assertEquals(20, archive.listBrowserMain.getAdapter().getCount());
    }

    private BigArchiveFragment openArchive() {
        startApp();
        shadowOf(activity).clickMenuItem(R.id.action_archive);
        settle();
        // current returns whatever fragment sits in R.id.container, so this cast requires the
        // archive menu item to have put BigArchiveFragment there.
        return (BigArchiveFragment) current();
    }

    private android.support.v4.app.Fragment current() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** The level slid onto the screen; the others stand beside it. */
    private static void assertShown(BigArchiveFragment archive, View level) {
        for (View view : new View[]{archive.genreLayout, archive.listBrowserMain, archive.listBrowserSeries, archive.listBrowserSeasons}) {
            // Exactly the given level must have x = 0; every other level must be off that
            // position.
            assertEquals(view == level, view.getX() == 0);
        }
    }

    /** The accelerometer's reading of gravity along the screen's x and y axes. */
    private static void tilt(SensorManager sensors, float x, float y) {
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Values are x, y and z, with z kept at 0; settle lets the fragment react before the
        // caller asserts.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{x, y, 0}).build());
        settle();
    }

    /**
     * Every adapter item must be a GenreItem for the cast to hold.
     */
    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((GenreItem) list.getAdapter().getItem(i)).title);
        }
        return titles;
    }
}
