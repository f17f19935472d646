/*
 * Robolectric tests with native graphics that drive EraseActivity from start to finish. Each test
 * either answers the shadowed picker request or presets ImageConfig.sourceImage. It then idles the
 * main looper so the posted fitting step builds the EraseView. The helpers turn image coordinates
 * into view coordinates through left and top, send MotionEvents, and draw one frame after each
 * event. Results are checked on pixels of getResult: the alpha byte shows whether a pixel is
 * erased, and exact colours show whether it was kept or restored.
 */
package com.quanozo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.SeekBar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EraseActivityTest {

    static final int RED = 0xffff0000;
    /**
     * Red is 20 lower than in RED. The default magic threshold leaves this colour alone, but a
     * threshold of 30 clears it as well.
     */
    static final int NEAR_RED = 0xffeb0000;
    static final int BLUE = 0xff0000ff;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    EraseActivity activity;
    EraseView view;
    // Where the image's top left corner sits in the view.
    int left;
    int top;
    // What a screen would draw each frame into.
    Canvas frame;

    @Before
    public void noImage() {
        // The static outlives a single test, so it is cleared here. That way onCreate opens the
        // picker unless start() sets an image first.
        ImageConfig.sourceImage = null;
    }

    @Test
    public void picksAnImageAndShowsItFitted() throws Exception {
        Bitmap picked = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        picked.eraseColor(0xff3366cc);
        // The picker's answer needs a real file Uri to decode, so the solid 20x10 image is written
        // to a temporary PNG.
        File file = folder.newFile("picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picked.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // setup() runs onCreate with no image, so the picker request is the next activity started
        // for a result.
        activity = Robolectric.buildActivity(EraseActivity.class).setup().get();
        ShadowActivity.IntentForResult request =
                shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
        assertEquals("image/*", request.intent.getType());
        // receiveResult calls onActivityResult; idling the looper then runs the posted fitting
        // step.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file)));
        shadowOf(Looper.getMainLooper()).idle();

        view = activity.eraseView;
        assertTrue(view.isShown());
        Bitmap result = view.getResult();
        // A 2:1 image fills the area's width.
        assertEquals(view.getWidth(), result.getWidth());
        // A delta of 1 allows for rounding when the scaled height is computed.
        assertEquals(view.getWidth() / 2, result.getHeight(), 1);
        assertEquals(0xff3366cc, result.getPixel(result.getWidth() / 2, result.getHeight() / 2));
    }

    @Test
    public void cancelledPickClosesTheScreen() {
        activity = Robolectric.buildActivity(EraseActivity.class).setup().get();
        // A cancel with null data takes the finish path in onActivityResult.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }

    // A 100x100 image: red above, near red (20 below in red) bottom left, blue bottom right; the
    // area fits it at 270x270.
    void start() {
        Bitmap image = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        image.eraseColor(RED);
        for (int y = 50; y < 100; y++) {
            for (int x = 0; x < 100; x++) {
                image.setPixel(x, y, x < 50 ? NEAR_RED : BLUE);
            }
        }
        ImageConfig.sourceImage = image;
        activity = Robolectric.buildActivity(EraseActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        view = activity.eraseView;
        assertEquals(270, view.getResult().getWidth());
        // The view draws the image centred, so adding these offsets turns an image x or y into a
        // view point.
        left = (view.getWidth() - 270) / 2;
        top = (view.getHeight() - 270) / 2;
        // Drawing into a bitmap the size of the view runs the view's drawing as a screen would,
        // while the checks read getResult.
        frame = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(),
                Bitmap.Config.ARGB_8888));
    }

    void click(int id) {
        // Asserting that the button is enabled makes each click also check the button's state,
        // which the history and save tests rely on.
        assertTrue(activity.findViewById(id).isEnabled());
        activity.findViewById(id).performClick();
    }

    // A touch event at a view point, then a frame drawn as a screen would.
    void touch(int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        view.draw(frame);
    }

    // A drag of the finger along a row of the image, from image x x1 to x2 at image y y.
    void drag(int x1, int x2, int y, int fingerBelow) {
        touch(MotionEvent.ACTION_DOWN, left + x1, top + y + fingerBelow);
        // Moves come every 10 pixels from x1 up to x2. For 20..250 that is 24 moves, and the up
        // event always lands on x2.
        for (int x = x1; x <= x2; x += 10) {
            touch(MotionEvent.ACTION_MOVE, left + x, top + y + fingerBelow);
        }
        touch(MotionEvent.ACTION_UP, left + x2, top + y + fingerBelow);
    }

    // The brush works one brush width (40) above the finger.
    void erase(int y) {
        // Crosses from 20 to 250 of the 270-wide image, with the finger one brush width below the
        // row.
        drag(20, 250, y, 40);
    }

    void tap(int x, int y) {
        touch(MotionEvent.ACTION_DOWN, left + x, top + y);
        touch(MotionEvent.ACTION_UP, left + x, top + y);
    }

    int pixel(int x, int y) {
        return view.getResult().getPixel(x, y);
    }

    void assertErased(boolean erased, int x, int y) {
        // The alpha byte is 0 for an erased pixel and 255 for an untouched one, so a partly
        // cleared pixel fails both checks.
        assertEquals(erased ? 0 : 255, pixel(x, y) >>> 24);
    }

    @Test
    public void eraseDragClearsItsPath() {
        start();
        click(R.id.erase);
        erase(60);
        assertErased(true, 30, 60);
        assertErased(true, 240, 60);
        // Rows 100 and 20 are both 40 from the path at row 60, which is outside the default brush,
        // so they keep their colour.
        assertErased(false, 135, 100);
        assertErased(false, 135, 200);
        assertEquals(RED, pixel(135, 20));
    }

    @Test
    public void eraseTapClearsUnderTheBrush() {
        start();
        click(R.id.erase);
        // The finger rests on row 100, so the brush clears row 60 and leaves the finger's own row
        // alone.
        tap(135, 100);
        assertErased(true, 135, 60);
        assertErased(false, 135, 100);
    }

    @Test
    public void restoreDragBringsTheOriginalBack() {
        start();
        click(R.id.erase);
        erase(60);
        click(R.id.restore);
        // Dragging the same path in restore mode brings back exact RED, not just full alpha.
        erase(60);
        assertEquals(RED, pixel(30, 60));
        assertEquals(RED, pixel(135, 60));
    }

    @Test
    public void magicClearsThePickedColourAboveTheFinger() {
        start();
        click(R.id.magic);
        // The crosshair sits 40 above the finger: on red, while the finger is on blue.
        tap(200, 70);
        // The picked red is cleared far from the tap and across the whole top half, while the near
        // red below it stays.
        assertErased(true, 10, 10);
        assertErased(true, 250, 40);
        assertErased(false, 60, 200);
        assertEquals(BLUE, pixel(200, 200));
        // A second pick, on blue, takes the place of the first: the red comes back.
        tap(200, 240);
        assertErased(true, 200, 200);
        assertEquals(RED, pixel(10, 10));
        assertEquals(NEAR_RED, pixel(60, 200));
    }

    @Test
    public void magicPickOutsideTheImageChangesNothing() {
        start();
        click(R.id.magic);
        // With the finger at image x -10, the crosshair lands outside the image.
        tap(-10, 100);
        assertEquals(RED, pixel(10, 10));
        assertEquals(NEAR_RED, pixel(60, 200));
        assertEquals(BLUE, pixel(200, 200));
    }

    @Test
    public void magicHerePicksUnderTheFinger() {
        start();
        click(R.id.magic_move);
        // In this mode the pick is under the finger itself, at row 170, which is blue since the
        // blue half starts at 135 in the 270 scale.
        tap(200, 170);
        assertErased(true, 200, 200);
        assertEquals(RED, pixel(200, 100));
    }

    @Test
    public void higherThresholdAlsoClearsANearColour() {
        start();
        click(R.id.magic);
        ((SeekBar) activity.findViewById(R.id.threshold)).setProgress(30);
        // The crosshair lands on red at row 30. With a threshold of 30, the near red, which
        // differs by 20, is cleared too, but blue is not.
        tap(20, 70);
        assertErased(true, 20, 30);
        assertErased(true, 60, 200);
        assertEquals(BLUE, pixel(200, 200));
    }

    @Test
    public void eraseAfterZoomDragFollowsTheMovedImage() {
        start();
        click(R.id.zoom);
        // A pan drag of 40 to the right moves the image 40 right for the strokes that follow.
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(MotionEvent.ACTION_MOVE, 140, 100);
        touch(MotionEvent.ACTION_UP, 140, 100);
        click(R.id.erase);
        // The image moved 40 right: the finger's row 140..180 lies over the image's 100..140.
        drag(140, 180, 60, 40);
        // The path covers image x 100..140, so 85 falls within the brush's reach of its start and
        // 175 lies beyond its end.
        assertErased(true, 85, 60);
        assertErased(false, 175, 60);
    }

    @Test
    public void undoRedoAndResetWalkTheHistory() {
        start();
        click(R.id.erase);
        assertFalse(activity.findViewById(R.id.undo).isEnabled());
        erase(40);
        // Each stroke is one history step, so one undo removes only the stroke at row 160.
        erase(160);
        click(R.id.undo);
        assertErased(true, 135, 40);
        assertErased(false, 135, 160);
        assertTrue(activity.findViewById(R.id.undo).isEnabled());
        click(R.id.redo);
        assertErased(true, 135, 160);
        assertFalse(activity.findViewById(R.id.redo).isEnabled());
        // Reset goes back to the unedited image and leaves nothing to undo.
        click(R.id.reset);
        assertErased(false, 135, 40);
        assertErased(false, 135, 160);
        assertFalse(activity.findViewById(R.id.undo).isEnabled());
    }

    @Test
    public void editAfterUndoDropsTheUndoneStates() {
        start();
        click(R.id.erase);
        erase(30);
        erase(100);
        erase(170);
        click(R.id.undo);
        click(R.id.undo);
        // A new stroke after two undos drops both undone strokes, so redo is off and a single undo
        // returns to the state after the first stroke.
        erase(240);
        assertFalse(activity.findViewById(R.id.redo).isEnabled());
        click(R.id.undo);
        assertErased(true, 135, 30);
        assertErased(false, 135, 100);
        assertErased(false, 135, 170);
        assertErased(false, 135, 240);
    }

    @Test
    public void largerBrushClearsAWiderLine() {
        start();
        click(R.id.erase);
        ((SeekBar) activity.findViewById(R.id.brush_size)).setProgress(80);
        // With an 80-wide brush and the finger 80 below, the path runs along row 100. Row 70 is 30
        // away and cleared; row 50 is 50 away and kept.
        drag(20, 250, 100, 80);
        assertErased(true, 135, 70);
        assertErased(false, 135, 50);
    }

    @Test
    public void softBrushLeavesPartlyClearedEdges() {
        start();
        click(R.id.erase);
        ((SeekBar) activity.findViewById(R.id.softness)).setProgress(20);
        erase(100);
        // Row 122 is 22 from the path at row 100, at the brush's edge, where the softness leaves
        // alpha between 0 and 255.
        int alpha = pixel(135, 122) >>> 24;
        assertTrue("alpha " + alpha, alpha > 0 && alpha < 255);
    }

    @Test
    public void distanceMovesTheBrushFurtherAboveTheFinger() {
        start();
        click(R.id.erase);
        ((SeekBar) activity.findViewById(R.id.distance)).setProgress(50);
        // The finger runs 90 below row 60, which is 40 of brush width plus 50 of distance, so the
        // brush clears row 60 and leaves row 110.
        drag(20, 250, 60, 90);
        assertErased(true, 135, 60);
        assertErased(false, 135, 110);
    }

    @Test
    public void saveWritesThePngWithErasedPixelsTransparent() throws Exception {
        start();
        click(R.id.erase);
        // Save starts off and is turned on by the stroke that follows.
        assertFalse(activity.findViewById(R.id.save).isEnabled());
        erase(60);
        click(R.id.save);
        File[] saved = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
        // Exactly one file is in the app's pictures folder, and the toast names it.
        assertEquals(1, saved.length);
        assertTrue(ShadowToast.getTextOfLatestToast().contains(saved[0].getName()));
        Bitmap png;
        try (FileInputStream in = new FileInputStream(saved[0])) {
            png = BitmapFactory.decodeStream(in);
        }
        // The decoded PNG still has alpha 0 where the stroke passed, and the untouched red is
        // unchanged.
        assertEquals(0, png.getPixel(135, 60) >>> 24);
        assertEquals(RED, png.getPixel(135, 20));
    }
}
