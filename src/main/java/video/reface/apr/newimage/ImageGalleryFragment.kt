/*
 * Shows the device's photos in a three-column grid once storage read permission is granted, and
 * turns a tapped photo into a face through ImageGalleryViewModel. The host activity must implement
 * ImageFragment.Listener. It receives confirmImage with the new face, retake when the gallery
 * cannot be used, and backendDenied from the error dialog. Cursor and face results arrive as
 * LiveData tied to the view lifecycle, and the permission subscription is disposed in onStop.
 */
package video.reface.apr.newimage

import android.Manifest
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.tbruyelle.rxpermissions2.RxPermissions
import io.reactivex.disposables.CompositeDisposable
import video.reface.apr.R
import video.reface.apr.util.LiveResult
import video.reface.apr.util.breadcrumb
import video.reface.apr.util.dialogRetry
import video.reface.apr.util.disposedBy
import video.reface.apr.util.sentryError

/**
 * Grid of the device's photos. A picked photo is uploaded and saved as a face by
 * ImageGalleryViewModel, then handed to the host like a camera photo (confirmImage).
 */
class ImageGalleryFragment : Fragment() {

    private val subs = CompositeDisposable()
    private lateinit var model: ImageGalleryViewModel
    private var listener: ImageFragment.Listener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host without the listener fails at attach time, not later when a result is delivered.
        listener = context as? ImageFragment.Listener
            ?: throw ClassCastException(context.toString() + " should implement " + ImageFragment.Listener::class.java.name)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to the fragment, so an upload in progress and its result survive a configuration
        // change.
        model = ViewModelProvider(this).get(ImageGalleryViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_image_gallery, container, false)

    override fun onStop() {
        super.onStop()
        // The permission request is made only in onViewCreated, so after a stop it is not repeated
        // until the view is created again.
        subs.clear()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val progress = view.findViewById<ProgressBar>(R.id.progress)
        val adapter = ImageGalleryAdapter(object : ImageGalleryViewHolder.Listener {
            override fun onImageClick(uri: Uri) {
                breadcrumb(TAG, "gallery image clicked")
                // The result arrives through model.face below, not from this call.
                model.createFace(uri)
            }
        })
        view.findViewById<RecyclerView>(R.id.recycler).apply {
            this.adapter = adapter
            layoutManager = GridLayoutManager(context, 3)
        }

        // A load failure offers a retry dialog whose action asks the host to retake; Loading and
        // other states leave the grid unchanged.
        val cursorObserver = Observer<LiveResult<Cursor>> { result ->
            when (result) {
                is LiveResult.Success -> adapter.setCursor(result.value)
                is LiveResult.Failure -> dialogRetry { listener?.retake() }
                else -> {}
            }
        }

        RxPermissions(this)
            .request(Manifest.permission.READ_EXTERNAL_STORAGE)
            .subscribe({ granted ->
                if (granted) {
                    // The cursor is observed only after the grant, because the query needs the
                    // permission; with viewLifecycleOwner the observer is removed with the view.
                    model.imagesCursor.observe(viewLifecycleOwner, cursorObserver)
                } else {
                    breadcrumb(TAG, "storage read permission denied")
                    listener?.retake()
                }
            }, {
                // An error from the request is only reported; the host is not told, and the grid
                // stays empty.
                sentryError(TAG, "error asking for storage read permission", it)
            }).disposedBy(subs)

        model.face.observe(viewLifecycleOwner, Observer {
            // The spinner shows only while Loading; Success and Failure hide it before their
            // actions run.
            progress.isVisible = it is LiveResult.Loading
            // A photo problem gets an empty retake action, so closing the dialog leaves the grid
            // open for another pick.
            when (it) {
                is LiveResult.Success -> listener?.confirmImage(it.value)
                is LiveResult.Failure -> activity?.showFaceErrors(
                    it.exception,
                    R.string.camera_gallery_retry_dialog_message,
                    {},
                    { listener?.backendDenied() }
                )
                else -> {}
            }
        })
    }

    companion object {
        private val TAG = ImageGalleryFragment::class.java.simpleName
    }
}
