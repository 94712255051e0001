package raltevo.`in`.circlesettings.utils

import android.content.Context
import android.net.ConnectivityManager

/**
 * Tells whether the device has a connected network, asked before every request is sent.
 */
class ConnectionDetector(internal var context: Context) {

    companion object {
        /**
         * Returns a detector bound to the given context; static for the Java callers too.
         */
        @JvmStatic
        fun getInstance(context: Context): ConnectionDetector {
            return ConnectionDetector(context)
        }
    }

    /**
     * True only while the platform's active network is connected; no active network gives false.
     */
    fun isConnectingToInternet(): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        return connectivityManager?.activeNetworkInfo?.isConnected == true
    }
}
