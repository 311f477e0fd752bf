/*
 * Draws a line of text as a sticker positioned by a Transform. applyTransform keeps the transform,
 * picks the scale for each axis and calls setTransform. setTransform rejects boxes in or past the
 * 100-pixel screen margin; otherwise it stores the placement, scales the paint's text size and
 * sets the right edge from the measured text width. The text and paint must be set before the
 * first accepted transform, since the text is measured there. draw measures the text again,
 * rotates about the box center and draws the text with the bottom edge as its baseline.
 */
package com.lorvibex.ghostoverlay.stickerview;

import android.graphics.Canvas;
import android.graphics.Paint;

public class TextSticker {

  private Paint paint;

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
   * Defaults to 0, so both axes take the transform's x scale.
   */
  private int scaleFlags;

  // screen dimensions
  private int screenWidth;

  private float textSize;
  private boolean visible;
  private int screenHeight;


  BitmapSticker.Transform transform;

  public String text;
  public int textColor;

  public boolean applyTransform(BitmapSticker.Transform transform) {
    this.transform = transform;
    return setTransform(transform.getCenterX(), transform.getCenterY(),
        ((scaleFlags & 2) != 0) ? transform.getScaleY() : transform.getScaleX(),
        ((scaleFlags & 2) != 0) ? transform.getZoom() : transform.getScaleX(), transform.getRotation());
  }

  private boolean setTransform(final float centerX, final float centerY,
                               final float scaleX, final float scaleY,
                               final float rotation) {
    final float width, height;
    float left, top, right, bottom;
    // Half extents come from the fields this.width and this.height, which these locals shadow.
    // Integer division happens before scaling.
    width = (this.width / 2) * scaleX;
    height = (this.height / 2) * scaleY;
    left = centerX - width;
    top = centerY - height;
    right = centerX + width;
    bottom = centerY + height;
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
    // Text size follows scaleX, or scaleY when scaleX is 0, or 1 when both are 0. textSize 40 with
    // scaleX 0 and scaleY 1.5 gives 60.
    getPaint().setTextSize(
        textSize
            * ((scaleX == 0) ? ((scaleY == 0) ? 1 : scaleY) : scaleX));
    final Paint paint = getPaint();
    // the right edge follows the measured text width
    this.right = left + paint.measureText(text);
    this.bottom = bottom;

    return true;
  }

  public boolean contains(final float x, final float y) {
    return x >= this.left && x <= this.right && y >= this.top && y <= this.bottom;
  }

  public void draw(final Canvas canvas) {

    canvas.save();
    final float centerX = (right + left) / 2;
    final float centerY = (bottom + top) / 2;
    final Paint paint = getPaint();
    paint.setColor(textColor);

    // Re-measured on each draw, so a changed text or paint widens or narrows the area that
    // contains reports as hit.
    right = left + paint.measureText(text);

    canvas.translate(centerX, centerY);
    canvas.rotate(rotation * 180 / (float) Math.PI);
    canvas.translate(-centerX, -centerY);

    // bottom is used as the baseline, so descenders fall below the stored box.
    canvas.drawText(text, left, bottom, paint);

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

  public Paint getPaint() {
    return paint;
  }

  public boolean isVisible() {
    return visible;
  }

}
