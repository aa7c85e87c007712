/*
 * Builds and posts the system notification for a single programme reminder from the extras of the
 * incoming broadcast. The channel id and start time of the last notified reminder are kept in
 * shared preferences. A broadcast repeating that same pair is dropped. The notification text
 * depends on the configured lead time in minutes. Tapping the notification opens MainActivity with
 * the channel id as an extra.
 */
package sk.quavebex.tinetmobile.receivers;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import java.util.Date;

import sk.quavebex.tinetmobile.MainActivity;
import sk.quavebex.tinetmobile.R;
import sk.quavebex.tinetmobile.data.Programme;
import sk.quavebex.tinetmobile.data.Reminder;

public class ReminderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Reminder reminder = new Reminder();
        reminder.channelId = intent.getStringExtra("sk.quavebex.antikgo.channelId");
        reminder.channel = intent.getStringExtra("sk.quavebex.antikgo.channel");
        reminder.programme = new Programme();
        reminder.programme.title = intent.getStringExtra("sk.quavebex.antikgo.programme");
        // A missing start extra yields time 0, which then takes part in the duplicate check like
        // any other value.
        reminder.programme.start = new Date(intent.getLongExtra("sk.quavebex.antikgo.start", 0));

        SharedPreferences settings = context.getSharedPreferences("sk.quavebex.antikgo.preferences", Context.MODE_PRIVATE);
        String notificationChannelId = settings.getString("notificationChannel", "");
        // Only one channel/start pair is remembered, so the check suppresses back-to-back repeats,
        // not every earlier reminder.
        long notificationStart = settings.getLong("notificationStart", 0);

        // Skip a reminder that was already shown for the same channel and start time
        if (!reminder.channelId.equals(notificationChannelId) || (reminder.programme.start.getTime() != notificationStart)) {
            // The pair is saved before the notification is built, so a second broadcast for the
            // same programme that arrives later is skipped.
            settings.edit().putString("notificationChannel", reminder.channelId).
                    putLong("notificationStart", reminder.programme.start.getTime()).apply();

            String notificationText;
            // Must match the lead time the reminders were scheduled with; it is read again here
            // only to word the text.
            int minutes = settings.getInt("remindBefore", 5);
            // Example: 3 minutes takes the minute_2_4 word, giving "about 3 <word> starts: channel
            // - title" in the localized strings. 1 and 5 or more use their own forms, and 0 or
            // less uses the just-beginning text.
            if (minutes > 0) {
                String reminder_minute;
                if (minutes == 1)
                    reminder_minute = context.getString(R.string.minute_1);
                else if (minutes < 5)
                    reminder_minute = context.getString(R.string.minute_2_4);
                else
                    reminder_minute = context.getString(R.string.minute_5);

                notificationText = context.getString(R.string.about) + " " + minutes + " " + reminder_minute + " " +
                        context.getString(R.string.starts) + ": " + reminder.channel + " - " + reminder.programme.title;
            } else {
                notificationText = context.getString(R.string.just_beginning) + ": " + reminder.channel + " - " + reminder.programme.title;
            }

            // Auto-cancel removes the notification once the user taps it.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "my_channel_01")
                    .setSmallIcon(R.drawable.ic_tv)
                    .setContentTitle(context.getString(R.string.reminder))
                    .setContentText(notificationText)
                    .setAutoCancel(true);

            Intent resultIntent = new Intent(context, MainActivity.class);
            resultIntent.putExtra("sk.quavebex.antikgo.channelId", reminder.channelId);
            // The task stack builder gives the opened MainActivity a proper back stack.
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addNextIntent(resultIntent);

            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, replacing its
            // channel id extra with the latest reminder's.
            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
            notificationBuilder.setContentIntent(resultPendingIntent);

            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                // A fixed id of 0 makes each new reminder replace the previous notification
                // instead of stacking.
                notificationManager.notify(0, notificationBuilder.build());
            }
        }
    }
}
