/*
 * Captures ArrayList<AboutModel> as a Jackson TypeReference so that its element type survives
 * erasure.
 */
package co.brarodex.copaprose.Services

import co.brarodex.copaprose.Models.AboutModel
import com.fasterxml.jackson.core.type.TypeReference

class AboutModelListTypeReference:TypeReference<ArrayList<AboutModel>>()
