/*
 * Part of the API stand-in (stub.ApiServer), which replaces the TV API server: turns the daily
 * schedules and series of data.json into programmes for any asked window, in the JSON shapes the
 * app reads (ProgrammeFactory, TvNetworking, GenreItemFactory).
 */
package stub;

import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds programmes by placing each entry's "HH:mm" start and length in minutes on a local
 * calendar day, then turns them into the JSON objects below. programmes() tries every day from the
 * one before from until to, so an entry that began the evening before and runs past midnight still
 * counts, and episode() places an episode days_ago days back. Times go out through format() with
 * the local offset, and archived is true only when the channel has archive set and the programme
 * ended by now.
 */
final class Epg {

    static final long DAY = 24 * 3600 * 1000L;

    // One programme on a channel: its schedule (or episode) entry and its times
    static class Programme {
        JSONObject entry;
        JSONObject channel;
        long start;
        long stop;

        Programme(JSONObject entry, JSONObject channel, long day) {
            this.entry = entry;
            this.channel = channel;
            String[] hhmm = entry.optString("start").split(":");
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(day);
            c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hhmm[0]));
            c.set(Calendar.MINUTE, Integer.parseInt(hhmm[1]));
            start = c.getTimeInMillis();
            stop = start + entry.optInt("minutes") * 60000L;
        }

        boolean hasGenre(String genre) {
            JSONArray genres = entry.optJSONArray("genres");
            for (int i = 0; genres != null && i < genres.length(); i++) {
                if (genre.equals(genres.optString(i))) return true;
            }
            return false;
        }
    }

    static String format(long time) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(new Date(time));
    }

    // read as a server reads ISO times: Latin digits only
    static long parse(String time) {
        return OffsetDateTime.parse(time, DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ")).toInstant().toEpochMilli();
    }

    // Local midnight of the day of time, moved by days
    static long midnight(long time, int days) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DATE, days);
        return c.getTimeInMillis();
    }

    // Programmes of the channel's daily schedule that overlap [from, to), in order
    static List<Programme> programmes(JSONObject channel, long from, long to) {
        List<Programme> list = new ArrayList<>();
        JSONArray schedule = channel.optJSONArray("schedule");
        for (long day = midnight(from, -1); schedule != null && day < to; day = midnight(day, 1)) {
            for (int i = 0; i < schedule.length(); i++) {
                Programme p = new Programme(schedule.optJSONObject(i), channel, day);
                if (p.start < to && p.stop > from) list.add(p);
            }
        }
        return list;
    }

    // Short form of ActualEpg
    static JSONObject actual(Programme p) throws JSONException {
        return new JSONObject()
                .put("title", p.entry.optString("title"))
                .put("desc", p.entry.optString("description"))
                .put("start", format(p.start))
                .put("stop", format(p.stop));
    }

    // Full form of Epg, ChannelEpg and ArchiveChannelEpg
    static JSONObject full(Programme p, long now) throws JSONException {
        return new JSONObject()
                .put("title", p.entry.optString("title"))
                .put("description", p.entry.optString("description"))
                .put("duration", (int) ((p.stop - p.start) / 1000))
                .put("genres", new JSONArray(p.entry.optJSONArray("genres").toString()))
                .put("start", format(p.start))
                .put("stop", format(p.stop))
                .put("archived", p.channel.optBoolean("archive") && p.stop <= now)
                .put("image", "");
    }

    static JSONObject list(List<Programme> programmes, long now) throws JSONException {
        JSONArray epg = new JSONArray();
        for (Programme p : programmes) epg.put(full(p, now));
        return new JSONObject().put("count", epg.length()).put("epg", epg);
    }

    // A programme item of the archive browser
    static JSONObject item(Programme p) throws JSONException {
        return new JSONObject()
                .put("title", p.entry.optString("title"))
                .put("channel", p.channel.optString("name"))
                .put("channel_id_content", p.channel.optString("id_content"))
                .put("description", p.entry.optString("description"))
                .put("start", format(p.start))
                .put("stop", format(p.stop))
                .put("icon", p.entry.optString("icon"))
                .put("score", p.entry.optDouble("score", 0));
    }

    static JSONObject seriesItem(JSONObject series) throws JSONException {
        JSONArray seasons = series.optJSONArray("seasons");
        int count = 0;
        for (int i = 0; i < seasons.length(); i++) {
            count += seasons.optJSONObject(i).optJSONArray("programmes").length();
        }
        return new JSONObject()
                .put("title", series.optString("title"))
                .put("icon", series.optString("icon"))
                .put("score", series.optDouble("score", 0))
                .put("type_series", new JSONObject().put("id", series.optInt("id"))
                        .put("season_count", seasons.length()).put("programme_count", count));
    }

    static JSONObject seasonItem(JSONObject series, JSONObject season) throws JSONException {
        return new JSONObject()
                .put("icon", series.optString("icon"))
                .put("score", series.optDouble("score", 0))
                .put("type_season", new JSONObject().put("season_number", season.optInt("season_number"))
                        .put("programme_count", season.optJSONArray("programmes").length()));
    }

    // An episode airs days_ago days before today at its start time
    static Programme episode(JSONObject episode, JSONObject channel, long now) {
        return new Programme(episode, channel, midnight(now, -episode.optInt("days_ago")));
    }
}
