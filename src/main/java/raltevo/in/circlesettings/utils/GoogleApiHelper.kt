package raltevo.`in`.circlesettings.utils

/**
 * Hands out the client ids for GoogleApiClient.enableAutoManage, which refuses an id that is
 * already in use.
 */
class GoogleApiHelper {

    companion object {
        private var autoManageId = 0

        /**
         * A new non-negative id on every call: 0, then 1, then 2, and so on.
         */
        fun getSafeAutoManageId(): Int {
            return autoManageId++
        }
    }
}
