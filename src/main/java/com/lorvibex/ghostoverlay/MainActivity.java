/*
 * Home screen that sends its two main buttons through runtime permission checks before it opens
 * the recorder or the gallery, and that also shows a carousel of other apps and ads. onCamera
 * first asks RecordingStatus whether a creation is running; if none is, it requests storage,
 * audio, video capture and camera access under code 137. onYourVideos requests only storage
 * access, under code 127. When everything is already granted, the target screen opens at once.
 * Otherwise the system dialog appears, either directly or behind a rationale Snackbar, and
 * onRequestPermissionsResult picks up by request code, falling back to a Snackbar that leads to
 * the app's settings page.
 */
package com.lorvibex.ghostoverlay;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dexati.adclient.AdManager;
import com.dexati.adclient.AppCarousel;
import com.lorvibex.ghostoverlay.ffmpeg.RecordingStatus;

/**
 *
 * Screen from which users start recording a video and view the recorded ones
 *
 *
 */
public class MainActivity extends AppCompatActivity {

    /**
     * sampleNames, sampleTitles, samplePackages and the carouselImages array in onCreate are
     * index-aligned: position i in each belongs to the same app. Adding or reordering an entry
     * means changing every array at the same index. Each holds seven entries.
     */
    private static String[] sampleNames = {
            "santavideo",
            "ghostinphoto",
            "ghostinphone",
            "ghostphotomaker",
            "cutpaste",
            "quotes",
            "waterfalls",
    };

    private static String[] sampleTitles = {
            "Santa Video Maker",
            "Ghost in Photos",
            "Ghost in Phone",
            "Ghost Photo Maker",
            "Cut Paste Photos",
            "Picture Quotes",
            "Waterfall Frames",
    };


    private static String[] samplePackages = {
            "com.lorvibex.ghostoverlay",
            "com.prankdesk.ghostinphotoprank",
            "com.prankdesk.ghostprank",
            "com.km.ghostcamera",
            "com.km.cutpaste.util",
            "com.km.picturequotes",
            "com.km.waterfallframes",


    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must provide the LinearLayout1 view, which anchors every Snackbar below, and
        // the adViewBottom container used for the carousel.
        setContentView(R.layout.activity_main);


        //Comment this line to disable Ads
        AdManager.init(getApplication());

        LinearLayout linearLayout = findViewById(R.id.adViewBottom);

        // Drawables in the same order as sampleNames; for example, index 3 pairs
        // R.drawable.ghostcamera with the name ghostphotomaker and the title Ghost Photo Maker.
        Integer[] carouselImages = {
                R.drawable.santavideo,
                R.drawable.ghostinphoto,
                R.drawable.ghostinphone,
                R.drawable.ghostcamera,
                R.drawable.cutpaste,
                R.drawable.quotes,
                R.drawable.waterfalls,

        };
        // Passes the four parallel arrays to AppCarousel, which fills the adViewBottom container
        // found above.
        AppCarousel.show(this.getApplication(),linearLayout,3,sampleNames, sampleTitles,samplePackages,carouselImages);


    }



    @Override
    public void onBackPressed() {
        // The exit ad appears only when AdManager reports one ready; super.onBackPressed runs in
        // both cases, so the activity still finishes after the ad is launched.
        if (AdManager.isExitAdAvailable(getApplication())) {
            AdManager.showExitAd(this);
        }
        super.onBackPressed();
    }

    /**
     *
     * Start capturing video
     */
    public void onCamera(View view) {
        // RecordingStatus is checked first so a new recording cannot begin while an earlier ghost
        // video is still being produced; in that case only a toast appears and no permission is
        // requested.
        if (!RecordingStatus.isInProgress(this)) {
            // 137: request code of the video recorder
            requestRecordPermissions(137);
        } else {
            Toast.makeText(this, "A ghost creation is still in progress." +
                    "Plz wait till its completed", Toast.LENGTH_SHORT).show();
        }
    }


    private void openVideoRecorder() {
        // Called either straight from requestRecordPermissions, when all five permissions are
        // already granted, or from onRequestPermissionsResult after the user has answered.
        startActivity(new Intent(this, VideoRecordActivity.class));
    }

    /**
     * Start the displaying of video gallery
     */
    public void onYourVideos(View view) {
        // 127: request code of the video gallery
        requestStoragePermissions(127);
    }

    private void openVideoGrid() {
        // Reached in the same two ways as the recorder, under request code 127.
        startActivity(new Intent(this, VideoGridScreen.class));
    }


    /**
     * This method requests the permission
     */
    private void requestRecordPermissions(final int requestCode) {

        // Each of the five permissions is read once up front; if all are granted, the screen for
        // requestCode opens at once. Otherwise, if Android says a rationale should be shown for
        // any of them, a Snackbar explains why, and its action fires the request; if not, the
        // request is made directly. In both paths all five are requested together under the same
        // requestCode, so the answer returns to onRequestPermissionsResult.
        int storageWritePermissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        int storageReadPermissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE);

        int recordAudioPermissionCheck = ContextCompat.checkSelfPermission(MainActivity.this,
                Manifest.permission.RECORD_AUDIO);

        int captureFramePermissionCheck = ContextCompat.checkSelfPermission(MainActivity.this,
                Manifest.permission.CAPTURE_VIDEO_OUTPUT);

        int cameraPermissionCheck = ContextCompat.checkSelfPermission(MainActivity.this,
                Manifest.permission.CAMERA);

        // All five must be granted; one missing permission, for example only CAMERA, sends the
        // flow into the request branch for the whole set.
        if (storageReadPermissionCheck == PackageManager.PERMISSION_GRANTED
                && storageWritePermissionCheck == PackageManager.PERMISSION_GRANTED
                && recordAudioPermissionCheck == PackageManager.PERMISSION_GRANTED
                && captureFramePermissionCheck == PackageManager.PERMISSION_GRANTED
                && cameraPermissionCheck == PackageManager.PERMISSION_GRANTED
                ) {

            // We have permission to access external storage, audio recording and camera
            // open video record screen
            switch (requestCode) {
                case 137:
                    openVideoRecorder();
                    break;
                // Any request code other than 137 does nothing here, even with every permission
                // granted.
                default:
            }
        } else {
            // Permission is missing and must be requested.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE)
                    || ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    || ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.RECORD_AUDIO)
                    || ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.CAPTURE_VIDEO_OUTPUT)
                    || ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.CAMERA)
                    ) {
                // Provide an additional rationale to the user if
                // the permission was not granted
                // and the user would benefit from
                // additional context for the use of the permission.
                // Display a SnackBar with a button to request the missing permission.
                Snackbar.make(findViewById(R.id.LinearLayout1),
                        R.string.permissions_not_granted_rw,
                        Snackbar.LENGTH_INDEFINITE).setAction(R.string.done, new View.OnClickListener() {
                    // Runs when the user taps the Snackbar action; because of LENGTH_INDEFINITE,
                    // the Snackbar stays visible until then.
                    @Override
                    public void onClick(View view) {
                        // Request the permission
                        ActivityCompat.requestPermissions(MainActivity.this,
                                new String[]{
                                        Manifest.permission.READ_EXTERNAL_STORAGE,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                        Manifest.permission.RECORD_AUDIO,
                                        Manifest.permission.CAPTURE_VIDEO_OUTPUT,
                                        Manifest.permission.CAMERA
                                },
                                requestCode);
                    }
                }).show();

            } else {

                // Request the permission. The result will be received in onRequestPermissionResult().
                if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(this,
                        Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(this,
                        Manifest.permission.RECORD_AUDIO)
                        != PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(this,
                        Manifest.permission.CAPTURE_VIDEO_OUTPUT)
                        != PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(this,
                        Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED
                        ) {
                    // Request the permission. The result will be received in onRequestPermissionResult().
                    ActivityCompat.requestPermissions(this,
                            new String[]{
                                    Manifest.permission.READ_EXTERNAL_STORAGE,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    Manifest.permission.RECORD_AUDIO,
                                    Manifest.permission.CAPTURE_VIDEO_OUTPUT,
                                    Manifest.permission.CAMERA},
                            requestCode);
                }
            }

        }
    }


    /**
     * This method requests permission so the gallery can be accessed
     */
    private void requestStoragePermissions(final int requestCode) {
        // Same flow as requestRecordPermissions, limited to reading and writing external storage,
        // and used for the gallery.
        int storageWritePermissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        int storageReadPermissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE);

        // Both storage permissions must be granted to skip the request.
        if (storageReadPermissionCheck == PackageManager.PERMISSION_GRANTED
                && storageWritePermissionCheck == PackageManager.PERMISSION_GRANTED) {

            // We have permission to access external storage
            // open video gallery screen
            switch (requestCode) {
                case 127:
                    openVideoGrid();
                    break;
                // In this branch only request code 127 opens a screen.
                default:
            }
        } else {
            // Permission is missing and must be requested.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                    || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Provide an additional rationale to the user if
                // the permission was not granted
                // and the user would benefit from
                // additional context for the use of the permission.
                // Display a SnackBar with a button to request the missing permission.
                Snackbar.make(findViewById(R.id.LinearLayout1),
                        R.string.permissions_not_granted_rw,
                        Snackbar.LENGTH_INDEFINITE).setAction(R.string.done, new View.OnClickListener() {
                    // Requests both storage permissions with the caller's requestCode, so the
                    // answer is handled by the 127 case in onRequestPermissionsResult.
                    @Override
                    public void onClick(View view) {
                        // Request the permission
                        ActivityCompat.requestPermissions(MainActivity.this,
                                new String[]{
                                        Manifest.permission.READ_EXTERNAL_STORAGE,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                requestCode);
                    }
                }).show();

            } else {

                // Request the permission. The result will be received in onRequestPermissionResult().
                if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(this,
                        Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    // Request the permission. The result will be received in onRequestPermissionResult().
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            requestCode);
                }
            }

        }
    }

    /**
     * Called when the user has made a permission choice.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        // grantResults is not read; each case checks the current permission state again through
        // the has* helpers, so a cancelled request with empty arrays takes the same path as a
        // refusal.
        switch (requestCode) {
            case 127: {
                // Only WRITE_EXTERNAL_STORAGE is tested. When it is granted the gallery opens;
                // otherwise an indefinite Snackbar offers a shortcut to the app settings, because
                // a refused permission may no longer bring up the system dialog.
                if (hasStoragePermission()) {
                    openVideoGrid();
                } else {
                    // Permission is still missing: offer to open the app settings
                    Snackbar.make(findViewById(R.id.LinearLayout1),
                            R.string.permissions_not_granted_rw,
                            Snackbar.LENGTH_INDEFINITE).setAction(R.string.goToPermissionSetting,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Go to app settings screen
                                    openAppSettings(MainActivity.this);
                                }
                            }).show();

                }
                break;
            }
            case 137: {


                // The recorder opens only when write storage, audio and camera are granted;
                // READ_EXTERNAL_STORAGE and CAPTURE_VIDEO_OUTPUT were requested but are not
                // checked here.
                if (hasStoragePermission() && hasAudioPermission() && hasCameraPermission()) {
                    openVideoRecorder();
                } else {
                    // Permission is still missing: offer to open the app settings
                    Snackbar.make(findViewById(R.id.LinearLayout1),
                            R.string.permissions_not_granted_record,
                            Snackbar.LENGTH_INDEFINITE).setAction(R.string.goToPermissionSetting,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Go to app settings screen
                                    openAppSettings(MainActivity.this);
                                }
                            }).show();

                }
                break;
            }
            default:
                break;
        }
        // The superclass is still called after this class has handled the result, so the support
        // library can pass the result on to fragments.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    /**
     * When no IPC call is being handled, checkCallingOrSelfPermission reports this app's own grant
     * state, the same state that ContextCompat.checkSelfPermission reads above.
     */
    private boolean hasStoragePermission() {
        int storagePermission = checkCallingOrSelfPermission(
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return (storagePermission == PackageManager.PERMISSION_GRANTED);
    }

    private boolean hasAudioPermission() {
        int audioPermission = checkCallingOrSelfPermission(
                Manifest.permission.RECORD_AUDIO);
        return (audioPermission == PackageManager.PERMISSION_GRANTED);
    }

    private boolean hasCameraPermission() {
        int cameraPermission = checkCallingOrSelfPermission(
                Manifest.permission.CAMERA);
        return (cameraPermission == PackageManager.PERMISSION_GRANTED);
    }


    /**
     * A method to open app settings screen
     */
    public static void openAppSettings(Activity context) {
        // Targets the system's application details page for this package, addressed by a Uri of
        // the form package:<application id>, where the user can switch permissions on by hand.
        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // NEW_TASK starts the settings screen in its own task, separate from this activity's back
        // stack.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
