/*
 * Lists a channel's programmes with title, start time, duration, description and archive and
 * reminder icons, and highlights the row whose index equals selected.
 */
package sk.quavebex.tinetmobile.data;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import sk.quavebex.tinetmobile.R;

public class ProgrammeAdapter extends ArrayAdapter<Programme> {

    /**
     * Index of the highlighted row, or -1 for none. A change shows only once rows are bound again,
     * for example after notifyDataSetChanged.
     */
    public int selected = -1;

    public ProgrammeAdapter(Context context, List<Programme> programmes) {
        super(context, R.layout.item_programme, programmes);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {

        // Get the data item for this position
        Programme programmeItem = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            // Rows are recycled, so every view below is set, to its shown or hidden state, on each
            // bind to clear what the previous programme left.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_programme, parent, false);
        }

        //item views
        TextView programmeNameTextView = (TextView) convertView.findViewById(R.id.programme_name_textView);
        TextView startTimeTextView = (TextView) convertView.findViewById(R.id.start_time_textView);
        TextView programmeDescTextView = (TextView) convertView.findViewById(R.id.programme_desc_textView);
        TextView durationTextView = (TextView) convertView.findViewById(R.id.duration_textView);

        //set data to views
        if (programmeItem != null) {
            programmeNameTextView.setText(programmeItem.title);
            startTimeTextView.setText(programmeItem.getStartTime());
            // duration is in seconds and is truncated to whole minutes: 5399 gives 89min.
            String durationText = String.valueOf(programmeItem.duration / 60) + "min";
            durationTextView.setText(durationText);
            // description must not be null, because equals is called on it. The literal text null
            // hides the line.
            if (!programmeItem.description.equals("null")) {
                programmeDescTextView.setText(programmeItem.description);
                programmeDescTextView.setVisibility(View.VISIBLE);
            } else {
                programmeDescTextView.setVisibility(View.GONE);
            }

            ImageView archiveIconImageView = (ImageView) convertView.findViewById(R.id.archive_icon_imageView);
            if (programmeItem.archived) {
                archiveIconImageView.setVisibility(View.VISIBLE);
            } else {
                archiveIconImageView.setVisibility(View.GONE);
            }

            ImageView reminderImageView = (ImageView) convertView.findViewById(R.id.reminder_imageView);
            if (programmeItem.reminder) {
                reminderImageView.setVisibility(View.VISIBLE);
            } else {
                reminderImageView.setVisibility(View.GONE);
            }
        }

        // This runs even when the item is null, so the highlight always follows position.
        // INVISIBLE rather than GONE keeps the selection view's space in the layout.
        if (selected == position) {
            convertView.findViewById(R.id.selectionView).setVisibility(View.VISIBLE);
        } else {
            convertView.findViewById(R.id.selectionView).setVisibility(View.INVISIBLE);
        }

        // Return the completed view to render on screen
        return convertView;
    }
}
