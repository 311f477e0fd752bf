/*
 * Checks that starting the app under Robolectric gives an ApplicationController that has put a
 * runnable ffmpeg in the cache directory, plus a cache copy of every ghost clip that is
 * byte-for-byte its raw resource.
 */
package com.lorvibex.ghostoverlay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import com.lorvibex.ghostoverlay.ffmpeg.GhostAssets;
import com.lorvibex.ghostoverlay.ffmpeg.MediaUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startInstallsRunnableFfmpegAndTheGhostClips() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof ApplicationController);

        File ffmpeg = new File(app.getCacheDir(), "ffmpeg");
        assertTrue(ffmpeg.canExecute());
        Process p = new ProcessBuilder(ffmpeg.getPath(), "-version").redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        // The printed output is the failure message, so a broken binary shows what ffmpeg said
        // instead of a bare false.
        assertTrue(out, p.waitFor() == 0 && out.startsWith("ffmpeg version"));

        // names and rawIds are paired by index, so names[i] must be the cache name of the clip in
        // rawIds[i].
        for (int i = 0; i < GhostAssets.rawIds.length; i++) {
            File clip = new File(app.getCacheDir(), GhostAssets.names[i] + ".mp4");
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (InputStream in = app.getResources().openRawResource(GhostAssets.rawIds[i])) {
                MediaUtils.copyStream(in, raw);
            }
            assertArrayEquals(clip.getName(), raw.toByteArray(), Files.readAllBytes(clip.toPath()));
        }
    }
}
