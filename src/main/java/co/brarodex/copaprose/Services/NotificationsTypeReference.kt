package co.brarodex.copaprose.Services

import co.brarodex.copaprose.Models.NotificationModel

import com.fasterxml.jackson.core.type.TypeReference

import java.util.ArrayList

/**
 * Reference to a NotificationModel instances list
 */
class NotificationsTypeReference : TypeReference<ArrayList<NotificationModel>>() {}
