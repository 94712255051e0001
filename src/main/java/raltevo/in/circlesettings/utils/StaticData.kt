/*
 * Keeps process-wide values in one companion object that any class reads or overwrites directly,
 * without synchronization or persistence. Mutable fields start empty, null, false or zero and keep
 * the last assigned value until the process ends.
 */
package raltevo.`in`.circlesettings.utils

import android.os.Environment
import raltevo.`in`.circlesettings.Activities.HomeActivity
import java.io.File

class StaticData {

    companion object {
        var userAccessCode = ""
        var userPhoneNumber = ""
        const val staticSurveyId = "226"
        const val isStaticSurvey = "false"
        /**
         * Only the path is built, once, when the companion object loads; the File constructor does
         * not create the folder.
         */
        var mediaStorageDir =
            File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Fieldshots")
        var imageName: String? = null
        var keyUserId : String? = "6647"
        var keySessionID: String? = ""
        var isOfflineMode: Boolean? = false
        var filesDownloaded: Boolean? = false
        const val NOTIFICATION_ID = 100
        const val NOTIFICATION_ID_BIG_IMAGE = 101
        const val PUSH_NOTIFICATION = "pushNotification"
        const val REGISTRATION_COMPLETE = "registrationComplete"
        const val PolicyUrl = "http://policy.app.example"
        var isStudyAvailableOffline: Boolean? = false
        @JvmField
        var showSmsOtpBtn = 0
        var showCallOtpBtn = 0
        var homeActivity: HomeActivity? = null
        var networkChanged = 0;
        const val REQUEST_APP_SETTINGS = 168
        @kotlin.jvm.JvmField
        var NBAtappedId: Int  = 0
        @kotlin.jvm.JvmField
        var isBanner: Boolean = false
        @kotlin.jvm.JvmField
        var eflyWR: String? = null
        @kotlin.jvm.JvmField
        var eFlyHome: String? = null
    }

}
