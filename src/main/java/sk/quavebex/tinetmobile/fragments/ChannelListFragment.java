/*
 * Shows one channel group, chosen by mode (0 TV, 1 radio, 2 camera, 3 own), in a drag-and-drop
 * list backed by the static lists and shared adapters on MainActivity. Dragging a row or calling
 * setChannelShow changes the group's order list, then stores the whole list as JSON in preferences
 * under channels<Group>Order. The edit action toggles the shared adapter's edit mode and, when it
 * is turned off, calls the group's ChannelUtils list method. itemClick finds a content id in the
 * group's list, stores a scroll position that setListView later applies, and forwards the click to
 * MainActivity.
 */
package sk.quavebex.tinetmobile.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.woxthebox.draglistview.DragListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sk.quavebex.tinetmobile.MainActivity;
import sk.quavebex.tinetmobile.R;
import sk.quavebex.tinetmobile.data.Channel;
import sk.quavebex.tinetmobile.utils.ChannelUtils;

public class ChannelListFragment extends Fragment {

    /**
     * Read by every method that branches on group, so it must be set before onCreateView; a value
     * outside 0 to 3 matches no case, leaving the list unbound, edits and saves doing nothing, and
     * getChannelsJson returning an empty array.
     */
    public int mode;
    private DragListView dragListView;
    private TextView emptyListTextView;
    /**
     * Only the end of a drag is handled; the start and in-progress callbacks are empty.
     */
    private DragListView.DragListListener dragListListener = new DragListView.DragListListener() {
        @Override
        public void onItemDragStarted(int position) {

        }

        @Override
        public void onItemDragging(int itemPosition, float x, float y) {

        }

        @Override
        public void onItemDragEnded(int fromPosition, int toPosition) {
            // A drop at the starting row changes nothing, so nothing is saved.
            if (fromPosition != toPosition) {
                SharedPreferences prefs = getContext().getSharedPreferences("sk.quavebex.antikgo.preferences", Context.MODE_PRIVATE);

                // Each group has its own order list and preference key, so a drag in one tab never
                // changes another group's stored order.
                switch (mode) {
                    case 0:
                        // Removing then inserting at toPosition puts the channel at its dropped
                        // index; e.g. moving 0 to 2 in [A, B, C] gives [B, C] and then [B, C, A].
                        Channel channelTv = MainActivity.channelsTvOrder.remove(fromPosition);
                        MainActivity.channelsTvOrder.add(toPosition, channelTv);
                        try {
                            // getChannelsJson reads the list just changed, so the saved string
                            // holds the new order; on JSONException the trace is printed and the
                            // new order exists in memory only.
                            prefs.edit().putString("channelsTvOrder", getChannelsJson()).apply();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 1:
                        Channel channelRadio = MainActivity.channelsRadioOrder.remove(fromPosition);
                        MainActivity.channelsRadioOrder.add(toPosition, channelRadio);
                        try {
                            prefs.edit().putString("channelsRadioOrder", getChannelsJson()).apply();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 2:
                        Channel channelCam = MainActivity.channelsCamOrder.remove(fromPosition);
                        MainActivity.channelsCamOrder.add(toPosition, channelCam);
                        try {
                            prefs.edit().putString("channelsCamOrder", getChannelsJson()).apply();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 3:
                        Channel channelOwn = MainActivity.channelsOwnOrder.remove(fromPosition);
                        MainActivity.channelsOwnOrder.add(toPosition, channelOwn);
                        try {
                            prefs.edit().putString("channelsOwnOrder", getChannelsJson()).apply();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }

        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu is not called and the edit action is
        // never added.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_channel_list, container, false);
        dragListView = (DragListView) rootView.findViewById(R.id.dragListView);
        dragListView.setDragListListener(dragListListener);
        // A vertical LinearLayoutManager lays the rows out as a single column.
        dragListView.setLayoutManager(new LinearLayoutManager(getContext()));
        emptyListTextView = (TextView) rootView.findViewById(R.id.empty_list_textView);
        // Runs after both views are found, because the empty-group branch changes the visibility
        // of both.
        setListView();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.list_fragment_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // Each press flips edit mode for this group's shared adapter.
            case R.id.action_edit:
                editList();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Binds the group's shared adapter when the group's channel list has entries; otherwise hides
     * the drag list and shows the empty-list text. Horizontal dragging is turned off so rows only
     * move up and down.
     */
    public void setListView() {
        switch (mode) {
            case 0:
                if (MainActivity.channelsTv.size() > 0) {
                    dragListView.setAdapter(MainActivity.tvListAdapter, true);
                    dragListView.setCanDragHorizontally(false);
                    // The shared adapter is pointed at this fragment; if more than one view is
                    // built for the same group, the last one built is the one kept.
                    MainActivity.tvListAdapter.fragment = this;
                    // A saved position other than -1 is scrolled to once and then reset to -1, so
                    // it affects only the next list built for this group; itemClick sets it.
                    if (((MainActivity) getActivity()).tvPosition != -1) {
                        dragListView.getRecyclerView().scrollToPosition(((MainActivity) getActivity()).tvPosition);
                        ((MainActivity) getActivity()).tvPosition = -1;
                    }
                } else {
                    dragListView.setVisibility(View.GONE);
                    emptyListTextView.setVisibility(View.VISIBLE);
                }

                break;
            case 1:
                if (MainActivity.channelsRadio.size() > 0) {
                    dragListView.setAdapter(MainActivity.radioListAdapter, true);
                    dragListView.setCanDragHorizontally(false);
                    MainActivity.radioListAdapter.fragment = this;
                    if (((MainActivity) getActivity()).radioPosition != -1) {
                        dragListView.getRecyclerView().scrollToPosition(((MainActivity) getActivity()).radioPosition);
                        ((MainActivity) getActivity()).radioPosition = -1;
                    }
                } else {
                    dragListView.setVisibility(View.GONE);
                    emptyListTextView.setVisibility(View.VISIBLE);
                }
                break;
            case 2:
                if (MainActivity.channelsCam.size() > 0) {
                    dragListView.setAdapter(MainActivity.camListAdapter, true);
                    dragListView.setCanDragHorizontally(false);
                    MainActivity.camListAdapter.fragment = this;
                    if (((MainActivity) getActivity()).camPosition != -1) {
                        dragListView.getRecyclerView().scrollToPosition(((MainActivity) getActivity()).camPosition);
                        ((MainActivity) getActivity()).camPosition = -1;
                    }
                } else {
                    dragListView.setVisibility(View.GONE);
                    emptyListTextView.setVisibility(View.VISIBLE);
                }
                break;
            case 3:
                if (MainActivity.channelsOwn.size() > 0) {
                    dragListView.setAdapter(MainActivity.ownListAdapter, true);
                    dragListView.setCanDragHorizontally(false);
                    MainActivity.ownListAdapter.fragment = this;
                    if (((MainActivity) getActivity()).ownPosition != -1) {
                        dragListView.getRecyclerView().scrollToPosition(((MainActivity) getActivity()).ownPosition);
                        ((MainActivity) getActivity()).ownPosition = -1;
                    }
                } else {
                    dragListView.setVisibility(View.GONE);
                    emptyListTextView.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    /**
     * Toggles enableEdit on the group's shared adapter and redraws its rows; the ChannelUtils list
     * method for the group is called only when edit mode is being turned off.
     */
    public void editList() {
        switch (mode) {
            case 0:
                MainActivity.tvListAdapter.enableEdit = !MainActivity.tvListAdapter.enableEdit;
                MainActivity.tvListAdapter.notifyDataSetChanged();

                if (!MainActivity.tvListAdapter.enableEdit) {
                    ChannelUtils.getChannelListTv();
                }
                break;
            case 1:
                MainActivity.radioListAdapter.enableEdit = !MainActivity.radioListAdapter.enableEdit;
                MainActivity.radioListAdapter.notifyDataSetChanged();
                if (!MainActivity.radioListAdapter.enableEdit) {
                    ChannelUtils.getChannelListRadio();
                }
                break;
            case 2:
                MainActivity.camListAdapter.enableEdit = !MainActivity.camListAdapter.enableEdit;
                MainActivity.camListAdapter.notifyDataSetChanged();
                if (!MainActivity.camListAdapter.enableEdit) {
                    ChannelUtils.getChannelListCam();
                }
                break;
            case 3:
                MainActivity.ownListAdapter.enableEdit = !MainActivity.ownListAdapter.enableEdit;
                MainActivity.ownListAdapter.notifyDataSetChanged();
                if (!MainActivity.ownListAdapter.enableEdit) {
                    ChannelUtils.getChannelListOwn();
                }
                break;
        }
    }

    /**
     * Looks up contentId in the group's full channel list; the full index i goes to
     * MainActivity.onItemClick, while the saved scroll position is i minus the hidden channels up
     * to and including i. E.g. for [A shown, B hidden, C shown], C gives i 2, hide 1, position 1.
     * An id not in the list does nothing.
     */
    public void itemClick(String contentId) {
        int hide;
        switch (mode) {
            case 0:
                hide = 0;
                for(int i = 0; i < MainActivity.channelsTv.size(); i++) {
                    // The hidden count is updated before the match test, so a hidden clicked
                    // channel counts itself; e.g. for [A shown, B hidden], clicking B gives
                    // position 1 - 1 = 0.
                    if (!MainActivity.channelsTv.get(i).isShow)
                        ++hide;
                    // Only the first channel with this id is used; the loop breaks after it.
                    if(contentId.equals(MainActivity.channelsTv.get(i).content_id)) {
                        ((MainActivity) getActivity()).tvPosition = i;
                        ((MainActivity) getActivity()).tvPosition -= hide;
                        ((MainActivity) getActivity()).onItemClick(i, mode);
                        break;
                    }
                }
                break;
            case 1:
                hide = 0;
                for(int i = 0; i < MainActivity.channelsRadio.size(); i++) {
                    if (!MainActivity.channelsRadio.get(i).isShow)
                        ++hide;
                    if(contentId.equals(MainActivity.channelsRadio.get(i).content_id)) {
                        ((MainActivity) getActivity()).radioPosition = i;
                        ((MainActivity) getActivity()).radioPosition -= hide;
                        ((MainActivity) getActivity()).onItemClick(i, mode);
                        break;
                    }
                }
                break;
            case 2:
                hide = 0;
                for(int i = 0; i < MainActivity.channelsCam.size(); i++) {
                    if (!MainActivity.channelsCam.get(i).isShow)
                        ++hide;
                    if(contentId.equals(MainActivity.channelsCam.get(i).content_id)) {
                        ((MainActivity) getActivity()).camPosition = i;
                        ((MainActivity) getActivity()).camPosition -= hide;
                        ((MainActivity) getActivity()).onItemClick(i, mode);
                        break;
                    }
                }
                break;
            case 3:
                hide = 0;
                for(int i = 0; i < MainActivity.channelsOwn.size(); i++) {
                    if (!MainActivity.channelsOwn.get(i).isShow)
                        ++hide;
                    if(contentId.equals(MainActivity.channelsOwn.get(i).content_id)) {
                        ((MainActivity) getActivity()).ownPosition = i;
                        ((MainActivity) getActivity()).ownPosition -= hide;
                        ((MainActivity) getActivity()).onItemClick(i, mode);
                        break;
                    }
                }
                break;
        }
    }

    /**
     * Builds a JSON array with one {content_id, is_show} object per channel of the group's order
     * list, in list order, e.g. [{"content_id":"x","is_show":true}]. JSONObject.put with a null
     * value removes the key, so a channel with a null content_id gets an object without it.
     */
    public String getChannelsJson() throws JSONException {
        JSONArray json = new JSONArray();
        JSONObject jsonChannel;

        switch (mode) {
            case 0:
                // Reads the order lists, not the channels lists that setListView and itemClick
                // use, so the saved JSON follows the dragged order.
                for (int i = 0; i < MainActivity.channelsTvOrder.size(); i++) {
                    jsonChannel = new JSONObject();
                    jsonChannel.put("content_id",MainActivity.channelsTvOrder.get(i).content_id);
                    jsonChannel.put("is_show",MainActivity.channelsTvOrder.get(i).isShow);
                    json.put(jsonChannel);
                }
                break;
            case 1:
                for (int i = 0; i < MainActivity.channelsRadioOrder.size(); i++) {
                    jsonChannel = new JSONObject();
                    jsonChannel.put("content_id",MainActivity.channelsRadioOrder.get(i).content_id);
                    jsonChannel.put("is_show",MainActivity.channelsRadioOrder.get(i).isShow);
                    json.put(jsonChannel);
                }
                break;
            case 2:
                for (int i = 0; i < MainActivity.channelsCamOrder.size(); i++) {
                    jsonChannel = new JSONObject();
                    jsonChannel.put("content_id",MainActivity.channelsCamOrder.get(i).content_id);
                    jsonChannel.put("is_show",MainActivity.channelsCamOrder.get(i).isShow);
                    json.put(jsonChannel);
                }
                break;
            case 3:
                for (int i = 0; i < MainActivity.channelsOwnOrder.size(); i++) {
                    jsonChannel = new JSONObject();
                    jsonChannel.put("content_id",MainActivity.channelsOwnOrder.get(i).content_id);
                    jsonChannel.put("is_show",MainActivity.channelsOwnOrder.get(i).isShow);
                    json.put(jsonChannel);
                }
                break;
        }

        return json.toString();
    }

    /**
     * Copies channel.isShow onto the first entry in the group's order list with the same
     * content_id, then stores the whole order list. Matching is by id, so the argument need not be
     * the same object as the list entry; if no entry matches, the unchanged list is still stored.
     */
    public void setChannelShow(Channel channel) {
        SharedPreferences prefs = getContext().getSharedPreferences("sk.quavebex.antikgo.preferences", Context.MODE_PRIVATE);
        switch (mode) {
            case 0:
                for (int i = 0; i < MainActivity.channelsTvOrder.size(); i++) {
                    // channel.content_id must not be null, since equals is called on it.
                    if (channel.content_id.equals(MainActivity.channelsTvOrder.get(i).content_id)) {
                        MainActivity.channelsTvOrder.get(i).isShow = channel.isShow;
                        break;
                    }
                }
                try {
                    // Saved even when nothing matched above; a JSONException is only printed.
                    prefs.edit().putString("channelsTvOrder", getChannelsJson()).apply();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 1:
                for (int i = 0; i < MainActivity.channelsRadioOrder.size(); i++) {
                    if (channel.content_id.equals(MainActivity.channelsRadioOrder.get(i).content_id)) {
                        MainActivity.channelsRadioOrder.get(i).isShow = channel.isShow;
                        break;
                    }
                }
                try {
                    prefs.edit().putString("channelsRadioOrder", getChannelsJson()).apply();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 2:
                for (int i = 0; i < MainActivity.channelsCamOrder.size(); i++) {
                    if (channel.content_id.equals(MainActivity.channelsCamOrder.get(i).content_id)) {
                        MainActivity.channelsCamOrder.get(i).isShow = channel.isShow;
                        break;
                    }
                }
                try {
                    prefs.edit().putString("channelsCamOrder", getChannelsJson()).apply();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 3:
                for (int i = 0; i < MainActivity.channelsOwnOrder.size(); i++) {
                    if (channel.content_id.equals(MainActivity.channelsOwnOrder.get(i).content_id)) {
                        MainActivity.channelsOwnOrder.get(i).isShow = channel.isShow;
                        break;
                    }
                }
                try {
                    prefs.edit().putString("channelsOwnOrder", getChannelsJson()).apply();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }

    }
}
