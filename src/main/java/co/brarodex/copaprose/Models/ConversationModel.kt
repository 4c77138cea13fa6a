/*
 * Pairs a conversation id with its message list. It has no ignoreUnknown, so extra keys follow the
 * mapper's own setting.
 */
package co.brarodex.copaprose.Models

import com.fasterxml.jackson.annotation.JsonProperty

import java.util.ArrayList

class ConversationModel {
    @JsonProperty("id")
    var id:Int ?= null
    @JsonProperty("messages")
    var messages:ArrayList<MessageModel>?= null
}
