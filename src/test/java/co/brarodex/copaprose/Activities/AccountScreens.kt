package co.brarodex.copaprose.Activities

import android.app.Activity
import android.app.Dialog
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import co.brarodex.copaprose.AppFlow
import co.brarodex.copaprose.R
import org.junit.Assert.assertTrue
import org.robolectric.shadows.ShadowDialog

/** What a user does and sees on the account and main screens, for their job tests. */
object AccountScreens {

    fun type(activity: Activity, id: Int, text: String) = activity.findViewById<EditText>(id).setText(text)

    fun tap(activity: Activity, id: Int) = assertTrue(activity.findViewById<View>(id).performClick())

    fun dialog(): Dialog = ShadowDialog.getLatestDialog().also { assertTrue("a dialog is shown", it.isShowing) }

    /** The title and text of the popup shown last (CustomAlert.showPopup). */
    fun popup(): Pair<String, String> =
            dialog().let { it.findViewById<TextView>(R.id.tv_title_alert).text.toString() to it.findViewById<TextView>(R.id.tv_text).text.toString() }

    /** Taps the OK button of the popup shown last. */
    fun ok() = assertTrue(dialog().findViewById<Button>(R.id.btn1).performClick())

    /** Taps option [index] of the selection popup shown last (CustomAlert.showBusinessPopup). */
    fun choose(index: Int) {
        val options = dialog().findViewById<RecyclerView>(R.id.rv_speakers)
        AppFlow.waitUntil("the options") { options.childCount > index }
        assertTrue(options.getChildAt(index).performClick())
    }
}
