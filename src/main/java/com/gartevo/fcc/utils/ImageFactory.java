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
            // JPEG, as PNG is lossless and ignores the quality; 0.8 gives 80.
            bmp.compress(Bitmap.CompressFormat.JPEG, (int) (quality * 100), baos);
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
