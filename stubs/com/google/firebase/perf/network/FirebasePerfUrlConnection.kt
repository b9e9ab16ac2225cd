// Stand-in for Firebase Performance Monitoring's FirebasePerfUrlConnection, because the
// firebase-perf package is not served here. It opens the URL's stream and measures nothing.
package com.google.firebase.perf.network

import java.io.InputStream
import java.net.URL

object FirebasePerfUrlConnection {
    @JvmStatic
    fun openStream(url: URL): InputStream = url.openStream()
}
