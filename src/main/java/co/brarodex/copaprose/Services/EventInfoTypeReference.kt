/*
 * Jackson TypeReference whose target type is EventInfo, used for deserializing a single object.
 */
package co.brarodex.copaprose.Services

import co.brarodex.copaprose.Models.EventInfo
import com.fasterxml.jackson.core.type.TypeReference

class EventInfoTypeReference:TypeReference<EventInfo>()
