/*
 * Represents one chat message read from JSON, with sender and receiver parsed as nested
 * PostingUser objects and the timestamp left as a string.
 */
package co.brarodex.copaprose.Models

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
class MessageModel {

    @JsonProperty("chat")
    var chat: String? = null

    @JsonProperty("created")
    var created: String? = null

    @JsonProperty("id")
    var id: Int? = null

    @JsonProperty("receiver")
    var receiver: PostingUser? = null

    @JsonProperty("sender")
    var sender: PostingUser? = null


    @JsonProperty("text")
    var text: String? = null

    /**
     * Stays false when the key is absent and, being non-null, is written out on serialization.
     */
    @JsonProperty("loading")
    var loading: Boolean? = false

}
