/*
 * Holds the playable variants of one stream and picks among them either by quality mark or by
 * rotating through them by URL.
 */
package sk.quavebex.tinetmobile.data;

import java.util.ArrayList;

public class ListOfStreams {
    public ArrayList<Stream> streams;

    public ListOfStreams() {
        streams = new ArrayList<>();
    }

    /**
     * Returns the stream whose mark is nearest to mark, and the first one wins ties because the
     * test is strict: marks 1, 3 and 5 asked for 4 give 3. Returns null when the list is empty.
     */
    public Stream getStreamWithMark(int mark) {
        Stream bestStream = null;
        int dif = Integer.MAX_VALUE;

        for (int i = 0; i < streams.size(); i++) {
            int checkedStreamDif = Math.abs(streams.get(i).getQualityMark() - mark);

            if (checkedStreamDif < dif) {
                dif = checkedStreamDif;
                bestStream = streams.get(i);
            }
        }

        return bestStream;
    }

    public int getCount() {
        return streams.size();
    }

    /**
     * Wraps to the first stream after the last one. An unknown URL gives index -1 and therefore
     * also the first stream.
     */
    public Stream getNextStream(String actualURL) {
        int i = findStream(actualURL);
        return (i == getCount() - 1 ? streams.get(0) : streams.get(i + 1));
    }

    public int findStream(String url) {
        for (int i = 0; i < streams.size(); i++) {
            if (url.equals(streams.get(i).getUrl())) return i;
        }
        return -1;
    }

}
