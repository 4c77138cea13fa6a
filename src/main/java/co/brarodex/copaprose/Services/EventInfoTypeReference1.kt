/*
 * Declares the same TypeReference<EventInfo> as EventInfoTypeReference, with an identical empty
 * body.
 */
package co.brarodex.copaprose.Services

import co.brarodex.copaprose.Models.EventInfo
import com.fasterxml.jackson.core.type.TypeReference

class EventInfoTypeReference1:TypeReference<EventInfo>()
