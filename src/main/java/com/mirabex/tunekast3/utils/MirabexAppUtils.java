/*
 * A single static helper that decodes an image byte array with default BitmapFactory options; null
 * input and undecodable bytes both give null.
 */
package com.mirabex.tunekast3.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class MirabexAppUtils {

    /**
     * Decodes raw image bytes into a bitmap that the system keeps in memory, or null when they are
     * not an image.
     */
    public static Bitmap loadNonPurgeableBitmap(byte[] rawImage) {
        if (rawImage == null) {
            return null;
        }
        return BitmapFactory.decodeByteArray(rawImage, 0, rawImage.length);
    }
}
