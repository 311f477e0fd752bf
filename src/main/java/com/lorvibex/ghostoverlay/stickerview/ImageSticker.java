/*
 * Shows a bitmap as a sticker with a center, a scale for each axis, a rotation in radians and
 * stored axis-aligned edges. placeAt and fitToRect refresh the screen size from the given
 * Resources and choose a center: random on the first placement, otherwise the previous one pulled
 * back toward the screen. They pass it to setTransform or setBounds, which reject boxes in or past
 * the 100-pixel margin and otherwise update all placement fields at once. The first placement
 * through placeAt discards the chosen size and puts the unscaled bitmap at the given top-left.
 * draw and contains then work from the stored edges.
 */
package com.lorvibex.ghostoverlay.stickerview;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.DisplayMetrics;

/**
 * An image-backed sticker that can be interacted with.
 */
public class ImageSticker {

  private Bitmap bitmap;

  /**
   * Draws the bitmap. draw sets its alpha each time, so a new alpha takes effect on the next draw.
   */
  private Paint paint;

  // Top-left corner used for the first placement.
  int[] position;

  // True until the sticker has been placed for the first time.
  private boolean firstFrame;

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

  /**
   * The value 1 leaves the 2 bit clear, so applyTransform uses the transform's x scale for both
   * axes.
   */
  private int scaleFlags = 1;

  // screen dimensions
  private int screenWidth;
  private int screenHeight;

  private boolean borderShown;

  // filter / border attributes
  private int strokeWidth = 12;
  private int alpha = 255;
  private int borderColor = Color.WHITE;
  /**
   * Only style 0 draws a rectangle in draw.
   */
  private int borderStyle = 0;

  private boolean flipped;

  /**
   * Width and height are not set here. placeAt or fitToRect fills them, and setTransform sizes the
   * box from them.
   */
  public ImageSticker(Bitmap bitmap, final Resources resources) {
    this.bitmap = bitmap;
    this.firstFrame = true;
    scaleX = scaleY = 1.f;
    strokeWidth = 12;
    alpha = 255;
    this.borderColor = Color.WHITE;
    paint = new Paint();
    updateScreenSize(resources);
  }

  /**
   * Orientation decides which display side counts as the width, so the margin checks use the
   * screen as it is currently turned.
   */
  private void updateScreenSize(final Resources resources) {
    final DisplayMetrics displayMetrics = resources.getDisplayMetrics();
    screenWidth =
        resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ?
            Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels) :
            Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
    screenHeight =
        resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ?
            Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels) :
            Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels);
  }

  /**
   * Reads the bitmap size on each call. position needs at least two entries on the first
   * placement, because setTransform reads them then.
   */
  public void placeAt(final Resources resources, final int[] position) {
    updateScreenSize(resources);
    this.position = position;
    this.width = bitmap.getWidth();
    this.height = bitmap.getHeight();
    float centerX;
    float centerY;
    float scaleX;
    float scaleY;
    if (firstFrame) {
      // random position and size on the screen
      centerX = 100 + (float) (Math.random() * (screenWidth - 200));
      centerY = 100 + (float) (Math.random() * (screenHeight - 200));
      // For example, a 1080 x 1920 screen and a 960-pixel bitmap with random 0.25 give 2 * 0.25 *
      // 0.3 + 0.2 = 0.35.
      scaleX = scaleY = (float) ((float) Math.max(screenWidth, screenHeight) /
          Math.max(width, height) * Math.random() * 0.3 + 0.2);
    } else {
      centerX = this.centerX;
      centerY = this.centerY;
      scaleX = this.scaleX;
      scaleY = this.scaleY;
      // bring the sticker back into view
      if (this.right < 100) {
        centerX = 100;
      } else if (this.left > screenWidth - 100) {
        centerX = screenWidth - 100;
      }
      if (this.bottom < 100) {
        centerY = 100;
      } else if (this.top > screenHeight - 100) {
        centerY = screenHeight - 100;
      }
    }
    // The result is ignored. A rejected move keeps the old placement and leaves firstFrame set, so
    // the next call is treated as the first again.
    setTransform(centerX, centerY, scaleX, scaleY, 0.f);
  }

  /**
   * Width and height become the rectangle's size truncated to int, so a later applyTransform
   * scales the rectangle rather than the bitmap. On the first call the rectangle's center is used
   * as is and firstFrame is cleared, so placeAt's first-placement handling no longer applies.
   */
  public void fitToRect(final Resources resources, RectF bounds) {
    updateScreenSize(resources);
    float centerX = bounds.centerX();
    float centerY = bounds.centerY();
    this.width = (int) bounds.width();
    this.height = (int) bounds.height();

    if (firstFrame) {
      firstFrame = false;
    } else {
      // this.right and the other this.* edges are from the previous placement. If the sticker was
      // left off screen, the new center is put 100 pixels in from the edge it passed.
      if (this.right < 100) {
        centerX = 100;
      } else if (this.left > screenWidth - 100) {
        centerX = screenWidth - 100;
      }
      if (this.bottom < 100) {
        centerY = 100;
      } else if (this.top > screenHeight - 100) {
        centerY = screenHeight - 100;
      }
    }
    setBounds(centerX, centerY, 1.f, 1.f, 0.f, bounds.left, bounds.right, bounds.top, bounds.bottom);
  }

  private boolean setBounds(final float centerX, final float centerY, final float scaleX, final float scaleY,
                            final float rotation, float left, float right, float top, float bottom) {
    final float halfWidth = (this.bitmap.getWidth() / 2) * scaleX;
    final float halfHeight = (this.bitmap.getHeight() / 2) * scaleY;
    // All-zero edges mean the box is derived from the center and the bitmap size. fitToRect passes
    // the rectangle's edges, so those are used directly unless all four are zero.
    if ((left == 0) && (right == 0) && (top == 0) && (bottom == 0)) {
      left = centerX - halfWidth;
      top = centerY - halfHeight;
      right = centerX + halfWidth;
      bottom = centerY + halfHeight;
    }
    // this should compare relative to actual screen bounds
    if (left > screenWidth - 100) {
      return false;
    }
    if (right < 100) {
      return false;
    }
    if (top > screenHeight - 100) {
      return false;
    }
    if (bottom < 100) {
      return false;
    }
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

  public boolean applyTransform(BitmapSticker.Transform transform) {
    return setTransform(transform.getCenterX(), transform.getCenterY(),
        ((scaleFlags & 2) != 0) ? transform.getScaleY() : transform.getScaleX(),
        ((scaleFlags & 2) != 0) ? transform.getZoom() : transform.getScaleX(), transform.getRotation());
  }

  private boolean setTransform(final float centerX, final float centerY, final float scaleX, final float scaleY,
                               final float rotation) {

    float left, top, right, bottom;
    final float halfWidth = (width / 2) * scaleX;
    final float halfHeight = (height / 2) * scaleY;
    left = centerX - halfWidth;
    top = centerY - halfHeight;
    right = centerX + halfWidth;
    bottom = centerY + halfHeight;
    // this should compare relative to actual screen bounds
    if (left > screenWidth - 100) {
      return false;
    } else if (right < 100) {
      return false;
    } else if (top > screenHeight - 100) {
      return false;
    } else if (bottom < 100) {
      return false;
    }
    this.centerX = centerX;
    this.centerY = centerY;
    this.scaleX = scaleX;
    this.scaleY = scaleY;
    this.rotation = rotation;
    this.left = left;
    this.top = top;
    this.right = right;
    this.bottom = bottom;
    // The checks above used the passed values, but the stored box is the bitmap at its natural
    // size with its top-left at position, and scale is reset to 1. position {0, 0} and a 300 x 200
    // bitmap give center (150, 100).
    if (firstFrame) {
      // first placement: unscaled bitmap at the given position
      this.right = this.bitmap.getWidth();
      this.bottom = this.bitmap.getHeight();
      this.left = (this.position[0] );
      this.top = (this.position[1]);
      this.right = this.left + this.right;
      this.bottom = this.top + this.bottom;

      this.centerX = this.left + (this.right - this.left) / 2;
      this.centerY = this.top + (this.bottom - this.top) / 2;
      this.scaleX = 1;
      this.scaleY = 1;
    }
    firstFrame = false;
    return true;
  }

  /**
   * The hit test uses the unrotated edges, so rotation does not change the area that responds.
   */
  public boolean contains(final float x, final float y) {
    return x >= this.left && x <= this.right && y >= this.top && y <= this.bottom;
  }

  public void draw(final Canvas canvas) {
    // The same alpha applies to the bitmap and, below, to the border.
    paint.setAlpha(alpha);
    canvas.save();
    final float centerX = (right + left) / 2;
    final float centerY = (bottom + top) / 2;
    if (bitmap == null) {
      canvas.setBitmap(Bitmap.createBitmap(240, 320, Bitmap.Config.ARGB_8888));
      return;
    }
    final Rect bounds = new Rect((int) left, (int) top, (int) right, (int) bottom);
    // Rotation is in radians. Converting it to degrees and pivoting on the box center turns the
    // sticker in place.
    canvas.translate(centerX, centerY);
    canvas.rotate(rotation * 180 / (float) Math.PI);
    canvas.translate(-centerX, -centerY);

    // The stroke is centered on the edges and drawn before the bitmap, so the bitmap covers its
    // inner half: a 12-pixel stroke shows 6 pixels outside.
    if (isBorderShown()) {
      final Paint borderPaint = new Paint();
      borderPaint.setColor(borderColor);
      borderPaint.setStyle(Paint.Style.STROKE);
      borderPaint.setStrokeWidth(strokeWidth);
      borderPaint.setAlpha(alpha);

      final Path path = new Path();

      switch (borderStyle) {
        case 0:
          canvas.drawRect(new RectF((int) left, (int) top, (int) right, (int) bottom), borderPaint);
          break;
        default:
          break;
      }

      if (borderStyle != 0) {
        canvas.drawPath(path, borderPaint);
      }
    }
    canvas.drawBitmap(bitmap, null, bounds, paint);
    canvas.restore();
  }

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

  public float getLeft() {
    return left;
  }

  public float getRight() {
    return right;
  }

  public float getTop() {
    return top;
  }

  public float getBottom() {
    return bottom;
  }


  public void setBorderColor(int borderColor) {
    this.borderColor = borderColor;
  }

  public void setStrokeWidth(int strokeWidth) {
    this.strokeWidth = strokeWidth;
  }

  public boolean isBorderShown() {
    return borderShown;
  }

  public void setBorderShown(boolean borderShown) {
    this.borderShown = borderShown;
  }


  public boolean isFlipped() {
    return flipped;
  }
}
