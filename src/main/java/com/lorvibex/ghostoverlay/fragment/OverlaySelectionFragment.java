/*
 * Shows the available ghost overlays as a horizontal list, with a button that moves on to
 * adjustment. Items are built from the parallel arrays in GhostAssets. The adapter reports taps to
 * the host activity, and the button calls the AdjustRequestListener set through setCallback.
 */
package com.lorvibex.ghostoverlay.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.lorvibex.ghostoverlay.R;
import com.lorvibex.ghostoverlay.adapter.OverlayListAdapter;
import com.lorvibex.ghostoverlay.ffmpeg.GhostAssets;
import com.lorvibex.ghostoverlay.overlay.OverlayItem;

import java.util.ArrayList;

public class OverlaySelectionFragment extends Fragment {

    private View rootView;
    private Button adjustButton;
    private RecyclerView overlayRecycler;
    private AdjustRequestListener callback;
    private ArrayList<OverlayItem> overlayItems;

    public OverlaySelectionFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_overlay_selection, null);
        setupViews();
        return rootView;
    }

    private void setupViews() {
        overlayItems = new ArrayList<>();
        // The loop runs over rawIds, so names, previewIds and colors must each have at least that
        // many entries or ArrayIndexOutOfBoundsException is thrown.
        for (int i = 0; i < GhostAssets.rawIds.length; i++) {

            overlayItems.add(new OverlayItem(GhostAssets.names[i],
                    GhostAssets.previewIds[i],
                    R.drawable.preview, GhostAssets.colors[i]));
        }

        adjustButton = rootView.findViewById(R.id.go_to_adjust_btn);
        adjustButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setCallback must have run before the first tap, since callback is used without a
                // null check.
                callback.onAdjustRequested();
            }
        });

        overlayRecycler = rootView.findViewById(R.id.overlayRecyclerView);
        overlayRecycler.setHasFixedSize(true);

        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.HORIZONTAL);

        // With no items no adapter is attached, but the layout manager is still set below, so the
        // list simply stays empty.
        if ((overlayItems.size() > 0) && (overlayRecycler != null)) {
            // The object from getActivity() must implement OnOverlaySelectedListener, otherwise this cast
            // throws ClassCastException.
            overlayRecycler.setAdapter(new OverlayListAdapter(overlayItems,
                    (OverlayListAdapter.OnOverlaySelectedListener) getActivity()));
        }
        overlayRecycler.setLayoutManager(llm);
    }

    public interface AdjustRequestListener {

        void onAdjustRequested();
    }

    public void setCallback(AdjustRequestListener callback) {
        this.callback = callback;
    }
}
