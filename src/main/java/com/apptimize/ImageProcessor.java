/*
 * Scales Android bitmaps so the longer side is about 700 pixels and encodes them as JPEG into an
 * EncodedImage. The EncodedImage holds the bytes, the scale used, a bounding rectangle and a
 * full-size flag. processWithSize keeps the whole scaled image at quality 80, or 30 when
 * compression is asked for, and increments SdkTask.encodeCount when EncodedImage.countMode is
 * nonzero. processImage instead crops the scaled image to the non-white bounds from BoundsFinder,
 * and returns null when there are none.
 */
package com.apptimize;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.io.ByteArrayOutputStream;

public class ImageProcessor {

    private BoundsFinder boundsFinder = new BoundsFinder();

    private double scaleFactor(Bitmap bitmap) {
        // Example: a 1400x700 bitmap gives 700 / 1400 = 0.5. A bitmap under 700 pixels on both
        // sides gets a factor above 1 and is enlarged.
        return 700.0 / Math.max(bitmap.getWidth(), bitmap.getHeight());
    }

    private Bitmap scaleBitmap(Bitmap bitmap, double scale) {
        // Adding 0.5 before the int cast rounds to the nearest value. For example, 450 * 0.7 =
        // 315.0 becomes 315, and 451 * 0.7 = 315.7 becomes 316.
        int scaledHeight = (int)((bitmap.getHeight() * scale) + 0.5);
        int scaledWidth = (int)((bitmap.getWidth() * scale) + 0.5);
        return Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
    }

    private EncodedImage encodeJpegResult(Bitmap image, double scale, Rect firstLastNonWhitePositions,
                                                   boolean imageIsFullSize, int quality) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        EncodedImage ret = new EncodedImage(this);
        ret.jpegData = baos;
        // The bounds are in the scaled bitmap's coordinates, and the scale is stored with them.
        ret.bounds = firstLastNonWhitePositions;
        ret.scale = scale;
        ret.fullSize = imageIsFullSize;
        return ret;
    }

    public EncodedImage processWithSize(Bitmap bitmap, boolean shouldCompress) {
        int countMode = EncodedImage.countMode;
        final double scale = scaleFactor(bitmap);
        int quality = 80;
        if (shouldCompress) {
            quality = 30;
        }
        Bitmap scaledBitmap = scaleBitmap(bitmap, scale);
        Rect entireBitmap = new Rect(0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight());
        EncodedImage ret = encodeJpegResult(scaledBitmap, scale, entireBitmap, true, quality);
        if (countMode != 0) {
            SdkTask.encodeCount++;
        }
        return ret;
    }

    public EncodedImage processImage(Bitmap bitmap) {
        double scale = scaleFactor(bitmap);
        Bitmap scaledBitmap = scaleBitmap(bitmap, scale);

        Rect nonWhitePositions = boundsFinder.findNonWhiteBounds(scaledBitmap);
        if (nonWhitePositions == null) {
            return null;
        }
        // A cropped result is marked as not full size and always uses quality 80.
        return encodeJpegResult(cropBitmap(scaledBitmap, nonWhitePositions), scale, nonWhitePositions, false, 80);
    }

    private Bitmap cropBitmap(Bitmap bitmap, Rect nonWhitePositions) {
        int cropOffsetX = nonWhitePositions.left;;
        int cropOffsetY = nonWhitePositions.top;
        // Width and height are right - left and bottom - top, as Rect.width() and height() compute
        // them. The rectangle must lie inside the bitmap, or createBitmap throws
        // IllegalArgumentException.
        int cropWidth = nonWhitePositions.right - nonWhitePositions.left;
        int cropHeight = nonWhitePositions.bottom - nonWhitePositions.top;
        return Bitmap.createBitmap(bitmap, cropOffsetX, cropOffsetY, cropWidth, cropHeight);
    }


}
