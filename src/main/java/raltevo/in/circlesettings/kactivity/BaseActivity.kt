package raltevo.`in`.circlesettings.kactivity

import androidx.appcompat.app.AppCompatActivity

import raltevo.`in`.circlesettings.utils.GetHeadersHelper

/**
 * Base for the app's activities. Its companion gives the API headers to callers that have no
 * activity at hand, such as GoogleAccountDetailService.
 */
open class BaseActivity : AppCompatActivity() {

    companion object {
        /**
         * The same headers as GetHeadersHelper.getApiHeaders, built on the application context, so
         * MyCircleApplication must have been created.
         */
        fun apiHeaderCall(): HashMap<String, String> {
            return GetHeadersHelper(MyCircleApplication.getInstance()!!).getApiHeaders()
        }
    }
}
