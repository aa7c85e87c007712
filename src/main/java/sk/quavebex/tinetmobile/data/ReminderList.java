package sk.quavebex.tinetmobile.data;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import sk.quavebex.tinetmobile.receivers.ReminderReceiver;

public class ReminderList {
    private Context context;
    private List<Reminder> list;
    private AlarmManager alarmManager;
    private int minutesBefore;

    public ReminderList(Context context, int size) {
        this.context = context;
        list = new ArrayList<>(size);
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * Adds reminder to list and sets alarm
     * @param reminder Reminder to adds
     */
    public void add(Reminder reminder) {
        this.list.add(reminder);
        setReminder(reminder);
    }

    /**
     * Get size of reminders list
     * @return size of reminders list
     */
    public int size() {
        return list.size();
    }

    /**
     * Get reminder from position
     * @param position Position in reminders list
     * @return reminder
     */
    public Reminder get(int position) {
        return list.get(position);
    }

    /**
     * Removes reminder from list and cancels alarm
     * @param channelId Id of channel
     * @param start start time of programme
     * @return id of reminder or -1 when reminder not found
     */
    public long remove(String channelId, Date start) {
        for (int i = 0; i < this.size(); i++) {
            if (channelId.equals(get(i).channelId) && start.compareTo(get(i).programme.start) == 0) {
                long id = this.get(i).id;
                list.remove(i);
                cancelReminder((int) id);
                return id;
            }
        }
        return -1;
    }


    private void setReminder(Reminder reminder) {
        Intent intent = new Intent(context, ReminderReceiver.class);
        intent.putExtra("sk.quavebex.antikgo.channelId", reminder.channelId);
        intent.putExtra("sk.quavebex.antikgo.channel", reminder.channel);
        intent.putExtra("sk.quavebex.antikgo.programme", reminder.programme.title);
        intent.putExtra("sk.quavebex.antikgo.start", reminder.programme.start.getTime());
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, (int) reminder.id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        long reminderTime = reminder.programme.start.getTime() - (this.minutesBefore*60*1000);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, reminderTime, pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, reminderTime, pendingIntent);
        }
    }

    private void cancelReminder(int id) {
        // Cancel alarm
        Intent intent = new Intent(context, ReminderReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.cancel(pendingIntent);
    }

    public void setMinutesBefore(int minutesBefore) {
        this.minutesBefore = minutesBefore;
    }

    public void reloadReminders() {
        for (int i = 0; i < size(); i++) {
            setReminder(get(i));
        }
    }
}
