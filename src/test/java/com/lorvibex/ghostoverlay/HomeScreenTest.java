/*
 * Launches MainActivity through its launcher intent and checks what the home screen shows and
 * where its two buttons lead. Camera opens VideoRecordActivity only when all five RECORD
 * permissions are granted and RecordingStatus reports no video being made. Otherwise it asks for
 * the permissions with request code 137, or shows a snackbar that leads to the app's settings or
 * asks again, or a toast. Your videos opens VideoGridScreen once storage is granted. started()
 * pops the shadow's queue of started activities, so successive calls read successive starts.
 */
package com.lorvibex.ghostoverlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvibex.ghostoverlay.ffmpeg.RecordingStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    /**
     * The permission test compares this, as an ordered list, with what the activity requests, so
     * the order must match the activity's own array.
     */
    private static final String[] RECORD = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.CAPTURE_VIDEO_OUTPUT, Manifest.permission.CAMERA};
    /**
     * -1 is PackageManager.PERMISSION_DENIED, one per entry of RECORD; the granted answer later
     * uses 0, PERMISSION_GRANTED.
     */
    private static final int[] DENIED = {-1, -1, -1, -1, -1};

    /**
     * Robolectric builds a fresh application for each test, so permissions and running status set
     * in one test do not leak into the next.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * setup() takes the activity through create, start and resume, so click listeners are wired
     * before a test taps anything.
     */
    private MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
    }

    /**
     * Gives the started class for an explicit intent, the action for an implicit one such as the
     * permission request, and null when nothing was started since the last call.
     */
    private static String started(MainActivity home) {
        Intent next = shadowOf(home).getNextStartedActivity();
        return next == null ? null : next.getComponent() != null ? next.getComponent().getClassName() : next.getAction();
    }

    /** The snackbar's text, after which its action is tapped. */
    private static String tapSnackbarAction(MainActivity home) {
        // The main looper is idled first so the snackbar posted by the activity is on screen
        // before its text and action views are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        String text = ((TextView) home.findViewById(android.support.design.R.id.snackbar_text)).getText().toString();
        home.findViewById(android.support.design.R.id.snackbar_action).performClick();
        return text;
    }

    @Test
    public void theHomeScreenShowsCameraYourVideosAndTheSevenCarouselApps() {
        MainActivity home = launch();
        assertEquals("Camera", ((TextView) home.findViewById(R.id.camera_btn)).getText().toString());
        assertEquals("Your videos", ((TextView) home.findViewById(R.id.your_videos_btn)).getText().toString());
        // Each child of the carousel is a row, each row's child an entry whose second child is its
        // title; a layout change there breaks these casts.
        LinearLayout carousel = home.findViewById(R.id.adViewBottom);
        StringBuilder titles = new StringBuilder();
        for (int row = 0; row < carousel.getChildCount(); row++) {
            LinearLayout entries = (LinearLayout) carousel.getChildAt(row);
            for (int i = 0; i < entries.getChildCount(); i++) {
                View entry = entries.getChildAt(i);
                // isShown also needs every ancestor visible, so a hidden row fails here too.
                assertTrue(entry.isShown());
                titles.append(((TextView) ((LinearLayout) entry).getChildAt(1)).getText()).append(';');
            }
        }
        // Titles are collected row by row, left to right, each followed by ';', so the expected
        // string fixes both the seven apps and their order.
        assertEquals("Santa Video Maker;Ghost in Photos;Ghost in Phone;Ghost Photo Maker;Cut Paste Photos;"
                + "Picture Quotes;Waterfall Frames;", titles.toString());
    }

    @Test
    public void cameraWithEveryPermissionOpensTheRecorder() {
        shadowOf(app).grantPermissions(RECORD);
        MainActivity home = launch();
        home.findViewById(R.id.camera_btn).performClick();
        assertEquals(VideoRecordActivity.class.getName(), started(home));
    }

    @Test
    public void cameraAsksForMissingPermissionsAndARefusalLeadsToTheAppsSettings() {
        MainActivity home = launch();
        home.findViewById(R.id.camera_btn).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
        // The same code, 137, is passed back to onRequestPermissionsResult below, as the system
        // would.
        assertEquals(137, asked.requestCode);
        assertEquals(Arrays.asList(RECORD), Arrays.asList(asked.requestedPermissions));
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, started(home));

        // All five refused and no rationale is flagged, so the snackbar offers the app's settings.
        home.onRequestPermissionsResult(137, RECORD, DENIED);
        assertEquals(app.getString(R.string.permissions_not_granted_record), tapSnackbarAction(home));
        Intent settings = shadowOf(home).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings intent must target this package as a "package:" URI with no fragment.
        assertEquals(Uri.fromParts("package", app.getPackageName(), null), settings.getData());

        // after an earlier refusal the snackbar explains first, and its OK asks again
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        // A new launch picks up the rationale flag; flagging CAMERA alone is enough to change the
        // flow.
        home = launch();
        home.findViewById(R.id.camera_btn).performClick();
        // null shows the rationale snackbar comes before any permission request.
        assertNull(started(home));
        assertEquals(app.getString(R.string.permissions_not_granted_rw), tapSnackbarAction(home));
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, started(home));

        shadowOf(app).grantPermissions(RECORD);
        // Permissions are granted on the application before the result is delivered, so a check
        // made after the result passes as well.
        home.onRequestPermissionsResult(137, RECORD, new int[]{0, 0, 0, 0, 0});
        assertEquals(VideoRecordActivity.class.getName(), started(home));
    }

    @Test
    public void whileAVideoIsStillBeingMadeCameraOnlySaysSo() {
        shadowOf(app).grantPermissions(RECORD);
        // Marks a video as still being made, the state the service sets while it works.
        RecordingStatus.setRunning(app, true);
        MainActivity home = launch();
        home.findViewById(R.id.camera_btn).performClick();
        // The toast text is compared literally, spacing and spelling included.
        assertEquals("A ghost creation is still in progress.Plz wait till its completed", ShadowToast.getTextOfLatestToast());
        assertNull(started(home));
    }

    @Test
    public void yourVideosWithStorageOpensTheGridAndBackLeaves() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity home = launch();
        home.findViewById(R.id.your_videos_btn).performClick();
        assertEquals(VideoGridScreen.class.getName(), started(home));
        home.onBackPressed();
        // Back on the home screen finishes the activity rather than going anywhere else.
        assertTrue(home.isFinishing());
    }
}
