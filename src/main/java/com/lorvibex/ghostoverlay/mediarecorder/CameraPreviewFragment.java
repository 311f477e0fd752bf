/*
 * Shows a camera preview on a SurfaceView and records video from the same camera with
 * MediaRecorder. Each surfaceChanged stores the surface height, stops any running preview and
 * calls startCameraPreview. That method reopens a camera (back first, then front), sets
 * orientation and sizes, stretches the surface to the preview's aspect ratio and starts the
 * preview. StartRecordingTask and ConfigureCameraTask work on the fragment through their owner
 * field, either preparing and starting the recorder or restarting the preview off the main thread.
 * prepareMediaRecorder needs the camera and profile that startCameraPreview sets up, onPause
 * releases the recorder before the camera, and onStop cancels pending timer messages and tasks.
 */
package com.lorvibex.ghostoverlay.mediarecorder;

import android.annotation.TargetApi;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.lorvibex.ghostoverlay.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.lorvibex.ghostoverlay.util.CameraMediaHelper;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class CameraPreviewFragment extends Fragment implements SurfaceHolder.Callback {

    private View rootView;

    private MediaRecorder mediaRecorder;

    /**
     * Degrees from calculateDisplayOrientation, used for the preview display orientation, the
     * picture rotation parameter and the recorder's orientation hint, so all three agree.
     */
    private int displayRotation;

    /**
     * Set in startCameraPreview and read by prepareMediaRecorder; its frame size is replaced by
     * the chosen video size when one is found.
     */
    private CamcorderProfile camcorderProfile;

    private Camera camera;

    private SurfaceView previewSurface;

    private SurfaceHolder surfaceHolder;

    private File outputFile;

    /**
     * Result of the latest prepare retry inside StartRecordingTask.
     */
    private boolean prepared;

    private boolean recording;

    private RecordingListener recordingListener;

    /**
     * Both this and surfaceHeightCache receive the height passed to surfaceChanged;
     * surfaceHeightCache scales the surface's new height and this one centres it.
     */
    private int surfaceHeight;

    /**
     * True once startPreview has returned; surfaceChanged reads it to stop a running preview
     * before starting another.
     */
    private boolean previewing;

    /**
     * 0 when the back camera opened, 1 after falling back to the front one; passed to
     * getCameraInfo and CamcorderProfile.get.
     */
    private int cameraId;

    private StartRecordingTask startTask;

    private ConfigureCameraTask configureTask;

    private int surfaceHeightCache;

    /**
     * onRecordingStarted is called from a recording task's background thread, onProgress from
     * onProgressUpdate on the main thread with the elapsed second count, and onFileSaved with the
     * recording's absolute path when VideoCameraFragment's timer stops.
     */
    public interface RecordingListener {
        void onRecordingStarted();

        void onProgress(int progress);

        void onFileSaved(String fileName);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_video_preview, null);
        initSurfaceView();
        return rootView;
    }

    private void initSurfaceView() {
        previewSurface = rootView.findViewById(R.id.surface_view);
        surfaceHolder = previewSurface.getHolder();
        // surfaceCreated does nothing, so the preview first starts when surfaceChanged reports a
        // size.
        surfaceHolder.addCallback(this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        cancelTasks();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    Handler timerHandler;

    private void cancelTasks() {
        if (timerHandler != null) {
            // A null token removes every pending message and callback, so no queued tick fires
            // after the fragment stops.
            timerHandler.removeCallbacksAndMessages(null);
        }

        if (configureTask != null && !configureTask.isCancelled()) {
            // cancel(true) also interrupts the worker thread if the task is already running.
            configureTask.cancel(true);
        }

        if(startTask != null && !startTask.isCancelled()) {
            startTask.cancel(true);
        }
    }

    /**
     * Prepares and starts the recorder off the main thread; a true result means recording began,
     * while false makes onPostExecute end the activity.
     */
    class StartRecordingTask extends AsyncTask<Void, Integer, Boolean> {
        CameraPreviewFragment owner;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // initialize video camera
            if (owner.prepareMediaRecorder()) {
                try {
                    // A successful prepare leaves mediaRecorder set, so start is normally called
                    // here; the else branch restarts the preview and prepares once more.
                    if (owner.mediaRecorder != null)
                        owner.mediaRecorder.start();
                    else {
                        owner.startCameraPreview();
                        owner.prepared = owner.prepareMediaRecorder();
                        if (owner.prepared)
                            owner.mediaRecorder.start();
                        else
                            return false;
                    }
                } catch (IllegalStateException ex) {
                    ex.printStackTrace();
                    // The recorder that failed to start is let go, which gives the camera back.
                    owner.releaseMediaRecorder();
                    owner.startCameraPreview();
                    owner.prepared = owner.prepareMediaRecorder();
                    if (owner.prepared)
                        owner.mediaRecorder.start();
                    else
                        return false;
                }
                // Only after start has returned is the listener told (still on this background
                // thread), the first tick scheduled one second later, and recording set.
                owner.recordingListener.onRecordingStarted();
                owner.timerHandler.sendEmptyMessageDelayed(0, 1000);
                owner.recording = true;
                return true;
            } else {
                // A failed prepare can leave a recorder in the field; releasing it also locks the
                // camera again.
                owner.releaseMediaRecorder();
                return false;
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Runs on the main thread and forwards only the first value.
            owner.recordingListener.onProgress(values[0]);
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Boolean prepared) {
            handleResult(prepared);
        }

        /**
         * A false result calls finish() on the hosting activity.
         */
        protected void handleResult(Boolean prepared) {
            if (!prepared)
                owner.getActivity().finish();
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        // The recorder goes first because releasing it calls camera.lock(), which needs the camera
        // still open.
        releaseMediaRecorder();
        releaseCamera();
    }

    /**
     * clean up
     */
    private void releaseMediaRecorder() {
        if (mediaRecorder != null) {
            // reset and release free the recorder, then lock() takes the camera back from it after
            // prepareMediaRecorder unlocked it; this runs only when a recorder exists, matching
            // one unlock per recorder.
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
            camera.lock();
        }
    }

    private void releaseCamera() {
        if (camera != null)
            camera.release();
        // Nulled even when already null, so later checks see no camera.
        camera = null;
    }

    private boolean startCameraPreview() {

        displayRotation = 180;
        // A camera opened for an earlier surface is let go first; a camera has one client.
        releaseCamera();
        // If the back camera cannot be opened (null), the front one is tried with id 1.
        camera = CameraMediaHelper.openBackCamera();
        cameraId = 0;
        if (camera == null) {
            cameraId = 1;
            displayRotation = 0;
            camera = CameraMediaHelper.openFrontCamera();
        }

        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, cameraInfo);
        this.displayRotation = calculateDisplayOrientation(cameraInfo, camera);
        camera.setDisplayOrientation(displayRotation);

        Camera.Parameters cameraParameters = camera.getParameters();
        List<Camera.Size> supportedPreviewSizes = cameraParameters.getSupportedPreviewSizes();
        // The helper picks a size from the supported video and preview sizes for the current
        // surface width and height.
        Camera.Size optimalVideoSize = CameraMediaHelper.getOptimalVideoSize(cameraParameters.getSupportedVideoSizes(),
                supportedPreviewSizes, previewSurface.getWidth(), previewSurface.getHeight());

        cameraParameters.setRotation(displayRotation);
        camcorderProfile = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_HIGH);
        // With no size found, the profile keeps its own frame size and the preview size and
        // surface layout are left as they are.
        if (optimalVideoSize != null) {
            camcorderProfile.videoFrameWidth = optimalVideoSize.width;
            camcorderProfile.videoFrameHeight = optimalVideoSize.height;
        }

        if (optimalVideoSize != null) {
            cameraParameters.setPreviewSize(optimalVideoSize.width, optimalVideoSize.height);
            Camera.Size previewSize = cameraParameters.getPreviewSize();

            final RelativeLayout.LayoutParams surfaceViewParams = (RelativeLayout.LayoutParams) previewSurface.getLayoutParams();
            // Scales the surface to the preview's width/height ratio, e.g. a 1280x720 preview on a
            // 1000-pixel-high surface gives 1.7777778 × 1000 = 1777.
            surfaceViewParams.height = (int) (((float) previewSize.width / previewSize.height) * surfaceHeightCache);
            // Top and bottom margins are each half the height difference, e.g. 500 − 888 = −388
            // for the numbers above, so the taller surface stays centred.
            surfaceViewParams.topMargin = surfaceHeight / 2 - surfaceViewParams.height / 2;
            surfaceViewParams.bottomMargin = surfaceHeight / 2 - surfaceViewParams.height / 2;
            surfaceViewParams.leftMargin = 0; // align horizontally
            surfaceViewParams.rightMargin = 0;
            // The tasks come here off the main thread, where views cannot be laid out; on the
            // main thread this runs at once.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    previewSurface.setLayoutParams(surfaceViewParams);
                }
            });
        }

        // Parameters are applied before the display is attached and the preview starts.
        camera.setParameters(cameraParameters);
        boolean started = false;
        try {
            camera.setPreviewDisplay(this.surfaceHolder);
            camera.startPreview();
            previewing = true;
            started = true;
        } catch (IOException exception) {
            Log.e(ImageLoader.TAG, "Surface texture is unavailable or unsuitable" + exception.getMessage());
        }
        // True only when setPreviewDisplay and startPreview both completed.
        return started;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private boolean prepareMediaRecorder() {
        boolean preparedSuccessfully = false;
        mediaRecorder = new MediaRecorder();

        // The camera must be unlocked before MediaRecorder.setCamera can use it;
        // releaseMediaRecorder locks it again.
        camera.unlock();

        mediaRecorder.setCamera(camera);
        mediaRecorder.setOrientationHint(displayRotation);
        // The sources must be set before setProfile, which then supplies the output format,
        // encoders, bit rates and the frame size chosen above.
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        mediaRecorder.setProfile(camcorderProfile);

        outputFile = CameraMediaHelper.getOutputMediaFile(CameraMediaHelper.MEDIA_TYPE_VIDEO);
        // With no output file the method returns false and leaves the recorder in the field for
        // the caller to release.
        if (outputFile != null) {
            mediaRecorder.setOutputFile(outputFile.getPath());
            try {
                mediaRecorder.prepare();
                preparedSuccessfully = true;
            } catch (IllegalStateException e) {
                Log.d(ImageLoader.TAG, "IllegalStateException preparing MediaRecorder: " + e.getMessage());
                // Releasing the recorder on a failed prepare also locks the camera back.
                releaseMediaRecorder();
                preparedSuccessfully = false;
            } catch (IOException e) {
                Log.d(ImageLoader.TAG, "IOException preparing MediaRecorder: " + e.getMessage());
                releaseMediaRecorder();
                preparedSuccessfully = false;
            }
        }
        return preparedSuccessfully;
    }

    /**
     * Combines the sensor's mounting angle with the screen rotation into the angle the preview
     * must be turned; the result is always in 0–359.
     */
    public int calculateDisplayOrientation(Camera.CameraInfo info, Camera camera) {
        int degrees = 0;
        // ROTATION_0 has no case and keeps degrees at 0.
        switch (getActivity().getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        // Front example: sensor 270 at ROTATION_0 gives 360 − 270 = 90; at ROTATION_90 the sum is
        // 0 and the outer % 360 turns 360 into 0.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - ((info.orientation + degrees) % 360)) % 360; // compensate the mirror
        } else {
            // Back example: sensor 90 at ROTATION_0 gives 90, and at ROTATION_270 gives (90 − 270
            // + 360) % 360 = 180.
            return ((info.orientation - degrees) + 360) % 360;
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        surfaceHeightCache = height;
        surfaceHeight = height;

        // A running preview is stopped first; any error is printed and the restart still happens.
        if (previewing) {
            try {
                if (camera != null) {
                    camera.stopPreview();
                    previewing = false;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // startCameraPreview releases and reopens the camera, so every size change starts from a
        // fresh camera.
        startCameraPreview();

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    /**
     * Runs startCameraPreview on a background thread through owner; the post step only calls the
     * base method.
     */
    private class ConfigureCameraTask extends AsyncTask<Void, Void, Void> {
        CameraPreviewFragment owner;

        @Override
        protected Void doInBackground(Void... params) {
            // initialize video camera
            configureInBackground(params);
            return null;
        }

        protected Void configureInBackground(Void[] params) {
            owner.startCameraPreview();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            finishConfigure(aVoid);
        }

        protected void finishConfigure(Void aVoid) {
            super.onPostExecute(aVoid);
        }
    }
}
