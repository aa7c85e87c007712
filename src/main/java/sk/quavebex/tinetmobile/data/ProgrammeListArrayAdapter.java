/*
 * Binds each Programme to a small row showing its start time, title and duration in whole minutes;
 * ProgrammeChannelArrayAdapter uses it for the nested per-channel list.
 */
package sk.quavebex.tinetmobile.data;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import sk.quavebex.tinetmobile.R;

/**
 * Adapter for displaying small programme item
 */
public class ProgrammeListArrayAdapter extends ArrayAdapter<Programme> {

    private Context context;

    public ProgrammeListArrayAdapter(Context context, ArrayList<Programme> data) {
        super(context, 0, data);
        this.context = context;
    }

    @Override
    @NonNull
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View listItemView = convertView;
        // Only a null convertView is inflated; recycled rows are rebound with the new programme.
        if (listItemView == null)
            listItemView = LayoutInflater.from(context)
                    .inflate(R.layout.item_small_programme, parent, false);
        // Get the data
        Programme currentProgramme = getItem(position);
        // Find views
        TextView startTextView = (TextView) listItemView.findViewById(R.id.start_time_textView);
        TextView nameProgrammeTextView = (TextView) listItemView.findViewById(R.id.programme_name_textView);
        TextView durationTextView = (TextView) listItemView.findViewById(R.id.duration_textView);

        // Fill up views
        if (currentProgramme != null) {
            startTextView.setText(currentProgramme.getStartTime());
            nameProgrammeTextView.setText(currentProgramme.title);
            // Get duration in minutes
            int duration = currentProgramme.duration / 60;
            // Integer division truncates the seconds: a duration of 5399 seconds shows as 89 min.
            durationTextView.setText(duration + " min");
        }

        return listItemView;
    }
}
