package com.quanozo;

import android.graphics.Bitmap;

/**
 * A static field, so the image outlives each screen and is shared process-wide.
 */
public class ImageConfig {

    // The image handed to the eraser screen.
    public static Bitmap sourceImage;
}
