/*
 * Maps a comment from JSON. Its author is a nested PostingUser, while the post it belongs to is
 * held only as a number.
 */
package co.brarodex.copaprose.Models

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
class CommentModel {
    @JsonProperty("created")
    var created:String?=null
    @JsonProperty("id")
    var id: Int?=null
    @JsonProperty("likes")
    var likes: Int?=null
    /**
     * This is an integer taken straight from the JSON, not a nested post object.
     */
    @JsonProperty("post")
    var post: Int?=null
    @JsonProperty("profile_image")
    var profile_image:String?=null
    @JsonProperty("text")
    var text:String?=null
    @JsonProperty("user")
    var user: PostingUser?=null
}
