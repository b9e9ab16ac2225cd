/*
 * The Application holds the process-wide objects every screen uses, built once in onCreate in
 * dependency order after the SDKs start. The extension functions below reach this instance from a
 * context, view model, activity or fragment by casting, so they throw ClassCastException under any
 * other Application class. The home feed refresh and the face-version update start last, once
 * every field is set and the UI libraries are up.
 */
package video.reface.apr

import android.app.Activity
import android.app.Application
import android.content.Context
import androidx.fragment.app.Fragment
import androidx.lifecycle.AndroidViewModel
import androidx.room.Room
import com.appsflyer.AppsFlyerLib
import com.danikula.videocache.HttpProxyCacheServer
import com.facebook.drawee.backends.pipeline.Fresco
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.squareup.picasso.Picasso
import io.intercom.android.sdk.Intercom
import video.reface.apr.billing.RefaceBilling
import video.reface.apr.data.AppDatabase
import video.reface.apr.data.FaceImageStorage
import video.reface.apr.facechooser.FaceVersionUpdater
import video.reface.apr.home.HomeRepository
import video.reface.apr.home.category.CategoryRepository
import video.reface.apr.reface.Reface
import video.reface.apr.util.breadcrumb

open class RefaceApp : Application() {

    /**
     * Reading any of these lateinit fields before onCreate has assigned it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var config: Config
    lateinit var prefs: Prefs
    lateinit var db: AppDatabase
    lateinit var faceStorage: FaceImageStorage
    lateinit var reface: Reface
    lateinit var categoryRepo: CategoryRepository
    lateinit var homeRepo: HomeRepository
    lateinit var billing: RefaceBilling
    lateinit var httpCache: HttpProxyCacheServer

    /**
     * Swaps started since the app process started.
     */
    var swapsInSession = 0

    /**
     * Set by a successful swap; HomeActivity reads and clears it.
     */
    var newSuccessfulSwapInSession = false

    /**
     * Guards initUI so that Fresco and Picasso are set up once, whichever caller comes first.
     */
    private var uiInitialized = false

    override fun onCreate() {
        super.onCreate()
        // The SDKs' keys are placeholders: each project sets its own. The Firebase app is
        // process-wide, so an application object made again in the same process (as the test host
        // does) keeps the one there is.
        if (FirebaseApp.getApps(this).isEmpty()) {
            FirebaseApp.initializeApp(
                this,
                FirebaseOptions.Builder()
                    .setApplicationId("1:000000000000:android:0000000000000000")
                    .setApiKey("YOUR_FIREBASE_API_KEY")
                    .setProjectId("your-firebase-project")
                    .build()
            )
        }
        AppsFlyerLib.getInstance().init("YOUR_APPSFLYER_DEV_KEY", null, this).startTracking(this)
        Intercom.initialize(this, "android_sdk-YOUR_INTERCOM_ANDROID_SDK_API_KEY_GOES_HERE", "YOUR_INTERCOM_APP_ID")
        // Intercom takes pushes and events for a registered user only.
        Intercom.client().registerUnidentifiedUser()

        // The order matters: reface needs config's face versions, categoryRepo needs reface, and
        // homeRepo needs reface, categoryRepo and config's country.
        config = Config(this)
        prefs = Prefs(this)
        // Room builds lazily: the file is opened on the first query, not here.
        db = Room.databaseBuilder(this, AppDatabase::class.java, "reface.db").build()
        faceStorage = FaceImageStorage(this)
        reface = Reface(this, config.faceVersions)
        categoryRepo = CategoryRepository(reface)
        homeRepo = HomeRepository(reface, categoryRepo, config.country)
        billing = RefaceBilling(this)
        httpCache = HttpProxyCacheServer(this)

        initUI()
        WarmUp(this).doIt()
        homeRepo.update()
        FaceVersionUpdater.update(db.faceDao(), reface)
    }

    /**
     * One-time set-up of what screens draw with; onCreate calls it before the warm-up that uses it,
     * and BaseActivity before each screen's views are made.
     */
    fun initUI() {
        if (uiInitialized) return
        uiInitialized = true
        Fresco.initialize(this)
        // Picasso otherwise takes its context from its content provider, which a host may not
        // start. It refuses a second singleton: one that a Picasso.get() made already is kept.
        try {
            Picasso.setSingletonInstance(Picasso.Builder(this).build())
        } catch (e: IllegalStateException) {
            breadcrumb(TAG, "Picasso already set up")
        }
    }

    companion object {
        private val TAG = RefaceApp::class.java.simpleName
    }
}

/**
 * Goes through applicationContext, so it works from any context of this process.
 */
fun refaceApp(context: Context) = context.applicationContext as RefaceApp

fun refaceApp(viewModel: AndroidViewModel) = viewModel.getApplication<RefaceApp>()

fun Activity.refaceApp() = application as RefaceApp

/**
 * requireContext throws IllegalStateException when the fragment is not attached.
 */
fun Fragment.refaceApp() = refaceApp(requireContext())

/**
 * Both this extension and refaceApp(AndroidViewModel) above compile to a static method taking an
 * AndroidViewModel, so this one needs a different JVM name.
 */
@JvmName("viewModelRefaceApp")
fun AndroidViewModel.refaceApp() = refaceApp(this)
