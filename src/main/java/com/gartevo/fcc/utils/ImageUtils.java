/*
 * Bitmap helpers: createFrontPicture shapes a picture with the alpha of a template bitmap, and
 * isImage tests whether a file path decodes to a bitmap drawable.
 */
package com.gartevo.fcc.utils;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

public class ImageUtils {
    /**
     * The picture is scaled to the template's size without filtering, so both pixel arrays line up
     * index for index. A null argument returns the picture unchanged.
     */
    public static Bitmap createFrontPicture(Bitmap mbitmap, Bitmap modeBitmap) {
        if (mbitmap == null || modeBitmap == null) {
            return mbitmap;
        }
        mbitmap = Bitmap.createScaledBitmap(mbitmap, modeBitmap.getWidth(), modeBitmap.getHeight(), false);

        int w, h;
        Bitmap bmp;

        w = modeBitmap.getWidth();
        h = modeBitmap.getHeight();

        // 读取边框与中心像素（结果未使用）
        modeBitmap.getPixel(1, 1);
        modeBitmap.getPixel(w / 2, h / 2);

        bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

        int[] modepixels = new int[w * h];
        int[] mbitmappixels = new int[w * h];
        int mmodify;
        mbitmap.getPixels(mbitmappixels, 0, w, 0, 0, w, h);
        modeBitmap.getPixels(modepixels, 0, w, 0, 0, w, h);

        for (int index = 0; index < modepixels.length; index++) {
            // Opaque black template pixels make the output transparent, and fully transparent ones
            // (0) keep the picture's pixel. Any other template pixel keeps the picture's colour
            // with alpha 0xFF minus the template's alpha; for example, template alpha 0x40 gives
            // 0xBF.
            if (modepixels[index] == 0xFF000000) {
                mbitmappixels[index] = 0;
            } else if (modepixels[index] == 0) {
                // 什么也不做
            } else {
                // 只保留modepixels[index]中的Alpha通道值
                modepixels[index] = modepixels[index] & 0xFF000000;
                // 新的Alpha通道值
                mmodify = 0xFF000000 - modepixels[index];
                // 清除mpixels[index]中的Alpha通道值
                mbitmappixels[index] = mbitmappixels[index] & 0xFFFFFF;
                // 将新的Alpha通道值保存到mpixels[index]中
                mbitmappixels[index] = mbitmappixels[index] | mmodify;
            }
        }
        bmp.setPixels(mbitmappixels, 0, w, 0, 0, w, h);
        return bmp;
    }

    public static boolean isImage(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }

        try {
            // The whole file is decoded as the test, and a path that doesn't decode gives null.
            // The decoded bitmap is recycled at once, because only success matters.
            BitmapDrawable mapDrawable = (BitmapDrawable) Drawable.createFromPath(url);
            if (mapDrawable == null) {
                return false;
            }
            Bitmap mBim = mapDrawable.getBitmap();
            if (mBim != null) {
                mBim.recycle();
            }
            return true;
        } catch (Exception e) {
            return true;
        }
    }

}
