/*
 * Drives the video recording screen under Robolectric. A test picks one of three ghosts from the
 * overlay list, places it and records, then checks the preview it hands on, the dropped take when
 * no frames arrive, camera switching, and the sizes the camera preview is given. setUp runs
 * Device.setUp before each test. placeGhost is the shared path: it builds VideoRecordActivity,
 * calls Device.showSurfaces, clicks a list item and waits until the overlay view holds one
 * sticker. Recording tests then click record, idle the main looper, call Device.runBackground and
 * advance the looper clock 17 seconds, past the 16-second take that the preview intent reports.
 */
package com.lorvibex.ghostoverlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.hardware.Camera;
import android.support.v4.app.FragmentActivity;
import android.view.SurfaceView;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.github.lzyzsd.circleprogress.ArcProgress;
import com.lorvibex.ghostoverlay.mediarecorder.CameraPreviewFragment;
import com.lorvibex.ghostoverlay.mediarecorder.VideoCameraFragment;
import com.lorvibex.ghostoverlay.stickerview.GifSticker;
import com.lorvibex.ghostoverlay.stickerview.ImageSticker;
import com.lorvibex.ghostoverlay.util.CameraMediaHelper;
import com.lorvibex.ghostoverlay.stickerview.StickerViewFreeCollage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import java.util.Arrays;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {

    @Before
    public void setUp() {
        // Runs before each test, so every test begins from the state Device.setUp gives.
        Device.setUp();
    }

    /** The recorder screen once the ghost at that place in the list of three is chosen and placed. */
    private static VideoRecordActivity placeGhost(int position) throws Exception {
        VideoRecordActivity activity = Robolectric.buildActivity(VideoRecordActivity.class).setup().get();
        Device.showSurfaces(activity);
        RecyclerView list = activity.findViewById(R.id.overlayRecyclerView);
        // The list must hold exactly three ghosts, and position must be 0, 1 or 2. Otherwise
        // findViewHolderForAdapterPosition returns null and the click throws a
        // NullPointerException.
        assertEquals(3, list.getAdapter().getItemCount());
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.overlayPreIv).performClick();
        // Waits for two things: that the overlay view exists and that it holds exactly one
        // sticker, which is what callers read with get(0).
        Device.waitFor(() -> activity.findViewById(R.id.overlayview) != null
                && ((StickerViewFreeCollage) activity.findViewById(R.id.overlayview)).getImages().size() == 1);
        return activity;
    }

    @Test
    public void chooseGhostPlaceItRecordAndReachThePreview() throws Exception {
        VideoRecordActivity activity = placeGhost(1);
        StickerViewFreeCollage overlay = activity.findViewById(R.id.overlayview);
        ImageSticker sticker = (ImageSticker) overlay.getImages().get(0);
        // The placed bounds are copied before recording, so they can still be compared with the
        // preview's sticker and the position extra after the activity has moved on.
        RectF placed = new RectF(sticker.getLeft(), sticker.getTop(), sticker.getRight(), sticker.getBottom());

        activity.findViewById(R.id.record_video_btn).performClick();
        // Order matters here. idle runs the click's main-thread work, runBackground runs what that
        // work sent off the main thread, and 17 s of looper time passes the 16000 ms take checked
        // below.
        shadowOf(Looper.getMainLooper()).idle();
        Device.runBackground();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(17));

        StickerViewFreeCollage player = activity.findViewById(R.id.player_surface);
        GifSticker ghost = (GifSticker) player.getImages().get(0);
        // The centres may differ by half a pixel, to allow for float rounding between the placed
        // sticker and the player's GIF sticker.
        assertEquals(placed.centerX(), ghost.getCenterX(), 0.5);
        assertEquals(placed.centerY(), ghost.getCenterY(), 0.5);
        // Drawing into an offscreen bitmap makes Robolectric's shadow record each draw call as
        // text, which the regex below matches.
        Bitmap screen = Bitmap.createBitmap(player.getWidth(), player.getHeight(), Bitmap.Config.ARGB_8888);
        player.draw(new Canvas(screen));
        // the ghost's GIF frame (120x160) is drawn twice its size, to fill the 240x320 place
        assertTrue(shadowOf(screen).getDescription().matches("(?s).*Bitmap \\(120 x 160\\) at .* scaled by \\(2.0,2.0\\).*"));
        assertEquals(100, ((ArcProgress) activity.findViewById(R.id.arcprogress)).getProgress());

        Intent preview = shadowOf(activity).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
        // The first field from Device.probe is read as milliseconds: the take must last 16000 ms,
        // give or take 200.
        assertEquals(16000, Integer.parseInt(Device.probe(preview.getData().getPath())[0]), 200);
        // Position 1 in the list pairs with the clip whose path ends in Ghost02.mp4.
        assertTrue(preview.getStringExtra("overlay_path").endsWith("/Ghost02.mp4"));
        // The position extra must equal the bounds captured before recording.
        assertEquals(placed, preview.getParcelableExtra("position"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aRecordingThatGetsNoFramesIsDroppedAndLetsTheRecorderGo() throws Exception {
        // This is set before the activity is built, so the recorder used in this test gets no
        // frames.
        Device.Recorder.noFrames = true;
        VideoRecordActivity activity = placeGhost(0);
        activity.findViewById(R.id.record_video_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Device.runBackground();
        VideoCameraFragment camera = (VideoCameraFragment) activity.getSupportFragmentManager().findFragmentById(R.id.preview_fragment);
        // Private fields are read by reflection. outputFile is taken while recording is still
        // true, so the later check targets the file this take wrote to.
        java.io.File recording = org.robolectric.util.ReflectionHelpers.getField(camera, "outputFile");
        assertTrue(org.robolectric.util.ReflectionHelpers.<Boolean>getField(camera, "recording"));
        // After the same 17 s, a take with no frames must leave no file, recording set to false
        // and mediaRecorder set to null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(17));

        assertFalse(recording.exists());
        assertFalse(org.robolectric.util.ReflectionHelpers.<Boolean>getField(camera, "recording"));
        assertEquals(null, org.robolectric.util.ReflectionHelpers.getField(camera, "mediaRecorder"));
    }

    @Test
    public void switchCameraSwapsFrontAndBack() throws Exception {
        VideoRecordActivity activity = Robolectric.buildActivity(VideoRecordActivity.class).setup().get();
        Device.showSurfaces(activity);
        VideoCameraFragment camera = (VideoCameraFragment) activity.getSupportFragmentManager().findFragmentById(R.id.preview_fragment);
        // The fragment starts on the front camera.
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, camera.getCameraId());
        activity.findViewById(R.id.go_to_adjust_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After go_to_adjust_btn, no switch_camera_btn is found until a ghost is chosen from the
        // list below.
        assertEquals(null, activity.findViewById(R.id.switch_camera_btn));

        RecyclerView list = activity.findViewById(R.id.overlayRecyclerView);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.overlayPreIv).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.switch_camera_btn).performClick();
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, camera.getCameraId());
        // CAMERA_FACING_BACK is 0 and CAMERA_FACING_FRONT is 1. So the first switch reopens camera
        // 0, and the second click reopens camera 1.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        activity.findViewById(R.id.switch_camera_btn).performClick();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void thePreviewFragmentOpensTheBackCameraAtAPreviewSizeWhenNoVideoSizesAreReported() {
        // A bare FragmentActivity hosts only the preview fragment, so no other code opens a
        // camera.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        CameraPreviewFragment fragment = new CameraPreviewFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        SurfaceView surface = activity.findViewById(R.id.surface_view);
        int height = surface.getHeight();
        // The surface must already be laid out with a positive height, because the ratio check
        // below multiplies it.
        assertTrue(height > 0);
        Device.showSurfaces(activity);
        // With no video sizes reported, camera 0 is the one opened.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        // the largest 4:3 preview size, 640x480, sets the surface's height from its own
        assertEquals((int) (640f / 480 * height), surface.getLayoutParams().height);
        // a changed surface opens the camera again, and the first one is let go
        Camera first = org.robolectric.util.ReflectionHelpers.getField(fragment, "camera");
        Device.showSurfaces(activity);
        // The first Camera must be released after the second showSurfaces.
        assertTrue(shadowOf(first).isReleased());
    }

    @Test
    public void theVideoSizeNearestTheSurfaceShapeIsChosenFromVideoSizesWhenThereAreAny() {
        // Camera.open(0) serves only as the outer instance needed to create Camera.Size, which is
        // an inner class.
        Camera camera = Camera.open(0);
        Camera.Size wide = camera.new Size(1280, 720), square = camera.new Size(480, 480), small = camera.new Size(640, 360);
        // wide and small share the 16:9 shape, and the larger 1280x720 is expected. The square
        // preview list is not used when video sizes are given.
        assertEquals(wide, CameraMediaHelper.getOptimalVideoSize(Arrays.asList(square, small, wide), Arrays.asList(square), 1080, 1920));
        // A null video list falls back to the preview sizes. There, 480x480 matches the square
        // 500x500 surface and 1280x720 does not.
        assertEquals(square, CameraMediaHelper.getOptimalVideoSize(null, Arrays.asList(wide, square), 500, 500));
    }
}
