/*
 * Runs the client's calls to a remote JSON service on AsyncTasks and feeds the results into the
 * main activity and its fragments. Each public static method starts one task. Its doInBackground
 * builds a JSONObject whose "function" key names the service call and sends it through a
 * RequestHandler, and its onPostExecute updates the UI on the main thread or starts the next
 * request. Startup is a fixed chain: register, then settings, then the tv, radio, cam and own
 * channel lists one after another, then the current programme of every loaded channel. Channel
 * lists, their order lists and their list adapters are shared through static fields of
 * MainActivity, which later steps such as findChannel and the EPG update read.
 */
package sk.quavebex.tinetmobile.networking;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.util.Pair;
import android.widget.Toast;

import com.google.android.exoplayer.io.RequestHandler;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sk.quavebex.tinetmobile.MainActivity;
import sk.quavebex.tinetmobile.R;
import sk.quavebex.tinetmobile.adapters.NewProgrammeDetailAdapter;
import sk.quavebex.tinetmobile.data.Channel;
import sk.quavebex.tinetmobile.data.ChannelFactory;
import sk.quavebex.tinetmobile.data.ChannelListAdapter;
import sk.quavebex.tinetmobile.data.Device;
import sk.quavebex.tinetmobile.data.MultiEpg;
import sk.quavebex.tinetmobile.data.Programme;
import sk.quavebex.tinetmobile.data.ProgrammeFactory;
import sk.quavebex.tinetmobile.dialogs.DeviceListDialog;
import sk.quavebex.tinetmobile.fragments.NewProgrammeFragment;
import sk.quavebex.tinetmobile.fragments.ProgrammeFragment;
import sk.quavebex.tinetmobile.fragments.TVFragment;
import sk.quavebex.tinetmobile.utils.ChannelUtils;

public class TvNetworking
{
    /**
     * Each field holds the task most recently started for its step and is replaced by every new
     * call. During the channel chain, channelsAsyncTask ends up pointing at the last list request
     * started, not the first.
     */
    public static AsyncTask<Void, Void, JSONObject> registerAsyncTask;
    public static AsyncTask<Void, Void, Boolean> settingsAsyncTask;
    public static AsyncTask<Void, Void, Boolean> channelsAsyncTask;

    /**
     * Request handler - registration.
     *
     * @param activity Main activity
     */
    public static void register(MainActivity activity)
    {
        // This handler is built here and handed only to RegisterTask. Every later task sends its
        // request through activity.getRequestHandler() instead.
        RequestHandler requestHandler = new RequestHandler(activity.apiIp, "#register", "REGISTER_KEY_PLACEHOLDER", activity);
        registerAsyncTask = new RegisterTask(activity, requestHandler).execute();
    }

    /**
     * Request - get settings.
     *
     * @param activity Main activity
     */
    public static void getSetting(MainActivity activity)
    {
        // Called from RegisterTask on success, and starts the next step of the startup chain.
        settingsAsyncTask = new GetSettingsTask(activity).execute();
    }

    /**
     * Request - channels.
     *
     * @param type     Type of request (tv, radio, cam, own)
     * @param activity Main activity
     */
    public static void getChannels(String type, MainActivity activity)
    {
        // Called once per channel type. GetChannelsTask calls it again with the next type, so one
        // call with "tv" loads all four lists in sequence.
        channelsAsyncTask = new GetChannelsTask(activity, type).execute();
    }

    /**
     * Request - actual epg.
     *
     * @param activity   Main activity
     * @param channelIds Ids of channels
     */
    public static void getActualEpg(MainActivity activity, String[] channelIds)
    {
        // The ids are the content ids of every loaded channel, gathered by GetChannelsTask in tv,
        // radio, cam, own order.
        new GetActualEpgTask(activity, channelIds).execute();
    }

    /**
     * Request - actual previews.
     *
     * @param fragment Detail fragment
     */
    public static void getActualEpg(final ProgrammeFragment fragment)
    {
        // This overload takes a fragment and requests upcoming programmes for the tv channels
        // only. The channel ids are not passed in; they come from MainActivity.channelsTv.
        new GetActualPreviewsTask(fragment).execute();
    }

    /**
     * Request - epg.
     *
     * @param fragment    Multi epg fragment
     * @param multiEpgs   List of multi epg objects
     * @param epgFromDate From date
     * @param epgToDate   To date
     */
    public static void getEpgData(NewProgrammeFragment fragment, List<MultiEpg> multiEpgs, String epgFromDate, String epgToDate)
    {
        // The date strings are sent to the service unchanged. Each MultiEpg's channelId picks a
        // channel, and its programmes and adapter are filled in by the task.
        new GetEpgTask(fragment, multiEpgs, epgFromDate, epgToDate).execute();
    }

    /**
     * Find channel in loaded channel lists (tv, radio, cam) by content id.
     *
     * @param contentId Content id
     * @return Channel or null if not in list
     */
    private static Channel findChannel(String contentId)
    {
        // The search runs through tv, then radio, then cam, and returns the first channel whose
        // content_id matches. The own list is not searched, so ids of own channels yield null and
        // their programmes are skipped by GetActualEpgTask. contentId must be non-null, because
        // equals is called on it.
        for (Channel c : MainActivity.channelsTv)
        {
            if (contentId.equals(c.content_id))
                return c;
        }
        for (Channel c : MainActivity.channelsRadio)
        {
            if (contentId.equals(c.content_id))
                return c;
        }
        for (Channel c : MainActivity.channelsCam)
        {
            if (contentId.equals(c.content_id))
                return c;
        }
        return null;
    }


    /**
     * Get list of my devices. Filter only stbs.
     *
     * @param tvFragment TV player fragment
     */
    public static void getMyDeviceList(TVFragment tvFragment)
    {
        // The dialog opens only if the service answers; a failed request shows nothing.
        new GetMyDeviceListTask(tvFragment).execute();
    }

    /**
     * Switch current content to selected device.
     *
     * @param device   Selected device
     * @param activity Main activity
     */
    public static void switchChannel(Device device, MainActivity activity)
    {
        // The content to switch is read from the TV fragment when the task runs, not when this
        // method is called.
        new SwitchChannelTask(activity, device).execute();
    }

    /**
     * Async task for registering the device at service.
     */
    private static class RegisterTask extends AsyncTask<Void, Void, JSONObject>
    {
        /**
         * Each task holds the activity through a WeakReference, so a pending task does not keep
         * the activity object alive.
         */
        private WeakReference<MainActivity> activityReference;
        private RequestHandler requestHandler;

        /**
         * Async task for registering the device at service.
         *
         * @param activity       Main activity
         * @param requestHandler Request handler used for registration
         */
        RegisterTask(MainActivity activity, RequestHandler requestHandler)
        {
            activityReference = new WeakReference<>(activity);
            this.requestHandler = requestHandler;
        }

        @Override
        protected JSONObject doInBackground(Void... voids)
        {
            JSONObject request = new JSONObject();
            try
            {
                request.put("function", "Register");
                // The device id is sent as the username of the registration.
                request.put("username", Device.getDeviceId(activityReference.get()));
                request.put("device", Device.getDevice(activityReference.get()));

                // The raw response is returned, and any non-null response counts as a successful
                // registration. JSON or network errors fall through to the null return below.
                return requestHandler.handleRequest(request);
            }
            catch (JSONException | IOException e)
            {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(JSONObject response)
        {
            // On success the "registered" flag is written to the activity's private preferences
            // before the settings request starts. On failure the channel list's progress bar is
            // hidden and a connection error message is shown, which ends the startup chain.
            if (response != null)
            {
                activityReference.get().getPreferences(Context.MODE_PRIVATE).edit().putBoolean("registered", true).apply();
                // continue - get settings from service
                getSetting(activityReference.get());
            }
            else
            {
                activityReference.get().channelFragment.hideProgressBar();
                activityReference.get().showMessage(activityReference.get().getString(R.string.message_fail_connect));
            }
        }
    }

    /**
     * Async task for loading device settings from service.
     */
    private static class GetSettingsTask extends AsyncTask<Void, Void, Boolean>
    {

        private WeakReference<MainActivity> activityReference;

        /**
         * Async task for loading device settings from service.
         *
         * @param activity Main activity
         */
        GetSettingsTask(MainActivity activity)
        {
            activityReference = new WeakReference<>(activity);
        }

        @Override
        protected Boolean doInBackground(Void... voids)
        {
            JSONObject request = new JSONObject();
            try
            {
                request.put("function", "MwGetSettings");
                // The device id goes into the mac_address field, and the local IP comes from the
                // activity's request handler.
                request.put("mac_address", Device.getDeviceId(activityReference.get()));
                request.put("ip_address", activityReference.get().getRequestHandler().getLocalIpAddress());
                request.put("device", Device.getDevice(activityReference.get()));

                JSONObject jo = activityReference.get().getRequestHandler().handleRequest(request);
                // Only whether a response arrived matters; its contents are not read, and null or
                // an exception both yield false.
                if (jo != null)
                    return true;
            }
            catch (JSONException | IOException e)
            {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success)
        {
            // Success sets the activity's registered field and stores the "maximReg" preference,
            // then starts the channel chain with the "tv" type.
            if (success)
            {
                activityReference.get().registered = true;
                activityReference.get().getPreferences(Context.MODE_PRIVATE).edit().putBoolean(
                        "maximReg", true).apply();
                // continue - get channels from service
                getChannels("tv", activityReference.get());
            }
            else
            {
                // On failure the progress bar is hidden and the same connection error as in
                // RegisterTask is shown.
                activityReference.get().channelFragment.hideProgressBar();
                activityReference.get().showMessage(activityReference.get().getString(R.string.message_fail_connect));
            }
        }
    }

    /**
     * Async task for getting channel list from service.
     */
    private static class GetChannelsTask extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * One of "tv", "radio", "cam" or "own", each handled by a case of the switch below. Any
         * other value matches no case and the task returns false.
         */
        private String type;
        private WeakReference<MainActivity> activityReference;

        /**
         * Async task for getting channel list from service.
         *
         * @param activity Main activity
         * @param type     Type of channels (tv, cam, etc.)
         */
        GetChannelsTask(MainActivity activity, String type)
        {
            activityReference = new WeakReference<>(activity);
            this.type = type;
        }

        @Override
        protected Boolean doInBackground(Void... voids)
        {
            try
            {
                JSONObject request = new JSONObject();
                request.put("function", "ChannelList");
                // Asks for up to 1000 channels from offset 0 in one request; no further pages are
                // requested.
                request.put("limit", 1000);
                request.put("offset", 0);
                request.put("type", type);
                request.put("device", Device.getDevice(activityReference.get()));

                JSONObject response = activityReference.get().getRequestHandler().handleRequest(request);

                if (response != null)
                {
                    // On tablets the fragment is given the list that MainActivity.channelsTv
                    // refers to before the switch replaces it. For the "tv" response that is the
                    // list from the previous load; for the later types it is the tv list just
                    // loaded.
                    if (activityReference.get().isTablet)
                        activityReference.get().tvFragment.channels = MainActivity.channelsTv;

                    switch (type)
                    {
                        case "tv":
                            // Each case replaces that type's static channel list, creates an empty
                            // order list only if none exists so an earlier order is kept, builds a
                            // new ChannelListAdapter from the ChannelUtils list, and starts the
                            // request for the next type.
                            MainActivity.channelsTv = ChannelFactory.fromJSON(response.getJSONArray("channels"));
                            if (MainActivity.channelsTvOrder == null)
                                MainActivity.channelsTvOrder = new ArrayList<>();
                            ArrayList<Pair<Long, Channel>> channelTvList = ChannelUtils.getChannelListTv();
                            MainActivity.tvListAdapter = new ChannelListAdapter(channelTvList, R.layout.item_channel_big, R.id.edit_imageView, false);
                            // The next type's task is started here inside doInBackground. The
                            // break then leads to the false return, so onPostExecute of the tv,
                            // radio and cam tasks does nothing.
                            getChannels("radio", activityReference.get());
                            break;
                        case "radio":
                            MainActivity.channelsRadio = ChannelFactory.fromJSON(response.getJSONArray("channels"));
                            if (MainActivity.channelsRadioOrder == null)
                                MainActivity.channelsRadioOrder = new ArrayList<>();
                            ArrayList<Pair<Long, Channel>> channelRadioList = ChannelUtils.getChannelListRadio();
                            MainActivity.radioListAdapter = new ChannelListAdapter(channelRadioList, R.layout.item_channel_big, R.id.edit_imageView, false);
                            getChannels("cam", activityReference.get());
                            break;
                        case "cam":
                            MainActivity.channelsCam = ChannelFactory.fromJSON(response.getJSONArray("channels"));
                            if (MainActivity.channelsCamOrder == null)
                                MainActivity.channelsCamOrder = new ArrayList<>();
                            ArrayList<Pair<Long, Channel>> channelCamList = ChannelUtils.getChannelListCam();
                            MainActivity.camListAdapter = new ChannelListAdapter(channelCamList, R.layout.item_channel_big, R.id.edit_imageView, false);
                            getChannels("own", activityReference.get());
                            break;
                        case "own":
                            // "own" is the last link in the chain and the only case that returns
                            // true, so only its onPostExecute sets up the list and starts the EPG
                            // load. If any request in the chain gets a null response or an
                            // exception, the chain stops and no message is shown.
                            MainActivity.channelsOwn = ChannelFactory.fromJSON(response.getJSONArray("channels"));
                            if (MainActivity.channelsOwnOrder == null)
                                MainActivity.channelsOwnOrder = new ArrayList<>();
                            ArrayList<Pair<Long, Channel>> channelOwnList = ChannelUtils.getChannelListOwn();
                            MainActivity.ownListAdapter = new ChannelListAdapter(channelOwnList, R.layout.item_channel_big, R.id.edit_imageView, false);

                            return true;
                    }
                }
            }
            catch (JSONException | IOException e)
            {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success)
        {
            // Reached with true only after all four lists are loaded, so none of the four static
            // lists is read before it has been set in this chain.
            super.onPostExecute(success);
            if (success)
            {
                // channel list set - set channel list adapter
                activityReference.get().channelFragment.setupList();
                // continue to actual programme load
                String[] channelIds = new String[MainActivity.channelsTv.size() + MainActivity.channelsRadio.size() +
                        MainActivity.channelsCam.size() + MainActivity.channelsOwn.size()];
                // Ids are packed in tv, radio, cam, own order. For example, 50 tv, 10 radio, 3 cam
                // and 2 own channels give an array of 65, with tv at indices 0 to 49, radio at 50
                // to 59, cam at 60 to 62 and own at 63 and 64.
                int ix = 0;
                for (Channel c : MainActivity.channelsTv)
                {
                    channelIds[ix++] = c.content_id;
                }
                for (Channel c : MainActivity.channelsRadio)
                {
                    channelIds[ix++] = c.content_id;
                }
                for (Channel c : MainActivity.channelsCam)
                {
                    channelIds[ix++] = c.content_id;
                }
                for (Channel c : MainActivity.channelsOwn)
                {
                    channelIds[ix++] = c.content_id;
                }

                getActualEpg(activityReference.get(), channelIds);
            }
        }
    }

    /**
     * Async task for getting actual epg from service. (in main activity)
     */
    private static class GetActualEpgTask extends AsyncTask<Void, Void, JSONObject>
    {
        private WeakReference<MainActivity> activityReference;
        private String[] channelIds;

        /**
         * Async task for getting actual epg from service.
         *
         * @param activity   Main activity
         * @param channelIds Channel ids to load
         */
        GetActualEpgTask(MainActivity activity, String[] channelIds)
        {
            activityReference = new WeakReference<>(activity);
            this.channelIds = channelIds;
        }

        @Override
        protected JSONObject doInBackground(Void... voids)
        {
            JSONObject requestJSON = new JSONObject();
            try
            {
                requestJSON.put("function", "ActualEpg");
                JSONArray ids = new JSONArray();
                for (String id : channelIds)
                {
                    ids.put(id);
                }
                requestJSON.put("channels", ids);
                // Asks with next set to 0. GetActualPreviewsTask sends the same request with 4,
                // and this is the only difference between the two request bodies apart from the
                // channel list.
                requestJSON.put("next", 0);
                requestJSON.put("programme_desc", "all");
                requestJSON.put("device", Device.getDevice(activityReference.get()));

                return activityReference.get().getRequestHandler().handleRequest(requestJSON);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(JSONObject response)
        {
            if (response != null)
            {
                // The update timer is created on the first successful response and reused
                // afterwards. scheduleUpdateEpg is called below only after this point.
                if (activityReference.get().epgUpdateTimer == null)
                    activityReference.get().epgUpdateTimer = new Timer();
                try
                {
                    for (String channelId : channelIds)
                    {
                        // Each requested id is looked up separately in the one response. Ids with
                        // no current programme or no matching channel in findChannel are skipped.
                        Programme actual = ProgrammeFactory.actualFromJSON(response, channelId);

                        if (actual != null)
                        {
                            Channel channel = findChannel(channelId);
                            if (channel != null)
                            {
                                // current programme already loaded and the new one starts at the same time
                                if (channel.actual != null)
                                {
                                    // Programmes are compared by start time only. If the service
                                    // still returns the programme already shown, the same
                                    // programme is being reported past its scheduled end.
                                    if (channel.actual.start.getTime() == actual.start.getTime())
                                    {
                                        // on first match - schedule another update 30 seconds after the programme end
                                        if (!channel.isActualEqual)
                                        {
                                            // The flag makes the retry happen only once per
                                            // repeated programme. For example, a programme
                                            // stopping at time T is refreshed at T. If the refresh
                                            // returns the same start, one more refresh is
                                            // scheduled at T plus 30000 ms, and later repeats of
                                            // that programme are skipped with no new schedule.
                                            channel.isActualEqual = true;
                                            if (activityReference.get().epgUpdateTimer != null)
                                                activityReference.get().scheduleUpdateEpg(channel.actual.stop.getTime() + 30000, channelId);
                                        }
                                        continue;
                                    }
                                    // A different programme clears the flag, so the next repeat
                                    // can schedule its own single retry.
                                    channel.isActualEqual = false;
                                }

                                // set programme and schedule next update
                                channel.actual = actual;
                                // The next refresh for this channel is scheduled for the new
                                // programme's stop time in milliseconds, which keeps one refresh
                                // chain running per channel.
                                activityReference.get().scheduleUpdateEpg(channel.actual.stop.getTime(), channelId);
                                // Only the first EPG fragment of the channel is given the new
                                // current programme.
                                if (channel.epgFragments != null)
                                    channel.epgFragments.get(0).actual = channel.actual;
                            }
                        }
                    }
                    // The tv, radio and cam adapters are refreshed; the own adapter is not. The
                    // activity then updates whichever of these channels it is displaying.
                    MainActivity.tvListAdapter.notifyDataSetChanged();
                    MainActivity.radioListAdapter.notifyDataSetChanged();
                    MainActivity.camListAdapter.notifyDataSetChanged();
                    activityReference.get().updateEpgInDisplayChannel(channelIds);
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                // A null response, whether from a network or a JSON error, only shows a long
                // toast. No new update is scheduled from this path.
                Toast.makeText(activityReference.get(), activityReference.get().getString(R.string.toast_fail_load), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Async task for getting actual preview from service. (in detail fragment)
     */
    private static class GetActualPreviewsTask extends AsyncTask<Void, Void, JSONObject>
    {
        private WeakReference<MainActivity> activityReference;
        private ProgrammeFragment fragment;

        /**
         * Async task for getting actual preview from service.
         *
         * @param fragment Programme fragment
         */
        GetActualPreviewsTask(ProgrammeFragment fragment)
        {
            // The activity is taken from the fragment when the task is created, so the fragment
            // must be attached at that point.
            activityReference = new WeakReference<>((MainActivity) fragment.getActivity());
            this.fragment = fragment;
        }

        @Override
        protected JSONObject doInBackground(Void... voids)
        {
            JSONObject requestJSON = new JSONObject();
            try
            {
                requestJSON.put("function", "ActualEpg");
                JSONArray ids = new JSONArray();
                // Only tv channels are requested, and only they are updated in onPostExecute.
                for (Channel c : MainActivity.channelsTv)
                {
                    ids.put(c.content_id);
                }
                requestJSON.put("channels", ids);
                requestJSON.put("next", 4);
                requestJSON.put("programme_desc", "all");
                requestJSON.put("device", Device.getDevice(activityReference.get()));

                return activityReference.get().getRequestHandler().handleRequest(requestJSON);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(JSONObject response)
        {
            if (response != null)
            {
                try
                {
                    if (response.has("epg"))
                    {
                        JSONObject epg = response.getJSONObject("epg");
                        // The pattern expects an offset such as +0100 after the seconds, and is
                        // parsed with the device's default locale.
                        SimpleDateFormat serviceDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
                        for (Channel c : MainActivity.channelsTv)
                        {
                            // A tv channel missing from the "epg" object keeps its previous
                            // bigProgramme list. A channel that is present gets a fresh list built
                            // in response order.
                            if (epg.has(c.content_id))
                            {
                                JSONArray epgArray = epg.getJSONObject(c.content_id).getJSONArray("epg");
                                ArrayList<Programme> bp = new ArrayList<>();
                                for (int i = 0; i < epgArray.length(); i++)
                                {
                                    JSONObject programmeJson = epgArray.getJSONObject(i);
                                    Programme programme = new Programme();
                                    programme.title = programmeJson.getString("title");
                                    programme.description = programmeJson.getString("desc");
                                    programme.start = serviceDateFormat.parse(programmeJson.getString("start"));
                                    programme.stop = serviceDateFormat.parse(programmeJson.getString("stop"));
                                    // Duration is in whole seconds. For example, a programme from
                                    // 20:00 to 21:30 gives 5400000 ms, which divided by 1000 is
                                    // 5400.
                                    programme.duration = (int) ((programme.stop.getTime() - programme.start.getTime()) / 1000);
                                    bp.add(programme);
                                }
                                // The list replaces the channel's bigProgramme only after all its
                                // entries have parsed. An exception in a later channel leaves the
                                // earlier channels updated and calls neither setAdapter nor
                                // setNoData.
                                c.bigProgramme = bp;
                            }
                        }
                        fragment.setAdapter();
                    }
                    else
                    {
                        // No "epg" key and a null response both lead to setNoData, so the fragment
                        // shows an empty state in either case.
                        fragment.setNoData();
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
                catch (ParseException e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                fragment.setNoData();
            }
        }
    }

    /**
     * Async task for getting epg list from service.
     */
    private static class GetEpgTask extends AsyncTask<Void, Void, JSONObject>
    {
        private WeakReference<MainActivity> activityReference;
        private List<MultiEpg> multiEpgs;
        private NewProgrammeFragment fragment;
        private String from;
        private String to;

        /**
         * Async task for getting epg list from service.
         *
         * @param fragment  Multi epg fragment
         * @param multiEpgs List of multi epg objects
         * @param from      From date
         * @param to        To date
         */
        GetEpgTask(NewProgrammeFragment fragment, List<MultiEpg> multiEpgs, String from, String to)
        {
            // As with the preview task, the fragment's activity is captured at construction.
            activityReference = new WeakReference<>((MainActivity) fragment.getActivity());
            this.fragment = fragment;
            this.multiEpgs = multiEpgs;
            this.from = from;
            this.to = to;
        }

        @Override
        protected JSONObject doInBackground(Void... voids)
        {
            try
            {
                JSONObject requestJSON = new JSONObject();
                requestJSON.put("function", "Epg");
                JSONArray ids = new JSONArray();
                // One id per MultiEpg, in list order; the response is then looked up by the same
                // ids.
                for (MultiEpg epg : multiEpgs)
                {
                    ids.put(epg.channelId);
                }
                requestJSON.put("channels", ids);
                requestJSON.put("from", from);
                requestJSON.put("to", to);
                requestJSON.put("device", Device.getDevice(activityReference.get()));

                // try to request epg data
                JSONObject response = activityReference.get().getRequestHandler().handleRequest(requestJSON);

                if (response != null)
                {
                    for (MultiEpg epg : multiEpgs)
                    {
                        // optJSONObject gives null for a channel the response lacks, and
                        // ProgrammeFactory may return null. Both cases leave an empty programme
                        // list, so every MultiEpg ends up with a non-null list and adapter.
                        JSONObject channelEpg = response.optJSONObject(epg.channelId);
                        List<Programme> programmes = new ArrayList<>();
                        if (channelEpg != null)
                        {
                            programmes = ProgrammeFactory.fromJSON(channelEpg);
                            if (programmes == null)
                                programmes = new ArrayList<>();
                        }

                        epg.programmes = programmes;
                        // Runs after programmes is assigned, because it works on the new list. The
                        // adapter is built here, on the background thread, with the fragment's
                        // context and the MultiEpg's current programme.
                        epg.setWidthAndEmptyPlaces();
                        epg.adapter = new NewProgrammeDetailAdapter(fragment.getContext(), programmes, epg.actual);
                    }
                }
                // On a null response the MultiEpg objects are left unchanged. The response is
                // returned either way so the fragment can tell success from failure.
                return response;
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(JSONObject response)
        {
            // Called with a null response too, so the fragment's epg method must handle the
            // failure case itself.
            fragment.epg(response);
        }
    }

    /**
     * Async task for switching content to selected device.
     */
    private static class SwitchChannelTask extends AsyncTask<Void, Void, JSONObject>
    {
        private WeakReference<MainActivity> activityReference;
        private Device device;

        /**
         * Async task for switching content to selected device.
         *
         * @param activity Main activity
         * @param device   Device to switch
         */
        SwitchChannelTask(MainActivity activity, Device device)
        {
            activityReference = new WeakReference<>(activity);
            this.device = device;
        }

        @Override
        protected JSONObject doInBackground(Void... voids)
        {
            JSONObject request = new JSONObject();
            // The content id is read from the TV fragment when the background work starts and sent
            // along with the target device's id.
            String idContent = activityReference.get().tvFragment.getIdContent();
            try
            {
                request.put("function", "MwSwitchChannel");
                request.put("id_content", idContent);
                request.put("switch_device_id", device.id);
                request.put("device", Device.getDevice(activityReference.get()));

                return activityReference.get().getRequestHandler().handleRequest(request);
            }
            catch (JSONException | IOException e)
            {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(JSONObject response)
        {
            if (response != null)
            {
                try
                {
                    // The service's stb_status text is shown to the user as it is. A response
                    // without device_data or stb_status only prints the exception, and a null
                    // response shows nothing.
                    JSONObject deviceData = response.getJSONObject("device_data");
                    String message = deviceData.getString("stb_status");
                    Toast.makeText(activityReference.get(), message, Toast.LENGTH_SHORT).show();
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * Async task for getting list of my devices.
     */
    private static class GetMyDeviceListTask extends AsyncTask<Void, Void, JSONObject>
    {
        private WeakReference<MainActivity> activityReference;

        /**
         * Async task for getting list of my devices.
         *
         * @param tvFragment TV fragment
         */
        GetMyDeviceListTask(TVFragment tvFragment)
        {
            // Only the activity is kept; the TV fragment itself is not stored.
            activityReference = new WeakReference<>((MainActivity) tvFragment.getActivity());
        }

        @Override
        protected JSONObject doInBackground(Void... voids)
        {
            JSONObject request = new JSONObject();
            try
            {
                request.put("function", "MwGetMyDeviceList");
                // Asks the service for devices of type "stb" only.
                request.put("device_type", "stb");
                request.put("device", Device.getDevice(activityReference.get()));

                return activityReference.get().getRequestHandler().handleRequest(request);
            }
            catch (JSONException | IOException e)
            {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(JSONObject response)
        {
            if (response != null)
            {
                // The whole response is handed to the dialog, which reads the device list from it
                // and is shown at once.
                DeviceListDialog deviceListDialog = new DeviceListDialog(activityReference.get(), response);
                deviceListDialog.show();
            }
        }
    }

}
