/*
 * Wraps an ExoPlayer with four renderer slots and relays its state, error and video size callbacks
 * to the registered Listener list. prepare builds the track renderer through HlsRendererBuilder,
 * passing this object, and hands it to the player; playback control and track queries go straight
 * through to ExoPlayer. The stopped flag, set by stop and cleared by prepare, hides the IDLE state
 * that follows a stop, and state changes reach listeners only when playWhenReady or the state
 * differs from the last reported pair. setBackgrounded switches the video track off and later
 * restores it.
 */
package sk.quavebex.tinetmobile.player;

import android.view.Surface;

import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.text.Cue;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Prehravac HLS streamov postaveny na ExoPlayer. Listenerom hlasi zmeny stavu, chyby a velkost
 * videa, vsetko na hlavnom vlakne.
 */
public class CustomPlayer implements ExoPlayer.Listener, TrackRenderer.EventListener {

    // typy stop = indexy rendererov
    public static final int RENDERER_COUNT = 4;
    /**
     * getTrackCount, getSelectedTrack and setSelectedTrack take one of these as their type
     * argument.
     */
    public static final int TYPE_VIDEO = 0;
    public static final int TYPE_AUDIO = 1;
    public static final int TYPE_TEXT = 2;
    public static final int TYPE_METADATA = 3;

    public interface Listener {
        void onStateChanged(boolean playWhenReady, int playbackState);
        void onError(Exception e);
        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees,
                                float pixelWidthHeightRatio);
    }

    public interface CaptionListener {
        void onCues(List<Cue> cues);
    }

    public interface Id3MetadataListener {
        void onId3Metadata(Map<String, Object> metadata);
    }

    private final HlsRendererBuilder rendererBuilder;
    private final ExoPlayer player;
    /**
     * Copy-on-write, so a listener added during a callback loop does not disturb it; each loop
     * walks the list as it was when the loop began.
     */
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    private CaptionListener captionListener;
    private Id3MetadataListener id3MetadataListener;
    private Surface surface;
    private boolean backgrounded;
    private boolean stopped;   // the app stopped it (pause): its IDLE is no failed stream
    /**
     * Meaningful only while backgrounded is true: the video track saved by setBackgrounded(true)
     * and reselected by setBackgrounded(false).
     */
    private int videoTrackToRestore;
    private boolean lastReportedPlayWhenReady;
    /**
     * Together with lastReportedPlayWhenReady this starts as (false, IDLE), so a first callback
     * with exactly that pair is not passed on.
     */
    private int lastReportedPlaybackState = ExoPlayer.STATE_IDLE;

    public CustomPlayer(HlsRendererBuilder rendererBuilder) {
        this.rendererBuilder = rendererBuilder;
        // The player gets RENDERER_COUNT renderer slots, and this object receives its state and
        // error callbacks.
        player = ExoPlayer.Factory.newInstance(RENDERER_COUNT);
        player.addListener(this);
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void setCaptionListener(CaptionListener listener) {
        captionListener = listener;
    }

    public void setMetadataListener(Id3MetadataListener listener) {
        id3MetadataListener = listener;
    }

    public void prepare() {
        // Cleared before preparing, so IDLE states of the new session are reported again.
        stopped = false;
        player.prepare(rendererBuilder.buildRenderer(this));
    }

    public void setSurface(Surface surface) {
        this.surface = surface;
    }

    public void blockingClearSurface() {
        surface = null;
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        player.setPlayWhenReady(playWhenReady);
    }

    public void seekTo(long positionMs) {
        player.seekTo(positionMs);
    }

    public long getDuration() {
        return player.getDuration();
    }

    public long getCurrentPosition() {
        return player.getCurrentPosition();
    }

    public int getTrackCount(int type) {
        return player.getTrackCount(type);
    }

    public int getSelectedTrack(int type) {
        return player.getSelectedTrack(type);
    }

    public void setSelectedTrack(int type, int index) {
        player.setSelectedTrack(type, index);
    }

    // na pozadi sa video vypne, zvuk hra dalej
    public void setBackgrounded(boolean backgrounded) {
        // A repeated call with the same value returns here, so a second true cannot overwrite the
        // saved track with TRACK_DISABLED.
        if (this.backgrounded == backgrounded) {
            return;
        }
        this.backgrounded = backgrounded;
        if (backgrounded) {
            videoTrackToRestore = getSelectedTrack(TYPE_VIDEO);
            setSelectedTrack(TYPE_VIDEO, ExoPlayer.TRACK_DISABLED);
        } else {
            setSelectedTrack(TYPE_VIDEO, videoTrackToRestore);
        }
    }

    public void stop() {
        // Set before stopping, so the IDLE state that follows is dropped in onPlayerStateChanged.
        stopped = true;
        player.stop();
    }

    public void release() {
        surface = null;
        player.release();
    }


    // ExoPlayer listener metody

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // The dropped IDLE leaves the last reported pair as it was: after (true, READY) and a stop
        // nothing is reported, and after prepare the BUFFERING state differs and goes out.
        if (stopped && playbackState == ExoPlayer.STATE_IDLE) {
            return;
        }
        // Filters repeats: (true, BUFFERING) twice is reported once; a following (true, READY)
        // differs in state and is reported.
        if (playWhenReady != lastReportedPlayWhenReady || playbackState != lastReportedPlaybackState) {
            lastReportedPlayWhenReady = playWhenReady;
            lastReportedPlaybackState = playbackState;
            for (Listener listener : listeners) {
                listener.onStateChanged(playWhenReady, playbackState);
            }
        }
    }

    @Override
    public void onPlayerError(Exception e) {
        // Errors are not filtered; each one goes to every listener.
        for (Listener listener : listeners) {
            listener.onError(e);
        }
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees,
                                   float pixelWidthHeightRatio) {
        for (Listener listener : listeners) {
            listener.onVideoSizeChanged(width, height, unappliedRotationDegrees, pixelWidthHeightRatio);
        }
    }
}
