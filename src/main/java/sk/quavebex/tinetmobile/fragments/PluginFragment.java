/*
 * Shows plugins in two tabs, public and private, each a PluginListFragment, and holds the parsed
 * plugin lists that both tabs display. setupViewPager attaches the tabs and starts
 * Networking.getPlugins. The server responses passed to parsePlugin, setRegisteredPlugin and
 * setUnregisterPlugin are turned into Plugin objects, the larger ones on AsyncTask background
 * threads. Every change goes through sortPlugins before a tab's setPlugins shows it. publicPlugins
 * and privatePlugins stay null until ParsePluginTask writes them back, so the register and
 * unregister paths depend on that first parse having finished.
 */
package sk.quavebex.tinetmobile.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sk.quavebex.tinetmobile.MainActivity;
import sk.quavebex.tinetmobile.R;
import sk.quavebex.tinetmobile.data.Plugin;
import sk.quavebex.tinetmobile.data.PluginSource;
import sk.quavebex.tinetmobile.networking.Networking;
import sk.quavebex.tinetmobile.networking.TvNetworking;

public class PluginFragment extends Fragment {
    private View rootView;
    private ViewPager viewPager;
    /**
     * These lists are reset to null on each view creation until ParsePluginTask stores the parsed
     * lists in onPostExecute. Later register and unregister responses edit them in place.
     */
    private ArrayList<Plugin> publicPlugins, privatePlugins;

    private PluginListFragment publicFragment;
    private PluginListFragment privateFragment;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_plugin, container, false);

        publicPlugins = null;
        privatePlugins = null;

        // The two tab fragments are created only once per PluginFragment instance and are reused
        // when the view is rebuilt. Category 0 marks the public tab and 1 the private tab;
        // PluginListFragment reads this when it builds its view.
        if (publicFragment == null && privateFragment == null) {
            publicFragment = new PluginListFragment();
            publicFragment.pluginCategory = 0;

            privateFragment = new PluginListFragment();
            privateFragment.pluginCategory = 1;
        }

        viewPager = (ViewPager) rootView.findViewById(R.id.viewPager);
        setupViewPager();

        return rootView;
    }

    /**
     * Tab order follows the order of the addFrag calls, so position 0 is public and position 1 is
     * private. Each call also starts a new plugin fetch.
     */
    public void setupViewPager() {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getChildFragmentManager());
        adapter.addFrag(publicFragment, getString(R.string.tab_plugin_public));
        adapter.addFrag(privateFragment, getString(R.string.tab_plugin_private));
        viewPager.removeAllViews();
        viewPager.setAdapter(adapter);

        TabLayout tabLayout = (TabLayout) rootView.findViewById(R.id.tabLayout);
        tabLayout.setupWithViewPager(viewPager);

        Networking.getPlugins(this);
    }

    public void parsePlugin(JSONObject response) {
        new ParsePluginTask(this, response, publicFragment, privateFragment, publicPlugins, privatePlugins).execute();
    }

    /**
     * Converts a JSON array of plugins into Plugin objects, each with its list of sources. Every
     * key read here is required, so one missing or mistyped field throws JSONException and no list
     * is returned.
     */
    public ArrayList<Plugin> getPlugins(JSONArray pluginJsonArray) throws JSONException {
        ArrayList<Plugin> plugins = new ArrayList<>();
        for (int i = 0; i < pluginJsonArray.length(); i++) {
            JSONObject pluginJson = pluginJsonArray.getJSONObject(i);

            Plugin plugin = new Plugin();
            plugin.id = pluginJson.getString("id");
            plugin.name = pluginJson.getString("name");
            plugin.description = pluginJson.getString("description");
            plugin.assigned = pluginJson.getInt("assigned");

            JSONArray sourceJsonArray = pluginJson.getJSONArray("sources");
            ArrayList<PluginSource> sources = new ArrayList<>();
            for (int j = 0; j < sourceJsonArray.length(); j++) {
                JSONObject sourceJson = sourceJsonArray.getJSONObject(j);

                PluginSource source = new PluginSource();
                source.id = sourceJson.getInt("id");
                source.title = sourceJson.getString("title");
                source.type = sourceJson.getString("type");
                source.typeId = sourceJson.getInt("type_id");
                source.url = sourceJson.getString("url");
                sources.add(source);
            }

            plugin.sources = sources;
            plugins.add(plugin);
        }

        return plugins;
    }

    // Assigned plugins go first under an "installed" header; public lists also get an "available" header
    public ArrayList<Plugin> sortPlugins(ArrayList<Plugin> plugins, boolean isPrivate) {
        // Assigned plugins are inserted at the end of the assigned block, so they keep their
        // original order; the rest are appended. For example, [A assigned, B, C assigned] becomes
        // [A, C, B] with usedPluginCount 2. The installed header makes it [installed, A, C, B]
        // with count 3. For a public list the available header then lands at index 3, giving
        // [installed, A, C, available, B].
        ArrayList<Plugin> newPlugins = new ArrayList<>();
        int usedPluginCount = 0;
        for (int i = 0; i < plugins.size(); i++) {
            if (plugins.get(i).assigned == 1) {
                newPlugins.add(usedPluginCount, plugins.get(i));
                usedPluginCount++;
            } else {
                newPlugins.add(plugins.get(i));
            }
        }

        if (usedPluginCount != 0) {
            Plugin plugin = new Plugin();
            // Header rows have a null id, which PluginListFragment uses to ignore taps on them.
            plugin.id = null;
            plugin.name = getString(R.string.text_plugin_installed);

            newPlugins.add(0, plugin);
            // The count now includes the header, so it is the index just past the installed block.
            usedPluginCount++;
        }

        if (!isPrivate) {
            Plugin plugin = new Plugin();
            plugin.id = null;
            plugin.name = getString(R.string.text_plugin_available);

            // True when every plugin is assigned or the list is empty. With two of two assigned,
            // the count is 3 after the header, and 3 - 1 equals the size 2. A public result
            // therefore always holds at least this header row.
            if (usedPluginCount - 1 == plugins.size() || plugins.size() == 0) {
                plugin.description = getString(R.string.text_no_more_plugin);
            }

            newPlugins.add(usedPluginCount, plugin);
        }

        return newPlugins;
    }

    public void setRegisteredPlugin(JSONObject response) {
        new SetRegisteredPluginsTask(this, response, publicFragment, privateFragment, publicPlugins, privatePlugins).execute();
    }

    /**
     * Category 0 is the public tab and any other value the private one. On code 200 the channel
     * list is fetched again. A public plugin then stays listed but is marked unassigned, while a
     * private one is removed. Matching is by id and stops at the first hit. Other codes change
     * nothing, and a JSON error is only logged.
     */
    public void setUnregisterPlugin(int category, JSONObject response, String id) {
        try {
            if (response.getInt("code") == 200) {
                TvNetworking.getChannels("tv", ((MainActivity) getActivity()));

                if (category == 0) {
                    for (int i = 0; i < publicPlugins.size(); i++) {
                        if (id.equals(publicPlugins.get(i).id)) {
                            publicPlugins.get(i).assigned = 0;
                            break;
                        }
                    }

                    publicFragment.setPlugins(this, sortPlugins(publicPlugins, false));
                } else {
                    for (int i = 0; i < privatePlugins.size(); i++) {
                        if (id.equals(privatePlugins.get(i).id)) {
                            privatePlugins.remove(privatePlugins.get(i));
                            break;
                        }
                    }

                    privateFragment.setPlugins(this, sortPlugins(privatePlugins, true));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void showErrorStatus(String status) {
        Toast.makeText(getContext(), status, Toast.LENGTH_LONG).show();
    }

    /**
     * Holds the tab fragments and their titles in two lists that addFrag keeps index-aligned; the
     * positions the ViewPager passes in index both lists.
     */
    private class ViewPagerAdapter extends FragmentPagerAdapter {
        private List<Fragment> mFragmentList = new ArrayList<>();
        private List<String> mFragmentTitleList = new ArrayList<>();

        ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        void addFrag(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }

    /**
     * Applies a register response off the UI thread and shows the result on it. The result string
     * encodes the outcome: "" for code 200, the status text for 500, and null for any other code
     * or a JSON error. A null result shows nothing.
     */
    private static class SetRegisteredPluginsTask extends AsyncTask<Void, Void, String> {
        private PluginFragment fragment;
        private JSONObject response;
        private WeakReference<MainActivity> activityReference;
        private PluginListFragment publicFragment;
        private PluginListFragment privateFragment;
        private ArrayList<Plugin> publicPlugins;
        private ArrayList<Plugin> privatePlugins;

        private boolean isPublic;

        SetRegisteredPluginsTask(PluginFragment fragment, JSONObject response,
                                 PluginListFragment publicFragment, PluginListFragment privateFragment,
                                 ArrayList<Plugin> publicPlugins, ArrayList<Plugin> privatePlugins) {
            activityReference = new WeakReference<>((MainActivity) fragment.getActivity());
            this.fragment = fragment;
            this.response = response;
            this.publicFragment = publicFragment;
            this.privateFragment = privateFragment;
            this.publicPlugins = publicPlugins;
            this.privatePlugins = privatePlugins;
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                if (response.getInt("code") == 200) {
                    TvNetworking.getChannels("tv", activityReference.get());

                    JSONArray dataJsonArray = null;
                    // Only the first entry of data.public is used, or of data.private when public
                    // is empty. isPublic records which list it came from and stays false when both
                    // are empty.
                    if (response.optJSONObject("data").getJSONArray("public").length() != 0) {
                        dataJsonArray = response.optJSONObject("data").getJSONArray("public");
                        isPublic = true;
                    } else if (response.optJSONObject("data").getJSONArray("private").length() != 0) {
                        dataJsonArray = response.optJSONObject("data").getJSONArray("private");
                        isPublic = false;
                    }

                    Plugin plugin = null;
                    if (dataJsonArray != null) {
                        JSONObject pluginJson = dataJsonArray.getJSONObject(0);

                        plugin = new Plugin();
                        plugin.id = pluginJson.getString("id");
                        plugin.name = pluginJson.getString("name");
                        plugin.description = pluginJson.getString("description");
                        plugin.assigned = pluginJson.getInt("assigned");

                        JSONArray sourceJsonArray = pluginJson.getJSONArray("sources");
                        ArrayList<PluginSource> sources = new ArrayList<>();
                        for (int j = 0; j < sourceJsonArray.length(); j++) {
                            JSONObject sourceJson = sourceJsonArray.getJSONObject(j);

                            PluginSource source = new PluginSource();
                            source.id = sourceJson.getInt("id");
                            source.title = sourceJson.getString("title");
                            source.type = sourceJson.getString("type");
                            source.typeId = sourceJson.getInt("type_id");
                            source.url = sourceJson.getString("url");
                            sources.add(source);
                        }

                        plugin.sources = sources;
                    }

                    // A public plugin replaces the entry with the same id at that entry's index,
                    // so its place before sorting is kept; with no match the list is unchanged. A
                    // private plugin is appended; a reply with neither changes no list.
                    if (isPublic) {
                        for (int i = 0; i < publicPlugins.size(); i++) {
                            if (plugin != null && plugin.id.equals(publicPlugins.get(i).id)) {
                                publicPlugins.remove(i);
                                publicPlugins.add(i, plugin);
                                break;
                            }
                        }
                    } else if (plugin != null) {
                        privatePlugins.add(plugin);
                    }

                    return "";
                } else if (response.getInt("code") == 500) {
                    return response.getString("status");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String status) {
            // Any non-empty status shows the invalid-id message from resources, not the server's
            // status text.
            if (status != null) {
                if ("".equals(status)) {
                    if (isPublic) {
                        publicFragment.setPlugins(fragment, fragment.sortPlugins(publicPlugins, false));
                    } else {
                        privateFragment.setPlugins(fragment, fragment.sortPlugins(privatePlugins, true));
                    }
                } else {
                    fragment.showErrorStatus(activityReference.get().getString(R.string.text_plugin_invalid_id));
                }
            }
        }
    }

    /**
     * Parses the full plugin response off the UI thread, running addons.public and addons.private
     * each through getPlugins. Both lists start empty. If the public parse throws, both stay
     * empty; if only the private one throws, the public list is kept and the private one is empty.
     */
    private static class ParsePluginTask extends AsyncTask<Void, Void, Void> {
        private PluginFragment fragment;
        private JSONObject response;
        private PluginListFragment publicFragment;
        private PluginListFragment privateFragment;
        private ArrayList<Plugin> publicPlugins;
        private ArrayList<Plugin> privatePlugins;

        ParsePluginTask(PluginFragment fragment, JSONObject response,
                        PluginListFragment publicFragment, PluginListFragment privateFragment,
                        ArrayList<Plugin> publicPlugins, ArrayList<Plugin> privatePlugins) {
            this.fragment = fragment;
            this.response = response;
            this.publicFragment = publicFragment;
            this.privateFragment = privateFragment;
            this.publicPlugins = publicPlugins;
            this.privatePlugins = privatePlugins;
        }

        @Override
        protected Void doInBackground(Void... params) {
            publicPlugins = new ArrayList<>();
            privatePlugins = new ArrayList<>();

            try {
                publicPlugins = fragment.getPlugins(response.getJSONObject("addons").getJSONArray("public"));
                privatePlugins = fragment.getPlugins(response.getJSONObject("addons").getJSONArray("private"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Keep the parsed lists on the fragment for later register/unregister updates
            fragment.publicPlugins = publicPlugins;
            fragment.privatePlugins = privatePlugins;

            // Both tabs are refreshed from the same parse, and the public tab always gets at least
            // the available header row.
            publicFragment.setPlugins(fragment, fragment.sortPlugins(publicPlugins, false));
            privateFragment.setPlugins(fragment, fragment.sortPlugins(privatePlugins, true));
        }
    }
}
