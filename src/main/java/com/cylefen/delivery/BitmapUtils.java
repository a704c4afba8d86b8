/*
 * Reads the EXIF orientation tag of the image file at a URI's path and turns it into a clockwise
 * rotation in degrees, so that callers can rotate a decoded photo upright.
 */
package com.cylefen.delivery;

import android.media.ExifInterface;
import android.net.Uri;

import java.io.IOException;

public class BitmapUtils {

    // Degrees (0, 90, 180, 270) that the EXIF orientation of the photo file asks for
    public static int getRotationFromFileUri(Uri uri) {
        try {
            ExifInterface exif = new ExifInterface(uri.getPath());
            // A file with no orientation tag reads as ORIENTATION_NORMAL and falls to the default
            // 0, as do flipped or transposed orientations.
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            // An unreadable file counts as needing no rotation instead of failing the caller.
            return 0;
        }
    }
}
