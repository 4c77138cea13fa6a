package co.brarodex.copaprose.Services

import co.brarodex.copaprose.Models.StandModel

import com.fasterxml.jackson.core.type.TypeReference

import java.util.ArrayList

/**
 * Reference to a StandModel instances list
 */
class StandsTypeReference : TypeReference<ArrayList<StandModel>>() {}
