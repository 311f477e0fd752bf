/*
 * View holder that finds a list row's preview icon and name label once, when the row is created,
 * so each later bind reuses them instead of searching the row again.
 */
package com.lorvibex.ghostoverlay.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvibex.ghostoverlay.R;

public class OverlayItemHolder extends RecyclerView.ViewHolder {

    public ImageView overlayIcon;
    public TextView overlayLabel;
    public View itemView;

    public OverlayItemHolder(View itemView) {
        super(itemView);

        this.itemView = itemView;
        overlayIcon = itemView.findViewById(R.id.overlayPreIv);
        overlayLabel = itemView.findViewById(R.id.overlayPreTv);
    }
}
