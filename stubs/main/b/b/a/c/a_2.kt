// Stand-in for the about-list library's action item, which is not served: text, sub text, icon
// and a click action.
package b.b.a.c

import android.graphics.drawable.Drawable

class a_2(val text: CharSequence?, val subText: CharSequence?, val icon: Drawable?, val onClick: Runnable?) {
    /** Builder: g the icon, c the text, a(text) the sub text, onClick the action; a() builds. */
    class b_2 {
        var g: Drawable? = null
        var h = 0
        var j = 0
        var c: CharSequence? = null
        var d = 0
        var onClick: Runnable? = null
        private var subText: CharSequence? = null

        fun a(text: CharSequence?): b_2 {
            subText = text
            return this
        }

        fun a(): a_2 = a_2(c, subText, g, onClick)
    }
}
