/*
 * Parses a news JSON array into NewsModel objects on a background thread and keeps them in
 * session.newsData. It saves the raw array under KEY_NEWS_DATA and then reports the list to the
 * wrapped handler. Any failure, including a null result or a non-array payload, reports the
 * existing newsData with the exception message.
 */
package co.brarodex.copaprose.Services

import android.content.Context
import co.brarodex.copaprose.Models.NewsModel
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import org.json.JSONArray

internal class NewsDataHandler(private val session: AppSession,
                               private val context: Context,
                               private val servicesHandler: ObjectServiceHandler)
    : ServicesHandler {

    override fun processFinish(result: String?, error: String?, showProgress: Boolean?) {
        if (error.isNullOrBlank()) {
            val servicesThread = object : Thread() {
                override fun run() {
                    try {
                        val newsJsonArray = APIServices.getJSONFromString(result!!) as JSONArray


                        session.newsData = jacksonObjectMapper().readValue<ArrayList<NewsModel>>(newsJsonArray.toString())
                        // The save happens only after deserialization succeeds, so a malformed
                        // response never overwrites the stored news.
                        session.saveToShared(session.constants.KEY_NEWS_DATA, newsJsonArray.toString(), context)

                        servicesHandler.processFinish(session.newsData, null, showProgress)
                    } catch (exception: Exception) {
                        servicesHandler.processFinish(session.newsData, exception.message ?: exception.toString(), showProgress)
                    }
                }
            }

            servicesThread.start()

        } else {
            // Request errors skip the thread and forward the current newsData synchronously.
            servicesHandler.processFinish(session.newsData, error, showProgress)
        }
    }
}
