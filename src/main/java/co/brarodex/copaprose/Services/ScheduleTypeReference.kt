package co.brarodex.copaprose.Services

import co.brarodex.copaprose.Models.DayActivitiesModel

import com.fasterxml.jackson.core.type.TypeReference

import java.util.ArrayList

/**
 * Reference to a DayActivities model list
 */
class ScheduleTypeReference : TypeReference<ArrayList<DayActivitiesModel>>() {}
