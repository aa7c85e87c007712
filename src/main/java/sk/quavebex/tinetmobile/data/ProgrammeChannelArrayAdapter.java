/*
 * Binds each Channel to an inflated big-programme row: a progress bar for how far the first entry
 * of its bigProgramme list has run, a logo fetched through the shared Universal Image Loader
 * instance, the channel name, and a nested ListView backed by ProgrammeListArrayAdapter over the
 * same bigProgramme list. The nested list gets an explicit height so all its rows fit. A logo
 * fades in only the first time its URI finishes loading, tracked in a static list shared by every
 * adapter instance.
 */
package sk.quavebex.tinetmobile.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import sk.quavebex.tinetmobile.R;

/**
 * Adapter for displaying big programme item with list of all programme for today.
 */
public class ProgrammeChannelArrayAdapter extends ArrayAdapter<Channel> {

    /**
     * Kept for inflating rows, building the nested adapter and reading the row-height dimension.
     */
    private Context context;
    private DisplayImageOptions options;
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

    public ProgrammeChannelArrayAdapter(Context context, ArrayList<Channel> data) {
        super(context, 0, data);
        this.context = context;

        // Memory and disk caching avoid refetching logos as rows scroll, resetViewBeforeLoading
        // clears a recycled view's previous logo before the new one arrives, and the plain
        // displayer leaves any fade to the listener.
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .resetViewBeforeLoading(true)
                .displayer(new SimpleBitmapDisplayer()) //We have animation
                .build();
    }

    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        /**
         * Static, so a URI that faded in once in any adapter is not animated again; nothing here
         * removes entries, so it grows with each distinct logo URI. The synchronized wrapper
         * guards the contains and add calls one at a time, not as a pair.
         */
        static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // A failed or empty load gives no bitmap, so nothing is animated or recorded.
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
                    // Called with a duration of 0 milliseconds.
                    FadeInBitmapDisplayer.animate(imageView, 0);
                    displayedImages.add(imageUri);
                }
            }
        }
    }

    @Override
    @NonNull
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // Reuses a recycled row when the list supplies one; only a null convertView is inflated,
        // without attaching to parent because the ListView adds the row itself.
        View listItemView = convertView;
        if (listItemView == null)
            listItemView = LayoutInflater.from(context)
                    .inflate(R.layout.item_big_programme, parent, false);
        // Get the data
        Channel currentChannel = getItem(position);
        // Find views
        ImageView logoImageView = (ImageView) listItemView.findViewById(R.id.logo_imageView);
        ProgressBar progressBar = (ProgressBar) listItemView.findViewById(R.id.programme_progressBar);
        TextView channelNameTextView = (TextView) listItemView.findViewById(R.id.channel_name_textView);
        ListView listView = (ListView) listItemView.findViewById(R.id.programme_listView);

        // Fill up views
        if (currentChannel != null) {

            // Requires a non-empty bigProgramme; duration is in seconds, matching the seconds
            // computed below.
            progressBar.setMax(currentChannel.bigProgramme.get(0).duration);
            Calendar calendar = Calendar.getInstance();
            // Elapsed seconds since the first programme started: a start 600,000 ms ago gives
            // progress 600 of, say, a 3600 max. Before the start the value is negative, which
            // ProgressBar clamps to 0.
            int progress = (int) ((calendar.getTimeInMillis() - currentChannel.bigProgramme.get(0).start.getTime()) / 1000);
            progressBar.setProgress(progress);

            // Init imageLoader
            ImageLoader imageLoader = ImageLoader.getInstance();
            imageLoader.displayImage(currentChannel.logo, logoImageView, options, animateFirstListener);

            channelNameTextView.setText(currentChannel.name);

            // A fresh adapter is built on every bind, even for a recycled row, so the nested list
            // always shows this channel's programmes.
            ProgrammeListArrayAdapter adapter = new ProgrammeListArrayAdapter(context, currentChannel.bigProgramme);
            listView.setAdapter(adapter);

            // Get a programme count, which will be shown
            int programmeCount = currentChannel.bigProgramme.size();
            // Set height of list view, depended of programme count
            ViewGroup.LayoutParams lp = listView.getLayoutParams();
            // The dimension is cast to int before multiplying, then 5 px are added: with 48.0 px
            // and 4 programmes the height is 48 * 4 + 5 = 197 px, enough to show every row without
            // the nested list scrolling.
            lp.height = (int) (context.getResources().getDimension(R.dimen.programme)) * programmeCount + 5;
            listView.setLayoutParams(lp);

        }

        return listItemView;
    }
}
