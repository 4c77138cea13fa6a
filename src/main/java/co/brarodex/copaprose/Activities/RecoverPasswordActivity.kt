/*
 * Lets the user request a password reset for an email address. onCreate binds the form, fills in
 * the email from the "email" extra, wires the send button and loads the app icon with Picasso in a
 * circle transform. The icon comes from AppConfigurator, or from a bundled drawable when
 * AppConfigurator returns an empty string. recoverPassword checks that the field is filled, locks
 * the form, calls APIServices.recoverPassword, then either closes the screen on success or shows
 * the error and unlocks the form.
 */
package co.brarodex.copaprose.Activities

import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import co.brarodex.copaprose.AppConfigurator
import co.brarodex.copaprose.R
import co.brarodex.copaprose.Services.APIServices
import co.brarodex.copaprose.Services.Constants
import co.brarodex.copaprose.Services.ServicesHandler
import co.brarodex.copaprose.Utils.NewCircleTransform
import co.brarodex.copaprose.Utils.Tools
import com.squareup.picasso.Picasso

class RecoverPasswordActivity : AppCompatActivity() {
    private var btnSend: Button? = null
    private var etEmail: EditText? = null
    private var tvTitle: TextView? = null
    private var appbar: Toolbar? = null
    var ivIcon:ImageView? = null

    var progressbarLogin:ProgressBar? = null
    val service = APIServices()

    //Constants
    var constants = Constants.instance

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recover_password)
        btnSend = findViewById<Button>(R.id.btn_send)
        etEmail = findViewById<EditText>(R.id.et_email)
        tvTitle = findViewById<TextView>(R.id.tv_title)
        ivIcon = findViewById<ImageView>(R.id.iv_login_icon)
        progressbarLogin = findViewById<ProgressBar>(R.id.progressbarLogin)


        Tools.setBoldTextView(tvTitle, applicationContext)
        //intent
        val emailExtra = intent.getStringExtra("email")
        // The field is filled only when the extra is present and non-empty.
        if (emailExtra != null && emailExtra.isNotEmpty()) {
            etEmail!!.setText(emailExtra)
        }
        btnSend!!.setOnClickListener { recoverPassword() }

        if (AppConfigurator.getAppIcon(this) != "") {
            try {
                val appIcon = AppConfigurator.getAppIcon(this)
                Picasso.with(this)
                        .load(appIcon)
                        .transform(NewCircleTransform(this))
                        .into(ivIcon!!)
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }
        } else {
            Picasso.with(this)
                    .load(R.drawable.app_icon_default_brarodex)
                    .transform(NewCircleTransform(this))
                    .into(ivIcon!!)
        }
    }
//EVENTS
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    //FUNCTIONS
    fun recoverPassword() {
        var email = etEmail!!.text.toString()
        // Only an empty field is rejected; any other text, including spaces, is sent as typed.
        if (email.isEmpty()) {
            Toast.makeText(this, getString(R.string.error_required_email), Toast.LENGTH_SHORT).show()
            return
        }
        //show progressbar
        btnSend!!.isEnabled = false
        progressbarLogin!!.visibility = View.VISIBLE
        service.recoverPassword(email, this, object : ServicesHandler {
            override fun processFinish(result: String?, error: String?, success: Boolean?) {
                try {
                    // Uses isEmpty, so an error made only of spaces counts as a failure and is
                    // shown as the toast text.
                    if (error == null || error.isEmpty()) {
                        Toast.makeText(this@RecoverPasswordActivity, getString(R.string.success_recover_password), Toast.LENGTH_LONG).show()
                        // The success toast is shown first, then the activity closes, returning to
                        // the previous screen.
                        finish()
                    } else {
                        // The server's error is shown and the form stays, ready for another try.
                        Toast.makeText(this@RecoverPasswordActivity, error, Toast.LENGTH_LONG).show()
                        btnSend!!.isEnabled = true
                        progressbarLogin!!.visibility = View.INVISIBLE
                    }
                } catch (e: Exception) {
                    // Exceptions thrown in the callback are only logged, and the button and
                    // progress bar keep their current state.
                    Log.e("FROM CRASLYTICS: ", "somn here is null")
                }
            }

        })

    }
}
