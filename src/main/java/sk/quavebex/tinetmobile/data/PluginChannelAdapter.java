/*
 * Binds a list of plugin sources to rows of one layout for a list widget, writing each source's
 * title and type into two text views. A row is only inflated when the list offers none to reuse.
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
 * Sources of a plugin in its dialog, one row per source with its title and type (tv, radio, cam).
 */
public class PluginChannelAdapter extends ArrayAdapter<PluginSource> {

    public PluginChannelAdapter(Context context, ArrayList<PluginSource> sources) {
        super(context, R.layout.item_plugin_channel, sources);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // A reused row already contains both text views, so only their text is replaced. Inflating
        // with attach set to false leaves placing the row to the parent list.
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.item_plugin_channel, parent, false);
        }

        PluginSource source = getItem(position);
        TextView titleTextView = (TextView) view.findViewById(R.id.source_title_textView);
        titleTextView.setText(source.title);
        TextView typeTextView = (TextView) view.findViewById(R.id.source_type_textView);
        typeTextView.setText(source.type);

        return view;
    }
}
