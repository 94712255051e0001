/*
 * Play services task failure listener whose handler ignores the exception.
 */
package raltevo.`in`.circlesettings.kactivity

import com.google.android.gms.tasks.OnFailureListener

internal class RegisterPhoneNoResponseFailureListener : OnFailureListener {
    override fun onFailure(e: Exception) {

    }
}
