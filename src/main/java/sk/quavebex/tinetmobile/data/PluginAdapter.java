/*
 * Renders one list that mixes category headers and plugins, telling them apart by a null id. Every
 * row uses the same item_plugin layout, which holds both a header section and an item section.
 * getView shows one section and hides the other on every bind, so recycled rows switch cleanly
 * between the two kinds.
 */
package sk.quavebex.tinetmobile.data;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import sk.quavebex.tinetmobile.R;

public class PluginAdapter extends ArrayAdapter<Plugin> {

    /**
     * Used for inflation and string lookups; it is the same context that was passed to super.
     */
    private Context context;

    public PluginAdapter(@NonNull Context context, @NonNull ArrayList<Plugin> plugins) {
        super(context, R.layout.item_plugin, plugins);
        this.context = context;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        View pluginView;

        if (convertView == null) {
            pluginView = LayoutInflater.from(context).inflate(R.layout.item_plugin, parent, false);
        } else {
            pluginView = convertView;
        }

        Plugin plugin = getItem(position);

        if (plugin != null) {
            // A null id is the only sign of a header, so every real plugin must carry an id.
            if (plugin.id == null) {
                //this item is not plugin but category
                pluginView.findViewById(R.id.item_layout).setVisibility(View.GONE);
                pluginView.findViewById(R.id.header_layout).setVisibility(View.VISIBLE);
                TextView headerTextView = (TextView) pluginView.findViewById(R.id.header_textView);
                headerTextView.setText(plugin.name);
                TextView descTextView = (TextView) pluginView.findViewById(R.id.desc_textView);
                // Header descriptions are tested against Java null, whereas plugin descriptions
                // below are tested against the literal text null.
                if (plugin.description != null) {
                    descTextView.setText(plugin.description);
                    descTextView.setVisibility(View.VISIBLE);
                } else {
                    descTextView.setVisibility(View.GONE);
                }

            } else {
                //set plugin item
                pluginView.findViewById(R.id.header_layout).setVisibility(View.GONE);
                pluginView.findViewById(R.id.item_layout).setVisibility(View.VISIBLE);

                TextView nameTextView = (TextView) pluginView.findViewById(R.id.name_textView);
                nameTextView.setText(plugin.name);

                TextView descriptionTextView = (TextView) pluginView.findViewById(R.id.description_textView);

                // Only the literal text null hides this line. A Java null description leaves it
                // visible with empty text.
                if (!"null".equals(plugin.description)) {
                    descriptionTextView.setText(plugin.description);
                    descriptionTextView.setVisibility(View.VISIBLE);
                } else {
                    descriptionTextView.setVisibility(View.GONE);
                }

                TextView actionTextView = (TextView) pluginView.findViewById(R.id.action_textView);
                // Zero offers install; any other value offers delete.
                if (plugin.assigned == 0) {
                    actionTextView.setText(context.getString(R.string.text_plugin_install));
                } else {
                    actionTextView.setText(context.getString(R.string.text_plugin_delete));
                }
            }
        }

        return pluginView;
    }
}
