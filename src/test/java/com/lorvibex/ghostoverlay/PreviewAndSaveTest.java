/*
 * Opens PreviewActivity with an intent shaped like the recorder's, around a three-second 640x480
 * clip that Device makes before each test, then checks playback, saving and deleting. Saving runs
 * the whole chain: the confirm dialog closes the preview and starts VideoCreationService. The
 * service's background work runs only when Device.runBackground is called. It leaves one mp4 in
 * Pictures/GhostOverVideo, deletes the recording, clears RecordingStatus, records a media store
 * row and posts notification 711 with a share intent. The result's pixels are read back with the
 * host's ffmpeg, which must be on the PATH.
 */
package com.lorvibex.ghostoverlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.RelativeLayout;

import com.lorvibex.ghostoverlay.ffmpeg.GhostAssets;
import com.lorvibex.ghostoverlay.ffmpeg.RecordingStatus;
import com.lorvibex.ghostoverlay.service.VideoCreationService;
import com.lorvibex.ghostoverlay.stickerview.GifSticker;
import com.lorvibex.ghostoverlay.stickerview.StickerViewFreeCollage;
import com.lorvibex.ghostoverlay.util.CameraMediaHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PreviewAndSaveTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private File recording;

    @Before
    public void setUp() {
        // Device.setUp comes first because it mounts shared storage and sets its folder, where the
        // recording file below is placed.
        Device.setUp();
        // 640x480 matches the camcorder profiles Device gives both cameras.
        recording = Device.makeVideo(CameraMediaHelper.getOutputMediaFile(2), 640, 480, 3);
    }

    /** What the recorder hands on: the recording, the ghost and where it was placed in a 320x470 view. */
    private Intent fromRecorder(int ghost, int cameraId) {
        // overlay_path points at the cache copy of the ghost clip made at app start, and position
        // lies inside viewRect, whose size is that of the preview view.
        return new Intent(app, PreviewActivity.class).setData(Uri.fromFile(recording))
                .putExtra("overlay_path", app.getCacheDir() + "/" + GhostAssets.names[ghost] + ".mp4")
                .putExtra("position", new RectF(40, 75, 280, 395))
                .putExtra("viewRect", new RectF(0, 0, 320, 470))
                .putExtra("preview_res_id", GhostAssets.previewIds[ghost])
                .putExtra("camera_id", cameraId)
                .putExtra("chroma_color", GhostAssets.colors[ghost]);
    }

    /**
     * Taps the positive button of the latest dialog, then idles so work the click posts has run
     * before the test checks.
     */
    private static void confirm() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The colour (r, g, b) of one pixel of a video's frame at 1 s. */
    private static int[] pixel(File video, int x, int y) throws Exception {
        // Seeks to 1 s, converts to rgb24 and crops a 1x1 square at (x, y), so stdout carries just
        // three bytes.
        Process p = new ProcessBuilder("ffmpeg", "-loglevel", "error", "-ss", "1", "-i", video.getPath(), "-frames:v", "1",
                "-vf", "format=rgb24,crop=1:1:" + x + ":" + y, "-f", "rawvideo", "-pix_fmt", "rgb24", "-").start();
        byte[] rgb = p.getInputStream().readAllBytes();
        p.waitFor();
        // & 255 turns Java's signed bytes into 0–255; if ffmpeg printed nothing this throws
        // ArrayIndexOutOfBoundsException.
        return new int[]{rgb[0] & 255, rgb[1] & 255, rgb[2] & 255};
    }

    @Test
    public void previewPlaysTheRecordingWithTheGhostAndSaveLaysItOverTheVideo() throws Exception {
        java.util.List<android.media.MediaPlayer> players = new java.util.ArrayList<>();
        // Players are collected in creation order, so get(0) is the first one the preview makes.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, fromRecorder(0, 0)).setup().get();
        // Surface callbacks fire only here, so anything the preview sets up on surface creation
        // happens after this call.
        Device.showSurfaces(preview);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(players.get(0).isPlaying() && players.get(0).isLooping());
        RelativeLayout parent = preview.findViewById(R.id.parent_container);
        // Child 1 of parent_container must be the StickerViewFreeCollage, and its first image the
        // ghost sticker.
        GifSticker ghost = (GifSticker) ((StickerViewFreeCollage) parent.getChildAt(1)).getImages().get(0);

        preview.findViewById(R.id.save_video_btn).performClick();
        confirm();
        assertTrue(preview.isFinishing());
        Intent job = shadowOf(app).getNextStartedService();
        assertEquals(VideoCreationService.class.getName(), job.getComponent().getClassName());

        // startCommand(0, 1) gives no flags and start id 1; the work waits in Device's queue, so
        // the status is still in progress here.
        Robolectric.buildService(VideoCreationService.class, job).create().startCommand(0, 1);
        assertTrue(RecordingStatus.isInProgress(app));
        // Runs the queued background work on this thread; the idle after it delivers what it
        // posted to the main thread.
        Device.runBackground();
        shadowOf(Looper.getMainLooper()).idle();

        File[] made = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "GhostOverVideo")
                .listFiles((dir, name) -> name.endsWith(".mp4"));
        assertEquals(1, made.length);
        assertFalse(recording.exists());
        assertFalse(RecordingStatus.isInProgress(app));
        // The media store fake keeps the inserted ContentValues in order, so row 0 is the saved
        // video's, keyed by its file path.
        assertEquals(made[0].getPath(), Device.mediaStore.get(0).getAsString(MediaStore.Video.Media.DATA));
        // 711 is the notification id; its content intent's saved intent is what opening the
        // notification would start.
        Intent share = shadowOf(shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE))
                .getNotification(711).contentIntent).getSavedIntent();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(made[0].getPath(), share.getStringExtra("videoPath"));

        // the ghost's red shape covers the middle of where it was placed (the 320x470 view fitted
        // into the 640x480 video); the grey recording shows outside it
        int[] inside = pixel(made[0], 320, 240);
        // The placed rect's centre is (160, 235); scaling the 320x470 view by 480/470 to fit the
        // video's height and centring it across 640 sends that to about (320, 240), the pixel
        // checked, where the ghost must be strongly red.
        assertTrue(inside[0] > 200 && inside[1] < 60 && inside[2] < 60);
        int[] outside = pixel(made[0], 20, 20);
        // Grey means the three channels stay within 30 of one another, whatever the brightness.
        assertTrue(Math.abs(outside[0] - outside[1]) < 30 && Math.abs(outside[1] - outside[2]) < 30);
    }

    @Test
    public void deleteAsksFirstThenRemovesTheRecordingAndCloses() {
        // Ghost 2 with camera id 1, the front camera in Device's setup.
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, fromRecorder(2, 1)).setup().get();
        preview.findViewById(R.id.del_video_btn).performClick();
        // The first tap only asks; the file stays and the preview stays open until confirmed.
        assertTrue(recording.exists());
        assertFalse(preview.isFinishing());
        confirm();
        assertFalse(recording.exists());
        assertTrue(preview.isFinishing());
        // Deleting starts no video-making service.
        assertEquals(null, shadowOf(app).getNextStartedService());
    }
}
