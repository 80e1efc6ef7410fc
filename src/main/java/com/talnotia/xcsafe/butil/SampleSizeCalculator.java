package com.talnotia.xcsafe.butil;

import android.graphics.BitmapFactory;

public class SampleSizeCalculator {

    /**
     * Calculates an appropriate inSampleSize value for {@link BitmapFactory.Options#inSampleSize}
     * from a minimum side length and a maximum number of pixels.
     *
     * @param options   An options object with Out* params already populated (run
     *                  through a decode* method with inJustDecodeBounds==true
     * @param minSideLength  The minimum side length (or -1)
     * @param maxNumOfPixels The maximum number of pixels (or -1)
     * @return The value to be used for inSampleSize
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int minSideLength,
                                            int maxNumOfPixels) {
        int candidate = computeSampleSize(options, minSideLength, maxNumOfPixels);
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
     * lowerBound keeps the pixel count at or below maxNumOfPixels. For 4000x3000 with 2073600:
     * sqrt(12000000 / 2073600) is about 2.41, which gives 3. upperBound keeps both sides at or
     * above minSideLength, or 128 when minSideLength is -1.
     */
    private static int computeSampleSize(BitmapFactory.Options options, int minSideLength,
                                         int maxNumOfPixels) {
        double w = options.outWidth;
        double h = options.outHeight;
        int lowerBound = (maxNumOfPixels == -1) ? 1 : (int) Math.ceil(Math
                .sqrt(w * h / maxNumOfPixels));
        int upperBound = (minSideLength == -1) ? 128 : (int) Math.min(Math
                        .floor(w / minSideLength),
                Math.floor(h / minSideLength));

        // The pixel limit wins over the side-length limit when they conflict.
        if (upperBound < lowerBound) {
            return lowerBound;
        }

        if ((maxNumOfPixels == -1) && (minSideLength == -1)) {
            return 1;
        } else if (minSideLength == -1) {
            return lowerBound;
        }

        return upperBound;
    }

}
