package co.brarodex.copaprose.CustomViews

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import co.brarodex.copaprose.Adapters.VisitorsAdapter

import java.text.Normalizer

/**
 * A side index of the letters A to Z beside the attendee list. Touching or sliding over a letter
 * scrolls the list to the first attendee shown whose first name starts with it (accents aside);
 * a letter no name starts with leaves the list where it is.
 */
class AlphabeticalScroller(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    private val letters = ('A'..'Z').map { it.toString() }
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var recyclerView: RecyclerView? = null

    init {
        paint.color = Color.DKGRAY
        paint.textAlign = Paint.Align.CENTER
        paint.textSize = 11 * resources.displayMetrics.scaledDensity
    }

    fun setRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = recyclerView
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val step = height.toFloat() / letters.size
        for (i in letters.indices) {
            canvas.drawText(letters[i], width / 2f, step * i + (step + paint.textSize) / 2, paint)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                scrollToLetter(letterAt(event.y))
                return true
            }
            MotionEvent.ACTION_UP -> {
                performClick()
                return true
            }
        }
        return super.onTouchEvent(event)
    }

    private fun letterAt(y: Float): String {
        val index = (y / height * letters.size).toInt()
        return letters[Math.max(0, Math.min(letters.size - 1, index))]
    }

    private fun scrollToLetter(letter: String) {
        val list = recyclerView ?: return
        val visitors = (list.adapter as? VisitorsAdapter)?.filteredVisitors ?: return
        val position = visitors.indexOfFirst { initial(it.first_name) == letter }
        if (position < 0) {
            return
        }
        val layoutManager = list.layoutManager
        if (layoutManager is LinearLayoutManager) {
            layoutManager.scrollToPositionWithOffset(position, 0)
        } else {
            list.scrollToPosition(position)
        }
    }

    /** "Álvaro" and "alvaro" both give "A". */
    private fun initial(name: String?): String {
        val first = name?.trim()?.take(1) ?: return ""
        return Normalizer.normalize(first, Normalizer.Form.NFD).replace(Regex("\\p{M}"), "").uppercase()
    }
}
