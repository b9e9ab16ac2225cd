/*
 * Prefetches assets at app start so later screens find them cached: faces' images go into Picasso,
 * one promo banner into Fresco's disk cache, and two config videos into the HTTP proxy cache. doIt
 * starts three independent Rx subscriptions, each passed to neverDispose. Failures go to
 * sentryError or Log.
 */
package video.reface.apr

import android.net.Uri
import android.util.Log
import com.danikula.videocache.HttpProxyCacheServer
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.github.davidmoten.rx2.Bytes
import com.google.firebase.perf.network.FirebasePerfUrlConnection
import com.squareup.picasso.Picasso
import io.reactivex.Flowable
import io.reactivex.schedulers.Schedulers
import java.net.URL
import video.reface.apr.data.Face
import video.reface.apr.reface.HomeModulePromo
import video.reface.apr.util.LiveResult
import video.reface.apr.util.getUri
import video.reface.apr.util.neverDispose
import video.reface.apr.util.sentryError

class WarmUp(private val refaceApp: RefaceApp)  {

    /**
     * Uses only the first Success emission of modules, flattens its list and keeps just the first
     * HomeModulePromo, so at most one banner is prefetched and later emissions are ignored.
     */
    private fun populatePromos() {
        neverDispose(
            refaceApp.homeRepo.modules
                .filter { it is LiveResult.Success }
                .map { (it as LiveResult.Success).value }
                .take(1)
                .concatMapIterable { it }
                .filter { it is HomeModulePromo }
                .take(1)
                .subscribe({
                    val uri = Uri.parse((it as HomeModulePromo).content.banner_url)
                    Fresco.getImagePipeline()
                        .prefetchToDiskCache(ImageRequestBuilder.newBuilderWithSource(uri).build(), "warmup")
                }, {
                    sentryError(javaClass.simpleName, "error warming up promo banners", it)
                })
        )
    }

    private fun populateVideos() {
        // Runs once fetched completes; cacheUrl skips videos already cached.
        neverDispose(refaceApp.config.fetched.subscribe {
            cacheUrl(refaceApp.httpCache, refaceApp.config.buyScreenVideo)
            cacheUrl(refaceApp.httpCache, refaceApp.config.addGifScreenVideo)
        })
    }

    // Reads the whole stream through the proxy so that it ends up in the video cache.
    private fun cacheUrl(proxy: HttpProxyCacheServer, url: String) {
        // Already cached URLs return early, so restarts do not download the same video again.
        if (proxy.isCached(url)) {
            return
        }

        val proxyUrl = proxy.getProxyUrl(url)
        // using opens the stream on subscription and closes it when the Flowable ends or fails.
        // The byte chunks are discarded, so onBackpressureDrop is used and reading through the
        // proxy is what fills the cache.
        neverDispose(Flowable.using({ FirebasePerfUrlConnection.openStream(URL(proxyUrl)) }, { Bytes.from(it) }, { it.close() })
            .subscribeOn(Schedulers.io())
            .onBackpressureDrop()
            .subscribe({ }, { Log.e(TAG, "error fetching $url") }))

    }

    private fun populateFaces() {
        val res = refaceApp.resources
        val face = Face("Original", emptyList(), "", res.getUri(R.drawable.original_face).toString(), Long.MAX_VALUE)

        // save is a Completable, so loadAll runs only after the original face is stored and
        // includes it. If save fails, nothing is loaded and the error goes to Sentry.
        neverDispose(refaceApp.db.faceDao().save(face)
            .subscribeOn(Schedulers.io())
            .andThen(refaceApp.db.faceDao().loadAll())
            .toObservable()
            .concatMapIterable { it }
            .subscribe({
                // fetch warms Picasso's cache without a target view.
                Picasso.get()
                    .load(it.imageUrl)
                    .fetch()
            }, {
                sentryError(javaClass.simpleName, "error warming up faces cache", it)
            }))
    }

    fun doIt() {
        // Each method sets up its own subscription; none depends on another's result.
        populateFaces()
        populatePromos()
        populateVideos()
    }

    companion object {
        private val TAG = WarmUp::class.java.simpleName
    }
}
