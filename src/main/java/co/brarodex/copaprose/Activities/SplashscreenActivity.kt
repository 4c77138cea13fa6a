/*
 * Routes each launch of the app: every time this screen resumes, it picks the first real screen
 * from the stored session, marks the launch as a notification tap when the launching intent has
 * extras, starts that screen in a cleared task and closes itself.
 */
package co.brarodex.copaprose.Activities

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log

import co.brarodex.copaprose.Services.AppSession
import co.brarodex.copaprose.Services.Constants

class SplashscreenActivity : AppCompatActivity() {

    val appSession = AppSession.instance
    var rootActivityIntent: Intent? = null
    var constants = Constants.instance

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }

    override fun onResume() {
        super.onResume()

        // With no stored session the user goes to MultiEvents; with an existing session they go
        // straight to MainActivity.
        if (!appSession.getSession(this)) {
            rootActivityIntent = Intent(applicationContext, MultiEvents::class.java)
        } else {
            rootActivityIntent = Intent(applicationContext, MainActivity::class.java)
        }

        // Si la app se abrio por tap en la notificacion
        // se le agrega un extra para saber que se abrio por eso.
        try {
            val rootIntent = intent
            if (rootIntent.extras != null) {
                rootActivityIntent!!.putExtra(constants.EXTRA_PREVIOUS_ACTIVITY, constants.FROM_PUSH_TAP)
            }
        } catch (e: Exception) {
            Log.e("WTH: ", "")

        }
        // CLEAR_TOP leaves only the chosen screen on top, and finish() below keeps the splash out
        // of the back stack.
        rootActivityIntent!!.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(rootActivityIntent)
        finish()
    }
}
