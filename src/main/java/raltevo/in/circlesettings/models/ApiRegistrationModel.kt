/*
 * Container of inner response classes, each extending BaseModel with internal setters. Because
 * they are inner classes, they can only be created through an ApiRegistrationModel instance.
 */
package raltevo.`in`.circlesettings.models

class ApiRegistrationModel {

    inner class FacebookRegistration : BaseModel() {
        var isUpdated: Int = 0
            internal set

    }

    /**
     * Adds no fields beyond BaseModel.
     */
    inner class GcmUpdateRegistration : BaseModel()

    inner class DeviceData : BaseModel() {
        var id: Int = 0
            internal set
        var fbFriendLimit: Int = 0
            internal set
        var fbErrorMessage: String? = null
            internal set
    }

    inner class MultiUserSelect : BaseModel() {

        var newUser: TableUsers? = null
            internal set
        var isnewUser: Int = 0
            internal set
    }
}
