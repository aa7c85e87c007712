/*
 * Restores and applies the user's saved ordering and visibility for four channel groups (TV,
 * radio, camera, own) held in static lists on MainActivity. setChannelsOrder reads each group's
 * JSON order from shared preferences into the matching order list. Each getChannelList method then
 * rearranges the group's channel list to follow that order and keeps the order list in step with
 * the channels actually present. It returns position/channel pairs. The order lists must be
 * non-null before any getter runs, and the four getters use identical logic on their own pair of
 * lists.
 */
package sk.quavebex.tinetmobile.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.util.Pair;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sk.quavebex.tinetmobile.MainActivity;
import sk.quavebex.tinetmobile.data.Channel;

public class ChannelUtils {

    /**
     * For each group, a missing key leaves that order list as it was. A parse error keeps the
     * entries read before the bad element, because the list is replaced before the loop.
     */
    public static void setChannelsOrder(MainActivity activity)
    {
        //nastavenie pozicie z SharedPreferences

        SharedPreferences pref = activity.getSharedPreferences("sk.quavebex.antikgo.preferences", Context.MODE_PRIVATE);

        String savedChannelsOrder  = pref.getString("channelsTvOrder", null);
        if (savedChannelsOrder != null)
        {
            try
            {
                JSONArray jsonArray = new JSONArray(savedChannelsOrder);
                MainActivity.channelsTvOrder = new ArrayList<>();

                for(int i = 0; i<jsonArray.length(); i++){
                    JSONObject jsonObject = jsonArray.getJSONObject(i);

                    // Only content_id and the shown flag are restored; these Channel objects serve
                    // as order keys, not full channel data.
                    Channel pos = new Channel();
                    pos.content_id = jsonObject.getString("content_id");
                    pos.isShow = jsonObject.getBoolean("is_show");

                    MainActivity.channelsTvOrder.add(pos);
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        // Same parsing as the TV block, for the radio order.
        savedChannelsOrder  = pref.getString("channelsRadioOrder", null);
        if (savedChannelsOrder != null)
        {
            try
            {
                JSONArray jsonArray = new JSONArray(savedChannelsOrder);
                MainActivity.channelsRadioOrder = new ArrayList<>();

                for(int i = 0; i<jsonArray.length(); i++){
                    JSONObject jsonObject = jsonArray.getJSONObject(i);

                    Channel pos = new Channel();
                    pos.content_id = jsonObject.getString("content_id");
                    pos.isShow = jsonObject.getBoolean("is_show");

                    MainActivity.channelsRadioOrder.add(pos);
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        // Same parsing, for the camera order.
        savedChannelsOrder  = pref.getString("channelsCamOrder", null);
        if (savedChannelsOrder != null)
        {
            try
            {
                JSONArray jsonArray = new JSONArray(savedChannelsOrder);
                MainActivity.channelsCamOrder = new ArrayList<>();

                for(int i = 0; i<jsonArray.length(); i++){
                    JSONObject jsonObject = jsonArray.getJSONObject(i);

                    Channel pos = new Channel();
                    pos.content_id = jsonObject.getString("content_id");
                    pos.isShow = jsonObject.getBoolean("is_show");

                    MainActivity.channelsCamOrder.add(pos);
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        // Same parsing, for the own-channel order.
        savedChannelsOrder  = pref.getString("channelsOwnOrder", null);
        if (savedChannelsOrder != null)
        {
            try
            {
                JSONArray jsonArray = new JSONArray(savedChannelsOrder);
                MainActivity.channelsOwnOrder = new ArrayList<>();

                for(int i = 0; i<jsonArray.length(); i++){
                    JSONObject jsonObject = jsonArray.getJSONObject(i);

                    Channel pos = new Channel();
                    pos.content_id = jsonObject.getString("content_id");
                    pos.isShow = jsonObject.getBoolean("is_show");

                    MainActivity.channelsOwnOrder.add(pos);
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reorders MainActivity.channelsTv in place and returns pairs of each channel's new position
     * and the channel. Example: channels [A,B,C] with order [C,X,A] give channels [C,A,B], order
     * [C,A,B], and pairs for C at 0 and A at 1. X is dropped because it is no longer present, and
     * B is appended because it was missing from the saved order.
     */
    public static ArrayList<Pair<Long, Channel>> getChannelListTv()
    {
        ArrayList<Pair<Long, Channel>> channelList = new ArrayList<>();

        int cIndex;

        // With no saved order, the current server order becomes the order. The order list holds
        // the same Channel objects, and positions run 0..n-1.
        if (MainActivity.channelsTvOrder.size() == 0)
        {
            for(cIndex = 0; cIndex < MainActivity.channelsTv.size(); cIndex++)
            {
                MainActivity.channelsTvOrder.add(MainActivity.channelsTv.get(cIndex));

                channelList.add(new Pair<>((long) cIndex, MainActivity.channelsTv.get(cIndex)));
            }
        }
        else
        {
            // A copy is taken before clearing so channelsTv can be rebuilt in order from it.
            ArrayList<Channel> channelsTvTemp = new ArrayList<>(MainActivity.channelsTv);
            MainActivity.channelsTv.clear();

            for(int i = 0; i<MainActivity.channelsTvOrder.size(); i++)
            {
                // The size before the inner search shows whether this order entry found a channel.
                int size = MainActivity.channelsTv.size();
                for(int j = 0; j<channelsTvTemp.size(); j++)
                {
                    if (MainActivity.channelsTvOrder.get(i).content_id.equals(channelsTvTemp.get(j).content_id))
                    {
                        // The saved visibility flag is carried over to the live channel object.
                        channelsTvTemp.get(j).isShow = MainActivity.channelsTvOrder.get(i).isShow;
                        MainActivity.channelsTv.add(channelsTvTemp.get(j));
                        // Matched channels leave the copy, so whatever remains after the loop is
                        // new.
                        channelsTvTemp.remove(channelsTvTemp.get(j));

                        // The key is the index the channel now occupies in channelsTv.
                        channelList.add(new Pair<>((long) (MainActivity.channelsTv.size()-1), MainActivity.channelsTv.get(MainActivity.channelsTv.size()-1)));

                        break;
                    }
                }

                //vyrad z poradia kanal, ktory uz nie je na serveri
                if (MainActivity.channelsTv.size() == size)
                    MainActivity.channelsTvOrder.remove(i--);
            }

            //pripoj ku koncu kanaly, ktore sa nenachadzaju v JSON zozname
            if (channelsTvTemp.size() != 0)
            {
                // Leftover channels go to the end of both the channel list and the order list, so
                // they keep that place the next time the order is applied.
                for (cIndex = 0; cIndex < channelsTvTemp.size(); cIndex++) {
                    MainActivity.channelsTv.add(channelsTvTemp.get(cIndex));
                    MainActivity.channelsTvOrder.add(channelsTvTemp.get(cIndex));

                    channelList.add(new Pair<>((long) (MainActivity.channelsTv.size() + cIndex), channelsTvTemp.get(cIndex)));
                }
            }
        }

        return channelList;
    }

    /**
     * Same algorithm as getChannelListTv, applied to channelsRadio and channelsRadioOrder.
     */
    public static ArrayList<Pair<Long, Channel>> getChannelListRadio()
    {
        ArrayList<Pair<Long, Channel>> channelList = new ArrayList<>();

        int cIndex;

        // No saved radio order: adopt the current order with positions 0..n-1.
        if (MainActivity.channelsRadioOrder.size() == 0)
        {
            for(cIndex = 0; cIndex < MainActivity.channelsRadio.size(); cIndex++)
            {
                MainActivity.channelsRadioOrder.add(MainActivity.channelsRadio.get(cIndex));

                channelList.add(new Pair<>((long) cIndex, MainActivity.channelsRadio.get(cIndex)));
            }
        }
        else
        {
            // Copy, then clear, so the list is rebuilt in saved order.
            ArrayList<Channel> channelsRadioTemp = new ArrayList<>(MainActivity.channelsRadio);
            MainActivity.channelsRadio.clear();

            for(int i = 0; i<MainActivity.channelsRadioOrder.size(); i++)
            {
                int size = MainActivity.channelsRadio.size();
                for(int j = 0; j<channelsRadioTemp.size(); j++)
                {
                    if (MainActivity.channelsRadioOrder.get(i).content_id.equals(channelsRadioTemp.get(j).content_id))
                    {
                        // Matching is by content_id; the saved shown flag is copied onto the live
                        // channel.
                        channelsRadioTemp.get(j).isShow = MainActivity.channelsRadioOrder.get(i).isShow;
                        MainActivity.channelsRadio.add(channelsRadioTemp.get(j));
                        channelsRadioTemp.remove(channelsRadioTemp.get(j));

                        channelList.add(new Pair<>((long) (MainActivity.channelsRadio.size()-1), MainActivity.channelsRadio.get(MainActivity.channelsRadio.size()-1)));

                        break;
                    }
                }

                //vyrad z poradia kanal, ktory uz nie je na serveri
                if (MainActivity.channelsRadio.size() == size)
                    MainActivity.channelsRadioOrder.remove(i--);
            }

            //pripoj ku koncu kanaly, ktore sa nenachadzaju v JSON zozname
            if (channelsRadioTemp.size() != 0)
            {
                // Radio channels absent from the saved order are appended to both lists.
                for (cIndex = 0; cIndex < channelsRadioTemp.size(); cIndex++) {
                    MainActivity.channelsRadio.add(channelsRadioTemp.get(cIndex));
                    MainActivity.channelsRadioOrder.add(channelsRadioTemp.get(cIndex));

                    channelList.add(new Pair<>((long) (MainActivity.channelsRadio.size() + cIndex), channelsRadioTemp.get(cIndex)));
                }
            }
        }

        return channelList;
    }

    /**
     * Same algorithm, applied to channelsCam and channelsCamOrder.
     */
    public static ArrayList<Pair<Long, Channel>> getChannelListCam()
    {
        ArrayList<Pair<Long, Channel>> channelList = new ArrayList<>();

        int cIndex;

        // No saved camera order: the current list becomes the order.
        if (MainActivity.channelsCamOrder.size() == 0)
        {
            for(cIndex = 0; cIndex < MainActivity.channelsCam.size(); cIndex++)
            {
                MainActivity.channelsCamOrder.add(MainActivity.channelsCam.get(cIndex));

                channelList.add(new Pair<>((long) cIndex, MainActivity.channelsCam.get(cIndex)));
            }
        }
        else
        {
            // Rebuild channelsCam from a copy in saved order.
            ArrayList<Channel> channelsCamTemp = new ArrayList<>(MainActivity.channelsCam);
            MainActivity.channelsCam.clear();

            for(int i = 0; i<MainActivity.channelsCamOrder.size(); i++)
            {
                int size = MainActivity.channelsCam.size();
                for(int j = 0; j<channelsCamTemp.size(); j++)
                {
                    if (MainActivity.channelsCamOrder.get(i).content_id.equals(channelsCamTemp.get(j).content_id))
                    {
                        // The shown flag from the saved entry is applied to the matching camera
                        // channel.
                        channelsCamTemp.get(j).isShow = MainActivity.channelsCamOrder.get(i).isShow;
                        MainActivity.channelsCam.add(channelsCamTemp.get(j));
                        channelsCamTemp.remove(channelsCamTemp.get(j));

                        channelList.add(new Pair<>((long) (MainActivity.channelsCam.size()-1), MainActivity.channelsCam.get(MainActivity.channelsCam.size()-1)));

                        break;
                    }
                }

                //vyrad z poradia kanal, ktory uz nie je na serveri
                if (MainActivity.channelsCam.size() == size)
                    MainActivity.channelsCamOrder.remove(i--);
            }

            //pripoj ku koncu kanaly, ktore sa nenachadzaju v JSON zozname
            if (channelsCamTemp.size() != 0)
            {
                // Camera channels absent from the saved order are appended to both lists.
                for (cIndex = 0; cIndex < channelsCamTemp.size(); cIndex++) {
                    MainActivity.channelsCam.add(channelsCamTemp.get(cIndex));
                    MainActivity.channelsCamOrder.add(channelsCamTemp.get(cIndex));

                    channelList.add(new Pair<>((long) (MainActivity.channelsCam.size() + cIndex), channelsCamTemp.get(cIndex)));
                }
            }
        }

        return channelList;
    }

    /**
     * Same algorithm, applied to channelsOwn and channelsOwnOrder.
     */
    public static ArrayList<Pair<Long, Channel>> getChannelListOwn()
    {
        ArrayList<Pair<Long, Channel>> channelList = new ArrayList<>();

        int cIndex;

        // No saved own-channel order: the current list becomes the order.
        if (MainActivity.channelsOwnOrder.size() == 0)
        {
            for(cIndex = 0; cIndex < MainActivity.channelsOwn.size(); cIndex++)
            {
                MainActivity.channelsOwnOrder.add(MainActivity.channelsOwn.get(cIndex));

                channelList.add(new Pair<>((long) cIndex, MainActivity.channelsOwn.get(cIndex)));
            }
        }
        else
        {
            // Rebuild channelsOwn from a copy in saved order.
            ArrayList<Channel> channelsOwnTemp = new ArrayList<>(MainActivity.channelsOwn);
            MainActivity.channelsOwn.clear();

            for(int i = 0; i<MainActivity.channelsOwnOrder.size(); i++)
            {
                int size = MainActivity.channelsOwn.size();
                for(int j = 0; j<channelsOwnTemp.size(); j++)
                {
                    if (MainActivity.channelsOwnOrder.get(i).content_id.equals(channelsOwnTemp.get(j).content_id))
                    {
                        // The shown flag from the saved entry is applied to the matching own
                        // channel.
                        channelsOwnTemp.get(j).isShow = MainActivity.channelsOwnOrder.get(i).isShow;
                        MainActivity.channelsOwn.add(channelsOwnTemp.get(j));
                        channelsOwnTemp.remove(channelsOwnTemp.get(j));

                        channelList.add(new Pair<>((long) (MainActivity.channelsOwn.size()-1), MainActivity.channelsOwn.get(MainActivity.channelsOwn.size()-1)));

                        break;
                    }
                }

                //vyrad z poradia kanal, ktory uz nie je na serveri
                if (MainActivity.channelsOwn.size() == size)
                    MainActivity.channelsOwnOrder.remove(i--);
            }

            //pripoj ku koncu kanaly, ktore sa nenachadzaju v JSON zozname
            if (channelsOwnTemp.size() != 0)
            {
                // Own channels absent from the saved order are appended to both lists.
                for (cIndex = 0; cIndex < channelsOwnTemp.size(); cIndex++) {
                    MainActivity.channelsOwn.add(channelsOwnTemp.get(cIndex));
                    MainActivity.channelsOwnOrder.add(channelsOwnTemp.get(cIndex));

                    channelList.add(new Pair<>((long) (MainActivity.channelsOwn.size() + cIndex), channelsOwnTemp.get(cIndex)));
                }
            }
        }

        return channelList;
    }

}
