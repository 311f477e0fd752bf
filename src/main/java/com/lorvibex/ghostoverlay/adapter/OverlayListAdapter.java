/*
 * Feeds the list of overlay choices into a RecyclerView and tracks one selection that is shared
 * through the ObjectHolder singleton. Each row shows the overlay's preview and name, and the row
 * whose item is the one stored in ObjectHolder gets a green background. Tapping a row's icon
 * stores that item in ObjectHolder and passes it to the listener. It then redraws every row so the
 * highlight moves.
 */
package com.lorvibex.ghostoverlay.adapter;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorvibex.ghostoverlay.R;
import com.lorvibex.ghostoverlay.ffmpeg.ObjectHolder;
import com.lorvibex.ghostoverlay.overlay.OverlayItem;

import java.util.List;

public class OverlayListAdapter extends RecyclerView.Adapter {

    private final List<OverlayItem> overlays;
    private final OnOverlaySelectedListener listener;
    /**
     * Only the most recently created holder is kept; each createHolder call replaces it, just as
     * it replaces inflatedView.
     */
    OverlayItemHolder lastHolder;
    private View inflatedView;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((OverlayItemHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public OverlayListAdapter(final List<OverlayItem> overlays, final OnOverlaySelectedListener listener) {
        this.overlays = overlays;
        this.listener = listener;
    }

    public OverlayItemHolder createHolder(ViewGroup parent, int viewType) {
        inflatedView = LayoutInflater.from(parent.getContext()).inflate(R.layout.overlay_list_item, parent, false);
        lastHolder = new OverlayItemHolder(inflatedView);
        return lastHolder;
    }

    public void bindHolder(OverlayItemHolder holder, final int position) {
        // Selection is compared by reference, so an equal but distinct OverlayItem object is not
        // highlighted.
        if (overlays.get(position) == ObjectHolder.getInstance().getValue()) {
            holder.overlayIcon.setBackgroundColor(Color.parseColor("#00E676"));
        } else {
            holder.overlayIcon.setBackgroundColor(Color.parseColor("#00000000"));
        }
        holder.overlayIcon.setImageResource(overlays.get(position).getPreviewResId());
        holder.overlayLabel.setText(overlays.get(position).getOverlayName());
        // The click handler keeps the position given at bind time; the full redraw after each tap
        // rebinds every row, which refreshes those positions.
        holder.overlayIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ObjectHolder.getInstance().setValue(overlays.get(position));
                listener.onItemSelected(overlays.get(position));
                // redraw the list so the selection highlight moves
                OverlayListAdapter.this.notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        return overlays.size();
    }

    public interface OnOverlaySelectedListener {

        void onItemSelected(OverlayItem selectedItem);
    }
}
