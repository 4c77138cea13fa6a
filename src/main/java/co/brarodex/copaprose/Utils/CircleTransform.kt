/*
 * Picasso transformation that crops an image to a centred square and renders it as a bordered
 * circle. Colours are read from resources once, at construction. On a new bitmap, transform draws
 * a full disc in the primary colour, then a white disc inset by the border width, then the image
 * clipped to that same inset circle.
 */
package co.brarodex.copaprose.Utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Shader
import android.support.v4.content.ContextCompat

import co.brarodex.copaprose.R

import com.squareup.picasso.Transformation

/**
 * radius is the border thickness in pixels, not the radius of the circle.
 */
class CircleTransform(context: Context, radius: Int): Transformation {
    private var BKG_COLOR = Color.RED
    private var BORDER_COLOR = Color.RED
    private var BORDER_RADIUS = 10

    init {
        BKG_COLOR = ContextCompat.getColor(context, R.color.white)
        BORDER_COLOR = ContextCompat.getColor(context, R.color.colorPrimary)
        BORDER_RADIUS = radius
    }

    override fun transform(source: Bitmap): Bitmap {
        val size = Math.min(source.width, source.height)

        // Example: a 200x100 source gives size 100, x 50 and y 0, which keeps the middle square.
        val x = (source.width - size) / 2
        val y = (source.height - size) / 2

        val squaredBitmap = Bitmap.createBitmap(source, x, y, size, size)

        // createBitmap can hand back the source itself when the crop covers the whole image, so
        // the source is recycled only when a separate copy was made.
        if (squaredBitmap != source) {
            source.recycle()
        }

        val bitmap = Bitmap.createBitmap(size, size, source.config)

        val canvas = Canvas(bitmap)
        val paint = Paint()
        val shader = BitmapShader(squaredBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        paint.shader = shader
        paint.isAntiAlias = true

        val r = size / 2f
        val borderPaint = Paint()
        borderPaint.color = BORDER_COLOR
        borderPaint.isAntiAlias = true
        canvas.drawCircle(r, r, r, borderPaint)

        val bkgBackground = Paint()
        bkgBackground.color = BKG_COLOR
        bkgBackground.isAntiAlias = true
        // With size 100 and BORDER_RADIUS 10, r is 50 and the inner circle has radius 40, leaving
        // a 10-pixel ring.
        canvas.drawCircle(r, r, r - BORDER_RADIUS, bkgBackground)
        // The image is drawn over the white disc, so transparent pixels show white.
        canvas.drawCircle(r, r, r - BORDER_RADIUS, paint)

        squaredBitmap.recycle()
        return bitmap
    }

    /**
     * Picasso uses this string to tell transformations apart when it builds cache keys.
     */
    override fun key(): String {
        return "rounded"
    }
}
