package com.lorvibex.ghostoverlay.util;

import android.hardware.Camera;
import android.os.Environment;

import java.io.File;
import java.util.List;

/**
 * Camera and media-file helpers for the recording fragments.
 */
public class CameraMediaHelper {

    public static final int MEDIA_TYPE_VIDEO = 2;

    public static Camera openBackCamera() {
        return openCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    public static Camera openFrontCamera() {
        return openCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    /**
     * Opens the first camera facing the given way; null when there is none or it cannot be opened.
     */
    private static Camera openCamera(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                try {
                    return Camera.open(i);
                } catch (RuntimeException e) {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * The supported size whose aspect ratio is nearest the w x h surface (either orientation), the
     * larger one on a tie. videoSizes is null when the camera records at its preview sizes, which
     * then serve instead.
     */
    public static Camera.Size getOptimalVideoSize(List<Camera.Size> videoSizes, List<Camera.Size> previewSizes,
                                                  int w, int h) {
        List<Camera.Size> sizes = videoSizes != null ? videoSizes : previewSizes;
        if (sizes == null || sizes.isEmpty()) {
            return null;
        }
        double target = (h > 0 && w > 0) ? (double) Math.max(w, h) / Math.min(w, h) : 0;
        Camera.Size best = null;
        double bestDiff = Double.MAX_VALUE;
        for (Camera.Size size : sizes) {
            double diff = Math.abs((double) Math.max(size.width, size.height) / Math.min(size.width, size.height) - target);
            if (best == null || diff < bestDiff
                    || (diff == bestDiff && size.width * size.height > best.width * best.height)) {
                best = size;
                bestDiff = diff;
            }
        }
        return best;
    }

    /**
     * A new timestamped file for a raw recording (type 2) in the app's own folder of the shared
     * Movies directory, outside Pictures/GhostOverVideo where finished videos are listed; null for
     * any other type or when the folder cannot be made.
     */
    public static File getOutputMediaFile(int type) {
        if (type != MEDIA_TYPE_VIDEO) {
            return null;
        }
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "GhostOverVideo");
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }
        return new File(dir, "VID_" + System.currentTimeMillis() + ".mp4");
    }
}
