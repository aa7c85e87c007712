/*
 * Holds one channel's programme list for a day-long EPG row and pads it into a continuous
 * timeline. setWidthAndEmptyPlaces inserts placeholder Programme objects for any uncovered time
 * between local midnight today and midnight tomorrow. It also stores each entry's widthDuration,
 * the cell width in minutes.
 */
package sk.quavebex.tinetmobile.data;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import sk.quavebex.tinetmobile.adapters.NewProgrammeDetailAdapter;

public class MultiEpg {

    public String channelName;
    public String channelId;
    public String channelLogo;
    public List<Programme> programmes; // list of programmes of this channel
    public NewProgrammeDetailAdapter adapter;
    public Programme actual;

    /**
     * Changes programmes in place, so the list must support add and be sorted by start.
     * Placeholders get only start, stop and widthDuration. An empty list is left untouched.
     */
    public void setWidthAndEmptyPlaces() {
        if (programmes.size() > 0) {

            //insert beginning - empty place
            Calendar c = Calendar.getInstance();
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            Date atMidnight = new Date(c.getTimeInMillis()); // time at midnight
            c.add(Calendar.DATE, 1);
            Date atMidnightTomorrow = new Date(c.getTimeInMillis()); // add a day and set time to midnight - so we get the 24 hours

            // Pads from midnight only when the first programme starts after it. A programme that
            // began the previous evening is kept as it is, and its width counts its full length.
            if (atMidnight.compareTo(programmes.get(0).start) < 0) {
                Programme emptyBeginning = new Programme();
                emptyBeginning.start = atMidnight;
                emptyBeginning.stop = programmes.get(0).start;
                programmes.add(0, emptyBeginning);
            }

            //insert empty spaces between programs and even set width (duration) for all items
            for (int i = 0; i < programmes.size(); i++) {
                Programme programme = programmes.get(i);
                // Width is in whole minutes, truncated: 20:00 to 21:30 is 5400 s, which gives 90.
                long widthDuration = (programme.stop.getTime() - programme.start.getTime()) / 1000;

                programme.widthDuration = (int) widthDuration / 60; //width in minutes

                if (i + 1 < programmes.size()) {
                    if (programme.stop.compareTo(programmes.get(i + 1).start) < 0) {
                        Programme emptyBetween = new Programme();
                        emptyBetween.start = programme.stop;
                        emptyBetween.stop = programmes.get(i + 1).start;

                        long widthEmptyBetweenDuration = (emptyBetween.stop.getTime() - emptyBetween.start.getTime()) / 1000;
                        emptyBetween.widthDuration = (int) widthEmptyBetweenDuration / 60; //width in minutes

                        // Because the gap is inserted at i+1, the next iteration visits it and
                        // recomputes the same width before moving on.
                        programmes.add(i + 1, emptyBetween);
                    }
                }
            }

            //cut the last item at midnight, or insert empty space at the end if it does not span till midnight next day
            if (atMidnightTomorrow.compareTo(programmes.get(programmes.size() - 1).stop) < 0) {
                // A last programme that runs past next midnight is clipped for width only and its
                // stop stays unchanged: a start at 23:00 with a stop at 01:00 gives 60 minutes.
                programmes.get(programmes.size() - 1).widthDuration =
                        (int) ((atMidnightTomorrow.getTime() -
                                programmes.get(programmes.size() - 1).start.getTime()) / 1000) / 60;
            }
            // This is a separate check rather than an else, so when the last stop equals next
            // midnight exactly, neither branch runs.
            if (atMidnightTomorrow.compareTo(programmes.get(programmes.size() - 1).stop) > 0) {
                Programme emptySpanTillMidnight = new Programme();
                emptySpanTillMidnight.start = programmes.get(programmes.size() - 1).stop;
                emptySpanTillMidnight.stop = atMidnightTomorrow;
                long widthEmptyBetweenDuration = (emptySpanTillMidnight.stop.getTime() - emptySpanTillMidnight.start.getTime()) / 1000;
                emptySpanTillMidnight.widthDuration = (int) widthEmptyBetweenDuration / 60;
                programmes.add(emptySpanTillMidnight);
            }
        }
    }

}
