/*
 * Shows the chosen overlay as an animated GIF sticker scaled into the rectangle the user picked
 * during adjustment. setOverlayItem and updateRects must be called before the view is created,
 * because setupSurface reads overlayItem and overlayRect while building the sticker. The fragment
 * also holds a MediaPlayer and a VideoRenderer, pausing and restarting the player with the
 * lifecycle and releasing both when the surface texture or the fragment is destroyed. The playing
 * flag records that playback was started so later pause, resume and stop calls know whether to
 * act.
 */
package com.lorvibex.ghostoverlay.fragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.lorvibex.ghostoverlay.R;
import com.lorvibex.ghostoverlay.overlay.OverlayItem;
import com.lorvibex.ghostoverlay.stickerview.BitmapSticker.Transform;
import com.lorvibex.ghostoverlay.stickerview.GestureHandler.StickerEffect;
import com.lorvibex.ghostoverlay.stickerview.GifSticker;
import com.lorvibex.ghostoverlay.stickerview.StickerViewFreeCollage;
import com.lorvibex.ghostoverlay.video.VideoRenderer;

public class OverlayPlayerFragment extends Fragment implements
        TextureView.SurfaceTextureListener {

    private View rootView;
    private StickerViewFreeCollage playerSurface;
    private MediaPlayer mediaPlayer;
    private VideoRenderer videoRenderer;
    private OverlayItem overlayItem;
    private RectF overlayRect;
    private float rotation;

    private int surfaceWidth;
    private int surfaceHeight;

    private boolean playing;

    public OverlayPlayerFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_overlay_player, null);
        setupSurface();

        return rootView;
    }

    private void setupSurface() {

        playerSurface = rootView.findViewById(R.id.player_surface);
        playerSurface.setRotateMode(false);
        playerSurface.setFreeHandDrawMode(true);

        setupOverlay();
    }

    private void setupOverlay() {

        getResources().getIdentifier("ghost_03_preview", "raw", getContext()
                .getPackageName());

        GifSticker sticker;
        // The first image must be a GifSticker, or the cast throws ClassCastException; a sticker
        // is built only when the surface holds none, so repeated calls never add a second one.
        if (playerSurface.getImages().size() > 0) {
            sticker = (GifSticker) playerSurface.getImages().get(0);
        } else {
            sticker = null;
        }

        if (sticker == null) {

            GifSticker gifSticker = new GifSticker(overlayItem.getPreviewResId(), getResources());
            gifSticker.setBorderColor(Color.WHITE);
            gifSticker.setStrokeWidth(5);
            gifSticker.setBorderShown(true);
            gifSticker.setView(playerSurface);

            playerSurface.addImage(gifSticker);
            playerSurface.placeImageInRect(getActivity(), true, overlayRect);

            Transform transform = new Transform();
            playerSurface.updateStickerBounds(gifSticker, transform);
            // scale the sticker so it fills the rectangle chosen during adjustment
            float scaleX = overlayRect.width() / gifSticker.getWidth();
            float scaleY = overlayRect.height() / gifSticker.getHeight();
            transform.setValues(overlayRect.centerX(), overlayRect.centerY(), scaleX, scaleX, scaleY, 0.0f);

            StickerEffect effect = new StickerEffect();
            playerSurface.updateStickerTransform(gifSticker, transform, effect);
        }

        playerSurface.invalidate();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * viewRect is only logged; posRect and the rotation are kept.
     */
    public void updateRects(RectF posRect, RectF viewRect, float rotationDegrees) {
        overlayRect = posRect;
        rotation = rotationDegrees;

        Log.e("km", "posRect" + posRect.toString());
        Log.e("km", "viewRect" + viewRect.toString());
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        surfaceWidth = width;
        surfaceHeight = height;
        Log.e("km", "player size=" + surfaceWidth + "x" + surfaceHeight);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        surfaceWidth = width;
        surfaceHeight = height;
        Log.e("km", "player size change =" + surfaceWidth + "x" + surfaceHeight);
    }

    /**
     * Listeners are removed first, stop runs only when playback was started, then reset and
     * release free the player and the renderer is released; any exception is swallowed, so this
     * always returns true, which tells the TextureView to release the SurfaceTexture itself.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.setOnPreparedListener(null);
                mediaPlayer.setOnCompletionListener(null);
                if (playing) {
                    mediaPlayer.stop();
                    playing = false;
                }
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            }

            if (videoRenderer != null) {
                videoRenderer.release();
                videoRenderer = null;
            }
            System.gc();
        } catch (Exception e) {
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    /**
     * Resumes the first sticker's animation and queues a redraw through postInvalidate, which may
     * also be called off the UI thread; with no sticker nothing happens.
     */
    public void refreshOverlay() {

        if (playerSurface.getImages().size() > 0) {
            GifSticker sticker = (GifSticker) playerSurface.getImages().get(0);
            sticker.resume();
            playerSurface.postInvalidate();
        }
    }

    @Override
    public void onPause() {
        // Pauses only while actually playing, and playing stays true so onResume can start again.
        if (mediaPlayer != null && playing && mediaPlayer.isPlaying())
            mediaPlayer.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        // Restarts whenever playback had been started, including after a pause in onPause or
        // onStop.
        if (mediaPlayer != null && playing)
            mediaPlayer.start();
        super.onResume();
    }

    @Override
    public void onStop() {
        if (mediaPlayer != null && playing && mediaPlayer.isPlaying())
            mediaPlayer.pause();
        super.onStop();
    }

    /**
     * Player and renderer are released in separate try blocks so a failure with one still lets the
     * other be released.
     */
    @Override
    public void onDestroy() {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.setOnPreparedListener(null);
                mediaPlayer.setOnCompletionListener(null);
                if (playing) {
                    mediaPlayer.stop();
                    playing = false;
                }
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (videoRenderer != null) {
                videoRenderer.release();
                videoRenderer = null;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    /**
     * Must be set before onCreateView, since setupOverlay reads its preview resource id to build
     * the sticker.
     */
    public void setOverlayItem(OverlayItem overlayItem) {
        this.overlayItem = overlayItem;
    }
}
