/*
 * Runs one promo banner module on the home screen, showing the selected face in a round image and
 * deciding what a banner tap does. createUniversalViewHolder builds the view and keeps the face
 * image in sync with the view model's face LiveData. A banner tap arrives through onBannerClick
 * and passes the current face to tryGoToSwap. That method either opens the promo screen or opens a
 * dialog whose choice comes back through faceChooserListener. The listener reaches the dialog as
 * an id from the activity's callback registry, and the chosen face is loaded and checked again by
 * tryGoToSwap.
 */
package video.reface.apr.home.promo

import android.content.Intent
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import com.squareup.picasso.Picasso
import de.hdodenhof.circleimageview.CircleImageView
import video.reface.apr.R
import video.reface.apr.refaceApp
import video.reface.apr.data.Face
import video.reface.apr.facechooser.FaceChooserDialog
import video.reface.apr.facechooser.FaceChooserFragment
import video.reface.apr.home.HomeActivity
import video.reface.apr.home.ModuleUI
import video.reface.apr.home.ModuleViewHolder
import video.reface.apr.promo.PromoActivity
import video.reface.apr.reface.HomeModulePromo
import video.reface.apr.util.getUri
import video.reface.apr.util.observeOnce

class PromoModuleUI(
    var activity: HomeActivity,
    var module: HomeModulePromo
) : ModuleUI, PromoViewHolder.PromoListener {

    val model: PromoModuleViewModel = activity.modelProvider.get(PromoModuleViewModel::class.java)

    override fun createUniversalViewHolder(parent: ViewGroup): ModuleViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(
            R.layout.module_promo,
            parent,
            false
        ) as ViewGroup

        // This chooser highlights the selected face but gets no callback_id, so unlike the dialogs
        // in tryGoToSwap it does not route the pick back to this module.
        view.findViewById<CircleImageView>(R.id.face).setOnClickListener {
            activity.analytics.logEvent("promo_facechange", "id" to module.content.id)
            val facesDialog = FaceChooserDialog().apply {
                arguments = bundleOf(
                    "target_version" to refaceApp(this@PromoModuleUI.activity).config.faceVersions.promo,
                    "highlight_face_id" to refaceApp(this@PromoModuleUI.activity).prefs.selectedFaceId
                )
            }
            facesDialog.show(activity.supportFragmentManager, null)
        }
        // The small change-face icon reuses the face click handler, so it logs the same event and
        // opens the same dialog.
        view.findViewById<ImageView>(R.id.iconChangeFace).setOnClickListener {
            view.findViewById<CircleImageView>(R.id.face).callOnClick()
        }

        model.face.observe(activity, Observer {
            // The id "Original" shows the bundled add_face drawable as a placeholder; every other
            // face loads from its imageUrl.
            val faceUrl = when (it.id) {
                "Original" -> getUri(activity.resources, R.drawable.add_face).toString()
                else -> it.imageUrl
            }
            Picasso.get().load(faceUrl).noFade()
                .into(view.findViewById<CircleImageView>(R.id.face))
        })
        return PromoViewHolder(view)
    }

    /**
     * The checks run in order, so a face without the promo version opens OldFaceDialog even when
     * its id is "Original". Only a face that has the version and is not "Original" leads to
     * PromoActivity.
     */
    fun tryGoToSwap(selectedFace: Face) {
        // Faces made for another model version have to be replaced first
        if (!selectedFace.versions.contains(refaceApp(activity).config.faceVersions.promo)) {
            val oldFaceDialog = OldFaceDialog().apply {
                // The registry id lets the dialog reach faceChooserListener, whose pick comes back
                // into this method.
                arguments = bundleOf("callback_id" to this@PromoModuleUI.activity.callbackRegistry.register(faceChooserListener))
            }
            oldFaceDialog.show(activity.supportFragmentManager, null)
        } else if (selectedFace.id == "Original") {
            val facesDialog = FaceChooserDialog().apply {
                arguments = bundleOf(
                    "target_version" to refaceApp(this@PromoModuleUI.activity).config.faceVersions.promo,
                    "callback_id" to this@PromoModuleUI.activity.callbackRegistry.register(faceChooserListener)
                )
            }
            facesDialog.show(activity.supportFragmentManager, null)
        } else {
            activity.analytics.logEvent("promo_reface", "id" to module.content.id)
            // The counter rises on every started swap, before the activity is launched.
            refaceApp(activity).swapsInSession++
            val intent = Intent(activity, PromoActivity::class.java)
            intent.putExtra("video.reface.apr.PROMO_ID", module.content.id)
            intent.putExtra("SHOW_ADS", false)
            activity.startActivity(intent)
        }
    }

    /**
     * tryGoToSwap reads this property after construction has finished, so it is already set even
     * though it is declared below that method.
     */
    private val faceChooserListener = object : FaceChooserFragment.Listener {
        override fun onFaceChosen(faceId: String) {
            // The chosen face is read from the database and rechecked by tryGoToSwap, so a face
            // that still lacks the version reopens OldFaceDialog. A failed load emits nothing, and
            // no swap follows.
            model.loadFace(faceId).observeOnce(activity, Observer(::tryGoToSwap))
        }
    }

    override fun onBannerClick() {
        // Before the first face has loaded, the value is null and a banner tap does nothing.
        model.face.value?.let(::tryGoToSwap)
    }

    override fun bindViewHolder(holder: ModuleViewHolder) {
        (holder as PromoViewHolder).bind(this, module.content.banner_url)
    }

    override val id: Long
        get() = module.id
    override val itemViewType: Int
        get() = 1

    companion object {
        private val TAG = PromoModuleUI::class.java.simpleName
    }
}
