/*
 * Stand-in for ExoPlayer 1.x's ExoPlayer (the library is served by no registry): only the members
 * the app's CustomPlayer calls. It renders nothing. It is called on the main thread and calls its
 * listeners there. prepare() loads the renderer's HLS playlist with a plain HTTP GET on a
 * background thread and reports PREPARING, BUFFERING and READY (or an error, then IDLE). While
 * READY and playing, the position advances with SystemClock.elapsedRealtime(). The duration is
 * the playlist's #EXTINF sum; renderer 0 (video) has one track, renderer 1 (audio) one per
 * #EXT-X-MEDIA:TYPE=AUDIO line (at least 1); the video size comes from the first RESOLUTION
 * attribute. A playlist with #EXT-X-KEY becomes READY only after the renderer's KeyLoader
 * returned the key.
 */
package com.google.android.exoplayer;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ExoPlayer {

    public static final int STATE_IDLE = 1;
    public static final int STATE_PREPARING = 2;
    public static final int STATE_BUFFERING = 3;
    public static final int STATE_READY = 4;
    public static final long UNKNOWN_TIME = -1;
    public static final int TRACK_DISABLED = -1;

    public interface Listener {
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);
        void onPlayerError(Exception error);
    }

    public static final class Factory {
        public static ExoPlayer newInstance(int rendererCount) {
            return new ExoPlayer(rendererCount);
        }
    }

    private static final Pattern RESOLUTION = Pattern.compile("RESOLUTION=(\\d+)x(\\d+)");
    private static final Pattern VARIANT = Pattern.compile("#EXT-X-STREAM-INF:.*\n(.+)");
    private static final Pattern KEY_URI = Pattern.compile("#EXT-X-KEY:.*URI=\"([^\"]*)\"");

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    private final int[] selectedTracks;
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private int loadId;        // prepare, stop and release drop what an older load still reports
    private long durationMs = UNKNOWN_TIME;
    private int audioTracks;
    private long positionMs;
    private long clockMs;      // elapsedRealtime when positionMs was taken

    private ExoPlayer(int rendererCount) {
        selectedTracks = new int[rendererCount];
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void prepare(TrackRenderer renderer) {
        final int id = ++loadId;
        setState(STATE_PREPARING);
        new Thread(() -> load(id, renderer)).start();
    }

    // Runs on the loading thread; every result goes to the main thread.
    private void load(int id, TrackRenderer renderer) {
        try {
            String playlist = get(renderer.url, renderer.userAgent);
            // a master playlist: its first variant's media playlist comes after it
            Matcher variant = VARIANT.matcher(playlist);
            if (variant.find()) {
                playlist += get(new URL(new URL(renderer.url), variant.group(1).trim()).toString(), renderer.userAgent);
            }
            long duration = 0;
            int audio = 0;
            for (String line : playlist.split("\n")) {
                line = line.trim();
                if (line.startsWith("#EXTINF:")) {
                    duration += Math.round(Double.parseDouble(line.substring(8).split(",")[0]) * 1000);
                } else if (line.startsWith("#EXT-X-MEDIA:") && line.contains("TYPE=AUDIO")) {
                    audio++;
                }
            }
            final long playlistDurationMs = duration;
            final int playlistAudioTracks = audio;
            post(id, () -> {
                durationMs = playlistDurationMs;
                audioTracks = playlistAudioTracks;
                setState(STATE_BUFFERING);
            });
            Matcher key = KEY_URI.matcher(playlist);
            if (key.find()) {
                renderer.keyLoader.load(key.group(1));
            }
            Matcher size = RESOLUTION.matcher(playlist);
            final int width = size.find() ? Integer.parseInt(size.group(1)) : 0;
            final int height = width > 0 ? Integer.parseInt(size.group(2)) : 0;
            post(id, () -> {
                if (width > 0) {
                    renderer.eventListener.onVideoSizeChanged(width, height, 0, 1f);
                }
                setState(STATE_READY);
            });
        } catch (Exception e) {
            post(id, () -> {
                for (Listener listener : listeners) {
                    listener.onPlayerError(e);
                }
                setState(STATE_IDLE);
            });
        }
    }

    private static String get(String url, String userAgent) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestProperty("User-Agent", userAgent);
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    private void post(int id, Runnable runnable) {
        handler.post(() -> {
            if (id == loadId) {
                runnable.run();
            }
        });
    }

    private void setState(int newState) {
        syncPosition();
        state = newState;
        reportState();
    }

    private void reportState() {
        for (Listener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, state);
        }
    }

    private void syncPosition() {
        positionMs = getCurrentPosition();
        clockMs = SystemClock.elapsedRealtime();
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady != playWhenReady) {
            syncPosition();
            this.playWhenReady = playWhenReady;
            reportState();
        }
    }

    public void seekTo(long positionMs) {
        this.positionMs = positionMs;
        clockMs = SystemClock.elapsedRealtime();
    }

    public long getCurrentPosition() {
        return state == STATE_READY && playWhenReady
                ? positionMs + SystemClock.elapsedRealtime() - clockMs : positionMs;
    }

    public long getDuration() {
        return durationMs;
    }

    public int getTrackCount(int rendererIndex) {
        if (durationMs == UNKNOWN_TIME) {
            return 0;
        }
        return rendererIndex == 0 ? 1 : rendererIndex == 1 ? Math.max(1, audioTracks) : 0;
    }

    public int getSelectedTrack(int rendererIndex) {
        return selectedTracks[rendererIndex];
    }

    public void setSelectedTrack(int rendererIndex, int trackIndex) {
        selectedTracks[rendererIndex] = trackIndex;
    }

    public void stop() {
        loadId++;
        setState(STATE_IDLE);
    }

    public void release() {
        loadId++;
        listeners.clear();
        syncPosition();
        state = STATE_IDLE;
    }
}
