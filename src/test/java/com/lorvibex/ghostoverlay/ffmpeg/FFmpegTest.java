/*
 * Tests the ffmpeg side of making the final video. FFmpegProgressParser reads elapsed time from
 * ffmpeg's status lines. FFmpegCommandBuilder's overlay command is checked as text and then run
 * with the machine's ffmpeg and probed. VideoCreationService's progress notification and its
 * failure handling are also checked. buildOverlayCommand takes the recording, a ghost clip named
 * from GhostAssets, the output, the source size, a placement rectangle, a sound flag, the ghost's
 * key colour and a camera id. The filter helper pulls out the filter_complex graph. The service
 * tests send a job intent with five extras and read notification 711.
 */
package com.lorvibex.ghostoverlay.ffmpeg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.RectF;

import com.lorvibex.ghostoverlay.Device;
import com.lorvibex.ghostoverlay.service.VideoCreationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FFmpegTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void progressTimeIsReadFromFfmpegsFrameLinesOnly() {
        // time=00:00:02.00 gives 2000: hours, minutes, seconds and hundredths are summed into
        // milliseconds.
        assertEquals(2000, FFmpegProgressParser.parseProgressTime(
                "frame=   50 fps=0.0 q=-0.0 Lsize=N/A time=00:00:02.00 bitrate=N/A speed=43.4x    "));
        // 01:02:03.04 gives 3600000 + 120000 + 3000 + 40 = 3723040 ms.
        assertEquals(3723040, FFmpegProgressParser.parseProgressTime(
                "frame=111690 fps=900 q=-0.0 size=N/A time=01:02:03.04 bitrate=N/A speed=30x    "));
        // A line without frame= gives -1, even when it carries a time.
        assertEquals(-1, FFmpegProgressParser.parseProgressTime("size=N/A time=00:01:01.00 bitrate=N/A speed=3.17e+03x    "));
        assertEquals(-1, FFmpegProgressParser.parseProgressTime(
                "video:13812kB audio:0kB subtitle:0kB other streams:0kB global headers:0kB muxing overhead: 0.047379%"));
        try {
            // On a frame line, time=N/A throws NumberFormatException rather than returning -1.
            FFmpegProgressParser.parseProgressTime("frame=    0 fps=0.0 q=0.0 size=       0kB time=N/A bitrate=N/A speed=N/A    ");
            throw new AssertionError("N/A must not parse");
        } catch (NumberFormatException expected) {
            // FFmpegAsyncTask skips such a line
        }
    }

    private static String filter(String[] command) {
        // The graph is the argument right after -filter_complex. If that flag is missing, indexOf
        // gives -1 and command[0] is returned.
        return command[Arrays.asList(command).indexOf("-filter_complex") + 1];
    }

    @Test
    public void theOverlayCommandMirrorsFrontCameraVideoAndMixesTheClipsSoundOnlyWhenItHasOne() throws Exception {
        Device.setUp();
        FFmpegCommandBuilder builder = new FFmpegCommandBuilder(app);
        File recording = Device.makeVideo(new File(app.getCacheDir(), "rec.mp4"), 320, 240, 2);
        // The ghost path is built from GhostAssets.names[2]. Its key colour,
        // GhostAssets.colors[2], is expected to appear as 0x00ff00 in the chromakey check.
        File ghost = new File(app.getCacheDir(), GhostAssets.names[2] + ".mp4");
        File out = new File(app.getCacheDir(), "out.mp4");

        // The source is 320x240, the placement runs from 10,20 to 110,220, the clip's sound is
        // included, and the last argument is camera id 0, the back camera.
        String[] backWithSound = builder.buildOverlayCommand(recording.getPath(), ghost.getPath(), out.getPath(),
                320, 240, new RectF(10, 20, 110, 220), 0, true, GhostAssets.colors[2], 0);
        // The first element is the ffmpeg binary inside the app's cache directory.
        assertEquals(new File(app.getCacheDir(), "ffmpeg").getPath(), backWithSound[0]);
        assertFalse(filter(backWithSound).contains("hflip"));
        // The ghost is scaled to the placement's 100x200 (110-10 by 220-20) and then keyed.
        assertTrue(filter(backWithSound).contains("[1:v]scale=w=100.0:h=200.0[scaled];[scaled]chromakey=0x00ff00:0.4:0.1"));
        // The ghost is overlaid at the placement's top-left corner, 10,20.
        assertTrue(filter(backWithSound).contains("overlay=10.0:20.0"));
        // With the clip's sound, both inputs' audio streams are mixed and last as long as the
        // longer one.
        assertTrue(filter(backWithSound).endsWith("[0:a][1:a] amix=inputs=2:duration=longest[mixa]"));

        // A null placement puts the overlay at 0,0. Camera id 1 flips the scaled input
        // horizontally before the keyed ghost is laid over it.
        String[] frontWithoutSound = builder.buildOverlayCommand(recording.getPath(), ghost.getPath(), out.getPath(),
                320, 240, null, 0, false, GhostAssets.colors[2], 1);
        assertTrue(filter(frontWithoutSound).contains("[bscaled]hflip[flipped];[flipped][ckout]overlay=0.0:0.0"));
        // Without the clip's sound, only input 0's audio is kept, with duration=first.
        assertTrue(filter(frontWithoutSound).endsWith("[0:a] amix=inputs=1:duration=first[mixa]"));
        // the machine's ffmpeg takes it: a 2 s video with the recording's sound
        Process ffmpeg = new ProcessBuilder(frontWithoutSound).redirectErrorStream(true).start();
        ffmpeg.getInputStream().readAllBytes();
        assertEquals(0, ffmpeg.waitFor());
        String[] made = Device.probe(out.getPath());
        // The probe's first field is milliseconds: 2000 within 100, matching the 2-second
        // recording. The next three fields are width, height and whether audio is present.
        assertEquals(2000, Integer.parseInt(made[0]), 100);
        assertEquals(Arrays.asList("320", "240", "yes"), Arrays.asList(made).subList(1, 4));
    }

    @Test
    public void theProgressNotificationOnlyMovesForward() {
        Device.setUp();
        Intent job = new Intent(app, VideoCreationService.class).putExtra("user_video", "/nowhere/VID_1.mp4")
                .putExtra("overlay_video", "/nowhere/Ghost01.mp4").putExtra("overlay_position", new RectF(0, 0, 10, 10))
                .putExtra("src_size", new RectF(0, 0, 100, 100)).putExtra("user_video_size", new android.graphics.Point(640, 480));
        // startCommand calls onStartCommand with flags 0 and start id 1.
        VideoCreationService service = Robolectric.buildService(VideoCreationService.class, job).create().startCommand(0, 1).get();
        NotificationManager manager = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        // The values 30, then a lower 20, then an over-range 130 are given. Only 30 is shown
        // afterwards, so neither backward nor out-of-range values change the text.
        service.onProgress(30);
        service.onProgress(20);
        service.onProgress(130);
        Notification shown = shadowOf(manager).getNotification(711);
        assertEquals("30 %", shown.extras.getCharSequence(Notification.EXTRA_INFO_TEXT).toString());
        // A higher in-range value updates the same notification id.
        service.onProgress(60);
        assertEquals("60 %", shadowOf(manager).getNotification(711).extras.getCharSequence(Notification.EXTRA_INFO_TEXT).toString());
    }

    @Test
    public void aJobWhoseFfmpegFailsOrCannotStartEndsAsAnErrorWithNothingToShare() {
        Device.setUp();
        File ghost = new File(app.getCacheDir(), GhostAssets.names[0] + ".mp4");
        Intent job = new Intent(app, VideoCreationService.class).putExtra("user_video", "/nowhere/VID_1.mp4")
                .putExtra("overlay_video", ghost.getPath()).putExtra("overlay_position", new RectF(0, 0, 10, 10))
                .putExtra("src_size", new RectF(0, 0, 100, 100)).putExtra("user_video_size", new android.graphics.Point(640, 480));
        NotificationManager manager = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        VideoCreationService service = Robolectric.buildService(VideoCreationService.class, job).create().startCommand(0, 1).get();
        // ffmpeg exits with a failure: the recording is missing
        Device.runBackground();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // After the failed run, the in-progress flag is cleared, notification 711 is removed and
        // nothing is added to the media store.
        assertFalse(RecordingStatus.isInProgress(app));
        assertEquals(null, shadowOf(manager).getNotification(711));
        assertTrue(Device.mediaStore.isEmpty());

        // ffmpeg cannot be started at all
        assertTrue(new File(app.getCacheDir(), "ffmpeg").delete());
        // The same service is started again with start id 2. The flag is set at once, before the
        // background work runs.
        service.onStartCommand(job, 0, 2);
        assertTrue(RecordingStatus.isInProgress(app));
        Device.runBackground();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(RecordingStatus.isInProgress(app));
        assertEquals(null, shadowOf(manager).getNotification(711));
    }
}
