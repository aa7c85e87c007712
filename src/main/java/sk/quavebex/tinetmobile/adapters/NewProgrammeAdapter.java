/*
 * Binds one row per channel of the fragment's multiEpgs list, each row holding a logo, a name and
 * a horizontal list of that channel's programmes, and keeps the attached rows and the fragment's
 * timeline scroll view at one horizontal offset. A swipe of any row reaches the other attached
 * rows and the timeline through scrollListener. A drag of the timeline reaches all attached rows
 * through myScrollViewListener. Each side detaches the other side's listener around its own
 * scrollBy calls, so a programmatic scroll is not broadcast back. Rows bound later catch up with
 * the timeline once laid out, through their holder's catchUp listener.
 */
package sk.quavebex.tinetmobile.adapters;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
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

import sk.quavebex.tinetmobile.R;
import sk.quavebex.tinetmobile.data.MyHorizontalScrollView;
import sk.quavebex.tinetmobile.fragments.NewProgrammeFragment;
import sk.quavebex.tinetmobile.listeners.AnimateFirstDisplayListener;

public class NewProgrammeAdapter extends RecyclerView.Adapter<NewProgrammeAdapter.ViewHolder> {

    /**
     * Source of the channel data, the outer list of rows and the timeline; it is read on every
     * bind and scroll and only assigned in the constructor.
     */
    private NewProgrammeFragment newProgrammeFragment;
    private DisplayImageOptions options;
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

    /**
     * Shared by every row's programme list; when a row scrolls while this is attached, by touch or
     * by scrollBy, it applies the same dx and dy to the other rows and to the timeline.
     */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            scrollAllRecyclerView(recyclerView, dx, dy);
            // the timeline follows without scrolling the rows again
            newProgrammeFragment.horizontalScrollView.setMyScrollViewListener(null);
            newProgrammeFragment.horizontalScrollView.scrollBy(dx, dy);
            newProgrammeFragment.horizontalScrollView.setMyScrollViewListener(myScrollViewListener);
        }

        // Walks only the rows currently attached to the outer list; rows off screen are aligned
        // later by catchUp. The row that scrolled is skipped because it has already moved.
        private void scrollAllRecyclerView(RecyclerView recyclerView, int dx, int dy) {
            for (int i = 0; i < newProgrammeFragment.programmeRecyclerView.getChildCount(); i++) {
                RecyclerView childRecyclerView = (RecyclerView) newProgrammeFragment.programmeRecyclerView.getChildAt(i).findViewById(R.id.programme_recyclerView);
                if (childRecyclerView != recyclerView) {
                    scroll(childRecyclerView, dx, dy);
                }
            }
        }

        // Detaching this listener first keeps the target row from re-broadcasting the scroll to
        // all rows, which would recurse; it is attached again afterwards, even on a row that did
        // not have it before.
        private void scroll(RecyclerView recyclerView, int dx, int dy) {
            recyclerView.removeOnScrollListener(this);
            recyclerView.scrollBy(dx, dy);
            recyclerView.addOnScrollListener(this);
        }
    };

    /**
     * Receives the timeline's scroll positions and moves every attached row by the change.
     */
    private MyHorizontalScrollView.MyScrollViewListener myScrollViewListener = new MyHorizontalScrollView.MyScrollViewListener() {
        // Last pair of positions handled, used to drop a repeated callback that carries the same
        // pair.
        private int oldl;
        private int l;

        @Override
        public void onScrollChanged(int l, int t, int oldl, int oldt) {
            if (this.oldl != oldl || this.l != l) {
                // Negative positions from overscroll are clamped to 0 before the delta is taken,
                // so the part of a move below 0 is not passed on to the rows; for example oldl -20
                // and l 30 give dx 30, not 50.
                if (oldl < 0) oldl = 0;
                if (l < 0) l = 0;
                scrollAllRecyclerView(l - oldl, t - oldt);
                this.oldl = oldl;
                this.l = l;
            }

        }

        // Unlike the row listener, this scrolls every attached row, because the change came from
        // the timeline and no row has moved yet.
        private void scrollAllRecyclerView(int dx, int dy) {
            for (int i = 0; i < newProgrammeFragment.programmeRecyclerView.getChildCount(); i++) {
                RecyclerView childRecyclerView = (RecyclerView) newProgrammeFragment.programmeRecyclerView.getChildAt(i).findViewById(R.id.programme_recyclerView);
                scroll(childRecyclerView, dx, dy);
            }
        }

        // Detaching scrollListener keeps the row from echoing the move back to the timeline and to
        // the other rows.
        private void scroll(RecyclerView recyclerView, int dx, int dy) {
            recyclerView.removeOnScrollListener(scrollListener);
            recyclerView.scrollBy(dx, dy);
            recyclerView.addOnScrollListener(scrollListener);
        }
    };


    /**
     * Registers the timeline listener at once, so the fragment's horizontalScrollView must exist
     * before the adapter is made. The image options cache logos in memory and on disk and show
     * ic_no_logo while loading, on failure and for an empty URI.
     */
    public NewProgrammeAdapter(NewProgrammeFragment fragment) {
        newProgrammeFragment = fragment;
        newProgrammeFragment.horizontalScrollView.setMyScrollViewListener(myScrollViewListener);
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

    @Override
    public NewProgrammeAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_new_programme, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final NewProgrammeAdapter.ViewHolder holder, final int position) {

        // The logo load goes through the shared ImageLoader; resetViewBeforeLoading clears a
        // recycled row's old logo first.
        ImageLoader.getInstance().displayImage(newProgrammeFragment.multiEpgs.get(position).channelLogo, holder.channelImageView, options, animateFirstListener);
        holder.channelNameTextView.setText(newProgrammeFragment.multiEpgs.get(position).channelName);
        // Null programmes hide the no-EPG text, while an empty list shows it; both cases clear the
        // row's programme list.
        if(newProgrammeFragment.multiEpgs.get(position).programmes == null){
            holder.noEpgTextView.setVisibility(View.GONE);
            // a reused row shows none of the programmes of the channel it showed before
            holder.programmeRecyclerView.setAdapter(null);
        } else {
            if(newProgrammeFragment.multiEpgs.get(position).programmes.size()>0){
                holder.noEpgTextView.setVisibility(View.GONE);
                // Taken off before the adapter swap, so scroll callbacks during the swap and the
                // next layout are not passed to other rows or the timeline; catchUp attaches it
                // again.
                holder.programmeRecyclerView.removeOnScrollListener(scrollListener);
                // Each channel entry carries its own adapter, so a rebind reuses it instead of
                // creating a new one.
                holder.programmeRecyclerView.setAdapter(newProgrammeFragment.multiEpgs.get(position).adapter);
                if (scrollListener != null) {
                    // the row catches up with the timeline once it has laid out
                    holder.programmeRecyclerView.removeOnLayoutChangeListener(holder.catchUp);
                    holder.programmeRecyclerView.addOnLayoutChangeListener(holder.catchUp);
                }
            } else {
                holder.noEpgTextView.setVisibility(View.VISIBLE);
                holder.programmeRecyclerView.setAdapter(null);
            }
        }
    }

    @Override
    public int getItemCount() {
        return newProgrammeFragment.multiEpgs.size();
    }

    /**
     * Non-static, so it can reach the adapter's fragment and scrollListener; each row gets its own
     * horizontal LinearLayoutManager for its programme list.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        public View layout;
        private ImageView channelImageView;
        private TextView channelNameTextView;
        private TextView noEpgTextView;
        private RecyclerView programmeRecyclerView;

        ViewHolder(View itemView) {
            super(itemView);
            layout = itemView;
            channelImageView = (ImageView) itemView.findViewById(R.id.channel_imageView);
            channelNameTextView = (TextView) itemView.findViewById(R.id.channel_name_textView);
            noEpgTextView = (TextView) itemView.findViewById(R.id.no_epg_textView);
            programmeRecyclerView = (RecyclerView) itemView.findViewById(R.id.programme_recyclerView);
            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(newProgrammeFragment.getContext(), LinearLayoutManager.HORIZONTAL, false);
            programmeRecyclerView.setLayoutManager(layoutManager);
        }

        /**
         * One-shot: it removes itself on the first layout change, so it runs once per bind.
         */
        private View.OnLayoutChangeListener catchUp = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                programmeRecyclerView.removeOnLayoutChangeListener(this);
                programmeRecyclerView.removeOnScrollListener(scrollListener);
                // The row is scrolled by the timeline's offset from its current position; for
                // example, with the timeline at scrollX 600, a row at its start ends at 600 px.
                // The scroll listener stays off during this so the catch-up is not rebroadcast.
                int x = newProgrammeFragment.horizontalScrollView.getScrollX();
                Log.i("Adapter", channelNameTextView.getText() + ", x: " + x);
                programmeRecyclerView.scrollBy(x, newProgrammeFragment.horizontalScrollView.getScrollY());
                // a swipe of the row scrolls the others and the timeline
                programmeRecyclerView.addOnScrollListener(scrollListener);
            }
        };
    }
}
