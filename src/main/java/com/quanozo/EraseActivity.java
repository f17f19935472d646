/*
 * Lets the user erase parts of a picture and save the result. It takes a bitmap from the shared
 * ImageConfig.sourceImage, or asks the system picker for one and decodes the picker's answer into
 * that static. Once the image area has been laid out, it scales the bitmap to fit and hands it to
 * a new EraseView. After that, the buttons switch the view's mode or step through its history, and
 * the sliders pass their values to the view's setters. The click and slider handlers use eraseView
 * directly, so they expect that layout step to have run first.
 */
package com.quanozo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class EraseActivity extends Activity implements View.OnClickListener,
        SeekBar.OnSeekBarChangeListener {

    /**
     * Request code sent with the picker intent.
     */
    static final int PICK_IMAGE = 1;

    /**
     * Stays null until the step posted by showImage has run, which is why onDestroy checks it.
     */
    EraseView eraseView;
    private FrameLayout imageArea;
    private Button undoButton;
    private Button redoButton;
    private Button saveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_erase);
        imageArea = findViewById(R.id.image_area);
        undoButton = findViewById(R.id.undo);
        redoButton = findViewById(R.id.redo);
        saveButton = findViewById(R.id.save);
        // Every button and slider reports to this one activity, and the handlers tell them apart
        // by view id.
        for (int id : new int[] {R.id.erase, R.id.restore, R.id.magic, R.id.magic_move, R.id.zoom,
                R.id.undo, R.id.redo, R.id.reset, R.id.save}) {
            findViewById(id).setOnClickListener(this);
        }
        for (int id : new int[] {R.id.brush_size, R.id.softness, R.id.distance, R.id.threshold}) {
            ((SeekBar) findViewById(id)).setOnSeekBarChangeListener(this);
        }

        // A bitmap already set in the shared static skips the picker, including when the screen is
        // created again after a pick. Otherwise the picker's answer arrives in onActivityResult.
        if (ImageConfig.sourceImage == null) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            startActivityForResult(intent, PICK_IMAGE);
        } else {
            showImage();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick, or one that returns no data, leaves nothing to edit, so the screen
        // closes.
        if (resultCode != RESULT_OK || data == null) {
            finish();
            return;
        }
        // The decoded bitmap goes into the shared static, so both showImage and a later onCreate
        // read it from there.
        try (InputStream in = getContentResolver().openInputStream(data.getData())) {
            ImageConfig.sourceImage = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            Log.e("EA", "pick:" + e.getMessage());
            finish();
            return;
        }
        showImage();
    }

    // Once the image area is measured, the image is fitted into it keeping its aspect ratio, as
    // EraseView draws it unscaled and centred.
    private void showImage() {
        // Posting waits until the area has been laid out, so getWidth and getHeight give its
        // measured size instead of 0.
        imageArea.post(new Runnable() {
            @Override
            public void run() {
                Bitmap source = ImageConfig.sourceImage;
                int areaWidth = imageArea.getWidth();
                int areaHeight = imageArea.getHeight();
                // Using the smaller ratio makes both sides fit. For example, 20x10 in a 300x400
                // area gives min(15, 40) = 15, so the scaled image is 300x150.
                float scale = Math.min((float) areaWidth / source.getWidth(),
                        (float) areaHeight / source.getHeight());
                // Each side is held at 1 pixel or more, since Bitmap.createScaledBitmap refuses a
                // width or height of zero.
                int scaledWidth = Math.max(1, Math.round(source.getWidth() * scale));
                int scaledHeight = Math.max(1, Math.round(source.getHeight() * scale));
                Bitmap scaled = Bitmap.createScaledBitmap(source, scaledWidth, scaledHeight, true);
                eraseView = new EraseView(EraseActivity.this, scaled, scaled, scaledWidth,
                        scaledHeight, areaWidth, areaHeight);
                imageArea.addView(eraseView);
                // Sets undo and redo from the new view's history.
                refreshControls();
            }
        });
    }

    /**
     * Turns Save on once the view's history has a step that can be undone.
     */
    public void onEditFinished() {
        if (eraseView.canUndo()) {
            saveButton.setEnabled(true);
        }
    }

    /**
     * Called when the view is first shown and after every undo, redo and reset, so both buttons
     * follow the view's history.
     */
    public void refreshControls() {
        undoButton.setEnabled(eraseView.canUndo());
        redoButton.setEnabled(eraseView.canRedo());
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.erase) {
            eraseView.setMode(0);
        } else if (id == R.id.restore) {
            eraseView.setMode(EraseView.MODE_RESTORE);
        } else if (id == R.id.magic) {
            eraseView.setMode(EraseView.MODE_POINT);
        } else if (id == R.id.magic_move) {
            eraseView.setMode(EraseView.MODE_MOVE);
        } else if (id == R.id.zoom) {
            eraseView.setMode(EraseView.MODE_PAN);
        } else if (id == R.id.undo) {
            eraseView.undo();
            refreshControls();
        } else if (id == R.id.redo) {
            eraseView.redo();
            refreshControls();
        } else if (id == R.id.reset) {
            eraseView.resetToBase();
            refreshControls();
        } else if (id == R.id.save) {
            save();
        }
    }

    // The result keeps its transparency as a PNG in the app's pictures folder.
    private void save() {
        // The millisecond timestamp gives each save its own file name in the app's pictures
        // folder.
        File file = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                "erased_" + System.currentTimeMillis() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless and ignores the quality value of 100.
            eraseView.getResult().compress(Bitmap.CompressFormat.PNG, 100, out);
            Toast.makeText(this, getString(R.string.saved, file.getPath()), Toast.LENGTH_LONG)
                    .show();
        } catch (IOException e) {
            // When writing fails, the error is only logged and no toast is shown.
            Log.e("EA", "save:" + e.getMessage());
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        int id = seekBar.getId();
        if (id == R.id.brush_size) {
            eraseView.setEraseWidth(progress);
        } else if (id == R.id.softness) {
            eraseView.setEraseSmooth(progress);
        } else if (id == R.id.distance) {
            eraseView.setCircleSpace(progress);
        } else if (id == R.id.threshold) {
            eraseView.setMagicThreshold(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Releases the view's bitmaps. When the pick was cancelled, no view exists and this step is
     * skipped.
     */
    @Override
    protected void onDestroy() {
        if (eraseView != null) {
            eraseView.recycleBitmaps();
        }
        super.onDestroy();
    }
}
