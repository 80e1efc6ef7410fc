/*
 * Saves, downscales and decodes Android bitmaps. saveBitmap writes a JPEG under AppConfig.savePath
 * and returns its path, and scaleBitmap shrinks a bitmap proportionally to a target width. Both
 * decode methods work in two passes: a bounds-only pass reads the image size, SampleSizeCalculator
 * turns it into a sample size with the screen's pixel count as the cap, and a second pass decodes
 * at that reduced size.
 */
package com.talnotia.xcsafe.butil;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.text.TextUtils;

import com.talnotia.xcsafe.bapplication.AppConfig;
import com.talnotia.xcsafe.bapplication.MyApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtils {

    /**
     * Returns "" for a null bitmap but null when external storage is not mounted or writing fails,
     * so callers must handle both values. fileName is appended to AppConfig.savePath with no
     * separator added.
     */
    public static String saveBitmap(Bitmap bmp, int quality, String fileName) {
        if (bmp == null) {
            return "";
        }
        String filePath;

        if (!android.os.Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED)) {
            return null;
        }
        File folder = new File(AppConfig.savePath);
        if (!folder.exists()) {
            folder.mkdirs();
        }

        File f = new File(AppConfig.savePath + fileName);

        filePath = AppConfig.savePath + fileName;

        FileOutputStream fOut = null;
        try {
            // Any file of the same name is removed and recreated, so the new image replaces it.
            if (f.exists()) {
                f.delete();
            }
            f.createNewFile();
            fOut = new FileOutputStream(filePath);
            // quality is the JPEG compression quality, from 0 to 100.
            bmp.compress(Bitmap.CompressFormat.JPEG, quality, fOut);
            return filePath;
        } catch (IOException e) {
            return null;
        } finally {
            try {
                fOut.flush();
                fOut.close();
            } catch (Exception e) {
                return null;
            }
        }
    }

    /**
     * Scales both axes by targetWidth/width, which keeps the aspect ratio: 1080x1920 with
     * targetWidth 540 uses 0.5 and gives 540x960. A bitmap narrower than targetWidth is returned
     * unchanged and is never enlarged.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int targetWidth) {
        if (bitmap == null) {
            return bitmap;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if(width < targetWidth){
            return bitmap;
        }

        float scaleWidth = ((float) targetWidth) / width;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleWidth);
        // The true argument turns on filtering when the pixels are resampled.
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
    }

    /**
     * Returns null for a null or empty path, or when the decode runs out of memory.
     */
    public static Bitmap decodeFile(String filePath) {
        if (!TextUtils.isEmpty(filePath)) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass only fills outWidth and outHeight without allocating pixels, and the
            // sample size calculation needs those values.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, options);
            // -1 means no minimum side length, so only the screen-area cap applies. On a 1080x2340
            // screen (2527200 pixels), a 4000x3000 image gives ceil(sqrt(12000000/2527200)) = 3,
            // which is rounded up to a sample size of 4.
            options.inSampleSize = SampleSizeCalculator.calculateInSampleSize(options, -1, AppUtil.getScreenWidth(MyApplication.getContext()) * AppUtil.getScreenHeight(MyApplication.getContext()));
            // Bounds-only mode must be switched off again, otherwise the second decode returns no
            // bitmap.
            options.inJustDecodeBounds = false;
            options.inInputShareable = true;
            options.inPurgeable = true;
            try {
                return BitmapFactory.decodeFile(filePath, options);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Uses the same two-pass decode as decodeFile on the whole byte array. A null array returns
     * null.
     */
    public static Bitmap decodeBytes(byte[] bytes) {
        if (bytes != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            options.inSampleSize = SampleSizeCalculator.calculateInSampleSize(options, -1, AppUtil.getScreenWidth(MyApplication.getContext()) * AppUtil.getScreenHeight(MyApplication.getContext()));
            options.inJustDecodeBounds = false;
            options.inInputShareable = true;
            options.inPurgeable = true;
            try {
                return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }

}
