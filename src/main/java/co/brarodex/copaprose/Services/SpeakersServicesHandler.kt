package co.brarodex.copaprose.Services

import android.content.Context

class SpeakersServicesHandler: ServicesHandler {

    val session:AppSession
    val servicesHandler: ObjectServiceHandler
    val context:Context

    constructor(session:AppSession, context:Context, servicesHandler:ObjectServiceHandler){

        this.session = session
        this.servicesHandler = servicesHandler
        this.context = context
    }

    override fun processFinish(result: String?, error: String?, noInternetAlert: Boolean?) {

        // A null or blank error means success, and parsing moves to a new thread. On error,
        // the stored speakers list is reported unchanged.
        if (error == null || error.isBlank()) {

            val speakersRunnable = SpeakersRunnable(this, result, noInternetAlert)
            val jsonThread = Thread(speakersRunnable)
            jsonThread.start()
            return
        }

        this.servicesHandler.processFinish(this.session.speakers, error, noInternetAlert)
    }
}
