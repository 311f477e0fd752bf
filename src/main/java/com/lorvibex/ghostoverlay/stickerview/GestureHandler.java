package com.lorvibex.ghostoverlay.stickerview;

import android.view.MotionEvent;

/**
 * Turns touch events into sticker moves for a TouchListener: one finger drags the sticker under
 * it, two fingers scale it by the change in their distance and turn it by the change in their
 * angle, about the point between them.
 */
public class GestureHandler {

    private final TouchListener listener;
    private final StickerEffect current = new StickerEffect();
    private final BitmapSticker.Transform start = new BitmapSticker.Transform();
    private final BitmapSticker.Transform moved = new BitmapSticker.Transform();
    private Object selected;
    // pointer state when the gesture (or its current finger count) began
    private float startX, startY, startSpan, startAngle;

    public GestureHandler(TouchListener listener) {
        this.listener = listener;
    }

    public boolean handleTouchEvent(MotionEvent event) {
        current.read(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                selected = listener.findStickerAt(current);
                listener.selectSticker(selected, current);
                anchor();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // measure on without the lifted finger
                current.read(event, event.getActionIndex());
                anchor();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // the finger count changes: measure from here
                anchor();
                break;
            case MotionEvent.ACTION_MOVE:
                if (selected != null) {
                    float ratio = 1, turn = 0;
                    if (current.pointCount > 1 && startSpan > 0) {
                        ratio = current.span() / startSpan;
                        turn = current.angle() - startAngle;
                    }
                    moved.setWithFlags(start.centerX + current.x - startX, start.centerY + current.y - startY,
                            start.scaleXSet, start.scaleX * ratio, start.scaleYSet, start.scaleY * ratio,
                            start.zoom * ratio, start.rotationSet, start.rotation + turn);
                    listener.updateStickerTransform(selected, moved, current);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                current.down = false;
                selected = null;
                listener.selectSticker(null, current);
                break;
        }
        return true;
    }

    private void anchor() {
        if (selected != null) {
            listener.updateStickerBounds(selected, start);
        }
        startX = current.x;
        startY = current.y;
        startSpan = current.span();
        startAngle = current.angle();
    }

    /**
     * What a sticker surface does for the handler.
     */
    public interface TouchListener {

        /** The sticker under the touch point, or null. */
        Object findStickerAt(StickerEffect touch);

        /** Fills the transform with the sticker's present centre, scale and rotation. */
        void updateStickerBounds(Object sticker, BitmapSticker.Transform transform);

        /** Applies the transform; true when the sticker took it. */
        boolean updateStickerTransform(Object sticker, BitmapSticker.Transform transform, StickerEffect touch);

        /** A touch went down on the sticker (null: on none) or ended. */
        void selectSticker(Object sticker, StickerEffect touch);

        void onStickerAction(Object sticker, StickerEffect touch);
    }

    /**
     * The fingers of one touch event: their positions and pressures, the point between them, and
     * whether they are down.
     */
    public static class StickerEffect {
        private static final int MAX_POINTS = 10;
        private final float[] xs = new float[MAX_POINTS];
        private final float[] ys = new float[MAX_POINTS];
        private final float[] pressures = new float[MAX_POINTS];
        private int pointCount;
        private float x, y;
        private boolean down;

        void read(MotionEvent event) {
            read(event, -1);
        }

        /** Reads the event's pointers, leaving out the one at index skip (-1: none). */
        void read(MotionEvent event, int skip) {
            pointCount = 0;
            x = y = 0;
            for (int i = 0; i < event.getPointerCount() && pointCount < MAX_POINTS; i++) {
                if (i == skip) {
                    continue;
                }
                xs[pointCount] = event.getX(i);
                ys[pointCount] = event.getY(i);
                pressures[pointCount] = event.getPressure(i);
                x += xs[pointCount];
                y += ys[pointCount];
                pointCount++;
            }
            if (pointCount > 0) {
                x /= pointCount;
                y /= pointCount;
            }
            int action = event.getActionMasked();
            down = action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL;
        }

        float span() {
            return pointCount > 1 ? (float) Math.hypot(xs[1] - xs[0], ys[1] - ys[0]) : 0;
        }

        /** Angle of the line from the first finger to the second, in radians. */
        float angle() {
            return pointCount > 1 ? (float) Math.atan2(ys[1] - ys[0], xs[1] - xs[0]) : 0;
        }

        public void set(StickerEffect other) {
            System.arraycopy(other.xs, 0, xs, 0, MAX_POINTS);
            System.arraycopy(other.ys, 0, ys, 0, MAX_POINTS);
            System.arraycopy(other.pressures, 0, pressures, 0, MAX_POINTS);
            pointCount = other.pointCount;
            x = other.x;
            y = other.y;
            down = other.down;
        }

        public float getX() {
            return x;
        }

        public float getY() {
            return y;
        }

        public float[] getXs() {
            return xs;
        }

        public float[] getYs() {
            return ys;
        }

        public float[] getPressures() {
            return pressures;
        }

        public int getPointCount() {
            return pointCount;
        }

        public boolean isDown() {
            return down;
        }
    }
}
