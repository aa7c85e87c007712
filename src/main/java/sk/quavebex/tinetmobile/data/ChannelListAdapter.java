/*
 * Binds (id, channel) pairs from the drag list's item list to rows showing the logo, the name and
 * the current programme. Outside edit mode, each row position is translated to a list index by
 * skipping hidden channels, and the item count shrinks to match. Clicks go to the
 * ChannelListFragment set in the public field, which must be assigned before any row is clicked.
 */
package sk.quavebex.tinetmobile.data;

import android.support.v4.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.woxthebox.draglistview.DragItemAdapter;

import java.util.ArrayList;

import sk.quavebex.tinetmobile.R;
import sk.quavebex.tinetmobile.fragments.ChannelListFragment;
import sk.quavebex.tinetmobile.listeners.AnimateFirstDisplayListener;

/**
 * Channel list of one type (tv, radio, cam, own) in the order of MainActivity.channels*Order.
 * In edit mode every channel is listed, so positions equal positions in that order list, rows can
 * be dragged by the edit image and a click shows or hides the channel. Outside edit mode hidden
 * channels are left out and a click plays the channel.
 */
public class ChannelListAdapter extends DragItemAdapter<Pair<Long, Channel>, ChannelListAdapter.ViewHolder> {

    public ChannelListFragment fragment;
    /**
     * Switching this changes both the item count and the position-to-index mapping, so the list
     * has to be redrawn in full afterwards.
     */
    public boolean enableEdit = false;
    private int layoutId;
    private int grabHandleId;
    private boolean dragOnLongPress;
    private DisplayImageOptions options;
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

    public ChannelListAdapter(ArrayList<Pair<Long, Channel>> list, int layoutId, int grabHandleId, boolean dragOnLongPress) {
        this.layoutId = layoutId;
        this.grabHandleId = grabHandleId;
        this.dragOnLongPress = dragOnLongPress;
        // Logos are cached in memory and on disk. Recycled rows are cleared before loading so they
        // never show the previous logo, and the no-logo image covers loading, failure and empty
        // URLs.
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
        setItemList(list);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        // The adapter position is a row position, not a list index, whenever hidden channels are
        // left out.
        Channel channel = mItemList.get(getListIndex(position)).second;
        holder.channel = channel;

        ImageLoader.getInstance().displayImage(channel.logo, holder.logoImage, options, animateFirstListener);
        holder.chNameText.setText(channel.name);
        // Without a current programme, the start time, title and description lines are all hidden.
        if (channel.actual != null) {
            holder.actualStartTimeText.setVisibility(View.VISIBLE);
            holder.actualDescriptionText.setVisibility(View.VISIBLE);
            holder.actualProgrammeText.setVisibility(View.VISIBLE);

            holder.actualStartTimeText.setText(channel.actual.getStartTime());
            holder.actualProgrammeText.setText(channel.actual.title);
            // A description with the text "null" counts as missing, and only the description line
            // is hidden.
            if (!channel.actual.description.equals("null")) {
                holder.actualDescriptionText.setText(channel.actual.description);
            } else {
                holder.actualDescriptionText.setVisibility(View.GONE);
            }
        } else {
            holder.actualStartTimeText.setVisibility(View.GONE);
            holder.actualDescriptionText.setVisibility(View.GONE);
            holder.actualProgrammeText.setVisibility(View.GONE);
        }

        if (!enableEdit) {
            holder.editImage.setVisibility(View.GONE);
        } else {
            holder.editImage.setVisibility(View.VISIBLE);
        }
        // hidden channels are listed only in edit mode, dimmed
        holder.itemView.setAlpha(channel.isShow ? 1f : 0.4f);
    }

    @Override
    public int getItemCount() {
        // In edit mode every channel is counted; otherwise only shown ones, so 5 channels with 2
        // hidden give 3 rows.
        if (enableEdit) {
            return super.getItemCount();
        }
        int count = 0;
        for (Pair<Long, Channel> item : mItemList) {
            if (item.second.isShow) count++;
        }
        return count;
    }

    @Override
    public long getUniqueItemId(int position) {
        // The pair's first value is the id, so a row keeps the same id while being dragged or when
        // hidden rows shift positions.
        return mItemList.get(getListIndex(position)).first;
    }

    // Index in the item list of the row at position; outside edit mode hidden channels are skipped
    private int getListIndex(int position) {
        // For example, with visibility [shown, hidden, shown], position 1 skips index 0
        // (decremented to 0), passes hidden index 1, and stops at index 2.
        if (enableEdit) {
            return position;
        }
        int index = 0;
        for (; index < mItemList.size(); index++) {
            if (mItemList.get(index).second.isShow && position-- == 0) break;
        }
        return index;
    }

    class ViewHolder extends DragItemAdapter.ViewHolder {
        Channel channel;
        TextView chNameText;
        TextView actualStartTimeText;
        TextView actualDescriptionText;
        TextView actualProgrammeText;
        ImageView logoImage;
        ImageView editImage;

        ViewHolder(View itemView) {
            // The library uses the grab handle id and the long-press flag to decide how a drag
            // starts on this row.
            super(itemView, grabHandleId, dragOnLongPress);
            chNameText = (TextView) itemView.findViewById(R.id.channel_name_big_textView);
            actualStartTimeText = (TextView) itemView.findViewById(R.id.actual_start_textView);
            actualDescriptionText = (TextView) itemView.findViewById(R.id.subtitle_textView);
            actualProgrammeText = (TextView) itemView.findViewById(R.id.programme_description_big_textView);
            logoImage = (ImageView) itemView.findViewById(R.id.channel_list_big_imageView);
            logoImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            editImage = (ImageView) itemView.findViewById(R.id.edit_imageView);
            // A touch on the edit image starts a drag, so a click reaches it only without touch
            // (keyboard, accessibility); it does what a click on the row does.
            editImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onItemClicked(view);
                }
            });
        }

        @Override
        public void onItemClicked(View view) {
            // In edit mode a click flips the channel's visibility, passes it to the fragment and
            // dims the row at once without a rebind; otherwise the channel is played by its
            // content_id.
            if (enableEdit) {
                channel.isShow = !channel.isShow;
                fragment.setChannelShow(channel);
                itemView.setAlpha(channel.isShow ? 1f : 0.4f);
            } else {
                fragment.itemClick(channel.content_id);
            }
        }
    }
}
