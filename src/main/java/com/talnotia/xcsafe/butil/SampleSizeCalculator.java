package com.talnotia.xcsafe.butil;

import android.graphics.BitmapFactory;

public class SampleSizeCalculator {

    /**
     * Calculates an appropriate inSampleSize value for {@link BitmapFactory.Options#inSampleSize}
     * from a minimum side length and a maximum number of pixels.
     *
     * @param options   An options object with Out* params already populated (run
     *                  through a decode* method with inJustDecodeBounds==true
     * @param reqWidth  The minimum side length (or -1)
     * @param reqHeight The maximum number of pixels (or -1)
     * @return The value to be used for inSampleSize
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth,
                                            int reqHeight) {
        int candidate = computeSampleSize(options, reqWidth, reqHeight);
        int samplesize;
        // Small candidates round up to a power of two, so 3 becomes 4. Larger ones round up to a
        // multiple of 8, so 10 becomes 16.
        if (candidate <= 8) {
            samplesize = 1;
            while (samplesize < candidate) {
                // 1,2,4,8
                samplesize <<= 1;
            }
        } else {
            samplesize = (candidate + 7) / 8 * 8;
        }
        return samplesize;
    }

    /**
     * samplesize1 keeps the pixel count at or below reqHeight. For 4000x3000 with 2073600:
     * sqrt(12000000 / 2073600) is about 2.41, which gives 3. samplesize2 keeps both sides at or
     * above reqWidth, or 128 when reqWidth is -1.
     */
    private static int computeSampleSize(BitmapFactory.Options options, int reqWidth,
                                         int reqHeight) {
        double w = options.outWidth;
        double h = options.outHeight;
        int samplesize1 = (reqHeight == -1) ? 1 : (int) Math.ceil(Math
                .sqrt(w * h / reqHeight));
        int samplesize2 = (reqWidth == -1) ? 128 : (int) Math.min(Math
                        .floor(w / reqWidth),
                Math.floor(h / reqWidth));

        // The pixel limit wins over the side-length limit when they conflict.
        if (samplesize2 < samplesize1) {
            return samplesize1;
        }

        if ((reqHeight == -1) && (reqWidth == -1)) {
            return 1;
        } else if (reqWidth == -1) {
            return samplesize1;
        }

        return samplesize2;
    }

}
