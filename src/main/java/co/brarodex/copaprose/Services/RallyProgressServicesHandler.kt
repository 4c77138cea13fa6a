package co.brarodex.copaprose.Services

class RallyProgressServicesHandler: ServicesHandler {

    val session:AppSession
    val servicesHandler: ObjectServiceHandler

    constructor(session:AppSession, servicesHandler:ObjectServiceHandler){

        this.session = session
        this.servicesHandler = servicesHandler
    }

    override fun processFinish(s: String?, errorType: String?, noInternetAlert: Boolean?) {

        // A null or blank errorType means success, and the response is parsed on a new thread. On
        // error, the stored rallyProgress is reported unchanged.
        if (errorType == null || errorType.isBlank()) {

            val rallyProgressRunnable = RallyProgressRunnable(this, s, noInternetAlert)
            val jsonThread = Thread(rallyProgressRunnable)
            jsonThread.start()
            return
        }

        this.servicesHandler.processFinish(this.session.rallyProgress, errorType, noInternetAlert)
    }
}
