/*
 * Previews a freshly recorded video and lets the user either hand it off for ghost compositing or
 * delete it. onCreate reads the recording path, overlay path, overlay rectangle, its reference
 * view rectangle, rotation, camera id and chroma color from the launching intent, and builds the
 * VideoCreationService intent without sending it. Once the TextureView's surface is available, a
 * looping MediaPlayer plays the recording, mirrored for camera id 1, and after preparation a GIF
 * sticker is placed over the video at the overlay's position, scaled to the view. Saving starts
 * the service and closes the screen; lifecycle callbacks pause, resume and release the shared
 * player, guarded by playerReady.
 */
package com.lorvibex.ghostoverlay;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dexati.adclient.AdManager;
import com.lorvibex.ghostoverlay.ffmpeg.FileUtils;
import com.lorvibex.ghostoverlay.ffmpeg.GhostAssets;
import com.lorvibex.ghostoverlay.ffmpeg.MediaUtils;
import com.lorvibex.ghostoverlay.service.VideoCreationService;
import com.lorvibex.ghostoverlay.stickerview.BitmapSticker;
import com.lorvibex.ghostoverlay.stickerview.GestureHandler;
import com.lorvibex.ghostoverlay.stickerview.GifSticker;
import com.lorvibex.ghostoverlay.stickerview.StickerViewFreeCollage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class PreviewActivity extends AppCompatActivity {


    private TextureView textureView;
    private String videoPath;
    /**
     * Rectangle of the ghost overlay in the coordinate space of viewRect; it goes to the service
     * unchanged and is rescaled only for the on-screen preview.
     */
    private RectF positionRect;
    /**
     * Size of the view in which positionRect was measured; it is sent to the service under the
     * src_size key.
     */
    private RectF viewRect;
    /**
     * Built in onCreate only when the recording exists; saveVideo starts the service with it.
     */
    private Intent serviceIntent;
    /**
     * True only between onPrepared and the player's teardown; it guards stop, start and pause,
     * which MediaPlayer rejects while it is still preparing.
     */
    private boolean playerReady;
    private MediaPlayer mediaPlayer;
    private String overlayPath;
    private String chromaColor;
    /**
     * Last size reported by the surface listener; onPrepared uses it as the center for the
     * front-camera mirror.
     */
    private int surfaceWidth, surfaceHeight;
    /**
     * Drawable shown as the preview sticker; falls back to R.drawable.preview when the intent has
     * no preview_res_id.
     */
    private int previewResId;
    /**
     * Defaults to 1 when absent; the value 1 turns on horizontal mirroring of the preview, and the
     * value is also passed to the service.
     */
    private int cameraId;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);

        final Intent intent = getIntent();
        // The launching intent must carry a data Uri; without one, getData() returns null and this
        // line throws.
        videoPath = intent.getData().getPath();
        positionRect = intent.getParcelableExtra("position");
        viewRect = intent.getParcelableExtra("viewRect");
        float angle = intent.getFloatExtra("angle", 0);
        overlayPath = intent.getStringExtra("overlay_path");
        previewResId = intent.getIntExtra("preview_res_id",R.drawable.preview);
        cameraId = intent.getIntExtra("camera_id",1);
        chromaColor = intent.getStringExtra("chroma_color");

        // A missing chroma_color falls back to the first entry of GhostAssets.colors, so the
        // service intent always carries a color.
        if (chromaColor == null) {
            chromaColor = GhostAssets.colors[0];
        }

        if (!TextUtils.isEmpty(videoPath) && new File(videoPath).exists()) {
            // The overlay_path extra must be present here, because new File(null) throws
            // NullPointerException.
            File overlayFile = new File(overlayPath);
            // The recording's dimensions and whether the overlay clip has an audio track are
            // measured now, so the service intent carries them ready-made.
            Point videoSize = MediaUtils.getVideoSize(videoPath);
            boolean overlayHasAudio = MediaUtils.hasAudioTrack(overlayFile.getAbsolutePath());
            serviceIntent = buildServiceIntent(
                    videoPath, overlayFile.getAbsolutePath(), positionRect, viewRect,
                    angle, videoSize, overlayHasAudio, chromaColor);
        } else {
            // finish does not stop this method; the controls below are still set up while the
            // activity closes.
            finish();
        }

        setupControls();

        //Comment this line to disable Ads
        if (AdManager.isAdAvailable(getApplication())) {
            AdManager.showAd();
        }

    }

    @Override
    public void onBackPressed() {
        // Runs the same ad check as at startup when leaving, then super.onBackPressed closes the
        // screen.
        if (AdManager.isAdAvailable(getApplication())) {
            AdManager.showAd();
        }
        super.onBackPressed();
    }



    private void setupControls() {

        FloatingActionButton saveBtn = findViewById(R.id.save_video_btn);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveVideo();
            }
        });

        FloatingActionButton delBtn = findViewById(R.id.del_video_btn);
        delBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteVideo();
            }
        });

        // Playback cannot begin until this view's SurfaceTexture exists, so the player is created
        // only from the listener below.
        textureView = findViewById(R.id.userVideoView);


        // Start playback once the surface is available and release the player when it goes away
        TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                Log.e("km", "onSurfaceTextureAvailable");
                // The size is stored before playback starts so that onPrepared can mirror around
                // the surface's center.
                surfaceWidth = width;
                surfaceHeight = height;
                if(textureView.isAvailable()) {
                    startPlaying(textureView.getSurfaceTexture(), surfaceWidth, surfaceHeight);
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
                // Only the stored size changes; the running player and the sticker are left as
                // they are.
                surfaceWidth = width;
                surfaceHeight = height;
                Log.e("km", "onSurfaceTextureSizeChanged");
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                Log.e("km", "onSurfaceTextureDestroyed");
                try {
                    if (mediaPlayer != null) {
                        mediaPlayer.setOnPreparedListener(null);
                        mediaPlayer.setOnCompletionListener(null);
                        // stop is valid only once the player has been prepared, so it is skipped
                        // while prepareAsync is still pending.
                        if (playerReady) {
                            mediaPlayer.stop();
                            playerReady = false;
                        }
                        // The listeners were cleared above, so a late onPrepared cannot start the
                        // player or add a sticker after release; the field is then set to null so
                        // that onPause, onResume and onDestroy skip it.
                        mediaPlayer.reset();
                        mediaPlayer.release();
                        mediaPlayer = null;
                    }
                    System.gc();
                } catch (Exception e) {}

                // Returning true lets the TextureView release the SurfaceTexture itself once this
                // callback returns.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

            }
        };

        textureView.setSurfaceTextureListener(surfaceTextureListener);

    }

    private void addStickerOverlay() {
        // create the sticker view and add it above the video
        StickerViewFreeCollage stickerViewFreeCollage = new StickerViewFreeCollage(this);
        stickerViewFreeCollage.setRotateMode(false);
        stickerViewFreeCollage.setFreeHandDrawMode(true);
        stickerViewFreeCollage.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));

        RelativeLayout rootView = findViewById(R.id.parent_container);
        // Index 1 inserts the view right after the container's first child, so it draws on top of
        // that child and beneath any later ones.
        rootView.addView(stickerViewFreeCollage, 1);
        RectF textureRect = new RectF(0,0,textureView.getWidth(),textureView.getHeight());
        // textureRect uses the view's laid-out size at the moment the player became prepared; the
        // overlay's rectangle is mapped from viewRect into it.
        RectF previewRect = computePreviewRect(positionRect, viewRect, textureRect);
        getResources().getIdentifier("ghost_03_preview", "raw", getPackageName());

        GifSticker sticker = null;
        if (stickerViewFreeCollage.getImages().size() > 0 ) {
            sticker = (GifSticker)stickerViewFreeCollage.getImages().get(0);
        }

        if (sticker == null) {
            // The GIF is flipped and given a white border with stroke width 5; placeImageInRect
            // and updateStickerBounds fill in the transform before it is overwritten below.
            sticker = new GifSticker(previewResId, getResources());
            sticker.setBorderColor(0xffffffff);
            sticker.setStrokeWidth(5);
            sticker.setFlipped(true);
            sticker.setView(stickerViewFreeCollage);
            stickerViewFreeCollage.addImage(sticker);
            stickerViewFreeCollage.placeImageInRect(getBaseContext(), true, previewRect);
            BitmapSticker.Transform transform = new BitmapSticker.Transform();
            stickerViewFreeCollage.updateStickerBounds(sticker, transform);
            // Scale factors are previewRect's size divided by the sticker's own size; for example,
            // a 300 by 400 preview area over a 150 by 200 sticker gives 2 for both. The center of
            // previewRect becomes the translation.
            float scaleW = previewRect.width() / sticker.getWidth();
            float scaleH = previewRect.height() / sticker.getHeight();
            float translateX = previewRect.centerX();
            float translateY = previewRect.centerY();
            transform.setValues(translateX, translateY, scaleW, scaleW, scaleH, 0.0f);
            stickerViewFreeCollage.updateStickerTransform(sticker, transform, new GestureHandler.StickerEffect());
        }
        // resume runs for both a new and an existing sticker, and invalidate redraws the view with
        // it.
        sticker.resume();
        stickerViewFreeCollage.invalidate();

    }

    private Intent buildServiceIntent(String videoPath, String overlayPath,
                                      RectF position, RectF viewRect, float angle, Point videoSize,
                                      boolean overlayHasAudio, String chromaColor) {
        // positionRect keeps viewRect's coordinates here; viewRect is sent as src_size, and the
        // camera id comes from the field rather than a parameter.
        Intent service = new Intent(this, VideoCreationService.class);
        service.putExtra("user_video", videoPath);
        service.putExtra("overlay_video", overlayPath);
        service.putExtra("overlay_position", position);
        service.putExtra("src_size", viewRect);
        service.putExtra("overlay_rotation", angle);
        service.putExtra("user_video_size", videoSize);
        service.putExtra("overlayHasAudio", overlayHasAudio);
        service.putExtra("camera_id", cameraId);
        service.putExtra("chroma_color", chromaColor);
        return service;
    }

    private RectF computePreviewRect(RectF posRect,RectF viewRect, RectF dstRect ) {
        Log.e("km", "posRect" + posRect.toString());
        Log.e("km", "viewRect" + viewRect.toString());
        Log.e("km", "dstRect" + dstRect.toString());
        Matrix matrix = new Matrix();
        // CENTER scales viewRect uniformly by the smaller of the two ratios and centers it in
        // dstRect. For example, a 1000 by 1000 viewRect mapped into a 500 by 1000 dstRect is
        // scaled by 0.5 and shifted down by 250, so a posRect of 0,0,1000,1000 becomes
        // 0,250,500,750.
        matrix.setRectToRect(viewRect, dstRect, Matrix.ScaleToFit.CENTER);
        RectF result = new RectF(posRect);
        matrix.mapRect(result);
        Log.e("km", "preview" + result.toString());
        return result;
    }

    private void startPlaying(SurfaceTexture surface, int width, int height) {

        Log.e("km", "inside startPlaying");
        // Create the player for the recorded video
        mediaPlayer = new MediaPlayer();
        try {

            playerReady = false;
            // The player no longer needs the descriptor once setDataSource returns, so the stream
            // is closed straight away.
            FileInputStream inputStream = new FileInputStream(videoPath);
            mediaPlayer.setDataSource(inputStream.getFD());
            inputStream.close();
            Surface videoSurface = new Surface(surface);
            mediaPlayer.setSurface(videoSurface);

            // Prepare the playback
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {

                    Log.e("km", "onPrepared");

                    if (cameraId == 1) { //Front Cam capture
                        Matrix matrix = new Matrix();
                        // Mirrors horizontally around the surface center; with a width of 1080 the
                        // pivot is 540, so x becomes 1080 minus x. The integer halving drops any
                        // odd pixel.
                        matrix.setScale(-1, 1, surfaceWidth / 2, surfaceHeight / 2);
                        textureView.setTransform(matrix);
                    }

                    mediaPlayer.setLooping(true);
                    // Start the playback
                    mediaPlayer.start();
                    playerReady = true;
                    // The sticker is added only after preparation, when the TextureView has its
                    // laid-out size for computePreviewRect.
                    addStickerOverlay();

                }
            });

            // prepareAsync returns at once; onPrepared runs later on the main thread, where this
            // player was created.
            mediaPlayer.prepareAsync();

            // When playback completes, run a garbage collection
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    if (mediaPlayer != null) {
                        try {
                            System.gc();
                        } catch (Exception ex) {
                        }
                    }
                }
            });
        } catch (IOException ex) {
            // Player could not be open
            throw new RuntimeException("Could not open input video!" + ":" + videoPath);
        } catch (IllegalArgumentException e) {
            // A rejected data source means no playback: the player is reset and released, and the
            // screen stays without video.
            e.printStackTrace();
            if (mediaPlayer != null) {
                try {
                    mediaPlayer.reset();
                    mediaPlayer.release();
                    System.gc();
                } catch (Exception e1) {
                    // Failed to release mediaPlayer
                }
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    private void saveVideo() {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(R.string.process_text);

        alertDialogBuilder.setPositiveButton(R.string.save_video,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // serviceIntent was built in onCreate from the intent extras; the activity
                        // finishes right afterward and leaves the work to the service.
                        startService(serviceIntent);
                        dialog.dismiss();
                        finish();
                    }
                });
        alertDialogBuilder.show();
    }

    private void deleteVideo() {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setMessage(R.string.delete_confirm_msg);

        alertDialogBuilder.setPositiveButton(R.string.delete_video,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // deleted stays false if deleteFile throws, so the finally block shows the
                        // failure toast both for a false result and for an exception.
                        boolean deleted = false;
                        try {
                            deleted = FileUtils.deleteFile(videoPath);
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            if (!deleted) {
                                Toast.makeText(PreviewActivity.this, "Recorded video could not be deleted", Toast.LENGTH_SHORT).show();
                            }
                        }
                        // Only a successful delete closes the preview; on failure the user stays
                        // here and can still save.
                        if (deleted) {
                            Toast.makeText(PreviewActivity.this, "Recorded video deleted", Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    }
                });

        alertDialogBuilder.show();
    }

    @Override
    protected void onPause() {
        if (mediaPlayer != null) {
            // pause is valid only after preparation, so both playerReady and isPlaying must hold.
            if (playerReady) {
                if (mediaPlayer.isPlaying()) mediaPlayer.pause();
            }
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        if (mediaPlayer != null) {
            if (playerReady) {
                // Restarts playback after onPause or onStop; before onPrepared has run, nothing
                // happens here and onPrepared starts playback instead.
                mediaPlayer.start();
            }
        }
        super.onResume();
    }

    @Override
    protected void onStop() {
        if (mediaPlayer != null) {
            if (playerReady) {
                if (mediaPlayer.isPlaying()) mediaPlayer.pause();
            }
        }
        super.onStop();
    }


    @Override
    protected void onDestroy() {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.setOnPreparedListener(null);
                mediaPlayer.setOnCompletionListener(null);
                // Same teardown as onSurfaceTextureDestroyed, in case the activity is destroyed
                // while the player still exists.
                if (playerReady) {
                    mediaPlayer.stop();
                    playerReady = false;
                }
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }
}
