package raltevo.`in`.circlesettings.helpers

import android.content.Context
import android.graphics.Typeface
import android.widget.Button
import android.widget.TextView

/**
 * Class to set custom fonts to textview
 *  1st info -> fonts name available in assets /fonts folder(add .ttf)
 *  2nd info -> style type (bold ,etc)
 */
class SetFontsHelper(var textView: TextView,var context: Context) {

    fun setFont(fontName: String, typeFace: Int) {
        val typef = Typeface.createFromAsset(context.assets, "fonts/" + fontName)
        // Only Typeface.NORMAL and Typeface.BOLD are applied. Any other value leaves the typeface unchanged.
        when (typeFace) {
            Typeface.NORMAL->this. textView.setTypeface(typef, Typeface.NORMAL)
            Typeface.BOLD->this.textView.setTypeface(typef, Typeface.BOLD)

        }
    }


    /**
     * Works on the button argument; the textView given to the constructor is not touched.
     */
    fun setFontButton(fontName: String, typeFace: Int, button: Button) {
        val typef = Typeface.createFromAsset(context.assets, "fonts/" + fontName)
        when (typeFace) {
            Typeface.NORMAL-> button.setTypeface(typef, Typeface.NORMAL)
            Typeface.BOLD->button.setTypeface(typef, Typeface.BOLD)

        }
    }
}
