/*
 * Exercises StickerViewFreeCollage's touch handling on a single 100x100 ImageSticker. One finger
 * drags it, two fingers pinch to scale it and turn it only in rotate mode, and touches off the
 * sticker or in free-hand draw mode move nothing. BitmapSticker and the view's crop must also work
 * with no bitmap set. The setup lays the view out at 320x470, turns rotation off and places the
 * sticker at 100,100 to 200,200. touch builds a MotionEvent from x,y pairs and passes it directly
 * to onTouchEvent, and bounds reads the sticker's edges back.
 */
package com.lorvibex.ghostoverlay.stickerview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StickerGestureTest {

    private StickerViewFreeCollage view;
    private ImageSticker sticker;

    @Before
    public void placeStickerAsTheAdjustmentScreenDoes() {
        view = new StickerViewFreeCollage(RuntimeEnvironment.getApplication());
        // Laying out first gives the view its 320x470 size before placeImage uses it.
        view.layout(0, 0, 320, 470);
        view.setRotateMode(false);
        sticker = new ImageSticker(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888),
                RuntimeEnvironment.getApplication().getResources());
        view.addImage(sticker);
        view.placeImage(view.getContext(), true, new int[]{100, 100});
    }

    private RectF bounds() {
        return new RectF(sticker.getLeft(), sticker.getTop(), sticker.getRight(), sticker.getBottom());
    }

    /** One event with a pointer at each (x, y) pair. */
    private void touch(int action, float... xy) {
        // Coordinates come as x,y pairs; an odd trailing value is ignored.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
        }
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same, x and y precision are 1, and every other field is
        // 0. The event bypasses dispatch and goes straight to onTouchEvent.
        view.onTouchEvent(MotionEvent.obtain(now, now, action, n, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private static int pointerAction(int action, int index) {
        // Packs the pointer index into the action's index bits, which ACTION_POINTER_DOWN for
        // pointer 1 requires.
        return action | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
    }

    @Test
    public void oneFingerDragsTheStickerUnderIt() {
        assertEquals(new RectF(100, 100, 200, 200), bounds());
        touch(MotionEvent.ACTION_DOWN, 150, 150);
        touch(MotionEvent.ACTION_MOVE, 170, 180);
        touch(MotionEvent.ACTION_UP, 170, 180);
        // A move of 20 right and 30 down shifts every edge by the same amount.
        assertEquals(new RectF(120, 130, 220, 230), bounds());
    }

    @Test
    public void twoFingersPinchToScaleAndTurnOnlyInRotateMode() {
        touch(MotionEvent.ACTION_DOWN, 130, 150);
        touch(pointerAction(MotionEvent.ACTION_POINTER_DOWN, 1), 130, 150, 170, 150);
        touch(MotionEvent.ACTION_MOVE, 110, 150, 190, 150);
        // The fingers start 40 apart and end 80 apart, doubling the sticker about its centre
        // 150,150. The width of 100 becomes 200, so the edges run from 50 to 250.
        assertEquals(new RectF(50, 50, 250, 250), bounds());
        // turning the fingers a quarter turn leaves the sticker upright while rotation is off
        touch(MotionEvent.ACTION_MOVE, 150, 110, 150, 190);
        // The finger distance stays 80, so only the angle changed, and rotation is still 0.
        assertEquals(0, sticker.getRotation(), 0.001);
        touch(MotionEvent.ACTION_UP, 150, 110);

        view.setRotateMode(true);
        touch(MotionEvent.ACTION_DOWN, 130, 150);
        touch(pointerAction(MotionEvent.ACTION_POINTER_DOWN, 1), 130, 150, 170, 150);
        touch(MotionEvent.ACTION_MOVE, 150, 130, 150, 170);
        // With rotation on, the pair turns from horizontal to vertical, giving π/2. Scale stays at
        // 2 because the new pair is 40 apart at both the start and the end.
        assertEquals(Math.PI / 2, sticker.getRotation(), 0.001);
        assertEquals(2, sticker.getScaleX(), 0.001);
    }

    @Test
    public void aTouchOutsideEveryStickerMovesNone() {
        // 300,400 lies outside the sticker's 100 to 200 square.
        touch(MotionEvent.ACTION_DOWN, 300, 400);
        touch(MotionEvent.ACTION_MOVE, 250, 350);
        touch(MotionEvent.ACTION_UP, 250, 350);
        assertEquals(new RectF(100, 100, 200, 200), bounds());
    }

    @Test
    public void inFreeHandDrawModeTouchesLeaveTheStickerInPlace() {
        view.setFreeHandDrawMode(true);
        touch(MotionEvent.ACTION_DOWN, 150, 150);
        touch(MotionEvent.ACTION_MOVE, 170, 180);
        assertEquals(new RectF(100, 100, 200, 200), bounds());
    }

    @Test
    public void bitmapStickersAndTheViewsCropWorkWithNoBitmapSet() {
        BitmapSticker plain = new BitmapSticker();
        BitmapSticker.Transform centre = new BitmapSticker.Transform();
        // Sets the transform's centre to 160,235, the middle of the 320x470 view.
        centre.setWithFlags(160, 235, true, 1, false, 1, 1, false, 0);
        assertTrue(plain.applyTransform(centre));
        assertEquals(160, plain.getCenterX(), 0);
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
        plain.draw(canvas);
        // A save count back at 1 shows that draw restored every save it made, even with no bitmap.
        assertEquals(1, canvas.getSaveCount());
        // The crop target has the same 320 width as the view.
        assertEquals(320, view.getPoissonDest().getWidth());
    }
}
