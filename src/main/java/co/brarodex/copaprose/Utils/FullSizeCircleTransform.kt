/*
 * Picasso transformation that draws the whole source through a bitmap shader inside a circle on a
 * new ARGB_8888 bitmap of the same size. Pixels outside the circle stay transparent, and the
 * source is recycled once it has been drawn.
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

class FullSizeCircleTransform(context: Context): Transformation {
    private var BKG_COLOR = Color.RED

    init {
        BKG_COLOR = ContextCompat.getColor(context, R.color.white)
    }

    override fun transform(source: Bitmap): Bitmap? {

        //skip bitmaps that were already recycled
        if (source.isRecycled) {
            return null
        }

        val bitmap = Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888)

        val shader = BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)

        //paint for Shader
        val cPaint = Paint()
        cPaint.isAntiAlias = true
        cPaint.shader = shader

        val c = Canvas(bitmap)
        // The radius is half the longer side. A 200x100 source gets radius 100 centred at (100,
        // 50), so only the corners are cut. A square source gets its exact inscribed circle.
        val radius = Math.max(source.width, source.height) / 2f
        c.drawCircle(source.width / 2f, source.height / 2f, radius, cPaint)

        // bitmap is always newly created, so this holds every time and the source is recycled
        // after drawing.
        if (bitmap != source) {
            source.recycle()
        }

        return bitmap
    }

    /**
     * Identifies this transformation in Picasso's cache keys.
     */
    override fun key(): String {
        return "circle"
    }
}
