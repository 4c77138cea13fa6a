/*
 * Jackson TypeReference whose target type is EventVenue, used for deserializing a single object.
 */
package co.brarodex.copaprose.Services

import co.brarodex.copaprose.Models.EventVenue
import com.fasterxml.jackson.core.type.TypeReference

class EventVenueTypeReference:TypeReference<EventVenue>()
