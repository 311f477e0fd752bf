/*
 * Records video clips of about fifteen seconds from the front or back camera and reports progress
 * to a RecordingListener. The surface callbacks drive the camera: surfaceCreated opens it,
 * surfaceChanged stores the surface size and starts a preview at the largest supported size, and
 * surfaceDestroyed releases it. startRecording runs RecordTask, which prepares and starts a
 * MediaRecorder on a background thread and schedules a one-second timer message. The timer reports
 * each second through the task and, after 15, stops the recorder, releases the camera and passes
 * the file path to the listener. prepareMediaRecorder relies on previewSize from an earlier
 * preview start, and the camera is locked again before it is released.
 */
package com.lorvibex.ghostoverlay.mediarecorder;

import android.annotation.TargetApi;
import android.app.Activity;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

public class VideoCameraFragment extends Fragment implements SurfaceHolder.Callback {


    /**
     * Result of the retry prepare inside RecordTask.
     */
    private boolean prepared;

    private File outputFile;

    /**
     * Set true by RecordTask after the recorder starts and false by stopRecording; startRecording
     * refuses to start while it is true.
     */
    private boolean recording;

    /**
     * Holds a facing constant that is passed directly as the id to Camera.open and getCameraInfo;
     * initViews and switchCamera choose it.
     */
    private int cameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;

    private SurfaceView previewSurface;

    private SurfaceHolder surfaceHolder;

    /**
     * Starts at 180 until setCameraDisplayOrientation computes it; used for the display, the
     * picture rotation and the recorder hint.
     */
    private int displayRotation = 180;
    private Camera.Parameters cameraParameters;

    /**
     * Preview size applied last by startCameraPreview or switchCamera; prepareMediaRecorder copies
     * it into the profile, so a preview must have been set up before recording.
     */
    private Camera.Size previewSize;

    private View rootView;

    private RelativeLayout previewLayout;

    private MediaRecorder mediaRecorder;

    private Camera camera;

    private CameraPreviewFragment.RecordingListener recordingListener;

    private CamcorderProfile camcorderProfile;

    private RecordTask recordTask;

    /**
     * Last surface size from surfaceChanged, reused by RecordTask's retries and by switchCamera.
     */
    private int previewWidth;
    private int previewHeight;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.activity_camera, null);
        initViews();
        return rootView;
    }

    private void setupSurfaceView() {
        previewSurface = rootView.findViewById(R.id.camerapreview);
        surfaceHolder = previewSurface.getHolder();
        // Push buffers are the surface type camera preview needs on older platform versions; later
        // versions set it themselves and ignore this call.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        surfaceHolder.addCallback(this);
    }

    private void initViews() {
        setupSurfaceView();
        int frontCamera = Camera.CameraInfo.CAMERA_FACING_FRONT;
        int backCamera = Camera.CameraInfo.CAMERA_FACING_BACK;
        // With more than one camera the front one is chosen, otherwise the back one.
        if (Camera.getNumberOfCameras() > 1) {
            cameraId = frontCamera;
        } else {
            cameraId = backCamera;
        }
        previewLayout = rootView.findViewById(R.id.layout_main);
    }

    /**
     * Does nothing while a recording is active or still starting. Preparing and starting the
     * recorder run on RecordTask's background thread.
     */
    public void startRecording() {
        if (!recording && (recordTask == null || recordTask.getStatus() == AsyncTask.Status.FINISHED)) {
            recordTask = new RecordTask();
            recordTask.execute();
        }
    }

    /**
     * RecordTask and the timer call the listener without a null check, so it has to be set before
     * startRecording.
     */
    public void setRecordingListener(CameraPreviewFragment.RecordingListener recordingListener) {
        this.recordingListener = recordingListener;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        // Clears the preview callback and stops the preview before releasing, and nulls the field
        // so other paths see no camera.
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        super.onDestroyView();
    }

    // counts recorded seconds and stops the recording after 15 of them
    Handler timerHandler = new Handler(new Handler.Callback() {
        // Lives in the callback object, so it carries over between recordings and is reset to 0
        // only when the timer stops one.
        int elapsedSeconds = 0;

        @Override
        public boolean handleMessage(Message message) {
            // The first message arrives 1 s after start and each one schedules the next. Seconds 1
            // to 15 are reported, then the message at about 16 s stops recording and passes on the
            // file path. No further message is scheduled, so the stop runs once, and the count
            // starts over for the next recording.
            if (elapsedSeconds < 15) {
                elapsedSeconds++;
                recordTask.reportProgress(elapsedSeconds);
                timerHandler.sendEmptyMessageDelayed(0, 1000);
            } else if (elapsedSeconds == 15) {
                elapsedSeconds = 0;
                stopRecording();
                recordingListener.onFileSaved(outputFile.getAbsolutePath());
            }
            return false;
        }
    });

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        // Stored so RecordTask's retries and switchCamera can reuse the surface size later.
        previewWidth = width;
        previewHeight = height;
        startCameraPreview(width, height);
    }


    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // Opens a camera only when none is held; an open failure is ignored here, and any failure
        // while setting parameters releases the camera and leaves it null.
        if (camera == null) {
            try {
                camera = Camera.open(cameraId);
            } catch (Exception e) {
            }
            try {
                cameraParameters = camera.getParameters();
                // Continuous video focus is set only when the camera lists it as supported.
                if (cameraParameters.getSupportedFocusModes().contains(
                        Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                    cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                }
                camera.setParameters(cameraParameters);
            } catch (Exception exception) {
                if (camera != null) {
                    camera.release();
                    camera = null;
                }
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        if (camera != null) {
            // The preview callback is cleared before stopping so no frame callback arrives during
            // release.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }


    public void switchCamera() {
        // The current camera is released first because a camera has only one client at a time.
        if (camera != null) {
            camera.stopPreview();
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
        int frontCamera = Camera.CameraInfo.CAMERA_FACING_FRONT;
        int backCamera = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Toggles between the back and front facing ids, so any value other than back becomes
        // back.
        if (cameraId == backCamera) {
            cameraId = frontCamera;
        } else {
            cameraId = backCamera;
        }

        try {
            camera = Camera.open(cameraId);
            // The orientation is recomputed for the newly opened camera before its parameters are
            // set.
            setCameraDisplayOrientation(getActivity(), cameraId, camera);
            cameraParameters = camera.getParameters();
            cameraParameters.setRotation(displayRotation);
            if (cameraParameters.getSupportedFocusModes().contains(
                    Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }
            camera.setParameters(cameraParameters);
            Camera.Size optimalVideoSize = choosePreviewSize(previewWidth, previewHeight, cameraParameters);
            if (optimalVideoSize != null) {
                cameraParameters.setPreviewSize(optimalVideoSize.width, optimalVideoSize.height);
                previewSize = cameraParameters.getPreviewSize();
                camera.setParameters(cameraParameters);
            }
            camera.startPreview();
            camera.setPreviewDisplay(surfaceHolder);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    private void setCameraDisplayOrientation(Activity activity, int cameraId, Camera camera) {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, cameraInfo);
        // Stores the result so the parameters and the recorder use the same angle as the display.
        displayRotation = calculateDisplayOrientation(cameraInfo, this.camera);
        this.camera.setDisplayOrientation(displayRotation);
    }

    /**
     * Find largest supported preview size
     */
    private Camera.Size choosePreviewSize(int width, int height, Camera.Parameters cameraParameters) {
        // Returns the supported preview size with the largest width × height; ties keep the
        // earlier entry because the comparison is strict, e.g. 1920x1080 (2,073,600) wins over
        // 1440x1080 (1,555,200). An empty list makes get(0) throw.
        List<Camera.Size> supportedSizes = cameraParameters.getSupportedPreviewSizes();
        Camera.Size largestSize = supportedSizes.get(0);
        for (int i = 1; i < supportedSizes.size(); i++) {
            Camera.Size cursor = supportedSizes.get(i);
            if (cursor.width * cursor.height > largestSize.width * largestSize.height) {
                largestSize = supportedSizes.get(i);
            }
        }
        return largestSize;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private boolean prepareMediaRecorder() {
        // No camera could be opened: there is nothing to record with.
        if (camera == null)
            return false;
        // The back camera uses the one-argument QUALITY_HIGH profile, other ids the two-argument
        // form.
        int backCamera = Camera.CameraInfo.CAMERA_FACING_BACK;
        if (cameraId == backCamera) {
            camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
        } else {
            camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH, cameraId);
        }
        // The frame size comes from the current previewSize, so the recording matches the preview.
        camcorderProfile.videoFrameWidth = previewSize.width;
        camcorderProfile.videoFrameHeight = previewSize.height;
        mediaRecorder = new MediaRecorder();
        boolean preparedSuccessfully = false;
        // The camera must be unlocked before MediaRecorder.setCamera; releaseMediaRecorder locks
        // it again.
        camera.unlock();
        mediaRecorder.setCamera(camera);
        mediaRecorder.setOrientationHint(displayRotation);
        // Sources are set before setProfile, which then supplies format, encoders, bit rates and
        // the frame size set above.
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        mediaRecorder.setProfile(camcorderProfile);
        outputFile = CameraMediaHelper.getOutputMediaFile(CameraMediaHelper.MEDIA_TYPE_VIDEO);
        // With no output file the method returns false and the recorder stays in the field until
        // RecordTask's failure branch releases it.
        if (outputFile != null) {
            mediaRecorder.setOutputFile(outputFile.getPath());
            try {
                mediaRecorder.prepare();
                preparedSuccessfully = true;
            } catch (IllegalStateException e) {
                Log.d(ImageLoader.TAG, "IllegalStateException preparing MediaRecorder: " + e.getMessage());
                // Releasing the recorder here also locks the camera back.
                releaseMediaRecorder();

            } catch (IOException e) {
                Log.d(ImageLoader.TAG, "IOException preparing MediaRecorder: " + e.getMessage());
                releaseMediaRecorder();
            }
        }
        return preparedSuccessfully;
    }

    public int getCameraId() {
        return cameraId;
    }

    /**
     * Same mapping as in CameraPreviewFragment, e.g. a back sensor at 90 with ROTATION_270 gives
     * (90 − 270 + 360) % 360 = 180, and a front sensor at 270 with ROTATION_0 gives 90.
     */
    public int calculateDisplayOrientation(Camera.CameraInfo info, Camera camera) {
        int degrees = 0;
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
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - ((info.orientation + degrees) % 360)) % 360; // compensate the mirror
        } else {
            return ((info.orientation - degrees) + 360) % 360;
        }

    }


    private void stopRecording() {
        try {
            // stop() finalizes the file, and releaseMediaRecorder then locks the camera back
            // before it is released.
            mediaRecorder.stop();
            releaseMediaRecorder();
            camera.lock();
            recording = false;
            // After this the fragment holds no camera, and prepareMediaRecorder returns false
            // until surfaceCreated or switchCamera opens one again.
            releaseCamera();
        } catch (RuntimeException e) {
            // MediaRecorder.stop throws a RuntimeException when no valid data was recorded, as
            // when it follows start too closely; the file is deleted and cleanup still runs.
            Log.d(ImageLoader.TAG, "RuntimeException: stop() is called immediately after start()");
            outputFile.delete();
            releaseMediaRecorder();
            recording = false;
            releaseCamera();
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

    private void releaseCamera() {
        if (camera != null)
            camera.release();
        camera = null;
    }

    private void cancelPendingTasks() {
        if (timerHandler != null) {
            // A null token removes every pending tick, so the timer cannot stop or report after
            // the fragment stops.
            timerHandler.removeCallbacksAndMessages(null);
        }

        if (recordTask != null && !recordTask.isCancelled()) {
            // cancel(true) also interrupts the worker thread if prepare or start is still running.
            recordTask.cancel(true);
        }
    }

    @Override
    public void onStop() {
        cancelPendingTasks();
        super.onStop();
    }

    /**
     * clean up
     */
    private void releaseMediaRecorder() {
        if (mediaRecorder != null) {
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
            // Takes the camera back from the recorder; this runs only when a recorder existed,
            // matching the unlock in prepareMediaRecorder.
            camera.lock();
        }
    }

    private void startCameraPreview(int width, int height) {
        // Does nothing without an open camera, e.g. after surfaceCreated failed to open one.
        if (camera != null) {
            try {
                // Orientation is set before the display is attached and the parameters are built,
                // so the rotation parameter uses the new angle.
                setCameraDisplayOrientation(getActivity(), cameraId, camera);
                camera.setPreviewDisplay(surfaceHolder);
                Camera.Parameters cameraParameters = camera.getParameters();
                cameraParameters.setRotation(displayRotation);
                Camera.Size optimalVideoSize = choosePreviewSize(width, height, cameraParameters);
                if (optimalVideoSize != null) {
                    cameraParameters.setPreviewSize(optimalVideoSize.width, optimalVideoSize.height);
                    previewSize = cameraParameters.getPreviewSize();

                    final RelativeLayout.LayoutParams surfaceViewParams = (RelativeLayout.LayoutParams) previewSurface.getLayoutParams();
                    // Scales the surface to the preview's height/width ratio across the given
                    // width, e.g. a 1920x1080 preview at width 1080 gives 0.5625 × 1080 = 607.
                    surfaceViewParams.height = (int) (((float) previewSize.height / previewSize.width) * width);
                    // Each margin is half the difference, e.g. with height 1920 it is 960 − 303 =
                    // 657, which centres the surface vertically.
                    surfaceViewParams.topMargin = height / 2 - surfaceViewParams.height / 2;
                    surfaceViewParams.bottomMargin = height / 2 - surfaceViewParams.height / 2;
                    surfaceViewParams.leftMargin = 0; // align horizontally
                    surfaceViewParams.rightMargin = 0;
                    // RecordTask's retry comes here off the main thread, where views cannot be
                    // laid out; on the main thread this runs at once.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            previewSurface.setLayoutParams(surfaceViewParams);
                        }
                    });
                    // Parameters are applied and the preview started only when a size was chosen.
                    camera.setParameters(cameraParameters);
                    camera.startPreview();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }


    /**
     * Prepares and starts the recorder off the main thread; a true result means recording began,
     * while false ends the activity in onPostExecute.
     */
    class RecordTask extends AsyncTask<Void, Integer, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // initialize video camera
            if (prepareMediaRecorder()) {
                try {
                    // A successful prepare leaves mediaRecorder set, so start is normally called
                    // here; the else branch restarts the preview and prepares again.
                    if (mediaRecorder != null)
                        mediaRecorder.start();
                    else {
                        startCameraPreview(previewWidth, previewHeight);
                        prepared = prepareMediaRecorder();
                        if (prepared)
                            mediaRecorder.start();
                        else
                            return false;
                    }
                } catch (IllegalStateException ex) {
                    ex.printStackTrace();
                    // The recorder that failed to start is let go, which gives the camera back.
                    releaseMediaRecorder();
                    startCameraPreview(previewWidth, previewHeight);
                    prepared = prepareMediaRecorder();
                    if (prepared)
                        mediaRecorder.start();
                    else
                        return false;
                }
                // Only after start has returned is the listener told (from this background
                // thread), the first tick scheduled a second later and recording set.
                recordingListener.onRecordingStarted();
                timerHandler.sendEmptyMessageDelayed(0, 1000);
                recording = true;
                return true;
            } else {
                // prepare didn't work, release the media recorder
                releaseMediaRecorder();
                return false;
            }
        }

        /**
         * publishProgress is protected in AsyncTask, so this wrapper lets the timer post the
         * elapsed seconds; onProgressUpdate then runs on the main thread.
         */
        public void reportProgress(int progress) {
            publishProgress(progress);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Forwards only the first value, the elapsed second count.
            recordingListener.onProgress(values[0]);
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Boolean prepared) {
            finishRecording(prepared);
        }

        /**
         * A false result calls finish() on what getActivity() returns; a true result does nothing more here.
         */
        protected void finishRecording(Boolean prepared) {
            if (!prepared)
                getActivity().finish();
        }
    }
}
