/*
 * Shows one channel's programmes as a horizontal strip of cells whose width grows with each
 * programme's widthDuration, and highlights the programme whose start matches the given actual
 * one. Entries with no title are drawn as blank spacers of the same computed width.
 */
package sk.quavebex.tinetmobile.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import sk.quavebex.tinetmobile.R;
import sk.quavebex.tinetmobile.data.Programme;

public class NewProgrammeDetailAdapter extends RecyclerView.Adapter<NewProgrammeDetailAdapter.ViewHolder> {

    private List<Programme> list;
    /**
     * Programme to highlight, matched by its start value; it must be non-null whenever an entry
     * with a title is bound.
     */
    private Programme actual;
    private Context context;

    public NewProgrammeDetailAdapter(Context context, List<Programme> list, Programme actual) {
        this.context = context;
        this.list = list;
        this.actual = actual;
    }

    @Override
    public NewProgrammeDetailAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_new_programme_detial, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final NewProgrammeDetailAdapter.ViewHolder holder, final int position) {

        // A null title marks a gap: the text and times are cleared and the background made
        // transparent, so a recycled cell keeps nothing from its last programme.
        if (list.get(position).title != null) {
            holder.textView.setText(list.get(position).title);
            holder.timeStartTextView.setText(list.get(position).getStartTime());
            holder.timeEndTextView.setText(list.get(position).getEndTime());
            // Equality is by start alone, through compareTo; the matching cell gets the purple
            // background and every other titled cell gets white.
            if (actual.start.compareTo(list.get(position).start) == 0) {
                holder.textView.setBackgroundColor(Color.parseColor("#8455F7"));
            } else {
                holder.textView.setBackgroundColor(Color.WHITE);
            }
        } else {
            holder.textView.setText("");
            holder.textView.setBackgroundColor(Color.TRANSPARENT);
            holder.timeStartTextView.setText("");
            holder.timeEndTextView.setText("");
        }
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) holder.layout.getLayoutParams();
        // The width in pixels is widthDuration times the minute_width dimension; for example, 45
        // with a dimension of 4 px gives 180 px. It is set on every bind because recycled cells
        // keep their last width.
        lp.width = list.get(position).widthDuration * context.getResources().getDimensionPixelSize(R.dimen.minute_width);
        holder.layout.setLayoutParams(lp);

    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        public View layout;
        private TextView textView;
        private TextView timeStartTextView;
        private TextView timeEndTextView;

        ViewHolder(View itemView) {
            super(itemView);
            layout = itemView;
            textView = (TextView) itemView.findViewById(R.id.textView);
            timeStartTextView = (TextView) itemView.findViewById(R.id.time_start_textView);
            timeEndTextView = (TextView) itemView.findViewById(R.id.time_end_textView);
        }
    }
}
