/*
 * Inflates the channel list layout and exposes its ListView and a channels list as public fields
 * for other code to fill. Unlike the other fragments here, it extends the framework
 * android.app.Fragment.
 */
package sk.quavebex.tinetmobile.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;

import sk.quavebex.tinetmobile.R;
import sk.quavebex.tinetmobile.data.Channel;

public class TVChannelsFragment extends Fragment{
    public ListView channelsListView;
    public ArrayList<Channel> channels;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView =  inflater.inflate(R.layout.fragment_tvchannels, container, false);

        // channelsListView stays null until onCreateView has run.
        channelsListView = (ListView) rootView.findViewById(R.id.tv_channels_list);

        return rootView;
    }

}
