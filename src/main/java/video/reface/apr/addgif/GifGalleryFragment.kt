/*
 * Shows gallery items from a cursor in a three-column grid, uploads the item the user taps, and
 * then opens the preparation screen with the upload's result. The grid is filled only after the
 * storage read permission is granted; a denial leads to a dialog that points to the app's
 * settings. Each tap goes from the view holder listener into the view model's upload. The upload's
 * loading, success and failure states come back through a second observed result, which drives the
 * spinner, the overlay and the error dialogs. The Rx subscription for the permission request is
 * kept in one container that is emptied when the view is destroyed.
 */
package video.reface.apr.addgif

import android.Manifest
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager

import com.tbruyelle.rxpermissions2.RxPermissions

import io.reactivex.disposables.CompositeDisposable

import kotlinx.android.synthetic.main.fragment_gifs_gallery.*

import video.reface.apr.R
import video.reface.apr.grid.SpacingItemDecoration
import video.reface.apr.util.LiveResult
import video.reface.apr.util.breadcrumb
import video.reface.apr.util.dialogCancelRetry
import video.reface.apr.util.dialogOk
import video.reface.apr.util.dialogRetry
import video.reface.apr.util.disposedBy
import video.reface.apr.util.dpToPx
import video.reface.apr.util.sentryError
import video.reface.apr.reface.NoFaceException
import video.reface.apr.reface.UnableToDecodeException
import video.reface.apr.reface.VideoFileIsTooLargeException
import video.reface.apr.reface.VideoTooLongException
import video.reface.apr.reface.VideoTooShortException
import video.reface.apr.reface.ZeroVideoException

class GifGalleryFragment : Fragment() {

    /**
     * Holds the permission request subscription made in onViewCreated and is emptied in
     * onDestroyView.
     */
    private val subs = CompositeDisposable()

    /**
     * Assigned in onCreate, which runs before any view callback reads it.
     */
    private lateinit var model: GifGalleryViewModel

    /**
     * The user cannot dismiss this dialog by tapping outside it or pressing back, so one of its
     * two buttons must be chosen. Cancel only closes it, and the grid stays unfilled. The request
     * runs again only when onViewCreated runs again. activity!! throws if the fragment is no
     * longer attached.
     */
    private fun storagePermissionDialog() {
        AlertDialog.Builder(activity!!)
                .setTitle(R.string.upload_gif_storage_permission_dialog_title)
                .setMessage(R.string.upload_gif_storage_permission_dialog_message)
                .setPositiveButton(R.string.dialog_settings) { _, _ ->
                    // Open the app's system settings so the permission can be granted there
                    startActivity(
                            Intent(
                                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.fromParts("package", requireContext().packageName, null)
                            )
                    )
                }
                .setNegativeButton(R.string.dialog_cancel) { dialog, _ -> dialog.dismiss() }
                .setCancelable(false)
                .create()
                .show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to this fragment, so the provider returns the same view model while the
        // fragment's view model store lives, including across view recreation.
        model = ViewModelProvider(this).get(GifGalleryViewModel::class.java)
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_gifs_gallery, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // clear() rather than dispose() keeps the container usable, so a subscription added when
        // the view is created again is not disposed at once. A permission request still pending
        // when the fragment only stops keeps its subscription, so its answer is still shown.
        subs.clear()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // All three start hidden, and the cursor and upload observers below turn them on as
        // results arrive.
        progressSpinner.isVisible = false
        vail.isVisible = false
        emptyElements.isVisible = false

        // Forwards the Uri of each tapped item directly to the view model's upload.
        val listener = object : GifGalleryViewHolder.Listener {
            override fun onGifClick(uri: Uri) {
                model.uploadGif(uri)
            }
        }

        val adapter = GifGalleryAdapter(listener)
        recycler.adapter = adapter
        // The grid spans 3 columns, and the spacing decoration is given the same 3 along with a 2
        // dp gap converted to pixels, so the two numbers are kept equal here.
        recycler.layoutManager = GridLayoutManager(context, 3)
        recycler.addItemDecoration(
                SpacingItemDecoration(
                        3, dpToPx(
                        context!!, 2
                )
                )
        )

        // Created here but attached only once the permission is granted. On success with a
        // zero-row cursor, the empty state is shown in place of the success elements. The cursor
        // is handed to the adapter in both cases. On failure, Cancel finishes the activity, and
        // Retry finishes it and starts its own intent again, so the whole screen restarts.
        val cursorObserver = Observer<LiveResult<Cursor>> { result ->
            when (result) {
                is LiveResult.Success -> {
                    if (result.value.count == 0) {
                        emptyElements.isVisible = true
                        successElements.isVisible = false
                    }
                    adapter.setCursor(result.value)
                }
                is LiveResult.Failure -> dialogCancelRetry(
                        title = R.string.dialog_oops,
                        message = R.string.dialog_smth_went_wrong,
                        onCancel = {
                            activity?.finish()
                        },
                        onRetry = {
                            activity?.finish()
                            startActivity(activity?.intent)
                        }
                )
            }
        }

        // Requests a single permission, so the subscriber gets a Boolean, true when it is granted.
        // A failure of the request itself goes to the second callback and is reported with the
        // class name.
        RxPermissions(this)
                .request(Manifest.permission.READ_EXTERNAL_STORAGE)
                .subscribe({
                    if (it) {
                        // Tying the observer to viewLifecycleOwner removes it when the view is
                        // destroyed, so a recreated view registers a new one without stacking
                        // observers.
                        model.imagesCursor.observe(viewLifecycleOwner, cursorObserver)
                    } else {
                        breadcrumb(javaClass.simpleName, "storage read permission denied")
                        storagePermissionDialog()
                    }
                }, {
                    sentryError(
                            javaClass.simpleName,
                            "error asking for storage read permission",
                            it
                    )
                }).disposedBy(subs)

        // Registered whether or not the permission is granted, so upload states are shown once an
        // upload is started by a tap.
        model.uploaded.observe(viewLifecycleOwner, Observer {
            when (it) {
                is LiveResult.Loading -> {
                    // The overlay covers the grid while an upload runs.
                    progressSpinner.isVisible = true
                    vail.isVisible = true
                }
                is LiveResult.Success -> {
                    // A success restores the grid state, hiding the overlay and the empty state
                    // and showing the success elements, before the next screen is opened.
                    progressSpinner.isVisible = false
                    vail.isVisible = false
                    successElements.isVisible = true
                    emptyElements.isVisible = false
                    startActivity(
                            Intent(
                                    activity, UserGifPrepareActivity::class.java
                            ).apply {
                                // The success value is passed under "USER_GIF" together with a
                                // fixed "source" extra for the receiving activity.
                                putExtra("source", "doublicat")
                                putExtra("USER_GIF", it.value)
                            }
                    )
                }
                is LiveResult.Failure -> {
                    // The spinner and overlay are hidden before any dialog is chosen, so the grid
                    // is usable again after the error. The success and empty elements keep the
                    // state they had.
                    progressSpinner.isVisible = false
                    vail.isVisible = false

                    // The branches are checked in order. Each of the six named exception types
                    // gets an OK dialog with its own message and an empty dismiss action. Any
                    // other error goes to the retry dialog, whose action is also empty.
                    when (it.exception) {
                        is NoFaceException -> {
                            dialogOk(
                                    title = R.string.upload_gif_no_face_title,
                                    message = R.string.upload_gif_no_face_message
                            ) {
                            }
                        }
                        is UnableToDecodeException -> {
                            dialogOk(
                                    title = R.string.dialog_oops,
                                    message = R.string.reface_error_unable_to_decode_video
                            ) {
                            }
                        }
                        is ZeroVideoException -> {
                            dialogOk(
                                    title = R.string.dialog_oops,
                                    message = R.string.reface_error_zero_video
                            ) {
                            }
                        }
                        is VideoTooShortException -> {
                            dialogOk(
                                    title = R.string.dialog_oops,
                                    message = R.string.reface_error_video_too_short
                            ) {
                            }
                        }
                        is VideoTooLongException -> {
                            dialogOk(
                                    title = R.string.dialog_oops,
                                    message = R.string.reface_error_video_too_long
                            ) {
                            }
                        }
                        is VideoFileIsTooLargeException -> {
                            dialogOk(
                                    title = R.string.dialog_oops,
                                    message = R.string.reface_error_video_too_large
                            ) {
                            }
                        }
                        else -> {
                            dialogRetry(
                            ) {}
                        }
                    }
                }
            }
        })
    }
}
