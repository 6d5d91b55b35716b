package com.gartevo.fcc.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ImageFactory {
    /**
     * 压缩Bitmap文件
     * 
     * @param bmp
     *            Bitmap文件
     * @param quality
     *            压缩比 0-1
     * @return Bitmap 压缩后的文件，出错时为null
     */
    public final static Bitmap compressBitmap(Bitmap bmp, double quality) {
        Bitmap bytmpBm = null;
        ByteArrayOutputStream baos;
        try {
            baos = new ByteArrayOutputStream();
            // The cast binds before the multiply, so 0.8 gives 0 * 100 = 0 and only 1.0 gives 100.
            // PNG is lossless and ignores this value anyway.
            bmp.compress(Bitmap.CompressFormat.PNG, (int) quality * 100, baos);
            byte[] byteArray = baos.toByteArray();
            bytmpBm = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
            baos.close();

        } catch (IOException e) {
            e.printStackTrace();
            bytmpBm = null;
        }

        // null only when an IOException was caught.
        return bytmpBm;
    }
}
