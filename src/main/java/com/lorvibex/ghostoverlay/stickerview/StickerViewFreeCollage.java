/*
 * Edits stickers on top of a background image and exports crops of the result. onDraw fits the
 * background inside the view without distortion and records the covered area in destRect, which
 * later clips the stickers, limits moves and bounds the exports. The stickers list holds mixed
 * types, and list order is stacking order, although BitmapSticker entries are always drawn and
 * hit-tested beneath the other kinds. Touches either trace a dashed free-hand path or go to
 * GestureHandler, which calls back into findStickerAt, selectSticker, updateStickerBounds and
 * updateStickerTransform in turn. The export methods read destRect, so a draw with a background
 * bitmap has to happen before them.
 */
package com.lorvibex.ghostoverlay.stickerview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.lorvibex.ghostoverlay.stickerview.BitmapSticker.Transform;
import com.lorvibex.ghostoverlay.stickerview.GestureHandler.StickerEffect;

import java.util.ArrayList;
import java.util.List;

public class StickerViewFreeCollage extends View implements GestureHandler.TouchListener {

    private static final int DEFAULT_BORDER_COLOR = Color.parseColor("#37343b");

    /**
     * Entries later in the list are drawn above earlier ones of the same pass, and are hit-tested
     * first; selectSticker moves an entry to the end.
     */
    private  ArrayList<Object> stickers = new ArrayList();

    /**
     * The handler is given this view as its TouchListener, so gestures come back through the
     * overrides below.
     */
    private GestureHandler gestureHandler = new GestureHandler(this);
    /**
     * Snapshot of the latest touch from the handler; drawTouchPoints reads its pointers and
     * pressures.
     */
    private GestureHandler.StickerEffect touchState = new GestureHandler.StickerEffect();
    private OnActionListener actionListener;
    private boolean drawBorders = true;
    /**
     * Bit flags read by updateStickerBounds: value 1 allows rotation, and value 2 switches from
     * one uniform scale to separate x and y scales. The default of 1 means rotation plus uniform
     * scale.
     */
    private int borderMode = 1;
    private Paint borderPaint = new Paint();
    /**
     * Letterbox margins of the background; only left and top are used, as the origin of destRect.
     */
    public RectF imageBounds = new RectF();
    private List<Point> touchPoints = new ArrayList<Point>();
    private Context context;

    private Paint dashPaint;

    private Path dashPath;

    PointF touchDownPoint = new PointF();
    PointF touchCurrentPoint = new PointF();

    private RectF tempRectF= new RectF();
    private boolean enabled = true;

    private boolean dirty;
    private int screenWidth;
    private Bitmap offscreenBitmap;
    private Canvas offscreenCanvas;
    private float strokeWidth = 8.0f;
    private float scale;
    private Bitmap backgroundBitmap;
    /**
     * Part of the view covered by the background after the last layout of a background bitmap; it
     * stays null until then.
     */
    public Rect destRect;
    private Rect halfScreenRect;
    private Rect tempRect;
    private Rect srcRect;
    private Path dashPathB;
    private boolean hasDrawable;
    private BitmapDrawable backgroundDrawable;

    public Rect getDest() {
        return destRect;
    }

    public StickerViewFreeCollage(Context context) {
        this(context, null);
        // Runs after the delegated constructors, so only views built in code get the black
        // background.
        this.setBackgroundColor(Color.BLACK);
        this.context = context;
        initialize();
    }


    @SuppressLint("NewApi")
    void initialize() {
        // The half-screen scratch surfaces below are sized from the full display width, not from
        // the view's size.
        screenWidth = context.getApplicationContext().getResources().getDisplayMetrics().widthPixels;

        bgPaint = new Paint();
        bgPaint.setStyle(Paint.Style.FILL);
        bgPaint.setColor(Color.BLACK);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Forces software rendering for this view on Honeycomb and later.
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        tempRect = new Rect();
        // A 1080 px wide screen gives a 540 by 540 square, so the ARGB_8888 bitmap below takes 540
        // × 540 × 4 = 1,166,400 bytes.
        halfScreenRect = new Rect(0, 0, screenWidth / 2, screenWidth / 2);

        srcRect = new Rect(0, 0, halfScreenRect.width(), halfScreenRect.height());
        offscreenBitmap = Bitmap.createBitmap(
                halfScreenRect.width(),
                halfScreenRect.height(),
                Bitmap.Config.ARGB_8888);
        offscreenCanvas = new Canvas(offscreenBitmap);
        scale = 1.0f;
        dirty = false;

        dashPath = new Path();
        dashPathB = new Path();


        dashPaint = new Paint();

        dashPaint.setStrokeWidth(strokeWidth);
        // dashLineColor has its field initialiser, white, by the time this runs, because field
        // initialisers run right after the super constructor.
        dashPaint.setColor(dashLineColor);

        dashPaint.setStyle(Paint.Style.STROKE);

        // 8 px strokes drawn as 20 px dashes with 35 px gaps.
        dashPaint.setPathEffect(new DashPathEffect(new float[]{20, 35}, 0));

        xferPaint = new Paint();
        xferPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    }

    public StickerViewFreeCollage(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        this.context = context;
        initialize();

    }

    public StickerViewFreeCollage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initialize();
    }

    public void setOnActionListener(OnActionListener actionListener) {
        this.actionListener = actionListener;
    }

    private Paint xferPaint;
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A drawable is stretched over the whole canvas. A bitmap keeps its aspect ratio and is
        // the only case that sets destRect.
        if(hasDrawable) {
            if (backgroundDrawable != null) {
                backgroundDrawable.setBounds(new Rect(0, 0, canvas.getWidth(), canvas.getHeight()));
                backgroundDrawable.draw(canvas);
            }
        }
        else if (backgroundBitmap != null) {

            // Width over height: a 1000 × 500 bitmap gives 2.0, and in a 1080 × 1920 view it
            // becomes 1080 × 540 with top (1920 − 540) / 2 = 690, so destRect is (0, 690, 1080,
            // 1230).
            float scale = (backgroundBitmap.getWidth() * 1.0f) / backgroundBitmap.getHeight() * 1.0f;
            float newHeight = (getWidth() * 1.0f) / scale;
            float newWidth = getWidth();
            imageBounds.top = (getHeight() - newHeight) / 2f;
            imageBounds.bottom = (getHeight() - newHeight) / 2f;
            imageBounds.left = 0;
            imageBounds.right = 0;

            //Adjusting newwidth or new height depending upon the scenario
            if (newHeight > (getHeight() * 1.0f)) {
                // Too tall for the view, so it is fitted by height instead: a 500 × 1000 bitmap
                // (0.5) would need 2160 px, so it becomes 960 × 1920 with left 60 and destRect
                // (60, 0, 1020, 1920).
                newHeight = getHeight();
                newWidth = getHeight() * 1.0f * scale;
                imageBounds.left = (getWidth() - newWidth) / 2f;
                imageBounds.right = (getWidth() - newWidth) / 2f;
                imageBounds.top = 0;
                imageBounds.bottom = 0;
                Log.e("View", getHeight() + " height : newHeight" + newHeight);
            }


            //Creating destination rect with available height and width
            destRect = new Rect((int) imageBounds.left, (int) imageBounds.top, (int) (imageBounds.left + newWidth), (int) (imageBounds.top + newHeight));
            canvas.drawBitmap(backgroundBitmap, null, destRect, null);

            borderPaint.setColor(Color.BLUE);
        }

            int size = stickers.size();

            // Stickers are clipped to the image area when one has been laid out and is wider than
            // 10 px.
            canvas.save();
            if (destRect != null && destRect.width()>10) {
                canvas.clipRect(destRect);
            }
            // First pass: BitmapSticker entries go underneath every other kind, whatever their
            // place in the list. Exceptions from their drawing are swallowed.
            for (int i = 0; i < size; i++) {
                try {
                    if (stickers.get(i) instanceof BitmapSticker) {
                        ((BitmapSticker) stickers.get(i)).draw(canvas);
                    }
                } catch (Exception e) {
                }
            }


            // Second pass draws text, image and GIF stickers over the first pass, in list order.
            for (int i = 0; i < size; i++) {
                if (stickers.get(i) instanceof TextSticker) {
                    ((TextSticker) stickers.get(i)).draw(canvas);
                } else if (stickers.get(i) instanceof ImageSticker) {
                    ((ImageSticker) stickers.get(i)).draw(canvas);
                } else if (stickers.get(i) instanceof GifSticker) {
                    ((GifSticker) stickers.get(i)).draw(canvas);
                }
            }
            // Restoring before drawing the path keeps the free-hand line and touch markers free of
            // the clip.
            canvas.restore();
            canvas.drawPath(dashPath, dashPaint);

            if (drawBorders) {
                drawTouchPoints(canvas);
            }


    }

    private Paint bgPaint;

    /**
     * Draws only the background, then crops it to destRect. With no background bitmap, destRect
     * is left over from an earlier draw, and with none either the whole view's bitmap is returned.
     */
    public Bitmap getPoissonDest() {
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        if (backgroundBitmap != null) {

            float scale = (backgroundBitmap.getWidth() * 1.0f) / backgroundBitmap.getHeight() * 1.0f;
            float newHeight = (getWidth() * 1.0f) / scale;
            float newWidth = getWidth();
            imageBounds.top = (getHeight() - newHeight) / 2f;
            imageBounds.bottom = (getHeight() - newHeight) / 2f;
            imageBounds.left = 0;
            imageBounds.right = 0;

            //Adjusting newwidth or new height depending upon the scenario
            if (newHeight > (getHeight() * 1.0f)) {
                newHeight = getHeight();
                newWidth = getHeight() * 1.0f * scale;
                imageBounds.left = (getWidth() - newWidth) / 2f;
                imageBounds.right = (getWidth() - newWidth) / 2f;
                imageBounds.top = 0;
                imageBounds.bottom = 0;
                Log.e("View", getHeight() + " height : newHeight" + newHeight);
            }


            //Creating destination rect with available height and width
            destRect = new Rect((int) imageBounds.left, (int) imageBounds.top, (int) (imageBounds.left + newWidth), (int) (imageBounds.top + newHeight));

            canvas.drawBitmap(backgroundBitmap, null, destRect, null);
        }

        if (destRect == null)
            return bitmap;
        // With destRect (0, 690, 1080, 1230), the result is the 1080 × 540 image area.
        return Bitmap.createBitmap(bitmap, destRect.left, destRect.top, destRect.width(), destRect.height());

    }
    /**
     * Requires an ImageSticker at index 0 and a non-null destRect. Its bounds are truncated to
     * ints, rotated about their centre, and replaced by their axis-aligned box. The box's left
     * edge is returned relative to destRect, floored at 0. For example, a 100 px square at left
     * 200 turned 45° spans about 141 px, so its left is about 179, and with destRect.left 60 the
     * result is 119.
     */
    public int getOffsetX(){
        ImageSticker drawer = (ImageSticker)stickers.get(0);

        int drawerX1 = (int)drawer.getLeft();
        int drawerY1 = (int)drawer.getTop();

        int drawerX2 = (int)drawer.getRight();
        int drawerY2 = (int)drawer.getBottom();

        RectF drawerRect = new RectF(drawerX1, drawerY1, drawerX2, drawerY2);
        Matrix m = new Matrix();
        // Map the sticker bounds through its rotation (radians to degrees)
        float rotAngle = drawer.getRotation() * 180f / (float) Math.PI;
        m.postRotate(rotAngle, drawerRect.centerX(), drawerRect.centerY());
        m.mapRect(drawerRect);
        int left = (int)(drawerRect.left-destRect.left);
        if (left<0){
            left = 0;
        }
        return left;
    }
    /**
     * Same steps as getOffsetX, measured on the top edge against destRect.top.
     */
    public int getOffsetY(){
        ImageSticker drawer = (ImageSticker)stickers.get(0);

        int drawerX1 = (int)drawer.getLeft();
        int drawerY1 = (int)drawer.getTop();

        int drawerX2 = (int)drawer.getRight();
        int drawerY2 = (int)drawer.getBottom();

        RectF drawerRect = new RectF(drawerX1, drawerY1, drawerX2, drawerY2);
        Matrix m = new Matrix();
        // Map the sticker bounds through its rotation (radians to degrees)
        float rotAngle = drawer.getRotation() * 180f / (float) Math.PI;
        m.postRotate(rotAngle, drawerRect.centerX(), drawerRect.centerY());
        m.mapRect(drawerRect);
        int top = (int)(drawerRect.top-destRect.top);
        if (top<0){
            top = 0;
        }
        return top;
    }
    /**
     * Draws only the sticker at index 0, which must be an ImageSticker, onto a transparent bitmap
     * the size of the view, clipped to destRect. It then crops that bitmap to the sticker's
     * rotated box, trimmed to destRect. destRect must be non-null.
     */
    public Bitmap getStickerOnCanvas() {

        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);


        int size = stickers.size();

        canvas.save();
        if (destRect != null && destRect.width()>10) {
            canvas.clipRect(destRect);
        }


        ImageSticker drawer = (ImageSticker)stickers.get(0);
        drawer.draw(canvas);

        canvas.restore();

        int drawerX1 = (int)drawer.getLeft();
        int drawerY1 = (int)drawer.getTop();

        int drawerX2 = (int)drawer.getRight();
        int drawerY2 = (int)drawer.getBottom();

        RectF drawerRect = new RectF(drawerX1, drawerY1, drawerX2, drawerY2);
        Matrix m = new Matrix();
        // Map the sticker bounds through its rotation (radians to degrees)
        float rotAngle = drawer.getRotation() * 180f / (float) Math.PI;
        m.postRotate(rotAngle, drawerRect.centerX(), drawerRect.centerY());
        m.mapRect(drawerRect);


        int drawerX1R = (int)drawerRect.left;
        int drawerY1R = (int)drawerRect.top;

        int drawerX2R = (int)drawerRect.right;
        int drawerY2R = (int)drawerRect.bottom;

        int w = (drawerX2R-drawerX1R);
        int h = (drawerY2R-drawerY1R);
        int X = drawerX1R;

        // Edges past destRect are pulled in: with destRect (60, 0, 1020, 1920) and a box from x 40
        // to 240, X becomes 60 and w becomes 180.
        if (drawerX1R<destRect.left) {
            X = destRect.left;
            w = drawerX2R - X;
        }
        if (drawerX2R>= destRect.right){
            w = destRect.right -X;
        }
        int Y = drawerY1R;
        if (drawerY1R<destRect.top){
            Y = destRect.top;
            h = drawerY2R - Y;
        }
        if (drawerY2R>= destRect.bottom){
            h = destRect.bottom - Y;
        }

        // createBitmap throws when w or h is not positive, which happens when the box lies wholly
        // outside destRect.
        return Bitmap.createBitmap(bitmap, X, Y, w,h);

    }





    public Bitmap getBitmap() {
        return backgroundBitmap;
    }



    /**
     * While a finger is down, it draws a green ring of radius 40 × pressure for at most two
     * pointers, so pressure 0.5 gives 20 px. When there are two pointers, it joins them with a
     * line.
     */
    private void drawTouchPoints(Canvas canvas) {
        if (this.touchState.isDown()) {
            borderPaint.setColor(Color.GREEN);
            borderPaint.setStrokeWidth(1);
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setAntiAlias(true);

            float[] xPoints = this.touchState.getXs();
            float[] yPoints = this.touchState.getYs();
            float[] pressures = this.touchState.getPressures();
            int pointsCount = Math.min(this.touchState.getPointCount(), 2);

            for (int i = 0; i < pointsCount; ++i) {
                canvas.drawCircle(xPoints[i], yPoints[i], 20.0F * pressures[i] * 2.0F, this.borderPaint);

            }
            if (pointsCount == 2) {
                borderPaint.setStrokeWidth(2);
                canvas.drawLine(xPoints[0], yPoints[0], xPoints[1], yPoints[1], this.borderPaint);
            }
        }
    }



    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Every event schedules a redraw, so the path and touch markers follow the finger.
        invalidate();
        // In free-hand draw mode the finger traces a dashed line and the stickers stay put.
        if (freeHandDrawMode) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                // ACTION_DOWN starts a new sub-path. Every other action, including UP, extends it
                // to the first pointer's position, and all events are consumed.
                dashPath.moveTo(event.getX(), event.getY());
            } else {
                dashPath.lineTo(event.getX(), event.getY());
            }
            return true;
        }
        return gestureHandler.handleTouchEvent(event);
    }

    private boolean freeHandDrawMode;

    public void setFreeHandDrawMode(boolean freeHandDrawMode) {
        this.freeHandDrawMode = freeHandDrawMode;
    }

    /**
     * Whether two fingers turn a sticker (bit 1 of borderMode); without it they only scale it.
     */
    public void setRotateMode(boolean rotate) {
        // For example, borderMode 3 with rotate false becomes 2, which keeps the separate-scale
        // bit.
        borderMode = rotate ? (borderMode | 1) : (borderMode & ~1);
    }

    /**
     * Appends on top without positioning; placeImage or placeImageInRect then sets up the newest
     * entry.
     */
    public void addImage(Object sticker) {
        stickers.add(sticker);
    }

    /**
     * The first placement of the newest sticker puts it, unscaled, with its top-left corner at
     * position; select also makes it the selected one.
     */
    public void placeImage(Context context, boolean select, int[] position) {
        // Acts on the newest entry, which must be an ImageSticker or a GifSticker; anything else
        // is cast to GifSticker.
        Object sticker = stickers.get(stickers.size() - 1);
        if (sticker instanceof ImageSticker) {
            ((ImageSticker) sticker).placeAt(context.getResources(), position);
        } else {
            ((GifSticker) sticker).placeAt(context.getResources(), position);
        }
        if (select) {
            selectSticker(sticker, touchState);
        }
    }

    /**
     * Fits the newest sticker to rect; select also makes it the selected one.
     */
    public void placeImageInRect(Context context, boolean select, RectF rect) {
        Object sticker = stickers.get(stickers.size() - 1);
        if (sticker instanceof ImageSticker) {
            ((ImageSticker) sticker).fitToRect(context.getResources(), rect);
        } else {
            ((GifSticker) sticker).fitToRect(context.getResources(), rect);
        }
        if (select) {
            selectSticker(sticker, touchState);
        }
    }

    private int dashLineColor=Color.WHITE;

    public void setDashLineColor(int dashLineColor){
        this.dashLineColor=dashLineColor;
    }

    public int getDashLineColor(){
        return this.dashLineColor;
    }

    @Override
    public Object findStickerAt(StickerEffect effectInfo) {
        float x = effectInfo.getX();
        float y = effectInfo.getY();

        int size = this.stickers.size();

        int i;
        Object image;
        for (i = size-1; i >= 0; i--) {
            image = this.stickers.get(i);
            if ((image instanceof TextSticker)) {
                if (((TextSticker) image).contains(x, y)) {
                    return image;
                }
            } else if (((image instanceof ImageSticker)) && (((ImageSticker) image).contains(x, y))) {
                return image;
            } else if (image instanceof GifSticker && ((GifSticker) image).contains(x, y)) {
                return image;
            }
        }

        for (i = size-1; i >= 0; i--) {
            image = this.stickers.get(i);
            if ((image instanceof BitmapSticker)) {
                if (((BitmapSticker) image).contains(x, y)) {
                    return image;
                }
            }
        }

        return null;
    }


    @Override
    public boolean updateStickerTransform(Object object, Transform transform, StickerEffect touch) {
        this.touchState.set(touch);
        boolean dirty = false;
        // A move whose new centre falls outside destRect is rejected without redrawing, so a
        // sticker's centre cannot leave the image; with no image drawn (destRect null) any centre
        // is taken. touchState is updated even when the move is rejected.
        if (destRect != null && destRect.contains( (int)transform.getCenterX(), (int)transform.getCenterY() ) == false) {

            dirty = false;

        } else if ((object instanceof ImageSticker)) {
            // Any type not matched above is treated as a TextSticker.
            dirty = ((ImageSticker) object).applyTransform(transform);
        } else if ((object instanceof BitmapSticker)) {
            dirty = ((BitmapSticker) object).applyTransform(transform);
        } else if (object instanceof GifSticker) {
            dirty = ((GifSticker) object).applyTransform(transform);
        } else {
            dirty = ((TextSticker) object).applyTransform(transform);
        }

        // The view is redrawn only when the sticker reports a change.
        if (dirty) {
            invalidate();
        }


        return dirty;
    }


    /**
     * Returns the live list, so changes made by callers alter drawing and hit-testing.
     */
    public ArrayList<Object> getImages() {
        return this.stickers;
    }

    @Override
    public void onStickerAction(Object object, StickerEffect touch) {
        // actionListener must be set before the handler reports an action.
        this.actionListener.onAction(object, touch);
    }

    @Override
    public void updateStickerBounds(Object sticker, Transform imageChangeInfo) {
        // Loads the sticker's current centre, scales and rotation into the transform, together
        // with the modes that borderMode enables. With borderMode 1, uniform scale and rotation
        // are on and separate x/y scale is off. GIF stickers report getAngle as their rotation.
        if ((sticker instanceof TextSticker)) {
            TextSticker ts = (TextSticker) sticker;
            imageChangeInfo.setWithFlags(
                    ts.getCenterX(),
                    ts.getCenterY(),

                    (borderMode & 2) == 0,
                    (ts.getScaleX() + ts.getScaleY()) / 2F,

                    (borderMode & 2) != 0,
                    ts.getScaleX(),
                    ts.getScaleY(),

                    (borderMode & 1) != 0,
                    ts.getRotation()
            );

        } else if ((sticker instanceof ImageSticker)) {
            ImageSticker img = (ImageSticker) sticker;
            imageChangeInfo.setWithFlags(
                    img.getCenterX(),
                    img.getCenterY(),

                    (borderMode & 2) == 0,
                    (img.getScaleX() + img.getScaleY()) / 2F,

                    (borderMode & 2) != 0,
                    img.getScaleX(),
                    img.getScaleY(),

                    (borderMode & 1) != 0,
                    img.getRotation()
            );
        } else if (sticker instanceof GifSticker) {
            GifSticker gif = (GifSticker) sticker;
            imageChangeInfo.setWithFlags(gif.getCenterX(), gif.getCenterY(),
                    (borderMode & 2) == 0, (gif.getScaleX() + gif.getScaleY()) / 2F,
                    (borderMode & 2) != 0, gif.getScaleX(), gif.getScaleY(),
                    (borderMode & 1) != 0, gif.getAngle());
        } else {
            BitmapSticker img = (BitmapSticker) sticker;
            imageChangeInfo.setWithFlags(
                    img.getCenterX(),
                    img.getCenterY(),

                    (borderMode & 2) == 0,
                    (img.getScaleX() + img.getScaleY()) / 2F,

                    (borderMode & 2) != 0,
                    img.getScaleX(),
                    img.getScaleY(),

                    (borderMode & 1) != 0,
                    img.getRotation()
            );
        }
    }

    @Override
    public void selectSticker(Object image, StickerEffect touch) {
        // Moving the entry to the end raises it above others of its drawing pass. A null image
        // only records the touch and redraws.
        this.touchState.set(touch);
        if(image !=null) {
            this.stickers.remove(image);
            this.stickers.add(image);
        }
        this.invalidate();
    }

    public interface OnActionListener {
        void onAction(Object image, StickerEffect touch);

    }


}
