/*
 * Writes user-flow messages to the debug log under the tag USER_FLOW.
 */
package raltevo.`in`.circlesettings.utils

import android.util.Log

class LogThis {

    fun flow(message : String){
        Log.d("USER_FLOW", message)
    }

}
