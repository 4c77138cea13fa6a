/*
 * Declares the same TypeReference<EventVenue> as EventVenueTypeReference, with an identical empty
 * body.
 */
package co.brarodex.copaprose.Services

import co.brarodex.copaprose.Models.EventVenue
import com.fasterxml.jackson.core.type.TypeReference

class EventVenueTypeReference1:TypeReference<EventVenue>()
