package com.branolio.gain.share;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/**
 * Helpers for WeChat shares.
 */
public class UtilWMoments {

    /**
     * The bitmap as PNG bytes (for WXMediaMessage.thumbData), recycling it afterwards when
     * needRecycle is set. A null bitmap gives an empty array.
     */
    public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
        if (bmp == null) {
            return new byte[0];
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            bmp.recycle();
        }
        return output.toByteArray();
    }
}
