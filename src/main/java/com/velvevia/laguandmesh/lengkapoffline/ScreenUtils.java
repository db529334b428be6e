/*
 * Reads screen facts from the resources: a smallest width of at least 600 dp counts as a tablet.
 */
package com.velvevia.laguandmesh.lengkapoffline;

import android.content.Context;

final class ScreenUtils
{
    static boolean isTablet(final Context context)
    {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    static int getScreenWidth(final Context context)
    {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
