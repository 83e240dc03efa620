package com.midero.mohmad;

import android.content.Context;
import android.util.DisplayMetrics;

public class ScreenUtils {

    /**
     * True when the smallest screen width is 600dp or more.
     */
    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * The screen's width in pixels in portrait: the smaller side of the display.
     */
    public static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The smaller side stays the same on rotation: 1080x1920 and 1920x1080 both give 1080.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
