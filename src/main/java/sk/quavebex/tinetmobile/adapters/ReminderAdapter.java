/*
 * Lists the activity's reminders, one row each with channel, programme title, start time and start
 * date, and opens the programme detail in the activity when a row is tapped.
 */
package sk.quavebex.tinetmobile.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import sk.quavebex.tinetmobile.MainActivity;
import sk.quavebex.tinetmobile.R;
import sk.quavebex.tinetmobile.data.Reminder;
import sk.quavebex.tinetmobile.data.ReminderList;

public class ReminderAdapter extends RecyclerView.Adapter<ReminderAdapter.ViewHolder> {


    /**
     * The same list object the activity held at construction; if the activity later assigns a new
     * list to its field, this adapter keeps showing the old one.
     */
    private ReminderList reminders;

    private MainActivity activity;

    public ReminderAdapter(MainActivity activity) {
        this.activity = activity;
        reminders = activity.reminderList;
    }

    @Override
    public ReminderAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_reminder, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ReminderAdapter.ViewHolder holder, final int position) {

        // Captured as final so the click listener opens the reminder bound at this moment.
        final Reminder reminder = reminders.get(position);
        holder.channelTextView.setText(reminder.channel);
        holder.programmeTextView.setText(reminder.programme.title);
        holder.timeTextView.setText(reminder.programme.getStartTime());
        holder.dateTextView.setText(reminder.programme.getStartDate());

        // A new listener is set on each bind and replaces the one from the row's previous
        // position, so a recycled row opens the reminder it now shows.
        holder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.showEpgDetail(reminder);
            }
        });
    }

    @Override
    public int getItemCount() {
        return reminders.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        public View layout;
        private TextView channelTextView;
        private TextView programmeTextView;
        private TextView timeTextView;
        private TextView dateTextView;

        ViewHolder(View itemView) {
            super(itemView);
            layout = itemView;
            channelTextView = (TextView) itemView.findViewById(R.id.channel_textView);
            programmeTextView = (TextView)itemView.findViewById(R.id.programme_textView);
            timeTextView = (TextView)itemView.findViewById(R.id.time_start_textView);
            dateTextView = (TextView)itemView.findViewById(R.id.date_textView);
        }
    }
}
