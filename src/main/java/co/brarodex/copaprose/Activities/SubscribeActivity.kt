/*
 * Collects the sign-up form, registers the account and then logs in before moving on. The sign-in
 * button opens a confirmation popup through trySubscribe, and only that popup's returned button
 * reaches subscribe. subscribe checks the fields in a fixed order and stops at the first failure
 * with a warning popup. While the two network calls run, the progress bar shows and
 * activeUI(false) locks the form, and every failure path hides the bar and unlocks the form again.
 * The register-type label set by the picker dialog is the shared state that subscribe later reads
 * to choose the user type.
 */
package co.brarodex.copaprose.Activities

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import co.brarodex.copaprose.AppConfigurator
import co.brarodex.copaprose.R
import co.brarodex.copaprose.Services.APIServices
import co.brarodex.copaprose.Services.AppSession
import co.brarodex.copaprose.Services.Constants
import co.brarodex.copaprose.Services.ServicesHandler
import co.brarodex.copaprose.Utils.CustomAlert
import co.brarodex.copaprose.Utils.Tools

import org.json.JSONObject

/**
 * Registration screen: checks the form, registers the user, then logs in with the same credentials
 * and opens CompleteRegistrarion to finish the profile.
 */
class SubscribeActivity : AppCompatActivity() {

    /**
     * Session object from AppSession.instance; the login response is saved into it before the
     * screen is left.
     */
    val appSession: AppSession = AppSession.instance
    val service: APIServices = APIServices()
    /**
     * Root layout handed to both service calls; it is assigned in onCreate, so it is null before
     * then.
     */
    private var mainRelative: RelativeLayout? = null
    var constants: Constants = Constants.instance
    val userTypes: ArrayList<String> = ArrayList()
    val registerTypes: ArrayList<String> = ArrayList()
    /**
     * Shows the chosen register type; subscribe reads its text both to map the user type and to
     * reject a blank choice.
     */
    var tvType: TextView? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_subscribe)

        val registerTextView = findViewById<TextView>(R.id.registerTextView)
        val signInButton = findViewById<Button>(R.id.signInButton)
        val termsButton = findViewById<Button>(R.id.termsButton)
        val privacyButton = findViewById<Button>(R.id.privacyButton)

        val layer = findViewById<RelativeLayout>(R.id.back_subscribe)
        // The root background follows the configured main color, and the sign-in button below is
        // given the same color.
        layer.setBackgroundColor(AppConfigurator.getMainColor(this))

        Tools.setBoldTextView(registerTextView, applicationContext)
        Tools.setBoldButton(signInButton, applicationContext)
        Tools.setBoldButton(termsButton, applicationContext)
        Tools.setBoldButton(privacyButton, applicationContext)

        signInButton.setOnClickListener { trySubscribe() }
        signInButton.setBackgroundColor(AppConfigurator.getMainColor(this))
        termsButton.setOnClickListener { terms() }
        privacyButton.setOnClickListener { privacy() }

        // Stored as a field because the register and login calls in subscribe need it long after
        // onCreate returns.
        mainRelative = findViewById<View>(R.id.main) as RelativeLayout

        // The registerTypes labels feed the type picker; "Invitado" must stay identical to the
        // literal checked in subscribe().
        userTypes.add("Socio EXAMPLEORG")
        userTypes.add("Usuario general")
        registerTypes.add("Asistente")
        registerTypes.add("Invitado")

        tvType = findViewById(R.id.tvRegisterType)
        // Tapping the type label opens the picker; the !! relies on the layout containing
        // tvRegisterType.
        tvType!!.setOnClickListener { openBusinessDialog() }

    }

    /**
     * The clicked view's tag is cast to Int and used as an index into registerTypes, so the popup
     * must tag each option with its position.
     */
    fun openBusinessDialog() {
        val dialog = Dialog(this)
        var customAlert = CustomAlert()
        customAlert.showBusinessPopup(registerTypes, applicationContext, dialog, View.OnClickListener { v ->
            dialog.dismiss()
            val index = v.tag as Int
            // Example: a tag of 1 selects "Invitado", which subscribe later maps to the "guest"
            // user type.
            tvType!!.text = registerTypes.get(index)
        } )
    }

    override fun onResume() {
        super.onResume()
    }

    fun trySubscribe() {
        val dialog = Dialog(this)
        var customAlert: CustomAlert = CustomAlert()
        // The popup is built with its cancel option on (true); the returned button is the one
        // wired here and is the only path from this dialog to subscribe.
        var tryRegisterButton: Button = customAlert.showPopup(resources.getString(R.string.register),R.string.defaultAlert, resources.getString(R.string.hint_accept_tyc_privacy_advice), true, applicationContext, dialog)
        tryRegisterButton.setOnClickListener { _ ->
            dialog.dismiss()
            subscribe()
        }

    }

    fun subscribe(){
        val name = findViewById<EditText>(R.id.nameET).text.toString()
        val lastName = findViewById<EditText>(R.id.lastnNameET).text.toString()
        val secondLastName = findViewById<EditText>(R.id.secondLastNameET).text.toString()
        val email = findViewById<EditText>(R.id.emailET).text.toString()
        val password = findViewById<EditText>(R.id.passwordET).text.toString()
        val confirmPassword = findViewById<EditText>(R.id.confirmPasswordET).text.toString()

        // Any label other than the exact text "Invitado" keeps this default value for the server.
        var userType = "assitant"
        if (tvType!!.text.toString() == "Invitado") {
            userType = "guest"
        }

        // The checks run top to bottom and return at the first failure, so each attempt shows at
        // most one warning popup.
        if (name.isBlank()) {
            val title = getString(R.string.name)
            val message = getString(R.string.enterName)
            showPopup(title,R.string.warningAlert, message, false)
            return
        }
        if (lastName.isBlank()) {
            val title = getString(R.string.email)
            val message = getString(R.string.enterLastName)
            showPopup(title,R.string.warningAlert, message, false)
            return
        }
        if(tvType!!.text.toString().isBlank()) {
            val title = getString(R.string.email)
            val message = "Por favor ingresa un tipo de registro"
            showPopup(title,R.string.warningAlert, message, false)
            return
        }
        if (email.isBlank()) {
            val title = getString(R.string.email)
            val message = getString(R.string.enterEmail)
            showPopup(title,R.string.warningAlert, message, false)
            return
        }
        if(!Tools.validateEmail(email)){
            val title = getString(R.string.email)
            val message = getString(R.string.verifyEmailWritten)
            showPopup(title,R.string.warningAlert, message, false)
            return
        }
        if (password.isBlank()) {
            val title = getString(R.string.password)
            val message = getString(R.string.enterPassword)
            showPopup(title,R.string.warningAlert, message, false)
            return
        }
        // Rejects lengths up to 7, so at least 8 characters are needed: "abc1234" (7) fails and
        // "abc12345" (8) passes.
        if(password.length <= 7){
            val title = getString(R.string.password)
            val message = getString(R.string.passwordMustContain)
            showPopup(title,R.string.warningAlert, message, false)
            return
        }
        if(confirmPassword.isBlank()){
            val title = getString(R.string.password)
            val message = getString(R.string.enterConfirmPassword)
            showPopup(title,R.string.warningAlert, message, false)
            return
        }
        if(password != confirmPassword){
            val title = getString(R.string.password)
            val message = getString(R.string.passwordDontMatch)
            showPopup(title, R.string.warningAlert, message, false)
            return
        }
        // From here the form stays locked until a failure callback unlocks it or nextView leaves
        // the screen.
        findViewById<ProgressBar>(R.id.progressbarRegister).visibility = View.VISIBLE
        activeUI(false)
        val registerEmail = findViewById<EditText>(R.id.emailET).text.toString()
        // The confirm field is sent as the password; after the mismatch check above it always
        // equals password.
        val registerPassword = findViewById<EditText>(R.id.confirmPasswordET).text.toString()
        val registerName = findViewById<EditText>(R.id.nameET).text.toString()

        // In both callbacks a null or blank message means success, and any other message is
        // treated as error text.
        service.register(registerEmail, registerPassword, registerName, lastName, userType, mainRelative, baseContext, object :  ServicesHandler{
            override fun processFinish(response: String?, message: String?, isLoading: Boolean) {
                if(message == null || message.isBlank()){
                    try{
                        // After a successful registration, log in with the entered credentials
                        service.login(email,password, mainRelative, baseContext, object : ServicesHandler{
                            override fun processFinish(response: String, message: String?, isLoading: Boolean) {
                                if(message == null || message.isBlank()){
                                    try{
                                        // The response must parse to a JSON object with an integer
                                        // user_id; another type or a missing key throws into the
                                        // catch below.
                                        val jsonObject = APIServices.getJSONFromString(response) as JSONObject
                                        appSession.saveUserData(jsonObject, this@SubscribeActivity)
                                        val userId = jsonObject.getInt("user_id")
                                        // The id is also kept as a string under the key user_id,
                                        // in a private preferences file of the same name, separate
                                        // from the session data.
                                        val preferences = baseContext.getSharedPreferences("user_id", MODE_PRIVATE);
                                        preferences.edit().putString("user_id", userId.toString()).apply();
                                        // Reached only after the session and the preference are
                                        // both written.
                                        nextView()
                                    }
                                    catch(e: Exception){
                                        findViewById<ProgressBar>(R.id.progressbarRegister).visibility = View.INVISIBLE
                                        activeUI(true)
                                        // When isLoading is true the error popup is skipped, but
                                        // the form is still unlocked.
                                        if(!isLoading){
                                            showPopup(getString(R.string.login), R.string.errorAlert, getString(R.string.system_error), false)
                                        }
                                    }
                                }
                                else{
                                    findViewById<ProgressBar>(R.id.progressbarRegister).visibility = View.INVISIBLE
                                    activeUI(true)
                                    if(!isLoading){
                                        showPopup(getString(R.string.login), R.string.errorAlert,message, false)
                                    }
                                }

                            }

                        })
                    }
                    catch(e: Exception){
                        // This catch covers only exceptions thrown while starting the login call;
                        // failures that arrive in the login callback are handled there.
                        findViewById<ProgressBar>(R.id.progressbarRegister).visibility = View.INVISIBLE
                        activeUI(true)
                        if(!isLoading){
                            showPopup(getString(R.string.register), R.string.errorAlert, getString(R.string.system_error), false)
                        }
                    }
                }
                else{
                    findViewById<ProgressBar>(R.id.progressbarRegister).visibility = View.INVISIBLE
                    activeUI(true)
                    // Register errors show the server message as a long toast whatever isLoading
                    // is, unlike the login errors, which use popups.
                    Toast.makeText(this@SubscribeActivity,message,Toast.LENGTH_LONG).show()
                }
            }

        })

    }

    /**
     * Toggles the six text fields and the sign-in and terms buttons together; it is called with
     * false before the requests and with true on each failure path.
     */
    fun activeUI(active: Boolean){
        findViewById<EditText>(R.id.nameET).isEnabled = active
        findViewById<EditText>(R.id.lastnNameET).isEnabled = active
        findViewById<EditText>(R.id.secondLastNameET).isEnabled = active
        findViewById<EditText>(R.id.emailET).isEnabled = active
        findViewById<EditText>(R.id.passwordET).isEnabled = active
        findViewById<EditText>(R.id.confirmPasswordET).isEnabled = active
        findViewById<Button>(R.id.signInButton).isEnabled = active
        findViewById<Button>(R.id.termsButton).isEnabled = active
    }

    /**
     * Sends no extras, so TermsActivity falls back to its default title and terms text.
     */
    fun terms(){
        startActivity(Intent(applicationContext, TermsActivity::class.java))
    }

    /**
     * Passes a title and the configured terms content under the Constants extra keys that
     * TermsActivity reads back.
     */
    fun privacy(){
        val intent = Intent(applicationContext, TermsActivity::class.java)
        intent.putExtra(constants!!.EXTRA_TITLE, getString(R.string.privacy_advice))
        intent.putExtra(constants!!.EXTRA_CONTENT, AppConfigurator.getTerms(applicationContext))
        startActivity(intent)
    }

    fun nextView(){
        val intent = Intent(applicationContext, CompleteRegistrarion::class.java)
        // Clearing the task removes this screen and everything below it, so Back cannot return to
        // the sign-up form.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
        finish()
    }

    /**
     * Basic popup whose single button only closes it; used for the validation warnings and the
     * login and register error messages.
     */
    fun showPopup(title: String,type: Int, message: String, cancelButton: Boolean){
        val dialog = Dialog(this)
        var customAlert: CustomAlert = CustomAlert()
        var buttonAlert: Button = customAlert.showPopup(title,type, message, cancelButton, applicationContext, dialog)
        buttonAlert.setOnClickListener { _ ->
            dialog.dismiss()
        }
    }
}
