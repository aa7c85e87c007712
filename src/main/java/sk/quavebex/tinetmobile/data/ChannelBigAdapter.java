/*
 * Fills the large channel list row: the logo through the shared image loader, the channel name,
 * and the running programme's start time, title and description, plus an edit icon shown only
 * while enableEdit is true. Rows are recycled through convertView, so getView sets the visibility
 * of every optional view on each call instead of relying on the inflated defaults. Logos fade in
 * only the first time their URI loads in the process.
 */
package sk.quavebex.tinetmobile.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import sk.quavebex.tinetmobile.R;

public class ChannelBigAdapter extends ArrayAdapter<Channel> {

    private DisplayImageOptions options;
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
    /**
     * Read on each getView call; after it changes, the list must be redrawn for the edit icons to
     * follow.
     */
    public boolean enableEdit = false;

    public ChannelBigAdapter(Context context, ArrayList<Channel> channels) {
        super(context, R.layout.item_channel_big, channels);
        // Logos are cached in memory and on disk and stretched to the view, with ic_no_logo shown
        // while loading, on failure and for an empty URI.
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .resetViewBeforeLoading(true)
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .showImageOnFail(R.drawable.ic_no_logo)
                .showImageForEmptyUri(R.drawable.ic_no_logo)
                .showImageOnLoading(R.drawable.ic_no_logo)
                .displayer(new SimpleBitmapDisplayer())
                .build();
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        Channel channel = getItem(position);

        // Inflates only when there is no view to recycle; the child views are looked up again on
        // each call because no holder is kept.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_channel_big, parent, false);
        }

        TextView chNameText = (TextView) convertView.findViewById(R.id.channel_name_big_textView);
        TextView actualStartTimeText = (TextView) convertView.findViewById(R.id.actual_start_textView);
        TextView actualDescriptionText = (TextView) convertView.findViewById(R.id.subtitle_textView);
        TextView actualProgrammeText = (TextView) convertView.findViewById(R.id.programme_description_big_textView);
        ImageView logoImage = (ImageView) convertView.findViewById(R.id.channel_list_big_imageView);
        logoImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        ImageLoader.getInstance().displayImage(channel.logo, logoImage, options, animateFirstListener);

        chNameText.setText(channel.name);
        // Without a running programme, all three programme texts are hidden; with one, they are
        // made visible again because the recycled row may have hidden them.
        if (channel.actual != null) {
            actualStartTimeText.setVisibility(View.VISIBLE);
            actualDescriptionText.setVisibility(View.VISIBLE);
            actualProgrammeText.setVisibility(View.VISIBLE);

            actualStartTimeText.setText(channel.actual.getStartTime());
            actualProgrammeText.setText(channel.actual.title);
            // A description equal to the text null hides the subtitle line.
            if (!channel.actual.description.equals("null")) {
                actualDescriptionText.setText(channel.actual.description);
            } else {
                actualDescriptionText.setVisibility(View.GONE);
            }
        } else {
            actualStartTimeText.setVisibility(View.GONE);
            actualDescriptionText.setVisibility(View.GONE);
            actualProgrammeText.setVisibility(View.GONE);
        }

        ImageView editImage = (ImageView) convertView.findViewById(R.id.edit_imageView);
        if (!enableEdit) {
            editImage.setVisibility(View.GONE);
        } else {
            editImage.setVisibility(View.VISIBLE);
        }

        return convertView;
    }



    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        /**
         * Static and synchronized, so all instances and loader threads share one record of URIs
         * already shown; it grows by one entry per distinct URI and is not cleared here.
         */
        static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                // Only the first successful load of a URI is animated; later loads, such as from
                // cache when a row is recycled, show at once.
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
                    FadeInBitmapDisplayer.animate(imageView, 0);
                    displayedImages.add(imageUri);
                }
            }
        }
    }
}
