/*
 * Runs a two-step login screen. The first tap of the login button sends only the email to
 * `emailHasPassword`. Status 1 reveals the password field and sets `hasPassword`, so the next tap
 * goes to `doLoginBeforeValidation`. Status 2 opens a set-password dialog whose `setPass` callback
 * reveals the field and calls `login()` again. A successful login saves the user data, starts the
 * data download and replaces the task with `MainActivity`. While a request is in flight,
 * `activeUI(false)` locks the inputs and the progress bar is shown.
 */
package co.brarodex.copaprose.Activities

import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import co.brarodex.copaprose.AppConfigurator
import co.brarodex.copaprose.Models.EventInfo
import co.brarodex.copaprose.R
import co.brarodex.copaprose.Services.APIServices
import co.brarodex.copaprose.Services.AppSession
import co.brarodex.copaprose.Services.Constants
import co.brarodex.copaprose.Services.ObjectServiceHandler
import co.brarodex.copaprose.Services.ServicesHandler
import co.brarodex.copaprose.Utils.CustomAlert
import co.brarodex.copaprose.Utils.NewCircleTransform
import co.brarodex.copaprose.Utils.Tools

import com.squareup.picasso.Picasso

import org.json.JSONObject

class LoginActivity : AppCompatActivity() {

    var loginButton: Button? = null
    val appSession: AppSession = AppSession.instance

    var passwordIcon: ImageView? = null
    var constants: Constants = Constants.instance
    val service: APIServices = APIServices()
    var btnRecoverPassword: Button? = null
    var progressbarLogin: ProgressBar? = null
    var emailTextField: EditText? = null
    var passwordTextField: EditText? = null
    var betaText: TextView? = null
    var subscribeButton: Button? = null
    var ivIcon: ImageView? = null
    private var mainRelative: RelativeLayout? = null
    /**
     * Starts false, so the first tap only asks the server about the email. It becomes true on
     * status 1 or after `setPass` succeeds, and from then on `login()` sends the email and
     * password together.
     */
    var hasPassword: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        // The screen background and, below, the login button take their color from
        // `AppConfigurator.getMainColor`.
        findViewById<RelativeLayout>(R.id.back_login)!!.setBackgroundColor(AppConfigurator.getMainColor(this))

        val loginTextView: TextView = findViewById(R.id.loginTextView)
        loginButton = findViewById(R.id.loginButton)
        loginButton!!.setBackgroundColor(AppConfigurator.getMainColor(this))
        progressbarLogin = findViewById(R.id.progressbarLogin)
        subscribeButton = findViewById(R.id.subscribeButton)
        betaText = findViewById(R.id.betaTextView)
        ivIcon = findViewById(R.id.iv_login_icon)

        emailTextField = findViewById(R.id.emailTextField)
        passwordTextField = findViewById(R.id.passwordTextField)
        loginButton = findViewById(R.id.loginButton)
        passwordIcon = findViewById(R.id.password_icon)
        btnRecoverPassword = findViewById(R.id.btn_recover_password)

        Tools.setBoldTextView(loginTextView, applicationContext)
        Tools.setBoldButton(loginButton, applicationContext)
        Tools.setBoldButton(subscribeButton, applicationContext)
        Tools.setBoldTextView(betaText, applicationContext)
        subscribeButton!!.setOnClickListener {
            subscribe()
        }
        btnRecoverPassword!!.setOnClickListener {
            val intent = Intent(this@LoginActivity, RecoverPasswordActivity::class.java)
            intent.putExtra("email", emailTextField!!.text.toString())
            startActivity(intent)
        }

        loginButton!!.setOnClickListener {
            login()
        }
        mainRelative = findViewById<View>(R.id.main) as RelativeLayout
        // The password field and its icon stay hidden until the server reports that the email
        // already has a password.
        passwordTextField!!.visibility = View.GONE
        passwordIcon!!.visibility = View.GONE

        // A non-empty icon value is loaded by Picasso with a circular transform; otherwise the
        // bundled default icon gets the same transform.
        if (AppConfigurator.getAppIcon(this) != "") {
            try {
                val picAppIconURL = AppConfigurator.getAppIcon(this)
                Picasso.with(this).load(picAppIconURL)
                        .transform(NewCircleTransform(this)).into(ivIcon!!)
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }
        } else {
            Picasso.with(this).load(R.drawable.app_icon_default_brarodex)
                    .transform(NewCircleTransform(this)).into(ivIcon!!)
        }
    }

    override fun onResume() {
        super.onResume()
        try {
            val pInfo = applicationContext.packageManager.getPackageInfo(packageName, 0)
            val version = pInfo.versionName
            val versionCode = pInfo.versionCode
            // The label is built from the package info; for example, versionName "1.2" with
            // versionCode 5 gives "v.1.2-cv.5".
            betaText!!.text = "v." + version + "-cv." + versionCode.toString()
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        // Event info is fetched on every resume. The subscribe button is shown only when
        // `user_register_app` is true. If the callback brings a non-blank message, the button's
        // visibility is left as it was.
        appSession.getEventInfo(baseContext, false, object : ObjectServiceHandler {
            override fun processFinish(info: Any?, message: String?, isWarningAlert: Boolean?) {
                if (message.isNullOrBlank()) {
                    val eventInfo = info as EventInfo
                    if (eventInfo.user_register_app!!) {
                        subscribeButton!!.visibility = View.VISIBLE
                    } else {
                        subscribeButton!!.visibility = View.GONE
                    }
                }
            }
        })

    }

    fun login() {
        val email = emailTextField!!.text
        // A null or blank email shows a warning and returns before any network call.
        if (email.isNullOrBlank()){
            showPopup(getString(R.string.email), R.string.warningAlert, getString(R.string.enterEmail), false)
            return
        }else if (hasPassword){
            val password = passwordTextField!!.text
            if (password.isNullOrBlank()){
                showPopup(getString(R.string.password), R.string.warningAlert, getString(R.string.enterPassword), false)
                return
            }
            // Inputs are locked here; the `doLoginBeforeValidation` callback unlocks them on
            // failure, while on success the activity finishes.
            progressbarLogin!!.visibility = View.VISIBLE
            activeUI(false)
            doLoginBeforeValidation()
            return
        }
        progressbarLogin!!.visibility = View.VISIBLE
        activeUI(false)
        // This is the first stage: only the email is checked, to decide which of the three paths
        // in the status switch to follow.
        service.emailHasPassword( emailTextField!!.text.toString(), baseContext, object : ServicesHandler {
            override fun processFinish(info: String?, error: String?, isWarningAlert: Boolean?) {
                try {
                    // The progress bar is hidden and the inputs re-enabled before the reply is
                    // examined, so the UI is unlocked whatever the status turns out to be.
                    progressbarLogin!!.visibility = View.INVISIBLE
                    activeUI(true)
                    if (error.isNullOrEmpty() && info != null){
                        val json = APIServices.getJSONFromString(info)
                        val status = (json as JSONObject).getInt("status")
                        val userId = json.getInt("user_id")
                        // 0: user not registered, 1: user has a password, 2: user must set a password
                        if (status == 0){
                            // The `{x}` placeholder in the message is replaced with the app name.
                            showPopup(getString(R.string.user_not_found), R.string.warningAlert, getString(R.string.error_user_not_registered).replace("{x}", getString(R.string.app_name)), false)
                        }else if (status == 1){
                            passwordTextField!!.visibility = View.VISIBLE
                            passwordTextField!!.requestFocus()
                            passwordIcon!!.visibility = View.VISIBLE
                            hasPassword = true
                        }else if(status == 2){
                            setPasswordDialog(userId.toString())
                        }
                    }
                }catch (error: Exception){
                    // Any exception in the callback, such as a missing `status` or `user_id` key,
                    // is only logged; no popup is shown.
                    Log.e("FROM CRASLYTICS: ", "somn here is null")
                }
            }
        })
    }

    /**
     * Sends the new password for `userId`. On a non-null reply it puts the password into the
     * hidden field and reveals it, then sets `hasPassword` and calls `login()`, which goes
     * straight to the full login. If `info` is null, nothing happens.
     */
    fun setPass(password: String, userId: String){
        service.setPassword( userId, password, baseContext, object : ServicesHandler {
            override fun processFinish(info: String?, error: String?, isWarningAlert: Boolean?) {
                try{
                    if (info != null) {
                        passwordTextField!!.visibility = View.VISIBLE
                        passwordIcon!!.visibility = View.VISIBLE
                        hasPassword = true
                        passwordTextField!!.setText(password)
                        login()
                    }
                }catch (error: Exception){
                    Log.e("FROM CRASLYTICS: ", "somn here is null")
                }

            }
        })
    }

    /**
     * Builds the accept-button handler for the set-password dialog. The handler reads both fields
     * from `dialog`, so it relies on this same `Dialog` object being handed to `CustomAlert`.
     */
    fun setPasswordDialog(userId: String){
        val dialog = Dialog(this)
        val acceptButtonListener = View.OnClickListener {
            val newPassword = dialog.findViewById<EditText>(R.id.et_set_password)
            val confirmNewPassword = dialog.findViewById<EditText>(R.id.et_set_password_confirm)
            val newPasswordStr = newPassword.text.toString()
            val confirmNewPasswordStr = confirmNewPassword.text.toString()
            // Both entries need more than 7 characters: an 8-character "abc12345" passes, while 7
            // characters shows the length warning. Equality is checked only after the lengths
            // pass.
            if (newPasswordStr.length > 7 && confirmNewPasswordStr.length > 7){
                if (newPasswordStr != confirmNewPasswordStr){
                    showPopup("Contraseña", R.string.warningAlert, "Las contraseñas no coinciden", false)
                } else {
                    setPass(newPasswordStr, userId)
                }
            }else{
                showPopup("Contraseña", R.string.warningAlert, "La contraseña debe contener al menos 8 caracteres", false)
            }
        }

        val alert = CustomAlert()
        alert.showPasswordDialog(acceptButtonListener, applicationContext, dialog)
    }

    /**
     * Sends the email and password as currently typed, together with the main layout, to
     * `service.login`.
     */
    fun doLoginBeforeValidation(){
        service.login( emailTextField!!.text.toString(), passwordTextField!!.text.toString(), mainRelative, baseContext, object : ServicesHandler {
            override fun processFinish(info: String?, error: String?, isWarningAlert: Boolean?) {
                try{
                    // A non-blank error unlocks the UI; the error popup is shown only when
                    // `isWarningAlert` is false.
                    if (!error.isNullOrBlank()) {
                        progressbarLogin!!.visibility = View.INVISIBLE
                        activeUI(true)
                        if(!isWarningAlert!!){
                            showPopup(getString(R.string.login), R.string.errorAlert, error, false)
                        }
                    } else {
                        // On success the reply is parsed and saved as the user data, the full
                        // download is started and the app moves on. If parsing or saving throws,
                        // the UI is unlocked and a generic system-error popup is shown under the
                        // same `isWarningAlert` rule.
                        try {
                            val userInfo = APIServices.getJSONFromString(info!!) as JSONObject
                            appSession.saveUserData(userInfo, this@LoginActivity)
                            appSession.downloadAllData(applicationContext)
                            nextView()
                        }catch(er: Exception){
                            try{
                                progressbarLogin!!.visibility = View.INVISIBLE
                                activeUI(true)
                                if(!isWarningAlert!!){
                                    showPopup(getString(R.string.login), R.string.errorAlert, getString(R.string.system_error), false)
                                }
                            }catch(error: Exception){
                                Log.e("FROM CRASLYTICS: ", "somn here is null")
                            }

                        }
                    }
                }catch(error: Exception){
                    Log.e("FROM CRASLYTICS: ", "somn here is null")
                }

            }
        })
    }

    /**
     * Toggles the email field, password field, login button and subscribe button together; the
     * recover-password button is not included.
     */
    fun activeUI(active: Boolean) {
        emailTextField!!.isEnabled = active
        passwordTextField!!.isEnabled = active
        loginButton!!.isEnabled = active
        subscribeButton!!.isEnabled = active

    }

    fun subscribe() {
        val intent = Intent(applicationContext, SubscribeActivity::class.java)
        startActivity(intent)
    }

    /**
     * `CLEAR_TASK` together with `NEW_TASK` makes `MainActivity` the root of a fresh task, so Back
     * cannot return to this screen. The extra tells `MainActivity` that it was opened from the
     * login section.
     */
    fun nextView() {
        val intent = Intent(applicationContext, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.putExtra(constants.EXTRA_PREVIOUS_ACTIVITY, constants.SECCION_LOGIN)
        startActivity(intent)
        finish()
    }

    /**
     * A new `Dialog` is created for each popup, and the view returned by `CustomAlert.showPopup`
     * is wired to dismiss it. `cancelButton` is passed through unchanged.
     */
    fun showPopup(title: String, type: Int, message: String, cancelButton: Boolean) {
        val dialog = Dialog(this)
        CustomAlert().showPopup(title, type, message, cancelButton, applicationContext, dialog).setOnClickListener {
            dialog.dismiss()
        }
    }

}
