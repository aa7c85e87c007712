/*
 * Stand-in for ExoPlayer 1.x's AudioCapabilitiesReceiver (the library is served by no registry):
 * only the Listener the app implements.
 */
package com.google.android.exoplayer.audio;

public final class AudioCapabilitiesReceiver {

    public interface Listener {
        void onAudioCapabilitiesChanged(AudioCapabilities audioCapabilities);
    }
}
