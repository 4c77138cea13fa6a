package co.brarodex.copaprose.Services

class RallyProgressServicesHandler: ServicesHandler {

    val session:AppSession
    val servicesHandler: ObjectServiceHandler

    constructor(session:AppSession, servicesHandler:ObjectServiceHandler){

        this.session = session
        this.servicesHandler = servicesHandler
    }

    override fun processFinish(result: String?, error: String?, noInternetAlert: Boolean?) {

        // A null or blank error means success, and the response is parsed on a new thread. On
        // error, the stored rallyProgress is reported unchanged.
        if (error == null || error.isBlank()) {

            val rallyProgressRunnable = RallyProgressRunnable(this, result, noInternetAlert)
            val jsonThread = Thread(rallyProgressRunnable)
            jsonThread.start()
            return
        }

        this.servicesHandler.processFinish(this.session.rallyProgress, error, noInternetAlert)
    }
}
