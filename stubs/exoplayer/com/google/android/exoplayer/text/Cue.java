/*
 * Stand-in for ExoPlayer 1.x's text.Cue (the library is served by no registry): the app only
 * receives lists of them; the stand-in player makes none.
 */
package com.google.android.exoplayer.text;

public class Cue {
}
