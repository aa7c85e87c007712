/*
 * Binds GenreItem values to list rows for a genre listing, choosing one of two row layouts by the
 * item's type code. getView fills either the playable layout (title, channel, duration, day, start
 * time, description) or the series layout (title plus season and episode lines). Both paths then
 * share the five-star popularity display through setScore. Cover images are fetched asynchronously
 * through the shared ImageLoader singleton with the options field, and AnimateFirstDisplayListener
 * keeps a process-wide record of which image URIs have already been shown once.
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
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import sk.quavebex.tinetmobile.R;

public class GenreItemAdapter extends ArrayAdapter<GenreItem> {
    public GenreItemAdapter(Context context, ArrayList<GenreItem> genreItems) {
        // The backing list is held by ArrayAdapter, so getItem(position) reads it directly. The
        // layout id given here serves only ArrayAdapter's own view creation, because getView
        // inflates its own layout for every row.
        super(context, R.layout.genre_item_playable, genreItems);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        GenreItem genreItem = getItem(position);
        View itemView;

        // Inflate the layout matching the item type (2 = playable programme, otherwise series/season)
        if (genreItem.type == 2) {
            // Inflating with attachToRoot false lets the ListView attach the row itself, while
            // passing parent still applies the layout params declared in the XML.
            itemView = LayoutInflater.from(getContext()).inflate(R.layout.genre_item_playable, parent, false);
            //find views
            ImageView coverImageView = (ImageView) itemView.findViewById(R.id.show_cover_imageView);
            TextView programmeTitleTextView = (TextView) itemView.findViewById(R.id.programme_title_textView);
            TextView archiveChannelTextView = (TextView) itemView.findViewById(R.id.archive_channel_name_textView);
            TextView durationTextView = (TextView) itemView.findViewById(R.id.duration_textView);
            TextView dayTextView = (TextView) itemView.findViewById(R.id.day_textView);
            TextView startTimeTextView = (TextView) itemView.findViewById(R.id.time_start_textView);
            TextView descriptionTextView = (TextView) itemView.findViewById(R.id.description_textView);
            //set view data
            ImageLoader.getInstance().displayImage(genreItem.iconURL, coverImageView, options, animateFirstListener);
            programmeTitleTextView.setText(genreItem.title);
            archiveChannelTextView.setText(genreItem.channel);
            // Gives whole minutes between start and stop, truncated by integer division: a 20:00
            // to 21:30 programme gives 5,400,000 ms / 60000 = 90. Both start and stop must be set,
            // which GenreItemFactory does only for type 2 items.
            int durationInMin = (int) ((genreItem.stop.getTime() - genreItem.start.getTime()) / 60000);
            durationTextView.setText(String.valueOf(durationInMin) + "min.");
            // Day and start time are both formatted from start in the device's default locale and
            // time zone, so a start at 20:15 shows 20:15 as its time and the day as two-digit day,
            // two-digit month and four-digit year.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
            dayTextView.setText(simpleDateFormat.format(genreItem.start));
            simpleDateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
            startTimeTextView.setText(simpleDateFormat.format(genreItem.start));
            descriptionTextView.setText(genreItem.description);
        } else {
            itemView = LayoutInflater.from(getContext()).inflate(R.layout.genre_item_series, parent, false);
            //find views
            ImageView coverImageView = (ImageView) itemView.findViewById(R.id.show_cover_imageView);
            TextView programmeTitleTextView = (TextView) itemView.findViewById(R.id.programme_title_textView);
            TextView seasonCountTextView = (TextView) itemView.findViewById(R.id.season_count_textView);
            TextView episodesCountTextView = (TextView) itemView.findViewById(R.id.episodes_count_textView);
            //set view data
            ImageLoader.getInstance().displayImage(genreItem.iconURL, coverImageView, options, animateFirstListener);
            programmeTitleTextView.setText(genreItem.title);

            // Only types 0 and 1 have a case here. Any other code that is not 2 leaves both count
            // lines as the layout defines them.
            switch (genreItem.type) {
                case 0: //TODO tiez skontrolovat ci api vracia tieto data a podla toho upravime texty (momentalne su pouzite defaultne)
                    seasonCountTextView.setVisibility(View.VISIBLE);
                    // The text is the seasons label and the unavailable label joined by one space.
                    seasonCountTextView.setText(getContext().getString(R.string.seasons) + " " + getContext().getString(R.string.unavailable));
                    episodesCountTextView.setText(getContext().getString(R.string.episodes) + " " + getContext().getString(R.string.unavailable));
                    break;
                case 1:
                    // Season rows hide the season line with GONE, so the episode line takes up its
                    // space.
                    seasonCountTextView.setVisibility(View.GONE);
                    episodesCountTextView.setText(getContext().getString(R.string.episodes) + " " + getContext().getString(R.string.unavailable));
                    break;
            }

        }

        // These ids are looked up after either branch, so both row layouts must contain all five
        // stars.
        ImageView star1 = (ImageView) itemView.findViewById(R.id.popular_star1_imageView);
        ImageView star2 = (ImageView) itemView.findViewById(R.id.popular_star2_imageView);
        ImageView star3 = (ImageView) itemView.findViewById(R.id.popular_star3_imageView);
        ImageView star4 = (ImageView) itemView.findViewById(R.id.popular_star4_imageView);
        ImageView star5 = (ImageView) itemView.findViewById(R.id.popular_star5_imageView);

        setScore(genreItem.score, star1, star2, star3, star4, star5);

        return itemView;
    }

    /**
     * displayedImages is static, so this record is shared by every adapter instance. A URI is
     * recorded after its first successful load, and later loads of the same cover skip the
     * animation.
     */
    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        /**
         * Wrapped in a synchronized list so that each contains and add call takes the list's lock.
         */
        static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // With a null bitmap the view keeps whatever the display options already put there.
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
                    // Runs the library's fade-in with a duration of 0 ms, only on the first
                    // display of this URI.
                    FadeInBitmapDisplayer.animate(imageView, 0);
                    displayedImages.add(imageUri);
                }
            }
        }
    }

    /**
     * Thresholds step by one point up to 9.0, each point being half a star, and every upper bound
     * is inclusive: exactly 4.0 gives two full stars, while 4.01 adds a half third star. For
     * example, 6.5 fails the 6.0 test and matches 7.0, giving three full stars and a half fourth.
     * Stars that a branch does not touch keep the image from the layout, which holds because each
     * row view is newly inflated.
     */
    private void setScore(double score, ImageView star1, ImageView star2, ImageView star3, ImageView star4, ImageView star5) {
        // Any score up to 1.0, including zero or a negative value, still shows a half first star.
        if (score <= 1.0) {
            star1.setImageResource(R.drawable.ic_star_half);
        } else if (score <= 2.0) {
            star1.setImageResource(R.drawable.ic_star_full);
        } else if (score <= 3.0) {
            star1.setImageResource(R.drawable.ic_star_full);
            star2.setImageResource(R.drawable.ic_star_half);
        } else if (score <= 4.0) {
            star1.setImageResource(R.drawable.ic_star_full);
            star2.setImageResource(R.drawable.ic_star_full);
        } else if (score <= 5.0) {
            star1.setImageResource(R.drawable.ic_star_full);
            star2.setImageResource(R.drawable.ic_star_full);
            star3.setImageResource(R.drawable.ic_star_half);
        } else if (score <= 6.0) {
            star1.setImageResource(R.drawable.ic_star_full);
            star2.setImageResource(R.drawable.ic_star_full);
            star3.setImageResource(R.drawable.ic_star_full);
        } else if (score <= 7.0) {
            star1.setImageResource(R.drawable.ic_star_full);
            star2.setImageResource(R.drawable.ic_star_full);
            star3.setImageResource(R.drawable.ic_star_full);
            star4.setImageResource(R.drawable.ic_star_half);
        } else if (score <= 8.0) {
            star1.setImageResource(R.drawable.ic_star_full);
            star2.setImageResource(R.drawable.ic_star_full);
            star3.setImageResource(R.drawable.ic_star_full);
            star4.setImageResource(R.drawable.ic_star_full);
        } else if (score <= 9.0) {
            star1.setImageResource(R.drawable.ic_star_full);
            star2.setImageResource(R.drawable.ic_star_full);
            star3.setImageResource(R.drawable.ic_star_full);
            star4.setImageResource(R.drawable.ic_star_full);
            star5.setImageResource(R.drawable.ic_star_half);
        } else {
            star1.setImageResource(R.drawable.ic_star_full);
            star2.setImageResource(R.drawable.ic_star_full);
            star3.setImageResource(R.drawable.ic_star_full);
            star4.setImageResource(R.drawable.ic_star_full);
            star5.setImageResource(R.drawable.ic_star_full);
        }

    }

    //Display image loader setup
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

    /**
     * Covers are cached in memory and on disk and are rotated by their EXIF data. The view is
     * reset before loading, and the movie_cover drawable stands in while loading, on failure and
     * for an empty URI. SimpleBitmapDisplayer shows the bitmap without animation, which leaves any
     * fade to AnimateFirstDisplayListener.
     */
    private DisplayImageOptions options = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .resetViewBeforeLoading(true)
            .showImageOnFail(R.drawable.movie_cover)
            .showImageForEmptyUri(R.drawable.movie_cover)
            .showImageOnLoading(R.drawable.movie_cover)
            .displayer(new SimpleBitmapDisplayer())
            .build();

}
