/*
 * Shows the saved faces in a grid and lets the user delete one or all of them after a confirmation
 * dialog. The activity observes the EditFacesViewModel faces LiveData and feeds each list to a
 * FacesAdapter. The adapter calls back into onDelete when a face's delete button is tapped, and
 * all deletions go through the view model.
 */
package video.reface.apr.profile

import android.os.Bundle
import android.view.View
import android.widget.GridView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.button.MaterialButton
import video.reface.apr.BaseActivity
import video.reface.apr.R

class EditFacesActivity : BaseActivity(), FacesAdapter.Listener {

    private lateinit var model: EditFacesViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_edit_faces)

        findViewById<View>(R.id.buttonBack).setOnClickListener { finish() }

        // The delete-all click can only fire after onCreate returns, so the lateinit model
        // assigned below is already set when the yes handler runs.
        findViewById<MaterialButton>(R.id.buttonDeleteAll).setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle(R.string.edit_faces_confirm_del_all_title)
                .setPositiveButton(R.string.edit_faces_confirm_yes) { _, _ ->
                    analytics.logEvent("gif_delete_face")
                    model.deleteAll()
                }
                .setNegativeButton(R.string.edit_faces_confirm_no) { _, _ -> }
                .create()
                .show()
        }

        model = ViewModelProvider(this).get(EditFacesViewModel::class.java)
        model.faces.observe(this, Observer {
            // The "Original" face is never shown for editing
            val faces = it.filter { face -> face.id != "Original" }
            val gridView = findViewById<GridView>(R.id.gridView)
            // The adapter is created on the first emission and reused afterwards, so later
            // emissions only swap its data instead of replacing the adapter.
            if (gridView.adapter == null) {
                gridView.adapter = FacesAdapter(this, faces)
            } else {
                (gridView.adapter as FacesAdapter).update(faces)
            }
        })
    }

    /**
     * FacesAdapter calls this after casting this activity to its Listener; it asks for
     * confirmation and then deletes only the given face id.
     */
    override fun onDelete(faceId: String) {
        AlertDialog.Builder(this)
            .setTitle(R.string.edit_faces_confirm_del_one_title)
            .setPositiveButton(R.string.edit_faces_confirm_yes) { _, _ ->
                analytics.logEvent("gif_delete_face")
                model.delete(faceId)
            }
            .setNegativeButton(R.string.edit_faces_confirm_no) { _, _ -> }
            .create()
            .show()
    }
}
