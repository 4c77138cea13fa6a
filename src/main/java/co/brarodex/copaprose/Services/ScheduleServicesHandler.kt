package co.brarodex.copaprose.Services

import android.content.Context

class ScheduleServicesHandler: ServicesHandler {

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
        // the currently stored schedule is reported with the error.
        if (error == null || error.isBlank()) {

            val scheduleRunnable = ScheduleRunnable(this, result, noInternetAlert)
            val jsonThread = Thread(scheduleRunnable)
            jsonThread.start()
            return
        }

        this.servicesHandler.processFinish(this.session.schedule, error, noInternetAlert)
    }
}
