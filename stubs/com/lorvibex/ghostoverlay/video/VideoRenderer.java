package com.lorvibex.ghostoverlay.video;

/**
 * Stand-in for the outside video renderer (not rebuilt here): nothing in the app creates one, and
 * the overlay player only releases it.
 */
public class VideoRenderer {

    public void release() {
    }
}
