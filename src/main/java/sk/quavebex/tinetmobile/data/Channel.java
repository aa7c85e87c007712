/*
 * Holds one channel's metadata, its stream list and the EPG and archive fragment lists that
 * createFragments builds. A new channel starts with an empty stream list, so streams is non-null
 * unless it is reassigned.
 */
package sk.quavebex.tinetmobile.data;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import sk.quavebex.tinetmobile.fragments.SmallEpgFragment;

public class Channel {
    public String id;
    public String name;
    public String logo;
    public Programme actual;
    public String content_id;
    public ArrayList<SmallEpgFragment> epgFragments;
    public ArrayList<SmallEpgFragment> archiveFragments;
    public boolean archive;
    public String description;
    public boolean adult;

    public boolean isActualEqual = false;
    public boolean isShow = true;
    public ListOfStreams streams;

    public boolean isPlugin;
    public String addonId;
    public String addonName;
    public String addonDescription;
    public String addonCreated;

    public ArrayList<Programme> bigProgramme;

    public Channel() {
        super();
        streams = new ListOfStreams();
    }

    public String toString() {
        // Shows the first stream's URL, or null when there are no streams.
        return "id: " + content_id + "; Name: " + name + "; Logo: " + logo + "; Stream URL: " + (streams.getCount() > 0 ? streams.streams.get(0).getUrl() : null);
    }

    /**
     * Builds seven EPG fragments for day offsets 0 to 6 and ten archive fragments for offsets -10
     * to -1, each tied to content_id, so content_id must be set before this runs.
     */
    void createFragments() {
        epgFragments = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            SmallEpgFragment epgFragment = new SmallEpgFragment();
            epgFragment.channelID = content_id;
            epgFragment.plusDays = i;

            // The request date string for the offset is parsed back into a Date with this pattern;
            // on a ParseException the trace is printed and the fragment is still added, with no
            // date assigned.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", new Locale("sk"));
            try {
                epgFragment.date = dateFormat.parse(epgFragment.createRequestDate(i));
            } catch (ParseException e) {
                e.printStackTrace();
            }

            epgFragments.add(epgFragment);
        }

        archiveFragments = new ArrayList<>();
        for (int i = -10; i < 0; i++) {
            SmallEpgFragment epgFragment = new SmallEpgFragment();
            epgFragment.channelID = content_id;
            epgFragment.plusDays = i;

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", new Locale("sk"));
            try {
                epgFragment.date = dateFormat.parse(epgFragment.createRequestDate(i));
            } catch (ParseException e) {
                e.printStackTrace();
            }

            archiveFragments.add(epgFragment);
        }
    }

}
