/*
 * Jackson TypeReference keeping the ArrayList<NewsModel> element type for news deserialization.
 */
package co.brarodex.copaprose.Services

import co.brarodex.copaprose.Models.NewsModel
import com.fasterxml.jackson.core.type.TypeReference

class NewsModelListTypeReference:TypeReference<ArrayList<NewsModel>>()
