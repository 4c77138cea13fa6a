/*
 * Jackson TypeReference that preserves the ArrayList<ContactModel> element type when deserializing
 * contact lists.
 */
package co.brarodex.copaprose.Services

import co.brarodex.copaprose.Models.ContactModel
import com.fasterxml.jackson.core.type.TypeReference

class ContactModelListTypeReference:TypeReference<ArrayList<ContactModel>>()
