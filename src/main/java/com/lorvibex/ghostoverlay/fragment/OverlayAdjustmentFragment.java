/*
 * Lets the user position a keyed frame from the chosen overlay video over the camera view before
 * recording starts. generateFromOverlay asks FFmpegCommandBuilder for a command that writes a PNG
 * from the overlay's video and chroma colour, and runs it in an FFmpegAsyncTask that reports back
 * to this fragment. On completion the frame is marked ready and loaded as a single bordered
 * sticker, centred in the overlay view. The record button reads the sticker's bounds, the view's
 * bounds and the rotation, and hands them to the AdjustmentCallback once a frame is ready and a
 * sticker has been captured.
 */
package com.lorvibex.ghostoverlay.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.lorvibex.ghostoverlay.R;
import com.lorvibex.ghostoverlay.ffmpeg.FFmpegAsyncTask;
import com.lorvibex.ghostoverlay.ffmpeg.FFmpegCommandBuilder;
import com.lorvibex.ghostoverlay.ffmpeg.FileUtils;
import com.lorvibex.ghostoverlay.overlay.OverlayItem;
import com.lorvibex.ghostoverlay.stickerview.ImageSticker;
import com.lorvibex.ghostoverlay.stickerview.StickerViewFreeCollage;

import java.io.File;
import java.io.IOException;

public class OverlayAdjustmentFragment extends Fragment implements FFmpegAsyncTask.OnFFmpegCompleteListener {

    private View rootView;
    private StickerViewFreeCollage overlayView;
    private FloatingActionButton switchCameraButton;
    private Button recordButton;

    /**
     * Set only by onComplete and never cleared here, so after the first frame arrives the record
     * button accepts taps for later overlays too.
     */
    private boolean frameReady;

    private FFmpegAsyncTask chromaTask;
    private TextView stickerHolderText;
    private String framePath;
    private RectF posRect;
    private RectF viewRect;
    private float rotationDegrees;

    /**
     * Activity-supplied hooks for camera and recording; setCallback must run before the fragment
     * attaches, because onAttach calls prepareCamera on it immediately.
     */
    private AdjustmentCallback callback;

    public OverlayAdjustmentFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_overlay_adjustment, null);
        setupViews();
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        callback.prepareCamera();
        super.onAttach(context);
    }

    private void setupViews() {
        overlayView = rootView.findViewById(R.id.overlayview);
        overlayView.setRotateMode(false);
        stickerHolderText = rootView.findViewById(R.id.txtStickerHolder);

        switchCameraButton = rootView.findViewById(R.id.switch_camera_btn);
        switchCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.switchCamera();
            }
        });

        // The switch button is hidden on devices with fewer than two cameras, so switchCamera can
        // only be requested where another camera exists.
        if (Camera.getNumberOfCameras() < 2)
            switchCameraButton.setVisibility(View.GONE);

        recordButton = rootView.findViewById(R.id.record_video_btn);
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Bounds are captured on every tap, even when recording is then refused, so the
                // fields hold the latest sticker position.
                captureOverlayRect();
                // posRect stays null until a sticker existed at capture time, so a ready frame
                // whose bitmap was never shown, for example because the view had zero size in
                // onComplete, still gets the wait message.
                if (frameReady && posRect != null) {
                    callback.startRecording(posRect, viewRect, rotationDegrees);
                    stickerHolderText.setVisibility(View.GONE);
                } else
                    Toast.makeText(getActivity(), "Please wait till frame is generated", Toast
                            .LENGTH_SHORT).show();
            }
        });
    }

    /**
     * With no sticker, posRect and rotationDegrees keep their previous values while viewRect is
     * always refreshed from the overlay view's position in its parent.
     */
    private void captureOverlayRect() {

        if (overlayView.getImages().size() > 0) {
            ImageSticker sticker = (ImageSticker) overlayView.getImages().get(0);
            // Example: a rotation of 0.7854 becomes 0.7854 * 180 / π ≈ 45 degrees.
            rotationDegrees = sticker.getRotation() * 180.0f / (float) Math.PI;                //in radians
            posRect = new RectF(sticker.getLeft(), sticker.getTop(), sticker.getRight(), sticker.getBottom());
        }
        viewRect = new RectF(overlayView.getLeft(), overlayView.getTop(), overlayView.getRight(), overlayView.getBottom());
        overlayView.setFreeHandDrawMode(true);
    }


    public void setCallback(AdjustmentCallback callback) {
        this.callback = callback;
    }

    /**
     * Each call writes to a fresh PNG path, and the result arrives through onComplete on this
     * fragment, which is registered as the task's listener.
     */
    private void generateChromaFrame(String filePath, String color) {

        String[] command = null;
        FFmpegCommandBuilder builder = new FFmpegCommandBuilder(getActivity());
        final String frameOutputPath = buildFramePath();
        try {
            command = builder.buildKeyedFrameCommand(filePath, frameOutputPath, color);
        } catch (IOException e) {
            e.printStackTrace();
            // No command to run: no frame comes, and recording keeps waiting for one.
            onError();
            return;
        }

        // The joined string is used only for the log line; the task receives the array itself, so
        // arguments containing spaces stay whole.
        StringBuilder cmd = new StringBuilder();
        for (String s : command) {
            cmd.append(s + " ");
        }
        Log.e("slideCommand", "generateChromaFrame: " + cmd.toString());
        // A new task is made per call and chromaTask keeps only the latest one, so
        // cancelChromaTask reaches only that one.
        chromaTask = new FFmpegAsyncTask(this);
        chromaTask.setCommand(command);
        chromaTask.setOutputPath(frameOutputPath);
        chromaTask.execute(new String[]{"sh"});
    }

    /**
     * Each call gets a new timestamped name so earlier frames are not overwritten. The directory
     * is created on first use and deleted again in onDestroy.
     */
    private String buildFramePath() {
        File framesDir = new File(Environment.getExternalStoragePublicDirectory(Environment
                .DIRECTORY_PICTURES) + "/GhostOverVideo/frames/");
        if (!framesDir.exists())
            framesDir.mkdirs();

        File frame = new File(framesDir, "GhostOverVideo" + System.currentTimeMillis() + ".png");
        return frame.getAbsolutePath();
    }

    /**
     * Requests a decode at half the overlay view's size, e.g. a 1080x1920 view gives a 540x960
     * target, and shows the result as the only sticker.
     */
    private void loadStickerImage(String imageUri) {

        if (!TextUtils.isEmpty(imageUri)) {
            ImageSize targetSize = new ImageSize(overlayView.getWidth() / 2, overlayView.getHeight() / 2);
            ImageLoader.getInstance().loadImage("file://" + imageUri, targetSize, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    if (loadedImage != null &&
                            overlayView.getImages().size() <= 0) {
                        ImageSticker newSticker = new ImageSticker(loadedImage, getResources());
                        newSticker.setBorderColor(Color.WHITE);
                        newSticker.setStrokeWidth(5);
                        newSticker.setBorderShown(true);
                        overlayView.addImage(newSticker);

                        // Centres with the decoded bitmap's own size: a 1080-wide view and a
                        // 400-wide bitmap give left = 540 - 200 = 340.
                        int left = overlayView.getWidth() / 2 - loadedImage.getWidth() / 2;
                        int top = overlayView.getHeight() / 2 - loadedImage.getHeight() / 2;

                        int[] position = new int[]{left, top};

                        overlayView.placeImage(overlayView.getContext(), true, position);
                        overlayView.invalidate();
                    } else {
                        overlayView.getImages().clear();
                        if (loadedImage != null) {
                            ImageSticker newSticker = new ImageSticker(loadedImage, getResources());
                            newSticker.setBorderColor(Color.WHITE);
                            newSticker.setStrokeWidth(5);
                            newSticker.setBorderShown(true);
                            overlayView.addImage(newSticker);

                            int left = overlayView.getWidth() / 2 - loadedImage.getWidth() / 2;
                            int top = overlayView.getHeight() / 2 - loadedImage.getHeight() / 2;

                            int[] position = new int[]{left, top};

                            overlayView.placeImage(overlayView.getContext(), true, position);
                            overlayView.invalidate();
                        }
                    }
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }
            });
        }
    }


    /**
     * Called from onStop; a task that is already cancelled is left alone.
     */
    private void cancelChromaTask() {

        if (chromaTask != null && !chromaTask.isCancelled())
            chromaTask.cancel(true);
    }

    /**
     * Reads the overlay's video from the app cache directory under the overlay's name, e.g. an
     * overlay named ghost1 uses <cacheDir>/ghost1.mp4, and keys it on the overlay's chroma colour.
     */
    public void generateFromOverlay(OverlayItem item) {
        Log.e("km", "Overlay item :" + item.toString());
        generateChromaFrame(getContext().getCacheDir() + "/" + item
                .getOverlayName() + ".mp4", item.getChromaColor());
    }

    @Override
    public void onError() {

    }

    @Override
    public void onProgress(int progress) {

    }

    @Override
    public void onComplete(String outputPath) {
        // Set before the size check, so the frame counts as ready even when it cannot be shown.
        frameReady = true;
        framePath = outputPath;
        // loadStickerImage derives its decode size from half the view's width and height, so a
        // view that has not been laid out would give a zero target; in that case only a toast
        // appears.
        if (overlayView.getWidth() > 0 && overlayView.getHeight() > 0)
            loadStickerImage(framePath);
        else
            Toast.makeText(getActivity(), "stickerview w=0,h=0", Toast.LENGTH_SHORT).show();
        Log.e("km", "onFFmpegCompleted");
    }

    @Override
    public void onStop() {
        cancelChromaTask();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        try {
            // Removes the whole frames folder with every frame made here; a failure is printed and
            // does not stop the destroy.
            FileUtils.deletePath(Environment.getExternalStoragePublicDirectory(Environment
                    .DIRECTORY_PICTURES) + "/GhostOverVideo/frames/");
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    public interface AdjustmentCallback {

        void startRecording(RectF posRect, RectF viewRect, float rotationDegrees);

        void prepareCamera();

        void switchCamera();

    }
}
