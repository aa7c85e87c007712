/*
 * Stand-in for ExoPlayer 1.x's TrackRenderer (the library is served by no registry). One renderer
 * stands for a whole HLS stream: its playlist URL, the user agent of its requests, where the
 * playlist's AES-128 key comes from and who hears the video size. It renders nothing.
 */
package com.google.android.exoplayer;

import java.io.IOException;

public class TrackRenderer {

    public interface KeyLoader {
        // the key's bytes; throws when the key cannot be had
        byte[] load(String keyUri) throws IOException;
    }

    public interface EventListener {
        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees,
                                float pixelWidthHeightRatio);
    }

    final String url;
    final String userAgent;
    final KeyLoader keyLoader;
    final EventListener eventListener;

    public TrackRenderer(String url, String userAgent, KeyLoader keyLoader, EventListener eventListener) {
        this.url = url;
        this.userAgent = userAgent;
        this.keyLoader = keyLoader;
        this.eventListener = eventListener;
    }
}
