package co.brarodex.copaprose.Services

import co.brarodex.copaprose.Models.SocialPostModel

import kotlin.jvm.internal.Ref

class PostsServicesHandler: ServicesHandler {

    val session:AppSession
    val servicesHandler: ObjectServiceHandler
    val newPosts: Ref.ObjectRef<ArrayList<SocialPostModel>>
    val page:Int

    constructor(session:AppSession, servicesHandler:ObjectServiceHandler, newPosts:Ref.ObjectRef<ArrayList<SocialPostModel>>, page: Int){

        this.session = session
        this.servicesHandler = servicesHandler
        this.newPosts = newPosts
        this.page = page
    }

    override fun processFinish(result: String?, error: String?, noInternetAlert: Boolean?) {

        // A null or blank error counts as success. Parsing runs on a new thread, so this call
        // returns before the posts are read.
        if (error == null || error.isBlank()) {

            val postsRunnable = PostsRunnable(this, result, noInternetAlert)
            val jsonThread = Thread(postsRunnable)
            jsonThread.start()
            return
        }

        // On error nothing is parsed. Whatever newPosts currently holds is reported along with the
        // error.
        this.servicesHandler.processFinish(this.newPosts.element, error, noInternetAlert)
    }
}
