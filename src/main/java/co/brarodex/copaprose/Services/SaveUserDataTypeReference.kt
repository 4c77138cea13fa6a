package co.brarodex.copaprose.Services

import co.brarodex.copaprose.Models.UserModel

import com.fasterxml.jackson.core.type.TypeReference

/**
 * Reference to a UserModel model
 */
class SaveUserDataTypeReference : TypeReference<UserModel>() {}
