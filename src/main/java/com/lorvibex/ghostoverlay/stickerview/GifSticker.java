/*
 * Plays an animated GIF, decoded from a raw resource into a Movie, as a sticker that can be
 * placed, moved and hit-tested on screen. placeAt and fitToRect read the current screen size and
 * pick a center: random, pulled back onto the screen, or taken from a rectangle. They hand it to
 * setTransform or setBounds, which reject placements in or past the 100-pixel margin and otherwise
 * store center, scale, angle and edges together. The firstFrame flag makes the first accepted
 * placement special and is then cleared. draw advances the playback clock, renders the current
 * frame rotated and scaled into the stored edges, and keeps redrawing through the attached view
 * until paused.
 */
package com.lorvibex.ghostoverlay.stickerview;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

public class GifSticker {

  private Movie movie;
  private int resId;

  private boolean locked;

  /**
   * Reused for the border stroke. Its color, style and width are reset on each draw that shows a
   * border.
   */
  private Paint paint = new Paint();

  // Top-left corner used for the first placement.
  int[] position;

  // screen dimensions
  private int screenWidth, screenHeight;

  // image dimensions
  private int width, height;

  private final Resources resources;

  // Tracks time from start.
  private long startTime;

  /**
   * Playback position in milliseconds within one loop. resume subtracts it from the clock so
   * playback continues from this point.
   */
  private int currentTime;

  /**
   * Movie size multiplied by scale, the inverse of the larger axis scale. Recomputed whenever a
   * placement is accepted.
   */
  private int scaledWidth, scaledHeight;

  private int frame = 0;

  private int strokeWidth = 12;
  private int alpha = 255;
  private int borderColor = Color.WHITE;
  private boolean flipped;
  private boolean borderShown;

  /**
   * Volatile, so a change made on another thread is seen by the next draw.
   */
  private volatile boolean paused;

  private boolean enabled = true;

  // True until the sticker has been placed for the first time.
  private boolean firstFrame;
  private float scaleX = 1.0f, scaleY = 1.0f;
  private float centerX, centerY;
  private float left, top, right, bottom;
  private float angle;

  private View view;

  /**
   * Decodes the whole resource into a Movie before closing the stream; a failure to close is only
   * printed. firstFrame starts true, so the next placement is treated as the first.
   */
  public GifSticker(final int resId, final Resources resources) {
    this.resId = resId;
    this.resources = resources;
    final InputStream inputStream = resources.openRawResource(resId);
    movie = Movie.decodeStream(inputStream);
    try {
      inputStream.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
    this.firstFrame = true;
    updateScreenSize(resources);
  }

  /**
   * In landscape the longer display side becomes the width, otherwise the shorter one. A 1080 x
   * 1920 display gives 1920 x 1080 in landscape and 1080 x 1920 in portrait.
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
   * The locals shadow the fields, so this.right and the other this.* edges below belong to the
   * previous placement. They are used to pull an off-screen center back to 100 pixels from the
   * edge it left. On the first call the rectangle's center is used as is and firstFrame is
   * cleared, which also skips the first-placement branch in setTransform afterwards.
   */
  public void fitToRect(final Resources resources, RectF bounds) {

    final float right = bounds.right;
    final float bottom = bounds.bottom;
    final float left = bounds.left;
    final float top = bounds.top;
    float centerX = bounds.centerX();
    float centerY = bounds.centerY();
    updateScreenSize(resources);
    width = movie.width();
    height = movie.height();

    if (firstFrame) {
      firstFrame = false;
    } else {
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
    // Scale 1 and angle 0 are passed with the rectangle's edges, so the stored box is the
    // rectangle itself unless all four edges are zero.
    setBounds(centerX, centerY, 1.f, 1.f, 0.f, left, right, top, bottom);
  }

  /**
   * position must hold at least two entries when this is the first placement, because setTransform
   * reads its first two then.
   */
  public void placeAt(final Resources resources, final int[] position) {
    updateScreenSize(resources);
    this.position = position;
    width = movie.width();
    height = movie.height();
    float centerX;
    float centerY;
    float scaleX;
    float scaleY;
    if (firstFrame) {
      // random position and size on the screen
      centerX = 100 + (float) (Math.random() * (screenWidth - 200));
      centerY = 100 + (float) (Math.random() * (screenHeight - 200));
      // Evaluated as (longer screen side / longer GIF side) * random * 0.3 + 0.2. A 1920 screen
      // and a 480-pixel GIF with random 0.5 give 4 * 0.5 * 0.3 + 0.2 = 0.8.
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
    // The result is ignored. A rejected placement leaves the previous state and firstFrame
    // unchanged, so the next call is again treated as the first.
    setTransform(centerX, centerY, scaleX, scaleY, 0.f);
  }

  private boolean setBounds(float centerX, float centerY, float scaleX, float scaleY, float angle,
                            float left, float right, float top, float bottom) {

    final float halfWidth = (movie.width() / 2) * scaleX;
    final float halfHeight = (movie.height() / 2) * scaleY;

    // All-zero edges mean the box is derived from the center. Half sizes use integer division, so
    // a 401-wide movie at scale 1 gets a half width of 200.
    if (left == 0 && right == 0 && top == 0 && bottom == 0) {
      left = centerX - halfWidth;
      top = centerY - halfHeight;
      right = centerX + halfWidth;
      bottom = centerY + halfHeight;
    }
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
    this.angle = angle;
    this.left = left;
    this.top = top;
    this.right = right;
    this.bottom = bottom;
    // For example, scaleX 2 and scaleY 0.5 give scale 0.5, so a 400 x 300 movie yields scaledWidth
    // 200 and scaledHeight 150.
    this.scale = 1f / Math.max(scaleY, scaleX);
    scaledWidth = (int) (movie.width() * scale);
    scaledHeight = (int) (movie.height() * scale);
    return true;
  }

  private boolean setTransform(float centerX, float centerY, float scaleX, float scaleY,
                               float angle) {

    final float halfWidth = (width / 2) * scaleX;
    final float halfHeight = (height / 2) * scaleY;

    float left = centerX - halfWidth;
    float top = centerY - halfHeight;
    float right = centerX + halfWidth;
    float bottom = centerY + halfHeight;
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
    this.angle = angle;
    this.left = left;
    this.top = top;
    this.right = right;
    this.bottom = bottom;
    // The checks above used the passed center and scale, but the stored box is the unscaled movie
    // with its top-left at position. position {50, 80} and a 200 x 100 movie give edges 50, 80,
    // 250, 180 and center (150, 130).
    if (firstFrame) {
      // first placement: unscaled movie at the given position
      this.right = movie.width();
      this.bottom = movie.height();
      this.left = (this.position[0] );
      this.top = (this.position[1]);
      this.right = (this.left + this.right );
      this.bottom = (this.top + this.bottom);
      this.centerX = this.left + (this.right - this.left) / 2.f;
      this.centerY = this.top + (this.bottom - this.top) / 2.f;
      this.scaleX = 1;
      this.scaleY = 1;

    }
    this.scale = 1f / Math.max(scaleY, scaleX);
    scaledWidth = (int) (movie.width() * scale);
    scaledHeight = (int) (movie.height() * scale);

    firstFrame = false;
    return true;
  }

  /**
   * When bit 2 of scaleFlags is set, x scale comes from the transform's scaleY and y scale from its
   * zoom. Otherwise both axes use scaleX, which keeps the aspect ratio.
   */
  public boolean applyTransform(BitmapSticker.Transform transform) {
    return setTransform(transform.getCenterX(), transform.getCenterY(),
        ((scaleFlags & 2) != 0) ? transform.getScaleY() : transform.getScaleX(),
        ((scaleFlags & 2) != 0) ? transform.getZoom() : transform.getScaleX(),
        transform.getRotation());
  }

  /**
   * Tests the unrotated stored edges, so a rotated sticker is hit-tested by its box before
   * rotation.
   */
  public boolean contains(final float x, final float y) {
    return x >= this.left && x <= this.right && y >= this.top && y <= this.bottom;
  }

  /**
   * Rebasing startTime by currentTime makes updateFrameTime continue from the paused position.
   * Paused at 700 ms and resumed at clock 10000, startTime becomes 9300.
   */
  public void resume() {
    if (this.paused) {
      this.paused = false;
      this.startTime = SystemClock.uptimeMillis() - this.currentTime;
    }
    invalidateView();
  }

  /**
   * While running, each draw advances the clock and requests the next redraw, which forms the
   * animation loop. While paused, the same frame is drawn and no further redraw is requested.
   */
  protected void draw(final Canvas canvas) {
    if (movie != null) {
      if (!paused) {
        updateFrameTime();
        drawFrame(canvas);
        invalidateView();
      } else {
        drawFrame(canvas);
      }
    }
  }

  public void setView(final View view) {
    this.view = view;
  }

  /**
   * setView must have been called first, since view is dereferenced here. On Jelly Bean and later
   * the redraw is posted 16 ms ahead, about one frame at 60 Hz; older versions invalidate at once.
   * Nothing is scheduled while the view is not shown, which stops the loop.
   */
  private void invalidateView() {
    if (view.isShown()) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        view.postInvalidateDelayed(16);
      } else {
        view.invalidate();
      }
    }
  }

  private float scale;
  /**
   * The value 1 leaves the 2 bit clear, so applyTransform feeds getScaleX to both axes.
   */
  private int scaleFlags = 1;

  private void updateFrameTime() {
    final long time = SystemClock.uptimeMillis();

    // Zero marks a clock that has not started yet; the first drawn frame starts it.
    if (startTime == 0L) {
      startTime = time;
    }
    final int duration = movie.duration();
    // Elapsed time wraps at the movie's duration, or at 1000 ms when the duration is zero. 2500 ms
    // elapsed on a 1000 ms movie gives 500.
    final int relTime = (int) ((time - startTime) % (duration == 0 ? 1000 : duration));

    currentTime = relTime;
  }

  private void drawFrame(final Canvas canvas) {

    movie.setTime(currentTime);

    final float centerX = (right + left) / 2f;
    final float centerY = (bottom + top) / 2f;

    // Only the matrix is saved, which is all that the translate, rotate and scale below change.
    canvas.save(Canvas.MATRIX_SAVE_FLAG);
    canvas.translate(centerX, centerY);
    canvas.rotate(((angle * 180) / (float) Math.PI));
    canvas.translate(-centerX, -centerY);

    // The border is stroked before the canvas is scaled, so its width stays in screen pixels.
    if (borderShown) {
      paint.setColor(borderColor);
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(strokeWidth);
      canvas.drawRect(left, top, right, bottom, paint);
    }

    // Scaling the canvas also scales the draw origin. Dividing left and top by the scale puts the
    // movie's top-left at (left, top) on screen.
    canvas.scale(scaleX, scaleY);
    movie.draw(canvas, left / scaleX, top / scaleY);

    canvas.restore();

  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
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

  public float getAngle() {
    return angle;
  }

  public void setBorderColor(int color) {
    this.borderColor = color;
  }

  public void setStrokeWidth(int size) {
    this.strokeWidth = size;
  }

  public void setBorderShown(boolean borderShown) {
    this.borderShown = borderShown;
  }

  public void setFlipped(boolean flipped) {
    this.flipped = flipped;
  }

  /**
   * Is the sticker locked?
   */
  public boolean isLocked() {
    return this.locked;
  }
}
