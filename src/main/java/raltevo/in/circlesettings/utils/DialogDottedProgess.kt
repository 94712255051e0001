/*
 * Shows a titleless loading dialog with a transparent background from the horizontal_progress_bar
 * layout, optionally with a caption, and dismisses it later. Callers share sharedInstance, whose
 * single loader field is replaced on every show, so hideProgressDialog dismisses only the most
 * recent dialog. Calling it before any show throws because loader is still uninitialized.
 */
package raltevo.`in`.circlesettings.utils

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.Window
import android.widget.TextView

import raltevo.`in`.circlesettings.R

class DialogDottedProgess {

    lateinit var loader: Dialog

    companion object {

        val sharedInstance = DialogDottedProgess()
    }

    fun showProgressDialog(context: Context){
        loader = Dialog(context)
        loader.requestWindowFeature(Window.FEATURE_NO_TITLE)
        loader.setContentView(R.layout.horizontal_progress_bar)
        loader.window!!.setBackgroundDrawable(ColorDrawable(Color.parseColor("#00FFFFFF")))
        // Both flags block back presses and outside taps, so only hideProgressDialog closes it.
        loader.setCanceledOnTouchOutside(false)
        loader.setCancelable(false)
        loader.show()
    }



    fun showProgressDialogWithText(context: Context, text:String){
        loader = Dialog(context)
        loader.requestWindowFeature(Window.FEATURE_NO_TITLE)
        loader.setContentView(R.layout.horizontal_progress_bar)
        loader.window!!.setBackgroundDrawable(ColorDrawable(Color.parseColor("#00FFFFFF")))

        var tv_progressText =   loader.findViewById<TextView>(R.id.tv_progressText)
        tv_progressText?.visibility = View.VISIBLE
        // A layout without tv_progressText makes this line throw.
        tv_progressText!!.text = text

        loader.setCanceledOnTouchOutside(false)
        loader.setCancelable(false)
        loader.show()
    }


    fun hideProgressDialog()
    {
        loader.dismiss()
    }
}
