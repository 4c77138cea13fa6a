/*
 * Routes a service response: with no error, a TicketInfoRunnable handles it on a new thread;
 * otherwise the error goes straight to servicesHandler.
 */
package co.brarodex.copaprose.Services

import android.content.Context

class TicketInfoHandler(val session: AppSession, val context: Context, val servicesHandler: ObjectServiceHandler): ServicesHandler {

    override fun processFinish(result: String?, error: String?, noInternetAlert: Boolean?) {
        if (error.isNullOrBlank()) {
            // Process the response off the calling thread
            Thread(TicketInfoRunnable(this, result, noInternetAlert)).start()
        } else {
            // Callers still receive the session's current ticketModel alongside the error.
            servicesHandler.processFinish(session.ticketModel, error, noInternetAlert)
        }
    }
}
