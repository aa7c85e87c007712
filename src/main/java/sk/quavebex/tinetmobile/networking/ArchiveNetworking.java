/*
 * Runs the archive browser's network calls off the main thread, with one AsyncTask per kind of
 * request and the static methods as the only entry points. Each task builds a JSON request in
 * doInBackground and passes it to the activity's request handler, returning the response, or null
 * when building or sending fails. onPostExecute then writes the results straight into fields of
 * the calling fragment. The browse tasks walk a four-level hierarchy of genres, items, seasons and
 * programmes, each level indexed by the fragment's selected positions, so those positions must
 * point at loaded entries when a task runs.
 */
package sk.quavebex.tinetmobile.networking;

import android.net.Uri;
import android.os.AsyncTask;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sk.quavebex.tinetmobile.MainActivity;
import sk.quavebex.tinetmobile.R;
import sk.quavebex.tinetmobile.data.Channel;
import sk.quavebex.tinetmobile.data.Device;
import sk.quavebex.tinetmobile.data.Genre;
import sk.quavebex.tinetmobile.data.GenreFactory;
import sk.quavebex.tinetmobile.data.GenreGridAdapter;
import sk.quavebex.tinetmobile.data.GenreItem;
import sk.quavebex.tinetmobile.data.GenreItemAdapter;
import sk.quavebex.tinetmobile.data.GenreItemFactory;
import sk.quavebex.tinetmobile.data.Programme;
import sk.quavebex.tinetmobile.fragments.BigArchiveFragment;
import sk.quavebex.tinetmobile.fragments.TVFragment;

/**
 * Each static call creates and executes a fresh task, since an AsyncTask instance can be executed
 * only once.
 */
public class ArchiveNetworking
{
    public static void getGenres(BigArchiveFragment fragment)
    {
        new GetGenresTask(fragment).execute();
    }

    /**
     * offset is sent unchanged as the request's offset, with a fixed limit of 20; for example
     * offset 40 asks for the block that starts at the 41st item.
     */
    public static void getContentByGenre(int offset, BigArchiveFragment fragment)
    {
        new GetContentByGenreTask(fragment, offset).execute();
    }

    /**
     * Loads the seasons of the series at selectedSeriesPosition within the selected genre, paged
     * the same way as getContentByGenre.
     */
    public static void getContentForSeries(int offset, BigArchiveFragment fragment)
    {
        new GetContentForSeriesTask(fragment, offset).execute();
    }

    /**
     * Loads the programmes of the season at selectedSeasonPosition; the genre, series and season
     * positions must all point at loaded entries.
     */
    public static void getContentForSeason(int offset, BigArchiveFragment fragment)
    {
        new GetContentForSeasonTask(fragment, offset).execute();
    }

    /**
     * The three getContentArchive overloads resolve a stream for one archived broadcast; this one
     * plays it in the archive fragment's own player, while the TV ones hand the response to
     * TVFragment.setArchiveLayout.
     */
    public static void getContentArchive(GenreItem genreItem, BigArchiveFragment fragment)
    {
        new GetContentArchiveTask(fragment, genreItem).execute();
    }

    /**
     * Takes the channel id from the fragment's selected channel and the time range from the
     * programme's start and stop.
     */
    public static void getContentArchive(Programme programme, TVFragment fragment)
    {
        new GetTvProgrammeArchiveTask(fragment, programme).execute();
    }

    public static void getContentArchive(GenreItem genreItem, TVFragment fragment)
    {
        new GetTvGenreItemArchiveTask(fragment, genreItem).execute();
    }

    /**
     * Loads the genre list for the archive grid, or shows a message when no response arrives.
     */
    private static class GetGenresTask extends AsyncTask<Void, Void, JSONObject>
    {
        /**
         * Held weakly so that a pending task does not keep a finished activity alive; the fragment
         * reference is strong.
         */
        private WeakReference<MainActivity> activityReference;
        private BigArchiveFragment fragment;

        GetGenresTask(BigArchiveFragment fragment)
        {
            activityReference = new WeakReference<>((MainActivity) fragment.getActivity());
            this.fragment = fragment;
        }

        @Override
        protected JSONObject doInBackground(Void... params)
        {
            JSONObject request = new JSONObject();

            JSONObject response = null;
            try {
                request.put("function", "ArchiveBrowserGenres");
                request.put("device", Device.getDevice(activityReference.get()));

                response = activityReference.get().getRequestHandler().handleRequest(request);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Null here covers both a JSON build error and a network failure, and onPostExecute
            // treats either one as an unavailable archive.
            return response;
        }

        @Override
        protected void onPostExecute(JSONObject response)
        {
            // A null response shows the archive-not-available message, while a response without a
            // genres array is only logged.
            if (response != null) {
                try {
                    // Replaces the whole genre list, so items cached under earlier Genre objects
                    // are no longer reachable through fragment.genres.
                    fragment.genres = GenreFactory.fromJSON(response.getJSONArray("genres"));
                    // Appending after the parsed genres keeps this entry at index size() - 1,
                    // which is the position GetContentByGenreTask checks.
                    fragment.genres.add(new Genre());
                    fragment.genreGridAdapter = new GenreGridAdapter(fragment.getContext(), fragment.genres);
                    fragment.genreGridView.setAdapter(fragment.genreGridAdapter);
                    // Marks the genre grid as the visible level; GetContentByGenreTask clears this
                    // flag when the first page of items replaces the grid.
                    fragment.genresPresent = true;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                ((MainActivity) fragment.getActivity()).showMessage(fragment.getString(R.string.message_archive_not_available));
            }
        }
    }

    /**
     * Fetches one page of items for the selected genre, narrowed by a search string when one is
     * set.
     */
    private static class GetContentByGenreTask extends AsyncTask<Void, Void, JSONObject>
    {
        private WeakReference<MainActivity> activityReference;
        private BigArchiveFragment fragment;

        /**
         * Index of the first item to fetch; together with the fixed limit of 20 it selects one
         * page.
         */
        private int offset;

        GetContentByGenreTask(BigArchiveFragment fragment, int offset)
        {
            activityReference = new WeakReference<>((MainActivity) fragment.getActivity());
            this.fragment = fragment;

            this.offset = offset;
        }

        @Override
        protected JSONObject doInBackground(Void... params)
        {
            JSONObject request = new JSONObject();

            JSONObject response = null;
            try
            {
                try
                {
                    request.put("function", "ArchiveBrowserMain");
                    request.put("device", Device.getDevice(activityReference.get()));
                    request.put("limit", 20);
                    request.put("offset", offset);
                    JSONArray stations = new JSONArray();
                    // Only channels flagged as archived go into the channel filter, so with none
                    // flagged an empty array is sent.
                    for (Channel channel : MainActivity.channelsTv) {
                        if (channel.archive) {
                            stations.put(channel.content_id);
                        }
                    }
                    request.put("channels", stations);
                    // the last genre is the extra entry added after loading and sends no genre filter
                    if (fragment.selectedGenrePosition != fragment.genres.size() - 1) {
                        request.put("genre", fragment.genres.get(fragment.selectedGenrePosition).id);
                    }
                    // A null search string leaves the full-text filter out entirely, but an empty
                    // string would still be sent.
                    if (fragment.searchString != null) {
                        request.put("search_fulltext", fragment.searchString);
                    }

                    response = activityReference.get().getRequestHandler().handleRequest(request);
                }
                catch (JSONException e) { }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            return response;
        }

        @Override
        protected void onPostExecute(JSONObject responseJson)
        {
            if (responseJson != null) {

                try {
                    // Read before the items, so a response without total_count skips the whole
                    // update through the JSONException branch.
                    int totalCount = responseJson.getInt("total_count");

                    // A null item list means this is the genre's first page: the view slides from
                    // the grid to the main list and a new adapter is built; otherwise the page is
                    // appended and the existing adapter is refreshed.
                    if (fragment.genres.get(fragment.selectedGenrePosition).genreItems == null) {
                        ((MainActivity) fragment.getActivity()).setBackButtonInActionBar();
                        // animateListLeft gets true for the list being left and false for the list
                        // coming in.
                        fragment.animateListLeft(fragment.genreLayout, true, 250);
                        fragment.animateListLeft(fragment.listBrowserMain, false, 250);

                        fragment.genres.get(fragment.selectedGenrePosition).genreItems = GenreItemFactory.fromJSON(responseJson.getJSONArray("items"), null);
                        fragment.genreItemAdapterMain = new GenreItemAdapter(fragment.getActivity(), fragment.genres.get(fragment.selectedGenrePosition).genreItems);
                        fragment.listBrowserMain.setAdapter(fragment.genreItemAdapterMain);

                        fragment.mainListPresent = true;
                        fragment.genresPresent = false;
                        // The scroll listener is attached only once the first page is shown.
                        fragment.listBrowserMain.setOnScrollListener(fragment.mainScrollListener);
                    } else {
                        fragment.genres.get(fragment.selectedGenrePosition).addNewItems(GenreItemFactory.fromJSON(responseJson.getJSONArray("items"), null));
                        fragment.genreItemAdapterMain.notifyDataSetChanged();
                    }

                    // Completion is detected by exact equality with the server count: with
                    // total_count 45, pages of 20, 20 and 5 reach 45 and set hasAllItems, while a
                    // count that never matches leaves it false.
                    if (totalCount == fragment.genres.get(fragment.selectedGenrePosition).genreItems.size()) {
                        fragment.genres.get(fragment.selectedGenrePosition).hasAllItems = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Cleared only when a response arrived, after both the success path and the JSON
                // error path.
                fragment.downloadingItems = false;
            }
        }
    }

    /**
     * Fetches one page of seasons for the selected series.
     */
    private static class GetContentForSeriesTask extends AsyncTask<Void, Void, JSONObject>
    {
        private WeakReference<MainActivity> activityReference;
        private BigArchiveFragment fragment;

        private int offset;

        GetContentForSeriesTask(BigArchiveFragment fragment, int offset)
        {
            activityReference = new WeakReference<>((MainActivity) fragment.getActivity());
            this.fragment = fragment;

            this.offset = offset;
        }

        @Override
        protected JSONObject doInBackground(Void... params)
        {
            JSONObject request = new JSONObject();

            JSONObject response = null;
            try
            {
                request.put("function", "ArchiveBrowserSeries");
                request.put("device", Device.getDevice(activityReference.get()));

                request.put("limit", 20);
                request.put("offset", offset);
                JSONArray stations = new JSONArray();
                for (Channel channel : MainActivity.channelsTv) {
                    if (channel.archive) {
                        stations.put(channel.content_id);
                    }
                }
                request.put("channels", stations);
                // Seasons are requested in episode_desc order, the same sort that the season task
                // uses.
                request.put("sort", "episode_desc");

                // Reaches the series through the selected genre and selected series positions, so
                // both lists must already be loaded.
                request.put("series", fragment.genres.get(fragment.selectedGenrePosition).genreItems.get(fragment.selectedSeriesPosition).seriesId);

                response = activityReference.get().getRequestHandler().handleRequest(request);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            return response;
        }

        @Override
        protected void onPostExecute(JSONObject responseJson)
        {
            if (responseJson != null) {

                try {
                    int totalCount = responseJson.getInt("total_count");

                    // A null seasons list marks the first page: the main list slides out, the
                    // series list slides in, and its adapter is built over the new list.
                    if (fragment.genres.get(fragment.selectedGenrePosition).genreItems.get(fragment.selectedSeriesPosition).seasons == null) {
                        fragment.animateListLeft(fragment.listBrowserMain, true, 250);
                        fragment.animateListLeft(fragment.listBrowserSeries, false, 250);

                        // Passes the series title as the factory's second argument, where the
                        // genre and season tasks pass null.
                        fragment.genres.get(fragment.selectedGenrePosition).genreItems.get(fragment.selectedSeriesPosition).seasons = GenreItemFactory.fromJSON(responseJson.getJSONArray("items"), fragment.genres.get(fragment.selectedGenrePosition).genreItems.get(fragment.selectedSeriesPosition).title);
                        fragment.genreItemAdapterSeries = new GenreItemAdapter(fragment.getActivity(), fragment.genres.get(fragment.selectedGenrePosition).genreItems.get(fragment.selectedSeriesPosition).seasons);
                        fragment.listBrowserSeries.setAdapter(fragment.genreItemAdapterSeries);

                        // Moves the visible-level flag from the main list to the series list.
                        fragment.mainListPresent = false;
                        fragment.seriesListPresent = true;
                        fragment.listBrowserSeries.setOnScrollListener(fragment.seriesScrollListener);
                    } else {
                        fragment.genres.get(fragment.selectedGenrePosition).genreItems.get(fragment.selectedSeriesPosition).addNewSeasons(GenreItemFactory.fromJSON(responseJson.getJSONArray("items"), fragment.genres.get(fragment.selectedGenrePosition).genreItems.get(fragment.selectedSeriesPosition).title));
                        fragment.genreItemAdapterSeries.notifyDataSetChanged();
                    }

                    // Uses the same exact-count check as for genre items, applied to the seasons
                    // of the selected series.
                    if (totalCount == fragment.genres.get(fragment.selectedGenrePosition).genreItems.get(fragment.selectedSeriesPosition).seasons.size()) {
                        fragment.genres.get(fragment.selectedGenrePosition).genreItems.get(fragment.selectedSeriesPosition).hasAllSeasons = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                fragment.downloadingItems = false;
            }
        }
    }

    /**
     * Fetches one page of programmes for the selected season.
     */
    private static class GetContentForSeasonTask extends AsyncTask<Void, Void, JSONObject>
    {
        private WeakReference<MainActivity> activityReference;
        private BigArchiveFragment fragment;

        private int offset;

        GetContentForSeasonTask(BigArchiveFragment fragment, int offset)
        {
            activityReference = new WeakReference<>((MainActivity) fragment.getActivity());
            this.fragment = fragment;

            this.offset = offset;
        }

        @Override
        protected JSONObject doInBackground(Void... params)
        {
            JSONObject response = null;
            try
            {
                JSONObject request = new JSONObject();
                request.put("function", "ArchiveBrowserSeason");
                request.put("device", Device.getDevice(activityReference.get()));
                request.put("limit", 20);
                request.put("offset", offset);
                JSONArray stations = new JSONArray();
                for (Channel channel : MainActivity.channelsTv) {
                    if (channel.archive) {
                        stations.put(channel.content_id);
                    }
                }
                request.put("channels", stations);
                request.put("sort", "episode_desc");

                request.put("series", fragment.genres.get(fragment.selectedGenrePosition).genreItems.get(fragment.selectedSeriesPosition).seriesId);
                // Identifies the season by its seasonNumber together with the series id, so
                // selectedSeasonPosition must index a loaded season.
                request.put("season", fragment.genres.get(fragment.selectedGenrePosition).genreItems.get(fragment.selectedSeriesPosition).seasons.get(fragment.selectedSeasonPosition).seasonNumber);


                response = activityReference.get().getRequestHandler().handleRequest(request);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            return response;
        }

        @Override
        protected void onPostExecute(JSONObject responseJson)
        {
            if (responseJson != null) {

                try {
                    int totalCount = responseJson.getInt("total_count");

                    // On the season's first page the series list slides out and the season list
                    // gets a fresh adapter; later pages are appended to programmes.
                    if (fragment.genres.get(fragment.selectedGenrePosition).genreItems.get(fragment.selectedSeriesPosition).seasons.get(fragment.selectedSeasonPosition).programmes == null) {
                        fragment.animateListLeft(fragment.listBrowserSeries, true, 250);
                        fragment.animateListLeft(fragment.listBrowserSeasons, false, 250);

                        fragment.genres.get(fragment.selectedGenrePosition).genreItems.get(fragment.selectedSeriesPosition).seasons.get(fragment.selectedSeasonPosition).programmes = GenreItemFactory.fromJSON(responseJson.getJSONArray("items"), null);
                        fragment.genreItemAdapterSeason = new GenreItemAdapter(fragment.getActivity(), fragment.genres.get(fragment.selectedGenrePosition).genreItems.get(fragment.selectedSeriesPosition).seasons.get(fragment.selectedSeasonPosition).programmes);
                        fragment.listBrowserSeasons.setAdapter(fragment.genreItemAdapterSeason);

                        fragment.seriesListPresent = false;
                        fragment.seasonListPresent = true;
                        fragment.listBrowserSeasons.setOnScrollListener(fragment.seasonScrollListener);
                    } else {
                        fragment.genres.get(fragment.selectedGenrePosition).genreItems.get(fragment.selectedSeriesPosition).seasons.get(fragment.selectedSeasonPosition).addNewProgrammes(GenreItemFactory.fromJSON(responseJson.getJSONArray("items"), null));
                        fragment.genreItemAdapterSeason.notifyDataSetChanged();
                    }

                    // Marks the season complete once programmes holds exactly as many entries as
                    // total_count.
                    if (totalCount == fragment.genres.get(fragment.selectedGenrePosition).genreItems.get(fragment.selectedSeriesPosition).seasons.get(fragment.selectedSeasonPosition).programmes.size()) {
                        fragment.genres.get(fragment.selectedGenrePosition).genreItems.get(fragment.selectedSeriesPosition).seasons.get(fragment.selectedSeasonPosition).hasAllProgrammes = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                fragment.downloadingItems = false;
            }
        }
    }

    /**
     * Requests the stream of one archived item and restarts the archive fragment's player on it.
     */
    private static class GetContentArchiveTask extends AsyncTask<Void, Void, JSONObject>
    {
        private WeakReference<MainActivity> activityReference;
        private BigArchiveFragment fragment;

        /**
         * The broadcast to play: its channel_id, start and stop form the request, and its title
         * labels the player.
         */
        private GenreItem genreItem;

        GetContentArchiveTask(BigArchiveFragment fragment, GenreItem genreItem)
        {
            activityReference = new WeakReference<>((MainActivity) fragment.getActivity());
            this.fragment = fragment;

            this.genreItem = genreItem;
        }

        @Override
        protected JSONObject doInBackground(Void... params)
        {
            JSONObject request = new JSONObject();

            JSONObject response = null;
            try {
                // A new SimpleDateFormat on each call means no instance is shared between threads;
                // the Z in the pattern writes the zone as a numeric offset such as +0100.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);

                request.put("function", "GetContentArchive");
                request.put("device", Device.getDevice(activityReference.get()));

                request.put("channel_id", genreItem.channel_id);
                request.put("from", format.format(genreItem.start));
                request.put("to", format.format(genreItem.stop));

                // JSONObject.put replaces the earlier device entry, so the value built from the
                // fragment's context is the one that is sent.
                request.put("device", Device.getDevice(fragment.getContext()));

                response = activityReference.get().getRequestHandler().handleRequest(request);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return response;
        }

        @Override
        protected void onPostExecute(JSONObject response)
        {
            if (response != null) {
                try {
                    fragment.firstStart = true;
                    // Spaces in the stream URL are percent-encoded before parsing, so "a b"
                    // becomes "a%20b"; other characters are left as they are.
                    fragment.contentUri = Uri.parse(response.getString("stream").replace(" ", "%20"));
                    String fromPlay = response.getString("from_play");
                    String toPlay = response.getString("to_play");
                    String fromEpg = response.getString("from_epg");
                    // The old player is released before the new labels and times are set, and
                    // preparePlayer is called last, once contentUri, fromPlayDate and fromStart
                    // hold the new values.
                    fragment.releasePlayer();
                    fragment.actualProgrammeTextView.setText(genreItem.title);
                    fragment.showControls();
                    // If any of the three timestamps fails to parse, the player has already been
                    // released and the controls shown, but preparePlayer is not reached.
                    fragment.fromPlayDate = fragment.inputFormat.parse(fromPlay);
                    Date toPlayDate = fragment.inputFormat.parse(toPlay);
                    Date fromEpgDate = fragment.inputFormat.parse(fromEpg);
                    fragment.actualEndTextView.setText(fragment.outputFormat.format(toPlayDate));
                    fragment.actualStartTextView.setText(fragment.outputFormat.format(fragment.fromPlayDate));
                    // fromStart is the gap in milliseconds from the start of the played stream to
                    // the scheduled EPG start; if playback begins five minutes before the EPG
                    // start, it is 300000.
                    fragment.fromStart = fromEpgDate.getTime() - fragment.fromPlayDate.getTime();
                    fragment.preparePlayer();
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Requests the stream for a programme on the TV fragment's current channel.
     */
    private static class GetTvProgrammeArchiveTask extends AsyncTask<Void, Void, JSONObject>
    {
        private WeakReference<MainActivity> activityReference;
        private TVFragment fragment;

        private Programme programme;

        GetTvProgrammeArchiveTask(TVFragment fragment, Programme programme)
        {
            activityReference = new WeakReference<>((MainActivity) fragment.getActivity());
            this.fragment = fragment;

            this.programme = programme;
        }

        @Override
        protected JSONObject doInBackground(Void... params)
        {
            JSONObject request = new JSONObject();

            JSONObject response = null;
            try {
                // The channel is taken from the fragment's channelPosition as read on the
                // background thread.
                Channel channel = fragment.channels.get(fragment.channelPosition);
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);

                request.put("function", "GetContentArchive");
                request.put("device", Device.getDevice(activityReference.get()));

                request.put("channel_id", channel.content_id);
                request.put("from", format.format(programme.start));
                request.put("to", format.format(programme.stop));

                request.put("device", Device.getDevice(fragment.getContext()));

                response = activityReference.get().getRequestHandler().handleRequest(request);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return response;
        }

        @Override
        protected void onPostExecute(JSONObject response)
        {
            if (response != null) {
                // The channel is looked up again here on the UI thread, by the position at this
                // moment, before it goes to setArchiveLayout.
                Channel channel = fragment.channels.get(fragment.channelPosition);
                try {
                    // JSON and parse errors raised by setArchiveLayout are printed and otherwise
                    // ignored.
                    fragment.setArchiveLayout(channel, programme, response);
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Plays a browsed archive item in the TV fragment, which takes a Channel and a Programme
     * rather than a GenreItem.
     */
    private static class GetTvGenreItemArchiveTask extends AsyncTask<Void, Void, JSONObject>
    {
        private WeakReference<MainActivity> activityReference;
        private TVFragment fragment;

        private GenreItem genreItem;

        GetTvGenreItemArchiveTask(TVFragment fragment, GenreItem genreItem)
        {
            activityReference = new WeakReference<>((MainActivity) fragment.getActivity());
            this.fragment = fragment;

            this.genreItem = genreItem;
        }

        @Override
        protected JSONObject doInBackground(Void... params)
        {
            JSONObject request = new JSONObject();

            JSONObject response = null;
            try {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);

                request.put("function", "GetContentArchive");
                request.put("device", Device.getDevice(activityReference.get()));

                request.put("channel_id", genreItem.channel_id);
                request.put("from", format.format(genreItem.start));
                request.put("to", format.format(genreItem.stop));

                request.put("device", Device.getDevice(fragment.getContext()));

                response = activityReference.get().getRequestHandler().handleRequest(request);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return response;
        }

        @Override
        protected void onPostExecute(JSONObject response)
        {
            if (response != null) {
                // A new Channel holding only the item's channel name, and below it a Programme
                // holding only its title, are built so setArchiveLayout can take them; their other
                // fields keep their defaults.
                Channel channel = new Channel();
                channel.name = genreItem.channel;
                try {
                    Programme programme = new Programme();
                    programme.title = genreItem.title;

                    fragment.setArchiveLayout(channel, programme, response);
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
