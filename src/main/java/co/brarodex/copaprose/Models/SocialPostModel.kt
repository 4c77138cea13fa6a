/*
 * Jackson binds one social post JSON object, including its nested comment list and posting user,
 * to nullable fields; unknown keys are skipped and nulls are not written out.
 */
package co.brarodex.copaprose.Models

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty

import java.util.ArrayList

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
class SocialPostModel{
    @JsonProperty("blocked")
    var blocked:Boolean? = null
    /**
     * Stays null when the key is absent, so callers must check before iterating; each element is
     * bound as a CommentModel.
     */
    @JsonProperty("comments")
    var comments:ArrayList<CommentModel>? = null
    @JsonProperty("created")
    var created:String? = null
    @JsonProperty("id")
    var id:Int? = null
    @JsonProperty("is_active")
    var is_active:Boolean? = null
    @JsonProperty("likes")
    var likes:Int? = null
    @JsonProperty("message")
    var message:String? = null
    @JsonProperty("post_image")
    var post_image:String? = null
    @JsonProperty("user")
    var user:PostingUser?=null
    @JsonProperty("user_like")
    var user_like:Boolean? = null
}
