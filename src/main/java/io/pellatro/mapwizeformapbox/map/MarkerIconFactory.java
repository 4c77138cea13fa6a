package io.pellatro.mapwizeformapbox.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

/**
 * Marker bitmaps from drawables, and the polygon test that tells which floors are in view.
 */
final class MarkerIconFactory {

    private MarkerIconFactory() {
    }

    /**
     * Draws the drawable stretched over a bitmap of the given size in pixels.
     */
    static Bitmap getBitmapFromDrawable(Context context, int drawableRes, int width, int height) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableRes);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Polygons are rings of [x, y] points, closed or not. They meet when two edges cross or when
     * one holds a corner of the other, so a polygon inside the other counts.
     */
    static boolean polygonsIntersect(double[][] first, double[][] second) {
        for (int i = 0; i < first.length; i++) {
            double[] a = first[i];
            double[] b = first[(i + 1) % first.length];
            for (int j = 0; j < second.length; j++) {
                if (segmentsCross(a, b, second[j], second[(j + 1) % second.length])) {
                    return true;
                }
            }
        }
        return contains(first, second[0]) || contains(second, first[0]);
    }

    private static boolean segmentsCross(double[] p1, double[] p2, double[] q1, double[] q2) {
        double d1 = side(q1, q2, p1);
        double d2 = side(q1, q2, p2);
        double d3 = side(p1, p2, q1);
        double d4 = side(p1, p2, q2);
        return ((d1 > 0) != (d2 > 0) || d1 == 0 || d2 == 0) && ((d3 > 0) != (d4 > 0) || d3 == 0 || d4 == 0)
                && Math.min(p1[0], p2[0]) <= Math.max(q1[0], q2[0]) && Math.min(q1[0], q2[0]) <= Math.max(p1[0], p2[0])
                && Math.min(p1[1], p2[1]) <= Math.max(q1[1], q2[1]) && Math.min(q1[1], q2[1]) <= Math.max(p1[1], p2[1]);
    }

    private static double side(double[] a, double[] b, double[] c) {
        return (b[0] - a[0]) * (c[1] - a[1]) - (b[1] - a[1]) * (c[0] - a[0]);
    }

    private static boolean contains(double[][] polygon, double[] point) {
        boolean inside = false;
        for (int i = 0, j = polygon.length - 1; i < polygon.length; j = i++) {
            if ((polygon[i][1] > point[1]) != (polygon[j][1] > point[1])
                    && point[0] < (polygon[j][0] - polygon[i][0]) * (point[1] - polygon[i][1]) / (polygon[j][1] - polygon[i][1]) + polygon[i][0]) {
                inside = !inside;
            }
        }
        return inside;
    }
}
