// Stand-in for androidx.appcompat's AppCompatActivity, which is not served: a plain Activity.
package androidx.appcompat.app

import android.app.Activity

/**
 * Unlike AppCompat's class, no support action bar or delegate.
 */
open class AppCompatActivity : Activity()
