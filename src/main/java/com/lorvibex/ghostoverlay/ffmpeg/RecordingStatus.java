package com.lorvibex.ghostoverlay.ffmpeg;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Whether VideoCreationService is still making a video, kept in the app's preferences so that the
 * home screen sees it from any process state.
 */
public class RecordingStatus {

    private static final String KEY = "video_creation_running";

    public static boolean isInProgress(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY, false);
    }

    public static void setRunning(Context context, boolean running) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(KEY, running).apply();
    }
}
