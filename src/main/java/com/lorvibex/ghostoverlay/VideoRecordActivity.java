/*
 * Records camera video while an overlay is placed and played over the preview, then opens
 * PreviewActivity with the recording and the overlay settings. A fixed camera fragment sits beside
 * a container whose fragment changes: selection, then adjustment once an overlay is chosen, then
 * the overlay player once recording starts. startRecording stores the region, angle and view
 * rectangle. The camera callbacks then show progress, and onFileSaved passes those stored values
 * to PreviewActivity after a 500 ms delay. onDestroy cancels that delayed launch if the activity
 * goes first.
 */
package com.lorvibex.ghostoverlay;

import android.content.Intent;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dexati.adclient.AdClient;
import com.github.lzyzsd.circleprogress.ArcProgress;
import com.lorvibex.ghostoverlay.adapter.OverlayListAdapter;
import com.lorvibex.ghostoverlay.fragment.OverlayAdjustmentFragment;
import com.lorvibex.ghostoverlay.fragment.OverlayPlayerFragment;
import com.lorvibex.ghostoverlay.fragment.OverlaySelectionFragment;
import com.lorvibex.ghostoverlay.mediarecorder.CameraPreviewFragment;
import com.lorvibex.ghostoverlay.mediarecorder.VideoCameraFragment;
import com.lorvibex.ghostoverlay.overlay.OverlayItem;

import java.io.File;

public class VideoRecordActivity extends AppCompatActivity implements OverlayListAdapter.OnOverlaySelectedListener,OverlayAdjustmentFragment.AdjustmentCallback, OverlaySelectionFragment.AdjustRequestListener, CameraPreviewFragment.RecordingListener {
    /**
     * Made visible on start and hidden once the adjustment fragment takes the container.
     */
    private View transparentView;
    private FragmentManager fragmentManager;
    private VideoCameraFragment cameraFragment;

    private OverlayItem selectedOverlay;
    private OverlayAdjustmentFragment overlayFragment;
    private FrameLayout fragmentContainer;
    private float angle;
    private RectF region;
    private ArcProgress progressView;
    private TextView recordingText;
    /**
     * Created on the main thread, so the delayed preview launch runs there. onDestroy clears its
     * queue.
     */
    private Handler handler = new Handler();
    private OverlayPlayerFragment overlayPlayerFragment;
    /**
     * View rectangle from startRecording, passed to both the player fragment and PreviewActivity.
     */
    private RectF viewRect;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.activity_video_record);


        transparentView = findViewById(R.id.transparent_view);
        if(!transparentView.isShown()){
            transparentView.setVisibility(View.VISIBLE);

        }

        setupFragments();


        if (AdClient.shouldShowAd(getApplication())) AdClient.showAd();

    }

    @Override
    public void onBackPressed() {
        if (AdClient.shouldShowAd(getApplication())) AdClient.showAd();
        super.onBackPressed();
    }

    private void setupFragments() {
        fragmentManager = getSupportFragmentManager();


        // The camera fragment comes from the layout, not from a transaction, so it exists as soon
        // as setContentView returns.
        cameraFragment = (VideoCameraFragment) fragmentManager.findFragmentById(R.id.preview_fragment);
        cameraFragment.setRecordingListener(this);

        fragmentContainer = findViewById(R.id.fragment_container);

        progressView = findViewById(R.id.arcprogress);
        // The progress arc stays hidden until the first recording callback.
        progressView.setVisibility(View.GONE);

        recordingText = findViewById(R.id.txtRecording);

        // start OverlaySelectionFragment
        FragmentTransaction t = fragmentManager.beginTransaction();
        t.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
        OverlaySelectionFragment overlaySelectionFragment = new OverlaySelectionFragment();
        overlaySelectionFragment.setCallback(this);
        t.add(R.id.fragment_container, overlaySelectionFragment);
        t.commit();
    }

    public void showRecordingProgress() {
        // Posted to the UI thread, so it can be called from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressView.setVisibility(View.VISIBLE);
                recordingText.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void switchCamera() {
        cameraFragment.switchCamera();
    }


    @Override
    public void onAdjustRequested() {
        // Without a selected overlay, the container keeps its current fragment and only a toast is
        // shown.
        if (selectedOverlay != null) {
            transparentView.setVisibility(View.INVISIBLE);
            FragmentTransaction t = fragmentManager.beginTransaction();
            t.setCustomAnimations(R.anim.slide_out, R.anim.slide_out);
            overlayFragment = new OverlayAdjustmentFragment();
            overlayFragment.setCallback(VideoRecordActivity.this);
            t.replace(R.id.fragment_container, overlayFragment);
            t.commit();
        } else
            Toast.makeText(this,"Please select an Overlay",Toast.LENGTH_SHORT).show();
    }




    @Override
    public void onRecordingStarted() {

        showRecordingProgress();

        // Relies on startRecording having already created overlayPlayerFragment.
        overlayPlayerFragment.refreshOverlay();
    }

    @Override
    public void onProgress(int progress) {
        // Maps seconds onto a 15-second arc: 6 seconds gives (6 / 15) * 100 = 40. Values over 15
        // give more than 100.
        progressView.setProgress((int) ((progress / 15.0f) * 100));
        progressView.setBottomText(progress + " secs");
    }

    @Override
    public void onFileSaved(final String path) {


        // The launch waits 500 ms, and finish() means Back does not return to this recorder.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                Intent intent = new Intent(getBaseContext(), PreviewActivity.class);
                intent.setData(Uri.fromFile(new File(path)));
                // Expects the overlay video in the cache directory, named after the overlay with
                // ".mp4" added.
                intent.putExtra("overlay_path",getCacheDir() + "/" + selectedOverlay.getOverlayName()+".mp4");
                intent.putExtra("angle", angle);
                // The position extra is left out when no region was given, so PreviewActivity must
                // handle its absence.
                if (region != null) {
                    intent.putExtra("position", region);
                }

                intent.putExtra("viewRect",viewRect);
                intent.putExtra("preview_res_id", selectedOverlay.getPreviewResId());
                intent.putExtra("camera_id", cameraFragment.getCameraId());
                intent.putExtra("chroma_color", selectedOverlay.getChromaColor());

                startActivity(intent);
                finish();
            }
        }, 500);

    }



    @Override
    public void onItemSelected(OverlayItem item) {

        this.selectedOverlay = item;
        // Selecting an overlay goes straight to the adjustment screen.
        onAdjustRequested();
    }


    @Override
    public void prepareCamera() {
        // selectedOverlay is set only in onItemSelected, which immediately creates
        // overlayFragment, so this check also keeps overlayFragment from being null here.
        if (selectedOverlay != null) {
            overlayFragment.generateFromOverlay(selectedOverlay);
        } else {
            Toast.makeText(this, "Please select an Overlay", Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    public void startRecording(RectF position, RectF viewRect, float angle) {

        this.region = position;
        this.angle = angle;
        this.viewRect = viewRect;
        // The camera starts before the player fragment is created; see the note in
        // onRecordingStarted.
        cameraFragment.startRecording();
        overlayPlayerFragment = new OverlayPlayerFragment();
        overlayPlayerFragment.updateRects(position,this.viewRect,angle);
        overlayPlayerFragment.setOverlayItem(selectedOverlay);
        fragmentManager.beginTransaction().replace(R.id.fragment_container, overlayPlayerFragment).commit();
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);

    }

    @Override
    protected void onDestroy() {
        // Drops the pending preview launch so it cannot run against a destroyed activity.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
