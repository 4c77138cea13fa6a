/*
 * Picasso transformation that makes a round image: transform crops the centred square, paints a
 * circle filled from it onto a new transparent bitmap and frees the bitmaps it no longer needs,
 * while key names the result in Picasso's cache.
 */
package co.brarodex.copaprose.Utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader

import com.squareup.picasso.Transformation

/**
 * Crops to the centred square and keeps the disc inside it, transparent around; unlike
 * CircleTransform it draws no border.
 */
class NewCircleTransform(context: Context): Transformation {

    override fun transform(source: Bitmap): Bitmap {
        val size = Math.min(source.width, source.height)
        // A 300x200 source gives size 200, x 50 and y 0.
        val x = (source.width - size) / 2
        val y = (source.height - size) / 2

        val squared = Bitmap.createBitmap(source, x, y, size, size)
        // createBitmap can return the source itself when nothing is cropped, and recycling it then
        // would break the shader below.
        if (squared != source) {
            source.recycle()
        }

        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val paint = Paint()
        paint.shader = BitmapShader(squared, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        paint.isAntiAlias = true

        val r = size / 2f
        Canvas(bitmap).drawCircle(r, r, r, paint)

        squared.recycle()
        return bitmap
    }

    override fun key(): String {
        return "new_circle"
    }
}
