/*
 * Stand-in for ExoPlayer 1.x's AudioCapabilities (the library is served by no registry): the app
 * only holds instances and compares them with equals().
 */
package com.google.android.exoplayer.audio;

public final class AudioCapabilities {
}
