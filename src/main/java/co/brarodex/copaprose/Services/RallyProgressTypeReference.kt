package co.brarodex.copaprose.Services

import co.brarodex.copaprose.Models.RallyProgressModel

import com.fasterxml.jackson.core.type.TypeReference

/**
 * Reference to a rally progress model
 */
class RallyProgressTypeReference : TypeReference<RallyProgressModel>() {}
