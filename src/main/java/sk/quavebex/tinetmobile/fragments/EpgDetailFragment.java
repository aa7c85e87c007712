/*
 * Shows the full details of one EPG programme and lets the user play an archived recording or turn
 * a reminder on or off. The host must set programme and channel, plus either smallEpgFragment or
 * reminderFragment, before the view is created, because onCreateView reads programme directly.
 * Reminder changes are applied in three places: the programme's reminder flag and this view, the
 * list adapter of whichever host fragment is set, and the content provider. The activity's
 * reminderList is also updated to match. Cover images load through the shared ImageLoader, and the
 * nested listener fades each image in only the first time it appears.
 */
package sk.quavebex.tinetmobile.fragments;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import sk.quavebex.tinetmobile.MainActivity;
import sk.quavebex.tinetmobile.R;
import sk.quavebex.tinetmobile.contentprovider.MyContentProvider;
import sk.quavebex.tinetmobile.data.Channel;
import sk.quavebex.tinetmobile.data.Programme;
import sk.quavebex.tinetmobile.data.Reminder;

public class EpgDetailFragment extends Fragment implements View.OnClickListener {

    /**
     * Must be non-null before onCreateView runs; its reminder flag is changed in place, so the
     * host list sees the change.
     */
    public Programme programme;
    public Channel channel;
    /**
     * When set, the close icon is shown and this fragment's adapter is refreshed on reminder
     * changes; otherwise reminderFragment's adapter is used.
     */
    public SmallEpgFragment smallEpgFragment;
    public ReminderFragment reminderFragment;
    private ImageView remindImageView;
    private Button remindButton;
    /**
     * One listener per fragment, but the set of already-shown URIs it checks is static and shared
     * by all instances.
     */
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_epg_detail, container, false);

        // Create DisplayImageOptions
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .resetViewBeforeLoading(true)
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .showImageOnFail(R.drawable.movie_cover)
                .showImageForEmptyUri(R.drawable.movie_cover)
                .showImageOnLoading(R.drawable.movie_cover)
                .displayer(new SimpleBitmapDisplayer())
                .build();

        remindImageView = (ImageView) rootView.findViewById(R.id.reminder_imageView);
        ImageView imageView = (ImageView) rootView.findViewById(R.id.imageView);
        ImageView closeImageView = (ImageView) rootView.findViewById(R.id.close_imageView);
        TextView titleTextView = (TextView) rootView.findViewById(R.id.title_textView);
        TextView dateTextView = (TextView) rootView.findViewById(R.id.date_textView);
        TextView timeTextView = (TextView) rootView.findViewById(R.id.time_start_textView);
        TextView durationTextView = (TextView) rootView.findViewById(R.id.duration_textView);
        TextView genresTextView = (TextView) rootView.findViewById(R.id.genres_textView);
        TextView descriptionTextView = (TextView) rootView.findViewById(R.id.description_textView);
        Button button = (Button) rootView.findViewById(R.id.button);
        remindButton = (Button) rootView.findViewById(R.id.reminder_button);

        // On a failed load, an empty URI or while loading, the movie_cover drawable is shown, as
        // set in the options above.
        ImageLoader.getInstance().displayImage(programme.image, imageView, options, animateFirstListener);
        titleTextView.setText(programme.title);
        // The literal text "null" counts as a missing description, the same as a real null.
        if (programme.description != null && !"null".equals(programme.description)) {
            descriptionTextView.setText(programme.description);
        } else {
            descriptionTextView.setText(R.string.description_not_available);
        }
        dateTextView.setText(programme.getStartDate());
        timeTextView.setText(programme.getStartTime());
        // The duration is divided by 60 and shown with a minutes label.
        String duration = programme.duration / 60 + " min";
        durationTextView.setText(duration);
        StringBuilder stringBuilder = new StringBuilder();
        // Joins the genres with ", " and no trailing separator, so ["Drama", "Comedy"] becomes
        // "Drama, Comedy"; an empty list leaves the field blank.
        for (int i = 0; i < programme.genres.size(); i++) {
            if (i == 0) {
                stringBuilder.append(programme.genres.get(i));
            } else {
                stringBuilder.append(", ").append(programme.genres.get(i));
            }
        }
        genresTextView.setText(stringBuilder.toString());

        // The close icon is only useful when hosted by the small EPG list, so it is hidden
        // otherwise.
        if (smallEpgFragment != null) {
            closeImageView.setOnClickListener(this);
        } else {
            closeImageView.setVisibility(View.GONE);
        }

        // Only archived programmes get a visible play button; otherwise it keeps its layout
        // visibility and has no click listener.
        if (programme.archived) {
            button.setOnClickListener(this);
            button.setVisibility(View.VISIBLE);
        }
        Date currentTime = Calendar.getInstance().getTime();
        // A reminder can only be set before the programme starts; once the start time has passed,
        // the button stays hidden and has no listener.
        if (currentTime.compareTo(programme.start) < 0) {
            remindButton.setVisibility(View.VISIBLE);
            remindButton.setOnClickListener(this);
        }
        // For an already-reminded programme, shows the reminder icon and switches the button text
        // so the same button removes it.
        if (programme.reminder) {
            remindImageView.setVisibility(View.VISIBLE);
            remindButton.setText(getString(R.string.do_not_remind));
        }

        return rootView;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button:
                MainActivity activity = ((MainActivity) getActivity());
                activity.playProgramme(programme);
                break;
            // Delegates closing to the activity's TV fragment, which owns the container this
            // detail view sits in.
            case R.id.close_imageView:
                ((MainActivity) getActivity()).tvFragment.closeProgrammeInfo();
                break;
            case R.id.reminder_button:
                // The programme's flag decides the direction, so repeated taps alternate between
                // adding and removing.
                if (programme.reminder) {
                    removeReminder();
                } else {
                    addReminder();
                }
                break;
        }
    }

    /**
     * Updates the UI and the programme's flag first, so the list reflects the change even if the
     * insert returns no URI.
     */
    public void addReminder() {
        remindImageView.setVisibility(View.VISIBLE);
        programme.reminder = true;
        remindButton.setText(getString(R.string.do_not_remind));
        if (smallEpgFragment != null) {
            smallEpgFragment.adapter.notifyDataSetChanged();
        } else {
            reminderFragment.reminderAdapter.notifyDataSetChanged();
        }
        Reminder reminder = new Reminder();
        reminder.channelId = channel.content_id;
        reminder.channel = channel.name;
        reminder.programme = programme;
        // The provider returns the new row's URI; its last path segment is the row id, so ".../42"
        // gives id 42.
        Uri reminderUri = getContext().getContentResolver().insert(MyContentProvider.CONTENT_URI, reminder.getContentValues());
        // The reminder is added to the activity's list only when the insert produced a URI, so a
        // failed insert leaves that list unchanged.
        if (reminderUri != null) {
            reminder.id = Long.valueOf(reminderUri.getLastPathSegment());
            MainActivity activity = ((MainActivity) getActivity());
            activity.reminderList.add(reminder);
        }
    }

    public void removeReminder() {
        remindImageView.setVisibility(View.GONE);
        programme.reminder = false;
        remindButton.setText(getString(R.string.remind));
        if (smallEpgFragment != null) {
            smallEpgFragment.adapter.notifyDataSetChanged();
        } else {
            reminderFragment.reminderAdapter.notifyDataSetChanged();
        }
        MainActivity activity = ((MainActivity) getActivity());
        // Removes the activity's entry matched by channel id and start time, and gets back the row
        // id used to build the delete URI.
        long id = activity.reminderList.remove(channel.content_id, programme.start);
        Uri deleteReminderUri = Uri.parse(MyContentProvider.CONTENT_URI + "/" + id);
        getContext().getContentResolver().delete(deleteReminderUri, null, null);
    }

    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        /**
         * Static and synchronized, so it is shared by all listeners and all threads for the life
         * of the process.
         */
        final static List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // A null bitmap is not recorded, so a failed image can still fade in on a later
            // successful load.
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
                    FadeInBitmapDisplayer.animate(imageView, 0);
                    displayedImages.add(imageUri);
                }
            }
        }
    }
}
