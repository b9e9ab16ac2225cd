/*
 * Binds a list of Face objects to grid cells, loads each face image with Picasso and routes delete
 * taps to a Listener. update replaces the whole list and redraws the grid.
 */
package video.reface.apr.profile

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageButton
import com.squareup.picasso.Picasso
import de.hdodenhof.circleimageview.CircleImageView
import video.reface.apr.R
import video.reface.apr.data.Face

class FacesAdapter(private val context: Context, internal var faces: List<Face>) :
    BaseAdapter() {

    interface Listener {
        fun onDelete(faceId: String)
    }

    /**
     * The context must implement Listener, or this cast throws ClassCastException when the adapter
     * is constructed.
     */
    val listener = context as Listener

    override fun getCount(): Int = faces.size

    override fun getItem(position: Int): Any = faces[position]

    override fun getItemId(position: Int): Long = 0

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view = convertView ?:
                LayoutInflater.from(context).inflate(R.layout.edit_faces_face, null)

        Picasso
            .get()
            .load(faces[position].imageUrl)
            .noFade()
            .into(view.findViewById<CircleImageView>(R.id.image))

        // The click handler is set on every bind because a recycled view may now show a different
        // position.
        view.findViewById<ImageButton>(R.id.buttonDelete).setOnClickListener {
            listener.onDelete(faces[position].id)
        }

        return view
    }

    fun update(newFaces: List<Face>) {
        faces = newFaces
        notifyDataSetChanged()
    }
}
