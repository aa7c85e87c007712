package sk.quavebex.tinetmobile.data;

import java.util.ArrayList;
import java.util.Date;

/**
 * One archive browser entry: type 0 = series, 1 = season of a series, 2 = playable programme.
 */
public class GenreItem {
    public int type;
    public String title;
    public String iconURL;
    public double score;

    // series
    public int seriesId;
    public int seasonCount;
    public int programmeCount;

    // season
    public int seasonNumber;

    // programme
    public String channel;
    public String channel_id;
    public String description;
    public Date start;
    public Date stop;

    /**
     * Loaded seasons of a series, null until the first page arrives
     */
    public ArrayList<GenreItem> seasons;
    public boolean hasAllSeasons;
    /**
     * Loaded programmes of a season, null until the first page arrives
     */
    public ArrayList<GenreItem> programmes;
    public boolean hasAllProgrammes;

    public void addNewSeasons(ArrayList<GenreItem> items) {
        seasons.addAll(items);
    }

    public void addNewProgrammes(ArrayList<GenreItem> items) {
        programmes.addAll(items);
    }
}
