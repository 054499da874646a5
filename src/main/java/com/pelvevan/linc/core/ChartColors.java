/*
 * Hands out chart colors from the chart_color_ids resource array in round-robin order, keeping a
 * separate position for each Context.
 */
package com.pelvevan.linc.core;

import android.content.Context;
import android.content.res.Resources;

import java.util.WeakHashMap;

public class ChartColors {

    private static int[] colors;
    private static WeakHashMap<Context,Integer> indexes = new WeakHashMap<>();

    public static int nextColor(Context context) {
        int[] cols = getColors(context);
        int index = getNextIndex(context,cols.length);
        return cols[index];
    }

    private static int[] getColors(Context context) {
        if (colors == null) {
            Resources res = context.getResources();
            // The array is loaded once from the first caller's resources and then shared by every
            // caller.
            colors = res.getIntArray(R.array.chart_color_ids);
        }
        return colors;
    }


    private static int getNextIndex(Context context,int numberItems) {

        // A Context not seen before starts at -1, so its first color is index 0. With 3 colors,
        // successive calls give 0, 1, 2, 0.
        int startIndex = indexes.containsKey(context) ? indexes.get(context) : -1;
        int nextIndex = startIndex + 1;
        if (nextIndex >= numberItems) {
            nextIndex = 0;
        }
        indexes.put(context,nextIndex);
        return nextIndex;
    }

}
