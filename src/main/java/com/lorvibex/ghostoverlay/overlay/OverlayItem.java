/*
 * Value holder for one overlay choice, filled once by the constructor; the class has no setters,
 * and the selected flag keeps its default false.
 */
package com.lorvibex.ghostoverlay.overlay;

public class OverlayItem {
    private String overlayName;
    private int previewResId;
    private int previewFrameId;
    private boolean selected;
    private String chromaColor;

    /**
     * Lists all five fields, including previewFrameId and selected, which have no getters.
     */
    @Override
    public String toString() {
        return "OverlayItem{" +
                "overlayName='" + overlayName + '\'' +
                ", previewResId=" + previewResId +
                ", previewFrameId=" + previewFrameId +
                ", isSelected=" + selected +
                ", chromaColor='" + chromaColor + '\'' +
                '}';
    }

    public OverlayItem(String overlayName, int previewResId, int previewFrameId, String chromaColor) {
        this.overlayName = overlayName;
        this.previewResId = previewResId;
        this.previewFrameId = previewFrameId;
        this.chromaColor = chromaColor;
    }

    public String getOverlayName() {
        return overlayName;
    }

    public int getPreviewResId() {
        return previewResId;
    }

    public String getChromaColor() {
        return chromaColor;
    }
}
