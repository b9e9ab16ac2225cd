// Stand-in for jx.custom.Message, a library that is not served. Its one caller
// (SplashScreenActivity) shows no work it should do, so it does nothing.
package jx.custom

import android.content.Context

object Message {
    @Suppress("FunctionName", "UNUSED_PARAMETER")
    fun Start(context: Context) {
    }
}
