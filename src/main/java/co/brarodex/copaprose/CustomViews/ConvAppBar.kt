package co.brarodex.copaprose.CustomViews

import android.content.Context
import android.support.v7.widget.Toolbar
import android.util.AttributeSet

/**
 * The app bar of the screens shown before log-in (the event's information): a Toolbar that the
 * screen colours with the event's main colour, holding the title view cab_tv_title.
 */
class ConvAppBar(context: Context, attrs: AttributeSet?) : Toolbar(context, attrs)
