/*
 * Parallel tables for three ghost overlays, where the same index in every array refers to the same
 * ghost: its raw clip, preview drawable, display name and chroma-key color.
 */
package com.lorvibex.ghostoverlay.ffmpeg;

import com.lorvibex.ghostoverlay.R;

public class GhostAssets {

    /**
     * All four arrays must keep the same length and order, or an index will mix data from
     * different ghosts.
     */
    public static final int rawIds[]={
            R.raw.ghost_01, R.raw.ghost_02, R.raw.ghost_03
    };

    public static final int previewIds[]={
            R.drawable.ghost_01_preview, R.drawable.ghost_02_preview, R.drawable.ghost_03_preview
    };

    public static final String names[]={
            "Ghost01" , "Ghost02" , "Ghost03"
    };

    public static final String colors[]={      // colors to make transparent
            "0x0000ff" , "0x0000ff" , "0x00ff00"
    };

}
