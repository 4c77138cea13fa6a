/*
 * Jackson TypeReference that preserves the ArrayList<SocialPostModel> element type when
 * deserializing social post lists.
 */
package co.brarodex.copaprose.Services

import co.brarodex.copaprose.Models.SocialPostModel
import com.fasterxml.jackson.core.type.TypeReference

class SocialPostModelListTypeReference:TypeReference<ArrayList<SocialPostModel>>()
