/*
 * Stores a bitmap's on-screen placement as a center, a scale for each axis, a rotation in radians
 * and the axis-aligned edges derived from them, and draws the bitmap there. applyTransform reads a
 * Transform, picks the scale for each axis and passes it to setTransform. setTransform refuses a
 * box whose left edge passes screenWidth - 100 or whose right edge falls under 100, and likewise
 * vertically; otherwise it updates all placement fields together. draw and contains read only
 * those stored edges, so they reflect the last accepted transform.
 */
package com.lorvibex.ghostoverlay.stickerview;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

public class BitmapSticker {

  private Paint paint;
  private Bitmap bitmap;

  private int width;
  private int height;

  private float centerX;
  private float centerY;
  private float scaleX;
  private float scaleY;
  private float rotation;
  private float left;
  private float top;
  private float right;
  private float bottom;

  private boolean clipEnabled;
  private RectF clipRegion;

  /**
   * Holds requested placement values. A zero scale or zoom is stored as 1, and the getters fall
   * back to scale 1 or rotation 0 when the matching flag is false.
   */
  public static class Transform {
    public float centerX, centerY, scaleX, scaleY, zoom, rotation;

    public boolean scaleXSet, scaleYSet, rotationSet;

    public void setWithFlags(float centerX, float centerY, boolean scaleXSet, float scaleX, boolean scaleYSet,
        float scaleY, float zoom, boolean rotationSet, float rotation) {
      this.centerX = centerX;
      this.centerY = centerY;
      this.scaleXSet = scaleXSet;
      this.scaleX = (scaleX == 0) ? 1 : scaleX;
      this.scaleYSet = scaleYSet;
      this.scaleY = (scaleY == 0) ? 1 : scaleY;
      this.zoom = zoom != 0 ? zoom : 1;
      this.rotationSet = rotationSet;
      this.rotation = rotation;
    }

    /**
     * Leaves the three flags as they were, so values set here reach the getters only after
     * setWithFlags has set those flags to true.
     */
    public void setValues(float centerX, float centerY, float scaleX, float scaleY, float zoom, float rotation) {
      this.centerX = centerX;
      this.centerY = centerY;
      this.scaleX = (scaleX == 0) ? 1 : scaleX;
      this.scaleY = (scaleY == 0) ? 1 : scaleY;
      this.zoom = zoom != 0 ? zoom : 1;
      this.rotation = rotation;
    }

    public float getCenterX() {
      return centerX;
    }

    public float getCenterY() {
      return centerY;
    }

    public float getScaleX() {
      return !scaleXSet ? 1 : scaleX;
    }

    public float getScaleY() {
      return !scaleYSet ? 1 : scaleY;
    }

    public float getZoom() {
      return !scaleYSet ? 1 : zoom;
    }

    public float getRotation() {
      return !rotationSet ? 0 : rotation;
    }
  }

  private int scaleFlags;

  /**
   * With scaleFlags at its default 0, the 2 bit is clear and both axes take getScaleX, which keeps
   * the aspect ratio. With that bit set, x takes getScaleY and y takes getZoom.
   */
  public boolean applyTransform(Transform transform) {
    return setTransform(transform.getCenterX(), transform.getCenterY(),
        ((scaleFlags & 2) != 0) ? transform.getScaleY() : transform.getScaleX(),
        ((scaleFlags & 2) != 0) ? transform.getZoom() : transform.getScaleX(), transform.getRotation());
  }

  private boolean setTransform(float centerX, float centerY, float scaleX, float scaleY, float rotation) {
    // Half sizes use integer division before scaling, so a width of 101 at scale 2 gives 50 * 2 =
    // 100.
    final float halfWidth = (width / 2) * scaleX;
    final float halfHeight = (height / 2) * scaleY;

    float left = centerX - halfWidth;
    float top = centerY - halfHeight;
    float right = centerX + halfWidth;
    float bottom = centerY + halfHeight;
    // this should compare relative to actual screen bounds!
    if (left > screenWidth - 100) {
      return false;
    } else if (right < 100) {
      return false;
    } else if (top > screenHeight - 100) {
      return false;
    } else if (bottom < 100) {
      return false;
    }

    // Fields are written only after every check passes, so a rejected transform leaves the
    // previous placement intact.
    this.centerX = centerX;
    this.centerY = centerY;
    this.scaleX = scaleX;
    this.scaleY = scaleY;
    this.rotation = rotation;
    this.left = left;
    this.top = top;
    this.right = right;
    this.bottom = bottom;

    return true;
  }

  /**
   * With clipping on, the hit test uses the clip region with coordinates cut to int and ignores
   * the sticker's own edges. Otherwise it tests the unrotated stored edges.
   */
  public boolean contains(final float x, final float y) {
    if (clipEnabled) {
      return clipRegion.contains((int) x, (int) y);
    }
    return x >= this.left && x <= this.right && y >= this.top && y <= this.bottom;
  }

  public void draw(final Canvas canvas) {
    canvas.save();
    float centerX, centerY;

    centerX = (right + left) / 2;
    centerY = (bottom + top) / 2;

    // This restore pairs with the save above, so an absent bitmap leaves the canvas state as it
    // was.
    if (bitmap == null) {
      canvas.restore();
      return;
    }
    final Rect bounds = new Rect((int) left, (int) top, (int) right, (int) bottom);
    // The clip is applied before the rotation, so it stays in unrotated screen coordinates.
    if (clipEnabled == true) {
      canvas.clipRect(clipRegion);
    }
    // Rotation is stored in radians. Converting it to degrees and pivoting on the box center turns
    // the sticker in place.
    canvas.translate(centerX, centerY);
    canvas.rotate((rotation * 180 / (float) Math.PI));
    canvas.translate(-centerX, -centerY);

    // The border is a filled white rectangle, borderWidth pixels larger on each side. It is drawn
    // first, so the bitmap covers it except for a surrounding frame.
    if (isBorderShown()) {
      final Paint borderPaint = new Paint();
      borderPaint.setColor(Color.WHITE);

      canvas.drawRect(new Rect(
              (int) left - borderWidth,
              (int) top - borderWidth,
              (int) right + borderWidth,
              (int) bottom + borderWidth),
          borderPaint);
    }

    canvas.drawBitmap(bitmap, null, bounds, paint);

    canvas.restore();

  }

  public boolean isBorderShown() {
    return borderShown;
  }

  private boolean borderShown;
  public int borderWidth;
  /**
   * Taken from the system display metrics once, when the object is created.
   */
  private int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
  private int screenHeight = Resources.getSystem().getDisplayMetrics().heightPixels;

  public float getCenterX() {
    return centerX;
  }

  public float getCenterY() {
    return centerY;
  }

  public float getScaleX() {
    return scaleX;
  }

  public float getScaleY() {
    return scaleY;
  }

  public float getRotation() {
    return rotation;
  }


}
