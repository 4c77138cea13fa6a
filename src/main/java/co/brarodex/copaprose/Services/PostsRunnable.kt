/*
 * Parses a posts response on a worker thread, keeps only unblocked posts and merges them into the
 * session's post list before reporting through the handler's ObjectServiceHandler.
 * PostsServicesHandler builds this runnable only after an error-free request and starts it on a
 * new Thread, so both callbacks here run on that thread.
 */
package co.brarodex.copaprose.Services

import co.brarodex.copaprose.Models.SocialPostModel

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue

import org.json.JSONArray

class PostsRunnable: Runnable {

    private val handler: PostsServicesHandler

    private val result: String?
    private val noInternetAlert: Boolean?

    constructor(handler: PostsServicesHandler, result: String?, noInternetAlert: Boolean?) {

        this.handler = handler
        this.result = result
        this.noInternetAlert = noInternetAlert
    }

    override fun run() {

        try {

            val jsonArray: JSONArray = APIServices.getJSONFromString(result!!) as JSONArray
            val mapper = jacksonObjectMapper()
            // The full parsed list, blocked posts included, stays in newPosts. The catch branch
            // reports this list, so a failure after this line sends the unfiltered posts.
            this.handler.newPosts.element = mapper.readValue<ArrayList<SocialPostModel>>(jsonArray.toString())

            val filteredPosts:ArrayList<SocialPostModel> = ArrayList()

            this.handler.newPosts.element.forEach {
                // Only posts whose blocked value equals false pass.
                if (it.blocked == false) {
                    filteredPosts.add(it)
                }
            }

            // Later pages are appended to the posts already loaded
            if (this.handler.page > 1 && this.handler.session.posts != null) {

                this.handler.session.posts!!.addAll(filteredPosts)
            }else {
                this.handler.session.posts = filteredPosts
            }

            this.handler.session.posts = this.handler.session.removeInactivePosts()

            this.handler.servicesHandler.processFinish(this.handler.session.posts, null, this.noInternetAlert)

        } catch (error: Exception) {
            this.handler.servicesHandler.processFinish(this.handler.newPosts.element, error.message ?: error.toString(), this.noInternetAlert)
        }
    }
}
