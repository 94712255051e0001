/*
 * Click listener that cancels, then dismisses, the Dialog stored in a Ref.ObjectRef, whose element
 * must be a Dialog.
 */
package raltevo.`in`.circlesettings.kactivity

import android.app.Dialog
import android.view.View
import kotlin.jvm.internal.Ref

internal class PermissionDialogClickListener(val alert: Ref.ObjectRef<*>) : View.OnClickListener {

    override fun onClick(view: View) {
        (alert.element as Dialog).cancel()
        (alert.element as Dialog).dismiss()
    }
}
