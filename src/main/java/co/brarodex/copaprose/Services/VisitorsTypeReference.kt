package co.brarodex.copaprose.Services

import co.brarodex.copaprose.Models.PostingUser

import com.fasterxml.jackson.core.type.TypeReference

import java.util.ArrayList

/**
 * Reference to a Visitor instances list
 */
class VisitorsTypeReference : TypeReference<ArrayList<PostingUser>>() {}
