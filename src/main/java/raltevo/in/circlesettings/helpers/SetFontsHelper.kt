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
        // Only 0 (normal) and 1 (bold) are applied. Any other value leaves the typeface unchanged.
        when (typeFace) {
            0->this. textView.setTypeface(typef, 0)
            1->this.textView.setTypeface(typef, 1)

        }
    }


    /**
     * Works on the button argument; the textView given to the constructor is not touched.
     */
    fun setFontButton(fontName: String, typeFace: Int, button: Button) {
        val typef = Typeface.createFromAsset(context.assets, "fonts/" + fontName)
        when (typeFace) {
            0-> button.setTypeface(typef, 0)
            1->button.setTypeface(typef, 1)

        }
    }
}
