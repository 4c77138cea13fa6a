/*
 * Maps a chat from JSON, with its messages and two nested users. Null fields are left out when
 * serializing, and unknown keys are ignored.
 */
package co.brarodex.copaprose.Models

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty

import java.util.ArrayList

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
class ChatModel {
    @JsonProperty("chat")
    var chat : String?= null
    @JsonProperty("id")
    var id : Int ?= null
    @JsonProperty("messages")
    var messages : ArrayList<MessageModel>?= null
    @JsonProperty("profile_image")
    var profile_image : String ?= null
    /**
     * The two PostingUser fields map to separate keys, so each is filled independently and either
     * may be null.
     */
    @JsonProperty("user")
    var user : PostingUser ?= null
    @JsonProperty("user_chat")
    var user_chat: PostingUser ?= null
}
