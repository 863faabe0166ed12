package com.apptimize;

import android.graphics.Rect;

import java.io.ByteArrayOutputStream;

/**
 * An image that ImageProcessor has scaled (and cropped) and compressed as JPEG.
 */
public class EncodedImage {
    // Non-zero makes ImageProcessor count its encodings.
    public static int countMode = 0;

    public ByteArrayOutputStream jpegData;
    public Rect bounds;
    public double scale;
    public boolean fullSize;

    public EncodedImage(ImageProcessor processor) {
    }
}
