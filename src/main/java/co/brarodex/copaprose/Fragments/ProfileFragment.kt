/*
 * Shows the signed-in user's profile and lets them change the profile photo and chat visibility.
 * onCreateView binds the views and builds the chat switch listener, and onResume then fetches the
 * user once per view through AppSession, filling the photo and fields from the returned UserModel.
 * The photo flow runs from openFileChooserPopup to the camera or gallery, after permission checks.
 * Both are launched from the host activity, and setFileThumbnail is the entry point for the chosen
 * image: it previews the image, uploads it and reloads the profile. userModel, cameraPhotoPath,
 * alreadyLoaded and chatSwitchListener are shared between these steps.
 */
package co.brarodex.copaprose.Fragments

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.ThumbnailUtils
import android.os.Bundle
import android.provider.MediaStore
import android.support.v4.app.Fragment
import android.support.v4.content.FileProvider
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.CardView
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Switch

import co.brarodex.copaprose.Activities.MainActivity
import co.brarodex.copaprose.Models.UserModel
import co.brarodex.copaprose.R
import co.brarodex.copaprose.Services.APIServices
import co.brarodex.copaprose.Services.AppSession
import co.brarodex.copaprose.Services.Constants
import co.brarodex.copaprose.Services.ObjectServiceHandler
import co.brarodex.copaprose.Services.ServicesHandler
import co.brarodex.copaprose.Utils.ImageUtility
import co.brarodex.copaprose.Utils.NewCircleTransform

import com.squareup.picasso.Picasso

import java.io.File
import java.io.IOException

import org.json.JSONObject

class ProfileFragment : BrarodexFragment(){

    var etEmail : EditText? = null
    var etName : EditText? = null
    var etLastname : EditText? = null
    var etPhone : EditText? = null
    var etAllergies : EditText? = null
    var etRFC : EditText? = null
    var etFlights : EditText? = null
    var etDiet : EditText? = null
    var swChatVisibility : Switch? = null
    var ivProfile : ImageView? = null
    var cardFlights : CardView? = null
    var userModel : UserModel? = null
    /**
     * Shared session object that loads the user, caches it and persists changes made to userModel.
     */
    var appSession : AppSession = AppSession.instance
    var constants : Constants = Constants.instance
    /**
     * Set by takePhotoFromCamera just before the camera starts, and read by setFileThumbnail when
     * it is given a null path.
     */
    var cameraPhotoPath : String? = null
    var pbLoading : ProgressBar? = null
    val service = APIServices()
    var alreadyLoaded : Boolean = false
    /**
     * Kept in a field so it can be detached and reattached when the switch is changed in code.
     */
    var chatSwitchListener : CompoundButton.OnCheckedChangeListener? = null

    companion object {

        fun newInstance(): Fragment {
            return ProfileFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_profile, container, false)

        pbLoading = view.findViewById(R.id.pb_loading)
        ivProfile = view.findViewById(R.id.iv_profile)
        etName = view.findViewById(R.id.et_name)
        etFlights = view.findViewById(R.id.et_fligths)
        etLastname = view.findViewById(R.id.et_lastname)
        etEmail = view.findViewById(R.id.et_email)
        swChatVisibility = view.findViewById(R.id.sw_chat_visibility)
        cardFlights = view.findViewById(R.id.cv_flights)
        etPhone = view.findViewById(R.id.et_phone)
        etAllergies = view.findViewById(R.id.et_allergies)
        etRFC = view.findViewById(R.id.et_rfc)
        etDiet = view.findViewById(R.id.et_diet)

        (view as SwipeRefreshLayout).isEnabled = false
        // A new view (the module opened again after going back) loads the profile again.
        alreadyLoaded = false

        // Hidden until the getUserData callback shows it, on both the error path and the success
        // path.
        ivProfile!!.visibility = View.GONE

        ivProfile!!.setOnClickListener(object : View.OnClickListener{
            override fun onClick(clickedView: View?) {
                openFileChooserPopup()
            }
        })

        // Not attached here; getUserData attaches it only after the stored value is on the switch,
        // so loading the profile does not send a toggle request.
        chatSwitchListener = object : CompoundButton.OnCheckedChangeListener{
            override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
                // A non-blank mensaje is treated as failure, and a null or blank one as success.
                service.toggleChatVisibility(isChecked, activity!!, object : ServicesHandler{
                    override fun processFinish(response: String?, mensaje: String?, success: Boolean?) {
                        try{
                            // Revert the switch without re-triggering the listener when the request fails
                            if(mensaje != null && !mensaje.isBlank()){
                                swChatVisibility!!.setOnCheckedChangeListener(null)
                                // Example: the user turns the switch on, the request fails, and
                                // the switch goes back to off without a second request.
                                swChatVisibility!!.isChecked = !isChecked
                                swChatVisibility!!.setOnCheckedChangeListener(chatSwitchListener)
                            }else{
                                // On success the local model is updated first, then persisted by
                                // the session.
                                userModel!!.show_chat = isChecked
                                appSession.updateUserData(activity!!)
                            }
                        }catch (e : Exception){

                        }
                    }
                })
            }

        }

        return view
    }

    override fun onResume() {
        super.onResume()
        // onResume runs on every return to this fragment; the flag limits the profile fetch to the
        // first one per view.
        if(!alreadyLoaded){
            // Passes false for forceApiCall and leaves the choice of source to AppSession.
            getUserData(false)
            alreadyLoaded = true
        }
    }

    override fun configureAppbar() {
        (activity as MainActivity).setAppbarTitle(resources.getString(R.string.profile))
        // Without this, onCreateOptionsMenu is not called for this fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {

        // Drops items added by the activity or an earlier fragment before the plain menu is
        // inflated.
        menu.clear()
        inflater.inflate(R.menu.appbar_clean_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    fun getUserData(forceApiCall : Boolean){
        appSession.getUserData(activity, forceApiCall, object : ObjectServiceHandler{
            override fun processFinish(data: Any?, mensaje: String?, success: Boolean?) {
                try{
                    // The spinner is hidden whatever the outcome.
                    pbLoading!!.visibility = View.GONE
                    // On an error message the photo view is shown as it is and the fields stay
                    // empty.
                    if(mensaje != null && !mensaje.isBlank()){
                        ivProfile!!.visibility = View.VISIBLE
                        return
                    }

                    // If data is not a UserModel, the cast throws, the catch below returns, and no
                    // field is filled.
                    userModel = data as UserModel
                    // A null or empty URL uses the placeholder drawable. A URL that fails to load
                    // also falls back to it through error(). Both cases are cropped to a circle.
                    if(userModel!!.image != null && userModel!!.image != ""){
                        Picasso.with(activity)
                                .load(userModel!!.image)
                                .error(R.drawable.profile)
                                .transform(NewCircleTransform(activity!!))
                                .into(ivProfile)
                    }else{
                        Picasso.with(activity)
                                .load(R.drawable.profile)
                                .transform(NewCircleTransform(activity!!))
                                .into(ivProfile)
                    }
                    ivProfile!!.visibility = View.VISIBLE
                }catch(e : Exception){
                    Log.e("FROM CRASLYTICS: ", "somn here is null")
                    return
                }

                // Kept in its own try so a failure while filling the fields cannot undo the photo
                // shown above.
                try{
                    etEmail!!.setText(userModel!!.email)
                    etName!!.setText(userModel!!.name)
                    etLastname!!.setText(userModel!!.lastName)
                    // The value is set before the listener is attached, so the stored value is not
                    // sent back to the server.
                    swChatVisibility!!.isChecked = userModel!!.show_chat
                    swChatVisibility!!.setOnCheckedChangeListener(chatSwitchListener)
                }catch (e : Exception){

                }
            }
        })
    }

    fun openFileChooserPopup() {

        // Item index 0 is the camera and index 1 is the gallery, matching the when below.
        val imageFileChoiceOptions = arrayOf<CharSequence>("Tomar foto", "Elegir imagen de galería")
        val builder = AlertDialog.Builder(activity)

        builder.setTitle("Select Action")
        builder.setItems(imageFileChoiceOptions, object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                when (which) {
                    0 -> takePhotoFromCamera()
                    1 -> choosePhotoFromGallery()
                }
            }
        })
        builder.show()
    }

    fun choosePhotoFromGallery(){

        // The read permission is checked first, then the write permission. Each missing one
        // triggers one request under REQUEST_GALLERY, and this call returns without opening the
        // picker.
        if(!ImageUtility().hasPermission(activity!!, android.Manifest.permission.READ_EXTERNAL_STORAGE)){
            ImageUtility().requestPermission(activity!!, android.Manifest.permission.READ_EXTERNAL_STORAGE, constants.REQUEST_GALLERY)
            return
        }else if(!ImageUtility().hasPermission(activity!!, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)){
            ImageUtility().requestPermission(activity!!, android.Manifest.permission.WRITE_EXTERNAL_STORAGE, constants.REQUEST_GALLERY)
            return
        }

        val pickPhoto = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        // Started on the activity, so the result arrives in the activity's onActivityResult under
        // FROM_GALLERY.
        activity!!.startActivityForResult(pickPhoto , constants.FROM_GALLERY)
    }

    fun takePhotoFromCamera() {

        // Same two-step check as the gallery: first the camera, then the write permission, both
        // requested under REQUEST_CAMERA.
        if(!ImageUtility().hasPermission(activity!!, android.Manifest.permission.CAMERA)){
            ImageUtility().requestPermission(activity!!, android.Manifest.permission.CAMERA, constants.REQUEST_CAMERA)
            return
        }else if(!ImageUtility().hasPermission(activity!!, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)){
            ImageUtility().requestPermission(activity!!, android.Manifest.permission.WRITE_EXTERNAL_STORAGE, constants.REQUEST_CAMERA)
            return
        }

        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(activity!!.packageManager) != null) {
            // Create the File where the photo should go
            var photoFile: File?
            photoFile = try{
                ImageUtility().createImageFile(activity!!)
            }catch(ex: IOException){
                // Error occurred while creating the File
                null
            }

            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The camera writes to EXTRA_OUTPUT and returns no path, so the path is saved here
                // for setFileThumbnail.
                cameraPhotoPath = photoFile.absolutePath
                // The file is shared as a content URI through the FileProvider authority held in
                // FILE_PROVIDER_PATH.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(activity!!, constants.FILE_PROVIDER_PATH, photoFile))
                // If no camera app resolves or the file cannot be created, nothing is launched and
                // the user sees no message.
                activity!!.startActivityForResult(takePictureIntent, constants.FROM_CAMERA)
            }
        }
    }

    /**
     * A null imagePath means the picture came from the camera, so cameraPhotoPath must have been
     * set by takePhotoFromCamera.
     */
    fun setFileThumbnail(imagePath: String?){


        // A given path is the gallery case; otherwise the photo saved by the camera is used.
        val file : File
        file = if(imagePath != null){
            File(imagePath)
        }else{
            File(cameraPhotoPath!!)
        }

        // Decodes the full image, then scales and centre-crops it to 512x384. If decoding fails,
        // extractThumbnail gets null and returns null, so nothing is shown or uploaded.
        val thumbImage = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(file.path), 512, 384)
        if(thumbImage != null){
            // The local thumbnail is shown at once, before the upload finishes.
            Picasso.with(activity).load(ImageUtility().getBitmapUri(thumbImage, activity!!)).transform(NewCircleTransform(activity!!)).into(ivProfile)

            // The original file is uploaded, not the reduced thumbnail.
            service.uploadProfilePhoto(file, activity!!, object : ServicesHandler{
                override fun processFinish(json: String?, mensaje: String?, success: Boolean?) {
                    try{
                        // On an error message this returns without changing userModel.
                        if(mensaje != null && !mensaje.isBlank()){
                            return
                        }
                    }catch(e : Exception){
                        Log.e("FROM CRASLYTICS: ", "somn here is null")
                        return
                    }

                    try{
                        val obj = JSONObject(json)
                        // Only a response carrying "url" changes anything: the URL goes into the
                        // model, the session persists it, and getUserData redraws the photo and
                        // fields.
                        if(obj.has("url")){
                            userModel!!.image = obj.getString("url")
                            appSession.updateUserData(activity!!)
                            getUserData(false)
                        }
                    }catch(e : Exception){

                    }
                }
            })
        }
    }
}
