/*
 * Shows an image through an editable alpha mask and lets touch input erase, restore,
 * colour-pick-erase, pan and zoom it. workBitmap is the mask and starts opaque white; onDraw
 * paints originalBitmap through imageMatrix, then composites the mask with DST_IN, so only pixels
 * where the mask has alpha stay visible, and composeResult bakes the same composite into a new
 * bitmap. onTouchEvent maps each touch into bitmap coordinates and then either builds a stroke
 * path in mode 0 (clear) or MODE_RESTORE (paint opaque), which renderMask draws into the mask, or
 * picks a point for magicErase in MODE_POINT and MODE_MOVE. Each finished edit pushes a full pixel
 * copy of the mask onto history, which undo, redo and resetToBase replay. The paints, paths, mask
 * canvas and mode are static, so all instances share them and the latest initImages call replaces
 * them.
 */
package com.quanozo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public class EraseView extends View {

    /**
     * Canvas bound to workBitmap; renderMask draws the pending stroke paths into the mask through
     * it.
     */
    static Canvas maskCanvas;
    /**
     * Uses CLEAR, so in mode 0 every pixel under eraserPath gets zero alpha in the mask and the
     * picture disappears there.
     */
    static Paint erasePaint;
    private static Path eraserPath;

    /**
     * Keeps the Paint default opaque black colour; in MODE_RESTORE it draws with SRC, putting full
     * alpha back into the mask along maskPath.
     */
    static Paint maskPaint;
    private static Path maskPath;

    /**
     * Mutable ARGB_8888 copy of the picture; undo and redo can replace it with a horizontally
     * mirrored copy.
     */
    Bitmap originalBitmap;

    /**
     * The mask. Only its alpha counts when compositing: opaque keeps the picture pixel, zero hides
     * it.
     */
    Bitmap workBitmap;
    Bitmap sourceBitmap;
    /**
     * Refers to the same bitmap object as workBitmap once initImages has run.
     */
    Bitmap baseBitmap;
    /**
     * selectPoint is in bitmap pixels for magicErase; cursorPoint is in view pixels for the
     * on-screen brush outline.
     */
    public PointF selectPoint;
    public PointF cursorPoint;

    private Paint plainPaint;
    private Paint bitmapPaint;
    private Paint compositePaint;
    private Paint brushOutlinePaint;
    private Paint cursorPaint;

    PointF touchPoint = new PointF();
    /**
     * Vertical gap in view pixels between the finger and the working point; brush and pick touches
     * are shifted up by this plus the stroke width.
     */
    private int circleSpace = 0;

    /**
     * originalPixels mirrors originalBitmap for fast colour reads; savedPixels holds the mask as
     * it was at the last setMode or initImages, the baseline that magicErase restores from.
     */
    int[] originalPixels;
    int[] savedPixels;
    private float lastX;
    private float lastY;

    /**
     * history and flipHistory are parallel lists of equal length. Each history entry is a full
     * ARGB copy of the mask, so a 1000 by 1000 image costs about 4 MB per entry.
     */
    ArrayList<int[]> history;
    ArrayList<Boolean> flipHistory;
    /**
     * Index of the entry currently shown; it stays -1 until initImages saves the first state.
     */
    int historyIndex = -1;
    /**
     * While false, the next touch moves the red marker to the touch point; setMode for brush or
     * pan modes and each pick set it true, and a finished stroke sets it false.
     */
    private boolean pointSet = false;
    /**
     * Position of the working point in view pixels, used for the red finger marker.
     */
    private float currentX = 0;
    private float currentY = 0;
    int viewWidth;
    int viewHeight;
    int imageWidth;
    int imageHeight;
    /**
     * Mode 0 has no constant here; it is the erase brush.
     */
    public static int MODE_RESTORE = 1;
    public static int MODE_POINT = 2;
    public static int MODE_MOVE = 3;
    public static int MODE_PAN = 4;
    public static int MODE_UNUSED = 6;
    public static int previousMode;
    public static int currentMode;
    /**
     * Per-channel colour distance below which magicErase counts a pixel as matching the picked
     * colour.
     */
    public int magicThreshold = 15;
    public int defaultRadius = 200;

    /**
     * Receives the same centring translation as imageMatrix in initImages; imageMatrix is the one
     * used for drawing and touch mapping.
     */
    Matrix drawMatrix = new Matrix();
    public float zoomScale = 1;

    private float baseScale = 1f;

    private int eraseSmooth = 0;
    /**
     * Brush width before density scaling; getStrokeWidth multiplies it by scaledDensity.
     */
    private int eraseWidth = 40;

    /**
     * View coordinates where the last brush stroke was lifted; setMode uses them to place the
     * marker.
     */
    private float releaseY = 0;
    private float releaseX = 0;

    Rect rectBounds = new Rect();

    private float defaultStroke = 30;

    private boolean suitVisible = true;

    /**
     * Active tool, static and therefore shared by all instances; setMode also copies it into
     * currentMode.
     */
    public static int mode;


    /**
     * Switching tools drops any pending stroke and snapshots the mask into savedPixels, so later
     * picks can only bring back what was visible at this moment.
     */
    public void setMode(int mode) {
        EraseView.mode = mode;

        resetPaths();
        snapshotPixels();

        currentMode = mode;
        // Brush and pan modes keep the marker in place; in the pick modes, if the last action was
        // a stroke, the marker jumps to where that stroke was lifted, raised by circleSpace.
        if (currentMode == 0
                || currentMode == EraseView.MODE_RESTORE || currentMode == EraseView.MODE_PAN) {
            pointSet = true;
        }
        if (!pointSet) {
            currentX = releaseX;
            currentY = releaseY - circleSpace;
        }
        invalidate();
    }

    public int getMode() {
        return mode;
    }

    public void setMagicThreshold(int threshold) {
        this.magicThreshold = threshold;
    }

    public Bitmap getResult() {
        return composeResult();
    }

    /**
     * The width also goes into both brush paints, but renderMask recomputes the bitmap-pixel width
     * before drawing in the brush modes and overwrites these values.
     */
    public void setEraseWidth(int width) {
        this.eraseWidth = width;

        erasePaint.setStrokeWidth(eraseWidth);

        maskPaint.setStrokeWidth(eraseWidth);

        brushOutlinePaint.setStrokeWidth(4);
        eraserPath.reset();
        resetPaths();
        invalidate();
    }

    /**
     * Softens brush edges with a black shadow blur of this radius; a radius of 0 removes the
     * shadow layer and gives hard edges.
     */
    public void setEraseSmooth(int smooth) {
        this.eraseSmooth = smooth;

        erasePaint.setShadowLayer(eraseSmooth, 0, 0, 0xff000000);

        maskPaint.setShadowLayer(eraseSmooth, 0, 0, 0xff000000);
        eraserPath.reset();
        resetPaths();
        invalidate();
    }

    public EraseView(Context context, Bitmap original, Bitmap display, int bitmapWidth,
                     int bitmapHeight, int controlWidth, int controlHeight) {
        super(context);
        this.context = context;
        this.viewWidth = controlWidth;
        this.viewHeight = controlHeight;

        // baseBitmap is still null here, so determineRatio returns without setting fitWidth or
        // bitmapWidth; they are first set when onSizeChanged runs.
        determineRatio(controlWidth, controlHeight);

        this.imageWidth = bitmapWidth;
        this.imageHeight = bitmapHeight;

        // Software layer so the DST_IN compositing in onDraw acts on the pixels this view has just
        // drawn and the brush shadow layers render on shapes.
        setLayerType(LAYER_TYPE_SOFTWARE, null);

        sourceBitmap = display;

        initImages(original, display, imageWidth, imageHeight);


        pointSet = true;

        final DisplayMetrics displayMetrics = getResources()
                .getDisplayMetrics();
        // scaledDensity also follows the user's font-size setting, so the brush grows with it.
        density = displayMetrics.scaledDensity;
    }

    public void setSuitVisibility(boolean visible) {
        suitVisible = visible;
        refresh();
    }

    /**
     * Requires original to be exactly w by h: the pixel arrays are sized w*h but filled using the
     * bitmap's own width and height. imageMatrix is already set here because field initializers
     * run before the constructor body, wherever they appear in the class.
     */
    void initImages(Bitmap original, Bitmap display, int w, int h) {
        eraserPath = new Path();
        maskPath = new Path();

        erasePaint = new Paint();
        erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        erasePaint.setAntiAlias(true);
        erasePaint.setDither(true);
        erasePaint.setStyle(Paint.Style.STROKE);
        erasePaint.setStrokeJoin(Paint.Join.ROUND);
        erasePaint.setStrokeCap(Paint.Cap.ROUND);

        maskPaint = new Paint();
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
        maskPaint.setAntiAlias(true);
        maskPaint.setStyle(Paint.Style.STROKE);
        maskPaint.setStrokeJoin(Paint.Join.ROUND);
        maskPaint.setStrokeCap(Paint.Cap.ROUND);
        maskPaint.setStrokeWidth(eraseWidth);

        brushOutlinePaint = new Paint();
        brushOutlinePaint.setAntiAlias(true);
        brushOutlinePaint.setColor(0xff00ff00);
        brushOutlinePaint.setStyle(Paint.Style.STROKE);
        brushOutlinePaint.setStrokeJoin(Paint.Join.ROUND);
        brushOutlinePaint.setStrokeCap(Paint.Cap.ROUND);
        brushOutlinePaint.setStrokeWidth(8);

        cursorPaint = new Paint();
        cursorPaint.setAntiAlias(true);
        cursorPaint.setColor(0);
        cursorPaint.setStyle(Paint.Style.FILL);
        cursorPaint.setStrokeJoin(Paint.Join.ROUND);
        cursorPaint.setStrokeCap(Paint.Cap.ROUND);
        cursorPaint.setStrokeWidth(8);

        // Integer centring: a 300 px wide image in a 1000 px view is offset by 350; an image
        // larger than the view gets a negative offset.
        imageMatrix.postTranslate((viewWidth - w) / 2, (viewHeight - h) / 2);

        drawMatrix.postTranslate((viewWidth - w) / 2, (viewHeight - h) / 2);

        compositePaint = new Paint();
        compositePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        compositePaint.setAntiAlias(true);

        bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);

        plainPaint = new Paint();

        if (ImageConfig.sourceImage == null) {
            sourceBitmap = null;
        } else {
            sourceBitmap = display;
        }

        originalBitmap = original;
        originalBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);

        workBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        baseBitmap = workBitmap;
        maskCanvas = new Canvas(workBitmap);
        maskCanvas.save();

        // Opaque white mask, so every picture pixel starts visible.
        maskCanvas.drawARGB(255, 255, 255, 255);

        // Half the smaller side, e.g. an 800 by 600 image gives 300.
        if (w > h) {
            defaultRadius = h / 2;
        } else {
            defaultRadius = w / 2;
        }
        originalPixels = new int[w * h];
        originalBitmap.getPixels(originalPixels, 0, originalBitmap.getWidth(), 0, 0,
                originalBitmap.getWidth(), originalBitmap.getHeight());
        savedPixels = new int[w * h];

        float x = w / 2;
        float y = h / 2;

        selectPoint = new PointF(x, y);
        cursorPoint = new PointF(x, y);
        currentX = x;
        currentY = y;
        // Baseline for magicErase, then history entry 0: the all-opaque mask that resetToBase and
        // full undo return to.
        snapshotPixels();

        history = new ArrayList<int[]>();
        flipHistory = new ArrayList<Boolean>();

        saveState(false);
    }

    /**
     * If the copy runs out of memory, the redo entries are already gone and no entry is added, so
     * historyIndex still points at the last remaining entry.
     */
    void saveState(boolean isFlipped) {
        try {
            if (history != null) {
                // Every entry above the current index is dropped, so a new edit replaces the redo
                // branch. Entry 0 is always kept.
                for (int i = history.size() - 1; i > historyIndex; i--) {
                    history.remove(i);
                    flipHistory.remove(i);
                }
                int[] pixels = new int[workBitmap.getWidth() * workBitmap.getHeight()];
                workBitmap.getPixels(pixels, 0, workBitmap.getWidth(), 0, 0,
                        workBitmap.getWidth(), workBitmap.getHeight());
                history.add(pixels);
                flipHistory.add(isFlipped);
                // The newest state sits at the end of the list; undo walks toward smaller indices
                // and redo toward larger ones.
                historyIndex = history.size() - 1;
            }
        } catch (OutOfMemoryError e) {
            Log.e("EV", "ATS.OutOfMemoryError:" + e.getMessage());
        } catch (Exception e) {
            Log.e("EV", "ATS.Exception:" + e.getMessage());
        }
    }

    /**
     * The row stride and size are imageWidth and imageHeight, so the mask must still have those
     * dimensions.
     */
    public void redo() {
        resetPaths();
        if (history != null && history.size() > 0) {
            if (historyIndex < history.size() - 1) {
                historyIndex++;
                // A flagged entry mirrors originalBitmap horizontally and rereads originalPixels;
                // mirroring twice restores the image, so undo and redo crossing the same entry
                // cancel out.
                if (flipHistory.get(historyIndex)) {
                    Matrix matrix = new Matrix();
                    matrix.preScale(-1, 1);

                    originalBitmap = Bitmap.createBitmap(originalBitmap, 0, 0,
                            originalBitmap.getWidth(), originalBitmap.getHeight(), matrix, true);

                    originalBitmap.getPixels(originalPixels, 0, originalBitmap.getWidth(), 0, 0,
                            originalBitmap.getWidth(), originalBitmap.getHeight());
                }
                workBitmap.setPixels(history.get(historyIndex), 0, imageWidth, 0, 0, imageWidth,
                        imageHeight);
                invalidate();
            }

        }

    }

    public void undo() {
        resetPaths();
        if (history != null && history.size() > 0) {
            if (historyIndex > 0) {
                historyIndex--;

                // Undo crosses the entry it is leaving, so it reads the flag at the old index, one
                // above the new one.
                if (flipHistory.get(historyIndex + 1)) {

                    Matrix matrix = new Matrix();
                    matrix.preScale(-1, 1);
                    originalBitmap = Bitmap.createBitmap(originalBitmap, 0, 0,
                            originalBitmap.getWidth(), originalBitmap.getHeight(), matrix, true);
                    originalBitmap.getPixels(originalPixels, 0, originalBitmap.getWidth(), 0, 0,
                            originalBitmap.getWidth(), originalBitmap.getHeight());
                }
                workBitmap.setPixels(history.get(historyIndex), 0, imageWidth, 0, 0, imageWidth,
                        imageHeight);
                invalidate();
            }

        }

    }

    /**
     * Index 0 is the initial mask, so undo stops there.
     */
    public boolean canUndo() {
        return (history != null && history.size() > 0 && historyIndex > 0);
    }

    public boolean canRedo() {
        return (history != null && history.size() > 0 && historyIndex < history.size() - 1);
    }

    private float density;
    private float fitWidth;
    private int bitmapWidth;
    public Context context;
    /**
     * Brush diameter in view pixels, e.g. width 40 at scaledDensity 2 gives 80. It logs on every
     * call, and onDraw calls it several times per frame.
     */
    public float getStrokeWidth() {
        Log.i("ERaseView", "stroke details:" + "sw:" + eraseWidth + " sd:" + density + " bw:"
                + bitmapWidth + " r:" + fitWidth + " sf:" + imageScale);
        return eraseWidth * density;
    }

    /**
     * Runs from onDraw on every frame and once more on ACTION_UP, redrawing the whole pending path
     * into the mask; the pick and pan modes return the mask untouched.
     */
    public Bitmap renderMask() {

        if (mode == 0 || mode == MODE_RESTORE) {

            // Mode 0 strokes live in eraserPath, so maskPaint only draws the empty maskPath there;
            // in MODE_RESTORE, SRC makes the black stroke overwrite cleared alpha instead of
            // blending with it.
            if (mode == 0) {
                maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
            } else {

                maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
            }

            float[] mtx = new float[9];

            imageMatrix.getValues(mtx);

            imageScale = mtx[Matrix.MSCALE_X];

            // Convert the on-screen brush size to bitmap pixels
            float sw = getStrokeWidth() * (bitmapWidth / (fitWidth * imageScale));

            // Example: 80 view px with bitmapWidth 1000, fitWidth 500 and imageScale 2 gives 80 ×
            // 1000 / 1000 = 80 bitmap px; at imageScale 1 it gives 160. While bitmapWidth is still
            // 0 the width is 0.
            erasePaint.setStrokeWidth(sw);
            maskPaint.setStrokeWidth(sw);
            Log.i("ERaseView", "sw:" + sw);

            maskCanvas.drawPath(eraserPath, erasePaint);
            maskCanvas.drawPath(maskPath, maskPaint);

        }
        return workBitmap;
    }

    /**
     * Returns null if allocation fails or any exception is thrown, so getResult callers must
     * check.
     */
    public Bitmap composeResult() {
        try {
            Bitmap result = Bitmap.createBitmap(originalBitmap.getWidth(), originalBitmap.getHeight(),
                    Bitmap.Config.ARGB_8888);
            Paint xfermodePaint = new Paint();
            Canvas resultCanvas = new Canvas(result);
            resultCanvas.save();

            resultCanvas.drawBitmap(originalBitmap, 0, 0, xfermodePaint);

            // DST_IN keeps each picture pixel with its alpha multiplied by the mask alpha, so
            // erased areas come out transparent.
            xfermodePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

            resultCanvas.drawBitmap(workBitmap, 0, 0, xfermodePaint);

            return result;
        } catch (OutOfMemoryError e) {
            return null;
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Reads only translation and scale, so the rectangle is exact while imageMatrix holds no
     * rotation or skew; it returns the shared rectBounds, which the next call overwrites.
     */
    private Rect getImageRect() {

        float[] mtxarr = new float[9];
        imageMatrix.getValues(mtxarr);
        for (int i = 0; i < mtxarr.length; i++)
            Log.i("ERaseView", "Value:at i:" + i + " is " + mtxarr[i]);

        float x = mtxarr[Matrix.MTRANS_X];
        float y = mtxarr[Matrix.MTRANS_Y];
        float w = mtxarr[Matrix.MSCALE_X] * workBitmap.getWidth();
        float h = mtxarr[Matrix.MSCALE_Y] * workBitmap.getHeight();

        rectBounds.set((int) x, (int) y, (int) (x + w), (int) (y + h));

        return rectBounds;

    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawBitmap(originalBitmap, imageMatrix, bitmapPaint);

        // renderMask commits the pending stroke before compositing, which is how a stroke shows up
        // while the finger is still moving.
        canvas.drawBitmap(renderMask(), imageMatrix, compositePaint);

        if (mode == MODE_POINT || mode == MODE_MOVE) {

            // Circle of half the stroke width is the brush footprint around the working point.
            canvas.drawCircle(cursorPoint.x, cursorPoint.y, getStrokeWidth() / 2, brushOutlinePaint);
            cursorPaint.setColor(0xff00ff00);

            // Crosshair lines use cursorPaint's stroke width of 8; drawLine strokes regardless of
            // the FILL style.
            canvas.drawLine(cursorPoint.x - (getStrokeWidth() / 2),
                    cursorPoint.y, cursorPoint.x + (getStrokeWidth() / 2),
                    cursorPoint.y, cursorPaint);
            canvas.drawLine(cursorPoint.x, cursorPoint.y
                    - (getStrokeWidth() / 2), cursorPoint.x,
                    cursorPoint.y + (getStrokeWidth() / 2), cursorPaint);

        } else if (mode == 0 || mode == MODE_RESTORE) {
            canvas.drawCircle(cursorPoint.x, cursorPoint.y, getStrokeWidth() / 2, brushOutlinePaint);
        }

        // The red dot marks the finger itself: touches were shifted up by circleSpace plus the
        // stroke width, so adding them back puts the dot under the finger.
        if (mode == 0 || mode == MODE_RESTORE || mode == MODE_POINT) {
            cursorPaint.setColor(0xffff0000);

            canvas.drawCircle(currentX, currentY + circleSpace + getStrokeWidth(), 20, cursorPaint);
        }

    }

    /**
     * Gap between finger and working point; takes effect from the next touch and redraw.
     */
    public void setCircleSpace(int space) {
        this.circleSpace = space;
        invalidate();

    }

    // Clears mask pixels whose colour is close to the picked pixel and
    // brings back previously masked pixels whose colour differs from it.
    public Bitmap magicErase() {
        try {
            int width = workBitmap.getWidth();
            int height = workBitmap.getHeight();

            // No pick yet or a point outside the bitmap leaves the mask unchanged and returns it.
            if (selectPoint == null) {
                return workBitmap;
            }

            int[] workBitmapPixels = new int[workBitmap.getWidth() * workBitmap.getHeight()];
            workBitmap.getPixels(workBitmapPixels, 0, workBitmap.getWidth(), 0, 0,
                    workBitmap.getWidth(), workBitmap.getHeight());

            int x = (int) selectPoint.x;
            int y = (int) selectPoint.y;

            if (x >= width || x < 0) {
                return workBitmap;
            }

            if (y >= height || y < 0) {
                return workBitmap;
            }

            int offset = y * width + x;

            // The loop below compares against the original image colour at the picked point, not
            // the mask colour.
            final int pickedColor = originalPixels[offset];
            final int pickedRed = (pickedColor >> 16) & 0xff;
            final int pickedGreen = (pickedColor >> 8) & 0xff;
            final int pickedBlue = (pickedColor) & 0xff;

            int destAlpha;
            int pixelAlpha;
            int maskAlpha;
            int pixelRed;
            int pixelGreen;
            int pixelBlue;

            for (int j = 0; j < height; j++) {
                for (int i = 0; i < width; i++) {

                    offset = j * width + i;

                    destAlpha = workBitmapPixels[offset] >> 24 & 0xFF;

                    pixelAlpha = originalPixels[offset] >> 24 & 0xFF;

                    pixelRed = (originalPixels[offset] >> 16) & 0xff;
                    pixelGreen = (originalPixels[offset] >> 8) & 0xff;
                    pixelBlue = (originalPixels[offset]) & 0xff;

                    maskAlpha = savedPixels[offset] >> 24 & 0xFF;

                    // Example with threshold 15 and picked colour (100,150,200): a pixel
                    // (110,140,214) differs by 10, 10 and 14, all below 15, so it is hidden if
                    // still visible; a pixel (120,150,200) differs by 20 in red, so it is kept,
                    // and restored if it was visible at setMode but hidden now.
                    if (destAlpha > 0 && Math.abs(pixelRed - pickedRed) < magicThreshold
                            && Math.abs(pixelGreen - pickedGreen) < magicThreshold
                            && Math.abs(pixelBlue - pickedBlue) < magicThreshold) {
                        workBitmapPixels[offset] = 0;
                    } else if (maskAlpha > 0 && destAlpha == 0) {
                        if (Math.abs(pixelRed - pickedRed) >= magicThreshold
                                || Math.abs(pixelGreen - pickedGreen) >= magicThreshold
                                || Math.abs(pixelBlue - pickedBlue) >= magicThreshold) {
                            // Restores by writing the picture's own pixel; only its alpha counts
                            // in DST_IN, so a transparent picture pixel stays hidden.
                            workBitmapPixels[offset] = pixelRed << 16 | pixelGreen << 8 | pixelBlue
                                    | pixelAlpha << 24;
                        }
                    }
                }
            }
            workBitmap.setPixels(workBitmapPixels, 0, width, 0, 0, width, height);
        } catch (OutOfMemoryError e) {
            Log.e("EV", "MEB.OutOfMemoryError:" + e.getMessage());
            return null;
        }
        return workBitmap;
    }

    /**
     * Copies the current mask into savedPixels; the row stride is the mask width, matching the w*h
     * array from initImages.
     */
    public void snapshotPixels() {

        workBitmap.getPixels(savedPixels, 0, workBitmap.getWidth(), 0, 0,
                workBitmap.getWidth(), workBitmap.getHeight());
    }

    public void resetPaths() {
        eraserPath.reset();
        maskPath.reset();
    }

    /**
     * Shows history entry 0 but keeps the later entries, so redo can step forward through them
     * again.
     */
    public void resetToBase() {
        resetPaths();
        historyIndex = 0;
        workBitmap = baseBitmap;
        workBitmap.setPixels(history.get(0), 0, imageWidth, 0, 0, imageWidth, imageHeight);
        invalidate();

    }

    public void refresh() {
        invalidate();
    }

    private float pinchStartDistance = 1;
    /**
     * touchDown records where the gesture began; pinchMidpoint is the centre the pinch zoom scales
     * around.
     */
    private PointF touchDown = new PointF();
    private PointF pinchMidpoint = new PointF();
    /**
     * Copy of imageMatrix taken at touch-down and pinch start; each pinch move rebuilds the zoom
     * from it.
     */
    private Matrix savedMatrix = new Matrix();
    /**
     * Maps bitmap pixels to view pixels. Only translations and uniform scales are applied to it
     * here, which the coordinate mapping in onTouchEvent and renderMask relies on.
     */
    private Matrix imageMatrix = new Matrix();

    /**
     * 2 only while a pinch that started with the fingers more than 5 px apart is in progress.
     */
    private int pointerCount = 0;

    /**
     * X scale of imageMatrix, refreshed by renderMask and used for the stroke width conversion.
     */
    private float imageScale = 1;

    /**
     * Takes bitmap coordinates. Mode 0 builds eraserPath and any other brush mode builds maskPath;
     * both are reset first so the mask receives one stroke at a time.
     */
    private void startStroke(float x, float y) {
        eraserPath.reset();
        maskPath.reset();

        if (mode == 0) {
            eraserPath.moveTo(x, y);
        } else {
            maskPath.moveTo(x, y);
        }
        lastX = x;
        lastY = y;
    }

    private void continueStroke(float x, float y) {
        float dx = Math.abs(x - lastX);
        float dy = Math.abs(y - lastY);

        // Moves under 4 bitmap px on both axes are ignored. Example: last point (10,10) and touch
        // (20,14) curve to the midpoint (15,12) with (10,10) as control, so the path bends
        // smoothly through the samples.
        if (dx >= 4 || dy >= 4) {
            if (mode == 0) {
                eraserPath.quadTo(lastX, lastY, (lastX + x) / 2, (lastY + y) / 2);
            } else {
                maskPath.quadTo(lastX, lastY, (lastX + x) / 2, (lastY + y) / 2);
            }
            lastX = x;
            lastY = y;
        }
    }

    private void endStroke() {
        if (mode == 0) {
            // The curve ends at the last midpoint; this straight segment reaches the last accepted
            // point.
            eraserPath.lineTo(lastX, lastY);
        } else {
            maskPath.lineTo(lastX, lastY);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        float x = event.getX();
        float y = event.getY();

        if (mode == 0 || mode == MODE_RESTORE || mode == MODE_POINT) {
            // Lifts the working point above the finger, e.g. circleSpace 100 and an 80 px brush
            // move a touch at y 500 to y 320.
            y -= circleSpace + getStrokeWidth();
        }

        if (!pointSet) {
            currentX = x;
            currentY = y;
        }

        if (mode == MODE_POINT || mode == MODE_MOVE || mode == 0 || mode == MODE_RESTORE) {
            currentX = x;
            currentY = y;

            // cursorPoint stays in view pixels; x and y are converted to bitmap pixels below.
            cursorPoint.x = x;
            cursorPoint.y = y;
        }

        if (mode != MODE_PAN) {

            // Map view coordinates to bitmap coordinates
            float matrixScale[] = new float[9];
            imageMatrix.getValues(matrixScale);
            float scaleFactor = matrixScale[Matrix.MSCALE_X];

            RectF currentBounds = new RectF();
            // Mapping the empty rectangle at the origin gives where bitmap (0,0) lands. Example:
            // offset (100,50) and scale 2 map view (300,250) to bitmap (100,100).
            imageMatrix.mapRect(currentBounds);

            x = (x - currentBounds.left) / scaleFactor;
            y = (y - currentBounds.top) / scaleFactor;

        }

        switch (event.getActionMasked()) {

            case MotionEvent.ACTION_DOWN:
                // Baseline for a pinch that may start with the next finger.
                savedMatrix.set(imageMatrix);
                touchDown.set(event.getX(), event.getY());
                pointerCount = 1;

                if (mode == 0 || mode == MODE_RESTORE) {
                    startStroke(x, y);
                } else if (mode == MODE_PAN) {
                    touchPoint.x = event.getX();
                    touchPoint.y = event.getY();
                }

                invalidate();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                pinchStartDistance = getPinchDistance(event);
                // Fingers 5 px or closer keep pointerCount at 1, so later moves are handled as
                // single-finger input.
                if (pinchStartDistance > 5f) {
                    savedMatrix.set(imageMatrix);
                    setMidpoint(pinchMidpoint, event);
                    pointerCount = 2;

                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (pointerCount == 2 && mode == MODE_PAN) {
                    float pinchDistance = getPinchDistance(event);
                    if (pinchDistance > 5f) {
                        // Scaling from savedMatrix, not the current matrix, keeps the zoom
                        // relative to the gesture start: fingers 200 px apart that move to 300
                        // give a scale of 1.5.
                        imageMatrix.set(savedMatrix);

                        zoomScale = pinchDistance / pinchStartDistance;
                        imageMatrix.postScale(zoomScale, zoomScale, pinchMidpoint.x,
                                pinchMidpoint.y);

                    }
                    refresh();
                } else {
                    if (mode == 0 || mode == MODE_RESTORE) {
                        continueStroke(x, y);
                    } else if (mode == MODE_PAN) {
                        // Pans by the finger's movement since the previous event, in view pixels.
                        imageMatrix.postTranslate(event.getX() - touchPoint.x,
                                event.getY() - touchPoint.y);
                        touchPoint.x = event.getX();
                        touchPoint.y = event.getY();
                    } else if (mode == MODE_POINT || mode == MODE_MOVE) {
                        // Pick modes track the point while dragging; magicErase runs only on lift.
                        selectPoint.x = x;
                        selectPoint.y = y;
                    }

                    invalidate();
                }
                break;
            // Each lift notifies the hosting activity, so the view must be created with an
            // EraseActivity as context or the cast throws ClassCastException.
            case MotionEvent.ACTION_UP:
                if (mode == 0 || mode == MODE_RESTORE) {
                    // Commits the finished stroke into the mask before saveState copies it.
                    endStroke();
                    renderMask();
                    pointSet = false;
                    releaseX = event.getX();
                    releaseY = event.getY();

                    saveState(false);

                } else if (mode == MODE_POINT || mode == MODE_MOVE) {
                    selectPoint.x = x;
                    selectPoint.y = y;
                    pointSet = true;
                    // savedPixels keeps the mask from setMode, so each pick replaces the last one
                    // and brings back what that one cleared.
                    magicErase();
                    saveState(false);

                }
                ((EraseActivity) context).onEditFinished();
                ((EraseActivity) context).refreshControls();
                // The stroke is already in the mask, so clearing the paths before the next frame
                // keeps renderMask from drawing it again.
                invalidate();
                resetPaths();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Any finger lift ends the pinch; remaining moves are treated as single-finger
                // input.
                pointerCount = 0;

                break;
        }
        return true;

    }

    /**
     * Needs at least two active pointers; pointer 0 and pointer 1 are measured.
     */
    private float getPinchDistance(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    private void setMidpoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        Log.i("ERaseView", "onSizeChange:w:" + w + " h:" + h + " oldw:" + oldw + " oldh:" + oldh);
        // Recomputes the fitted width for the new view size used by the stroke width conversion.
        determineRatio(w, h);
        super.onSizeChanged(w, h, oldw, oldh);

    }

    /**
     * baseBitmap is the same object as workBitmap, so its isRecycled check skips it once
     * workBitmap has been recycled.
     */
    public void recycleBitmaps() {
        if (originalBitmap != null && !originalBitmap.isRecycled()) {
            originalBitmap.recycle();
        }

        if (workBitmap != null && !workBitmap.isRecycled()) {
            workBitmap.recycle();
        }
        if (baseBitmap != null && !baseBitmap.isRecycled()) {
            baseBitmap.recycle();
        }
    }

    // Width the bitmap occupies when fitted into a view of the given size
    private void determineRatio(int w, int h) {
        // Example: a 1000 by 500 bitmap (ratio 2) in an 800 by 800 view fills the width, so
        // fitWidth is 800; a 500 by 1000 bitmap fills the height, so fitWidth is 500 × 800 / 1000
        // = 400. A zero view size leaves the values unchanged.
        if (baseBitmap != null && w >0 && h >0) {
        bitmapWidth = baseBitmap.getWidth();
        int bitmapHeight = baseBitmap.getHeight();
        if ((float) bitmapWidth / bitmapHeight > (float) w / h) {
            fitWidth = w;
            Log.i("ERaseView", "determineRatio if:w:" + w + " h:" + h + " bw:" + bitmapWidth
                    + " bh:" + bitmapHeight);
        } else {
            fitWidth = (float) bitmapWidth * h / bitmapHeight;
            Log.i("ERaseView", "determineRatio else:w:" + w + " h:" + h + " bw:" + bitmapWidth
                    + " bh:" + bitmapHeight);
        }
        }
    }
}
