/*
 * Play services task success listener for Void results, whose handler does nothing.
 */
package raltevo.`in`.circlesettings.kactivity

import com.google.android.gms.tasks.OnSuccessListener

internal class RegisterPhoneNoResponseSuccessListener : OnSuccessListener<Void> {
    override fun onSuccess(result: Void?) {

    }
}
