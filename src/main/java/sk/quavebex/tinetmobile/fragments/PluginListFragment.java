/*
 * Shows one tab of plugins in a ListView. It opens a PluginDialog for a tapped plugin or, on the
 * private tab, for adding a new one. pluginCategory must be set before the view is created, since
 * onCreateView reads it to show the add button and the private empty-state text. setPlugins later
 * fills the list and stores the PluginFragment that is passed to every dialog.
 */
package sk.quavebex.tinetmobile.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import sk.quavebex.tinetmobile.R;
import sk.quavebex.tinetmobile.data.Plugin;
import sk.quavebex.tinetmobile.data.PluginAdapter;
import sk.quavebex.tinetmobile.dialogs.PluginDialog;

public class PluginListFragment extends Fragment {
    public int pluginCategory;

    private View rootView;
    private ListView listView;
    private PluginFragment pluginFragment;

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Header rows with a null id are ignored. For real plugins, the boolean passed to
            // PluginDialog is true when the plugin is unassigned and false when it is assigned.
            Plugin plugin = (Plugin) parent.getAdapter().getItem(position);
            if (plugin.id != null) {
                if (plugin.assigned == 0) {
                    PluginDialog pluginDialog = new PluginDialog(getContext(), plugin, pluginFragment, true, pluginCategory);
                    pluginDialog.show();
                } else {
                    PluginDialog pluginDialog = new PluginDialog(getContext(), plugin, pluginFragment, false, pluginCategory);
                    pluginDialog.show();
                }
            }
        }
    };

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.add_private_button:
                    // The add button passes no plugin and true, and keeps the tab's category.
                    PluginDialog pluginDialog = new PluginDialog(getContext(), null, pluginFragment, true, pluginCategory);
                    pluginDialog.show();
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_plugin_list, container, false);

        listView = (ListView) rootView.findViewById(R.id.listView);
        listView.setOnItemClickListener(onItemClickListener);

        Button addPluginButton = (Button) rootView.findViewById(R.id.add_private_button);
        // Only category 1 shows the add button; on other tabs it keeps the layout's visibility and
        // has no listener.
        if (pluginCategory == 1) {
            addPluginButton.setVisibility(View.VISIBLE);
            addPluginButton.setOnClickListener(onClickListener);

            TextView noPluginTextView = (TextView) rootView.findViewById(R.id.no_plugin_textView);
            noPluginTextView.setText(getString(R.string.text_plugin_no_private));
        }

        return rootView;
    }

    /**
     * Stores the PluginFragment used by later dialogs, then shows the no-plugin text for an empty
     * list or replaces the adapter with a new PluginAdapter. A public list built by sortPlugins
     * always holds the available header, so that tab never takes the empty branch through
     * sortPlugins.
     */
    public void setPlugins(PluginFragment fragment, ArrayList<Plugin> plugins) {
        this.pluginFragment = fragment;

        if (plugins.size() != 0 && rootView != null) {
            rootView.findViewById(R.id.no_plugin_textView).setVisibility(View.GONE);

            PluginAdapter adapter = new PluginAdapter(getContext(), plugins);
            listView.setAdapter(adapter);
        } else {
            if (rootView != null) {
                rootView.findViewById(R.id.no_plugin_textView).setVisibility(View.VISIBLE);
                listView.setAdapter(null);
            }
        }
    }
}
