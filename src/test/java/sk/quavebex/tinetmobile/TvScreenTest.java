/*
 * Tests of the TV screen: after startApp and a tap on a channel by name, they press the player's
 * controls and read back its labels, icons, frame sizes and the stream state. Playback is awaited
 * with waitFor polling ready(), which counts the audio tracks of the stream that was chosen. Other
 * tests cover the day and archive pages of the EPG, reminders, the PIN prompt of the adult
 * channel, sending a channel to another device and the add-on info. Checks go through Robolectric
 * shadows for toasts, dialogs and alarms, and through the app's content provider.
 */
package sk.quavebex.tinetmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.exoplayer.io.MD5;
import com.google.android.exoplayer.io.QuavebexURLStreamHandler;
import com.google.android.exoplayer.io.RequestHandler;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import sk.quavebex.tinetmobile.contentprovider.MyContentProvider;
import sk.quavebex.tinetmobile.data.Channel;
import sk.quavebex.tinetmobile.data.Programme;
import sk.quavebex.tinetmobile.data.ProgrammeAdapter;
import sk.quavebex.tinetmobile.fragments.TVPlayerFragment;

/**
 * Job: the TV screen (player and its controls, day pages, details, archive, add-on info, send to device).
 */
public class TvScreenTest extends AppTestBase {

    @Test
    public void tappedChannelWaitsForPlayThenPlaysAndItsControlsChangeThePlayer() {
        startApp();
        clickText("Jednotka");
        // autoplay off: the controls show and the channel waits for play
        assertEquals(List.of("Jednotka", channel().actual.title), List.of(shown(R.id.channel_name_textView), shown(R.id.actual_textView)));
        assertTrue(activity.findViewById(R.id.controls_layout).isShown());
        assertNull(player().player);
        click(R.id.play_pause_button);
        // Two audio tracks identify the HD stream.
        waitFor(() -> ready(2));
        assertEquals(R.drawable.ic_pause, icon(R.id.play_pause_button));
        // pause is no failed stream: no banner
        click(R.id.play_pause_button);
        assertEquals(R.drawable.ic_play_arrow, icon(R.id.play_pause_button));
        assertFalse(activity.findViewById(R.id.message_textView).isShown());
        click(R.id.play_pause_button);
        waitFor(() -> ready(2));

        // language: n/m of the HD stream's two audio tracks
        click(R.id.language_button);
        // The label is "n/m" and getSelectedTrack(1) is zero-based: "2/2 1" is the second of two
        // tracks, and a further click wraps to "1/2 0".
        assertEquals("2/2 1", shown(R.id.audio_track_textView) + " " + player().player.getSelectedTrack(1));
        click(R.id.language_button);
        assertEquals("1/2 0", shown(R.id.audio_track_textView) + " " + player().player.getSelectedTrack(1));

        // quality cycles the streams: SD has one audio track, then HD again
        click(R.id.quality_button);
        // The label changes at once; the SD stream is ready only when it reports one audio track.
        assertEquals("SD", shown(R.id.quality_textView));
        waitFor(() -> ready(1));
        assertTrue(player().contentUri.toString().endsWith("/hls/stv1_sd.m3u8"));
        click(R.id.language_button);
        // With a single track the language button stays on "1/1".
        assertEquals("1/1", shown(R.id.audio_track_textView));
        click(R.id.quality_button);
        assertEquals("HD", shown(R.id.quality_textView));
        waitFor(() -> ready(2));

        // aspect ratio: five modes, the video frame takes each shape (16:9 video in a 320x180 player, zoom overflows it)
        List<String> modes = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            click(R.id.aspect_ratio_button);
            View frame = player().videoFrame;
            modes.add(shown(R.id.quality_textView) + " " + frame.getWidth() + "x" + frame.getHeight());
        }
        // Zoom is 1.3 times 320x180, giving 416x234; 4:3 keeps the height of 180 and gives 180 * 4
        // / 3 = 240 for the width.
        assertEquals(List.of("Fullscreen 320x180", "Zoom 416x234", "16:9 320x180", "4:3 240x180", "Original 320x180"), modes);
        // zoomed, then a new video size (the SD stream) brings the default mode without zoom's margins
        click(R.id.aspect_ratio_button);
        click(R.id.aspect_ratio_button);
        click(R.id.quality_button);
        waitFor(() -> ready(1));
        settle();
        assertEquals("320x180", player().videoFrame.getWidth() + "x" + player().videoFrame.getHeight());

        // fullscreen hides the action bar and the days; back leaves it, back again the screen
        click(R.id.fullscreen_button);
        assertFalse(activity.getSupportActionBar().isShowing() || activity.findViewById(R.id.epg_layout).isShown());
        // The first back only leaves fullscreen; the second leaves the player, and "Radio" shows
        // that the channel list is back.
        back();
        assertTrue(activity.getSupportActionBar().isShowing() && activity.findViewById(R.id.epg_layout).isShown());
        back();
        assertTrue(screenTexts().contains("Radio"));
    }

    @Test
    public void swipePlaysTheNextChannelsTheEncryptedWithItsKeyTheAdultLocked() throws Exception {
        // The lock is stored before start, so it holds from the first screen.
        prefs().edit().putBoolean("activeLock", true).commit();
        startApp();
        clickText("Dvojka");
        click(R.id.play_pause_button);
        waitFor(() -> ready(1));
        // Kept so that, after the swipe, the previous page can be checked for having released its
        // player.
        TVPlayerFragment dvojka = player();

        swipe();
        assertEquals("News 24", shown(R.id.channel_name_textView));
        // The new page starts paused even though the previous channel was playing.
        assertNull(dvojka.player);
        assertEquals(R.drawable.ic_play_arrow, icon(R.id.play_pause_button));
        // its playlist names a key: READY comes only with the key GetContentKey answered
        click(R.id.play_pause_button);
        waitFor(() -> ready(1));
        // a key the server does not know is an I/O error, not an empty key
        URL unknown = new URL(null, "http://127.0.0.1/key/unknown", new QuavebexURLStreamHandler(activity, activity.apiIp));
        assertThrows(IOException.class, unknown::openStream);

        swipe();
        assertEquals("Night Club", shown(R.id.channel_name_textView));
        assertTrue(player().getView().findViewById(R.id.adult_bg_imageView).isShown());
        click(R.id.play_pause_button);
        // The PIN prompt that play opens is left unanswered here, so no player is created.
        assertNull(player().player);
    }

    @Test
    @Config(qualifiers = "h800dp") // Night Club's row on the screen
    public void adultChannelUnderTheLockPlaysOnlyWithTheStoredPin() {
        // The stored PIN "2468" replaces the "0000" the settings tests start from.
        prefs().edit().putBoolean("activeLock", true).putString("lockPin", "2468").commit();
        startApp();
        clickText("Night Club");
        View lock = player().getView().findViewById(R.id.adult_bg_imageView);
        assertTrue(lock.isShown());
        click(R.id.play_pause_button);
        // A wrong PIN gives the toast and leaves both the lock image and the missing player in
        // place.
        enterPin("0000");
        assertEquals(context().getString(R.string.toast_wrong_pin), ShadowToast.getTextOfLatestToast());
        assertTrue(lock.isShown());
        assertNull(player().player);

        click(R.id.play_pause_button);
        enterPin("2468");
        assertFalse(lock.isShown());
        waitFor(() -> ready(1));
    }

    /**
     * The latest dialog is taken to be the PIN prompt that the preceding play click opened.
     */
    private static void enterPin(String pin) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.pin_editText)).setText(pin);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    @Test
    public void cameraWithoutPlaylistSaysItCannotPlay() {
        startApp();
        clickText("Cameras");
        clickText("Bridge Cam");
        click(R.id.play_pause_button);
        waitFor(() -> activity.findViewById(R.id.message_textView).isShown());
        assertEquals(context().getString(R.string.message_not_play), shown(R.id.message_textView));
        // Both the hidden progress bar and the flag that is not set show that nothing keeps
        // loading after the message.
        assertFalse(player().getView().findViewById(R.id.progressBar).isShown() || player().isVideoPlaying);
    }

    @Test
    public void archiveDayPageStopsLoadingWhenTheServerFails() {
        startApp();
        clickText("Jednotka");
        // The server stops before the archive opens, so the current day page must end with its
        // spinner hidden.
        server.stop();
        click(R.id.archive_button);
        ViewPager days = activity.findViewById(R.id.epg_viewPager);
        Fragment today = ((FragmentStatePagerAdapter) days.getAdapter()).getItem(days.getCurrentItem());
        assertFalse(today.getView().findViewById(R.id.progressBar).isShown());
    }

    @Test
    public void reminderSetInDetailsIsStoredAndAlarmedUntilDoNotRemind() {
        // Reminders fire 10 minutes before the start.
        prefs().edit().putInt("remindBefore", 10).commit();
        startApp();
        clickText("Jednotka");
        // today's page highlights the running programme
        ProgrammeAdapter today = channel().epgFragments.get(0).adapter;
        // The adapter's selected position on today's page (index 0) is the running programme.
        assertEquals(channel().actual.title, today.getItem(today.selected).title);

        // tomorrow's page: the details of a future programme
        ListView tomorrow = list(channel().epgFragments.get(1));
        int row = tap(tomorrow, "Evening News");
        Programme programme = (Programme) tomorrow.getItemAtPosition(row);
        assertEquals(List.of("Evening News", programme.getStartDate(), "19:00", "60 min", "News",
                "The main news of the day.", context().getString(R.string.remind)), visibleTexts(info()));

        clickText(context().getString(R.string.remind));
        assertTrue(info().findViewById(R.id.reminder_imageView).isShown());
        try (Cursor rows = context().getContentResolver().query(MyContentProvider.CONTENT_URI, null, null, null, null)) {
            assertTrue(rows.moveToFirst());
            assertEquals("stv1", rows.getString(rows.getColumnIndexOrThrow("channel_id")));
            // epg_start holds the programme start in milliseconds.
            assertEquals(programme.start.getTime(), rows.getLong(rows.getColumnIndexOrThrow("epg_start")));
        }
        // 10 * 60000 = 600000 ms before the start, matching remindBefore.
        assertEquals(programme.start.getTime() - 10 * 60000, alarms().peekNextScheduledAlarm().getTriggerAtMs());
        // The list row also shows the reminder icon.
        assertTrue(rowIcon(tomorrow, row));

        // Do not remind removes the provider row, the alarm and both icons.
        clickText(context().getString(R.string.do_not_remind));
        assertFalse(info().findViewById(R.id.reminder_imageView).isShown());
        try (Cursor rows = context().getContentResolver().query(MyContentProvider.CONTENT_URI, null, null, null, null)) {
            assertEquals(0, rows.getCount());
        }
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertFalse(rowIcon(tomorrow, row));
    }

    @Test
    @Config(qualifiers = "mr") // a language with digits of its own; the server reads Latin ones
    public void dayPagesAndTheArchiveLoadInALanguageWithOtherDigits() {
        startApp();
        clickText("Jednotka");
        tap(list(channel().epgFragments.get(1)), "Evening News");
        click(R.id.archive_button);
        ViewPager days = activity.findViewById(R.id.epg_viewPager);
        // Page 9 of the archive pager, the index the next test reads from archiveFragments as
        // yesterday.
        tap(list(((FragmentStatePagerAdapter) days.getAdapter()).getItem(9)), "Prime Movie");
        waitFor(() -> player().isVideoPlaying);
    }

    @Test
    public void archivedProgrammePlaysFromTheArchiveAtTheProgrammeStart() {
        startApp();
        clickText("Jednotka");
        // yesterday's page: the details of a past programme, play
        tap(list(channel().archiveFragments.get(9)), "Evening News");
        click(info().findViewById(R.id.button));
        assertTrue(activity.findViewById(R.id.archive_layout).isShown());
        assertEquals("Evening News", shown(R.id.actual_textView));
        // Evening News starts at 19:00 and lasts 60 minutes, so it ends at 20:00:00.
        assertEquals("20:00:00", shown(R.id.program_end_textView));
        // the recording starts 5 minutes before the programme (from_play, from_epg): READY seeks there
        waitFor(() -> player().isVideoPlaying);
        SeekBar seekBar = activity.findViewById(R.id.live_tv_progressBar);
        // The bar spans 65 minutes: the 5 minutes the recording starts early plus the 60-minute
        // programme.
        assertEquals(65 * 60000, seekBar.getMax());
        // At least 5 * 60000 = 300000 ms shows that READY skipped the lead-in.
        assertTrue(player().player.getCurrentPosition() >= 5 * 60000 && seekBar.getProgress() >= 5 * 60000);
        assertTrue(shown(R.id.program_start_textView).startsWith("19:00"));

        // back to live, then the archive day pages: a tap plays from the archive
        click(R.id.live_button);
        assertFalse(activity.findViewById(R.id.archive_layout).isShown());
        click(R.id.archive_button);
        ViewPager days = activity.findViewById(R.id.epg_viewPager);
        // The same archive page as in the previous test; here the tap plays Prime Movie from the
        // archive.
        tap(list(((FragmentStatePagerAdapter) days.getAdapter()).getItem(9)), "Prime Movie");
        assertTrue(activity.findViewById(R.id.archive_layout).isShown());
        assertEquals("Prime Movie 22:00:00", shown(R.id.actual_textView) + " " + shown(R.id.program_end_textView));
    }

    @Test
    public void sendToDeviceListsRemoteDevicesAndShowsTheSwitchAnswer() {
        startApp();
        clickText("Jednotka");
        click(R.id.send_button);
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<String> texts = visibleTexts(dialog.getWindow().getDecorView());
        // Of the server's devices only Living room is listed.
        assertTrue(texts.contains("Living room") && !texts.contains("Bedroom"));
        ((ListView) dialog.findViewById(R.id.device_listView)).performItemClick(null, 0, 0);
        settle();
        assertFalse(dialog.isShowing());
        // The toast carries the switch answer after the dialog has closed.
        assertEquals("Jednotka switched to Living room", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pluginChannelShowsItsAddOn() throws Exception {
        // the device has the add-on World Radios (registered at the server, not through its screen)
        String api = "127.0.0.1:" + server.getPort();
        // These handlers get "host:port" and a Context, unlike the full URL in SettingsTest; the
        // device registers first and then logs in with DEVICE_ID and an MD5 hash of a fixed string
        // followed by DEVICE_ID.
        new RequestHandler(api, "#register", "REGISTER_KEY_PLACEHOLDER", context())
                .handleRequest(new JSONObject().put("function", "Register").put("username", DEVICE_ID));
        new RequestHandler(api, DEVICE_ID, MD5.getHashString("LOGIN_SALT_PLACEHOLDER" + DEVICE_ID), context())
                .handleRequest(new JSONObject().put("function", "MwRegisterAddon").put("id", "a1"));
        startApp();
        clickText(context().getString(R.string.my_channels));
        clickText("Radio Lounge");
        // The info shows the add-on's name, description, a creation label and its date, and a
        // plugin channel has no archive button.
        assertEquals(List.of("World Radios", "A radio and a city camera.", "Created", "01.03.2019"), visibleTexts(info()));
        assertFalse(activity.findViewById(R.id.archive_button).isShown());
    }

    /** The player of the channel shown is READY with the stream's audio track count. */
    private boolean ready(int audioTracks) {
        TVPlayerFragment player = player();
        // Renderer index 1 is read as the audio renderer, so its track count tells HD (2) from SD
        // (1).
        return player.isVideoPlaying && player.player != null && player.player.getTrackCount(1) == audioTracks
                && !player.getView().findViewById(R.id.progressBar).isShown();
    }

    private Channel channel() {
        return activity.tvFragment.channels.get(activity.tvFragment.channelPosition);
    }

    /** The player page of the channel shown. */
    private TVPlayerFragment player() {
        // Matched with ==, so only the fragment holding the current Channel object counts; null
        // when no such fragment exists.
        for (Fragment f : activity.tvFragment.getChildFragmentManager().getFragments()) {
            if (f instanceof TVPlayerFragment && ((TVPlayerFragment) f).channel == channel()) {
                return (TVPlayerFragment) f;
            }
        }
        return null;
    }

    private void swipe() {
        ViewPager pager = activity.findViewById(R.id.channel_viewPager);
        // Moves one page forward with smooth scrolling, then settles before the checks.
        pager.setCurrentItem(pager.getCurrentItem() + 1, true);
        settle();
    }

    private void back() {
        activity.onBackPressed();
        settle();
    }

    private int icon(int id) {
        // Compares the resource id the drawable was created from, so ic_pause and ic_play_arrow
        // are told apart without their images.
        return shadowOf(((ImageButton) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    // the programme details or the add-on info below the player
    private View info() {
        return activity.findViewById(R.id.programme_info_container);
    }

    private static ListView list(Fragment day) {
        // Needs the day page's view to exist.
        return day.getView().findViewById(R.id.channel_epg_listView);
    }

    /** Taps the row of the programme and returns its position. */
    private static int tap(ListView list, String title) {
        for (int i = 0; i < list.getCount(); i++) {
            if (((Programme) list.getItemAtPosition(i)).title.equals(title)) {
                list.performItemClick(null, i, i);
                settle();
                return i;
            }
        }
        throw new AssertionError(title + " not listed");
    }

    private static boolean rowIcon(ListView list, int row) {
        // Builds a fresh row with a null convertView, so the icon reflects the adapter's current
        // state.
        return list.getAdapter().getView(row, null, list).findViewById(R.id.reminder_imageView).getVisibility() == View.VISIBLE;
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE));
    }

    private String shown(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
