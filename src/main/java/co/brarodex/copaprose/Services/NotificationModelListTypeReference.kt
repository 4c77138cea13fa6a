/*
 * Jackson TypeReference that preserves the ArrayList<NotificationModel> element type when
 * deserializing notification pages.
 */
package co.brarodex.copaprose.Services

import co.brarodex.copaprose.Models.NotificationModel
import com.fasterxml.jackson.core.type.TypeReference

class NotificationModelListTypeReference:TypeReference<ArrayList<NotificationModel>>()
