/*
 * Finishes a user's registration by collecting phone, RFC, diet and allergies and sending them to
 * the profile-update service. The diet field is not typed; it is filled from a popup listing the
 * diets entries. The register button runs subscribe, which stops at the first blank field with a
 * warning popup. Otherwise it shows a progress bar, disables the inputs, reads the stored user id
 * and calls updateUserProfile with a handler. That handler either moves on to MainActivity or
 * re-enables the form and reports the problem.
 */
package co.brarodex.copaprose.Activities

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import co.brarodex.copaprose.R
import co.brarodex.copaprose.Services.APIServices
import co.brarodex.copaprose.Services.AppSession
import co.brarodex.copaprose.Services.Constants
import co.brarodex.copaprose.Services.ServicesHandler
import co.brarodex.copaprose.Utils.CustomAlert
import co.brarodex.copaprose.Utils.Tools

class CompleteRegistrarion : AppCompatActivity() {
    val appSession = AppSession.instance
    val service = APIServices()
    var constants: Constants = Constants.instance
    val userTypes = ArrayList<String>()
    val diets = ArrayList<String>()
    private lateinit var mainRelative: RelativeLayout
    /**
     * Assigned in onCreate before its click listener is attached, so the !! uses in the listener
     * and in the popup callback run after it holds the view.
     */
    var tvdiet: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_complete_registrarion)
        var btnRegister = findViewById<Button>(R.id.btnsendproductmail)
        Tools.setBoldTextView(btnRegister, applicationContext)
        btnRegister.setOnClickListener {
            subscribe()
        }
        mainRelative = findViewById(R.id.main)
        // Diet options offered in the selection popup
        diets.add("Vegana")
        diets.add("Vegetariana")
        diets.add("Sin restricciones")
        tvdiet = findViewById<TextView>(R.id.type_diet_tv)
        tvdiet!!.setOnClickListener {
            openBusinessDialog()
        }

    }
    /**
     * The popup callback receives the tapped view, closes the dialog and copies the matching entry
     * into tvdiet. subscribe later reads that text back as the diet value.
     */
    fun openBusinessDialog(){
        val dialog =  Dialog(this)
        val customDialog =  CustomAlert()
        customDialog.showBusinessPopup( diets, applicationContext , dialog){

            dialog.dismiss()
            // The tapped view's tag must be an Int position inside diets; any other tag
            // fails the cast, and an out-of-range value fails the lookup.
            var index = it.tag as Int
            tvdiet!!.text = diets[index]
        }
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * Fields are checked in the order phone, RFC, diet, allergies, and only the first blank one is
     * reported. For example, an empty phone and empty allergies show only "Introduce tu número".
     * isBlank also treats whitespace-only input as missing.
     */
    fun subscribe() {
        val mobile = findViewById<EditText>(R.id.phone_tv).text.toString()
        val rfc = findViewById<EditText>(R.id.rfc_tv).text.toString()
        val diet = findViewById<TextView>(R.id.type_diet_tv).text.toString()
        val allergies = findViewById<EditText>(R.id.allergies_tv).text.toString()

        if (mobile.isBlank()) {
            showPopup(getString(R.string.name),R.string.warningAlert,"Introduce tu número",false)
            return
        }
        else if (rfc.isBlank()) {
            showPopup(getString(R.string.name),R.string.warningAlert,"Introduce tu Razón Social",false)
            return
        }
        else if (diet.isBlank()) {
            showPopup(getString(R.string.name),R.string.warningAlert,"Introduce tu dieta",false)
            return
        }
        else if (allergies.isBlank()) {
            showPopup(getString(R.string.name),R.string.warningAlert,"Introduce tus alergias",false)
            return
        }

        findViewById<ProgressBar>(R.id.progressbarRegister).visibility = VISIBLE
        activeUI(false)
        // The id comes from the private preference file "user_id" under the same key, and falls
        // back to an empty string if nothing was stored.
        val prefs = baseContext.getSharedPreferences("user_id",Context.MODE_PRIVATE)
        val user_id = prefs.getString("user_id","")

        val handlerMobileRegistration = object : ServicesHandler {
            override fun processFinish(result: String?,
                                       alert: String?, errorconnection:Boolean?) {
                // A null or blank alert counts as success. nextView sits inside try so that a
                // failure while starting MainActivity still hides the progress bar and re-enables
                // the inputs.
                if(alert==null || alert.isBlank()){
                    try{
                        nextView()
                    }catch (e:Exception){
                        findViewById<ProgressBar>(R.id.progressbarRegister).visibility = INVISIBLE
                        activeUI(true)
                        // The system-error popup appears only when the failure was not flagged as
                        // a connection error.
                        if(!errorconnection!!){
                            showPopup(getString(R.string.register),R.string.errorAlert, getString(R.string.system_error),false)
                        }
                    }
                }else{
                    // A non-blank alert is shown as a long toast after the busy state is undone.
                    findViewById<ProgressBar>(R.id.progressbarRegister).visibility = INVISIBLE
                    activeUI(true)
                    Toast.makeText(this@CompleteRegistrarion,alert, Toast.LENGTH_LONG).show()
                }
            }
        }

        service.updateUserProfile(user_id,diet,mobile, rfc,allergies,mainRelative,baseContext,handlerMobileRegistration)
    }

    /**
     * Called with false while the request runs and with true when it fails, so the user cannot
     * edit values that are already being sent.
     */
    fun activeUI(active:Boolean){
        findViewById<EditText>(R.id.phone_tv).isEnabled = active
        findViewById<EditText>(R.id.rfc_tv).isEnabled = active
        findViewById<TextView>(R.id.type_diet_tv).isEnabled = active
        findViewById<EditText>(R.id.allergies_tv).isEnabled = active
    }

    fun nextView(){
        val siguienteVista = Intent(applicationContext, MainActivity::class.java)
        // CLEAR_TASK together with NEW_TASK empties the existing task, so MainActivity becomes its
        // only activity and Back cannot return here.
        siguienteVista.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        // Tells MainActivity that it was opened from the registration section.
        siguienteVista.putExtra(constants.EXTRA_PREVIOUS_ACTIVITY,constants.SECCION_REGISTER)
        startActivity(siguienteVista)
        finish()
    }

    /**
     * type is passed through to CustomAlert as a string resource id such as R.string.warningAlert.
     * The button returned by CustomAlert is wired only to dismiss the dialog.
     */
    fun showPopup(title:String,type:Int, message:String,cancelButton:Boolean){
        val dialog =  Dialog(this)
        val customDialog =  CustomAlert()
        val buttonAlert = customDialog.showPopup(title, type, message, cancelButton, applicationContext, dialog)
        buttonAlert.setOnClickListener {
            dialog.dismiss()
        }
    }
}
