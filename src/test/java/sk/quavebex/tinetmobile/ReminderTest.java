/*
 * Robolectric tests of programme reminders. A reminder is made either from the EPG details or by
 * inserting a row straight into MyContentProvider; alarms are read through ShadowAlarmManager and
 * notifications through the NotificationManager shadow. The chain under test goes from the stored
 * reminder, to an alarm at the start minus the lead time in the remindBefore preference (5 by
 * default), to a fired alarm, to a notification, to that notification's intent reopening
 * MainActivity on the channel. Start times come from tomorrowAt, so every armed alarm lies in the
 * future.
 */
package sk.quavebex.tinetmobile;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import sk.quavebex.tinetmobile.contentprovider.MyContentProvider;
import sk.quavebex.tinetmobile.data.Programme;
import sk.quavebex.tinetmobile.data.Reminder;
import sk.quavebex.tinetmobile.receivers.BootCompleteReceiver;

/**
 * Job: reminders of programmes, their alarms and notifications.
 */
@Config(qualifiers = "w360dp-h1000dp")
public class ReminderTest extends AppTestBase {
    /**
     * One minute in milliseconds.
     */
    private static final long MINUTE = 60000;

    @Test
    public void aReminderFromTheEpgDetailsIsListedFiresAndOpensItsChannel() {
        // Tomorrow at 07:00, the start time the Kids Morning reminder must be listed with.
        long start = tomorrowAt(7);
        startApp();
        clickText(activity.channelFragment.pagerAdapter.getItem(0).getView(), "Dvojka");
        ((ViewPager) activity.findViewById(R.id.epg_viewPager)).setCurrentItem(11, false);
        settle();
        clickText(MainActivity.channelsTv.get(1).epgFragments.get(1).getView(), "Kids Morning");
        // The details' reminder button stores the reminder for the programme opened above.
        activity.findViewById(R.id.reminder_button).performClick();
        settle();

        shadowOf(activity).clickMenuItem(R.id.action_reminders);
        settle();
        assertTrue(screenTexts().containsAll(asList("Dvojka", "Kids Morning", "07:00",
                new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(start))));

        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        // With no lead time saved, the alarm fires 5 minutes before the start.
        assertEquals(start - 5 * MINUTE, alarm.triggerAtTime);
        Notification notification = fire(alarm);
        assertEquals("my_channel_01", notification.getChannelId());
        assertNotNull(notifications().getNotificationChannel("my_channel_01"));
        assertEquals("About 5 minutes to start: Dvojka - Kids Morning", shadowOf(notification).getContentText());
        // the same channel and start is not posted again
        notifications().cancelAll();
        // Resending the saved intent of the same alarm must post nothing, because that channel and
        // start were already notified.
        context().sendBroadcast(shadowOf(alarm.operation).getSavedIntent());
        settle();
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());

        // its intent opens the app on the channel
        Intent[] intents = shadowOf(notification.contentIntent).getSavedIntents();
        controller.pause().stop().destroy();
        // Building a new activity from that intent acts like tapping the notification.
        controller = Robolectric.buildActivity(MainActivity.class, intents[intents.length - 1]).setup();
        activity = controller.get();
        settle();
        assertEquals("Dvojka", ((TextView) activity.findViewById(R.id.channel_name_textView)).getText().toString());
    }

    @Test
    public void aNotificationOfACameraOpensTheCameraTabWhenThereIsNoRadio() throws Exception {
        JSONObject data = data();
        // With no radio channels the Radio tab disappears, which leaves the Cameras tab at index
        // 1.
        data.getJSONObject("channels").put("radio", new JSONArray());
        restartServer(data);
        // The extra carries the channel id, as a reminder's intent would.
        Intent intent = new Intent(context(), MainActivity.class).putExtra("sk.quavebex.antikgo.channelId", "cam1");
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        settle();
        assertEquals("Tatry Cam", ((TextView) activity.findViewById(R.id.channel_name_textView)).getText().toString());
        // back on the lists, the camera tab is open
        activity.onBackPressed();
        settle();
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.viewPager)).getCurrentItem());
    }

    @Test
    public void aNewLeadTimeMovesEveryAlarmAndADetailRemovesAReminder() {
        // Tomorrow at 06:00 and at 10:00.
        long news = tomorrowAt(6), sport = tomorrowAt(10);
        store("stv1", "Jednotka", "Morning News", news);
        store("stv2", "Dvojka", "Sport Live", sport);
        startApp();
        shadowOf(activity).clickMenuItem(R.id.action_reminders);
        settle();
        assertEquals(asList(news - 5 * MINUTE, sport - 5 * MINUTE), alarmTimes());

        // A new lead time re-arms every stored reminder.
        saveMinutes("10");
        assertEquals(asList(news - 10 * MINUTE, sport - 10 * MINUTE), alarmTimes());
        // An empty input is not saved: the stored 10 stays, whereas the 5 default would show if
        // the key had been removed.
        saveMinutes("");
        assertEquals(10, prefs().getInt("remindBefore", 5));
        // A lead time of 0 arms the alarm at the start itself, and the text then reads "Starting
        // now".
        saveMinutes("0");
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getScheduledAlarms().get(0);
        assertEquals(news, alarm.triggerAtTime);
        assertEquals("Starting now: Jednotka - Morning News", shadowOf(fire(alarm)).getContentText());

        // Tapping a listed reminder opens its details, and there the button reads "do not remind".
        clickText(activity.findViewById(R.id.reminder_recyclerView), "Morning News");
        TextView button = (TextView) activity.findViewById(R.id.reminder_button);
        assertEquals(activity.getString(R.string.do_not_remind), button.getText().toString());
        button.performClick();
        activity.onBackPressed();
        settle();
        assertFalse(screenTexts().contains("Morning News"));
        assertTrue(screenTexts().contains("Sport Live"));
        // Only the alarm of the remaining reminder is left.
        assertEquals(asList(sport), alarmTimes());
    }

    @Test
    public void bootReArmsTheUpcomingReminders() {
        prefs().edit().putInt("remindBefore", 15).commit();
        // A reminder whose start passed an hour ago must not be re-armed.
        store("stv1", "Jednotka", "Noon News", System.currentTimeMillis() - 60 * MINUTE);
        store("news24", "News 24", "Night Desk", tomorrowAt(0));
        // The receiver is called directly with a boot broadcast, without starting the app.
        new BootCompleteReceiver().onReceive(context(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Midnight minus the saved 15-minute lead is 23:45 today.
        assertEquals(asList(tomorrowAt(0) - 15 * MINUTE), alarmTimes());
        Intent saved = shadowOf(alarms().getScheduledAlarms().get(0).operation).getSavedIntent();
        assertEquals("Night Desk", saved.getStringExtra("sk.quavebex.antikgo.programme"));
    }

    private static long tomorrowAt(int hour) {
        Calendar c = Calendar.getInstance();
        // The day is advanced first and the time of day then set in the default time zone, so the
        // value is always tomorrow.
        c.add(Calendar.DATE, 1);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    // a reminder stored as the EPG details store it; a programme without genres, like "Off Air"
    private static void store(String channelId, String channel, String title, long start) {
        Reminder reminder = new Reminder();
        reminder.channelId = channelId;
        reminder.channel = channel;
        reminder.programme = new Programme();
        reminder.programme.title = title;
        reminder.programme.start = new Date(start);
        reminder.programme.genres = new ArrayList<>();
        reminder.programme.image = "";
        // The reminder is inserted straight through the provider's CONTENT_URI, with no screen
        // involved.
        context().getContentResolver().insert(MyContentProvider.CONTENT_URI, reminder.getContentValues());
    }

    private void saveMinutes(String minutes) {
        ((EditText) activity.findViewById(R.id.minute_editText)).setText(minutes);
        activity.findViewById(R.id.save_button).performClick();
        settle();
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE));
    }

    private static List<Long> alarmTimes() {
        List<Long> times = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            times.add(alarm.triggerAtTime);
        }
        // Sorting makes the comparison independent of the order in which the alarms were set.
        times.sort(null);
        return times;
    }

    private static NotificationManager notifications() {
        return (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    // the alarm goes off: the system delivers its broadcast to ReminderReceiver
    private static Notification fire(ShadowAlarmManager.ScheduledAlarm alarm) {
        alarms().fireAlarm(alarm);
        settle();
        List<Notification> posted = shadowOf(notifications()).getAllNotifications();
        // Exactly one notification must be posted; any other count fails here.
        assertEquals(1, posted.size());
        return posted.get(0);
    }
}
