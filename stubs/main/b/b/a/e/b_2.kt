// Stand-in for the about-list library's licences, which is not served: each names its text.
package b.b.a.e

import com.lantatec.openglwallpaper.R

enum class b_2(val resourceId: Int) {
    APACHE_2(R.string.license_apache_2)
}
