package io.pellatro.mapwizeformapbox.map;

import android.animation.TypeEvaluator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.mapbox.geojson.Point;

/**
 * Bitmaps for the location layer images and the point animator of the location layer.
 */
final class BitmapUtil {

    private BitmapUtil() {
    }

    /**
     * Draws the drawable at its own size; one without a size (a plain colour) gives one pixel.
     */
    static Bitmap fromDrawable(Drawable drawable) {
        int width = Math.max(drawable.getIntrinsicWidth(), 1);
        int height = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Moves in a straight line, in degrees, from one point to the other.
     */
    static class PointEvaluator implements TypeEvaluator<Point> {
        @Override
        public Point evaluate(float fraction, Point start, Point end) {
            return Point.fromLngLat(
                    start.longitude() + (end.longitude() - start.longitude()) * fraction,
                    start.latitude() + (end.latitude() - start.latitude()) * fraction);
        }
    }
}
