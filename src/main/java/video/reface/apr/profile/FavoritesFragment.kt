/*
 * Shows the user's starred gifs in the grid inherited from GifGridFragment, fed by
 * FavoritesViewModel. The model is obtained in onCreate, so it exists before onViewCreated
 * subscribes, and each list it emits replaces the adapter's gifs.
 */
package video.reface.apr.profile

import android.os.Bundle
import android.view.View
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import video.reface.apr.grid.GifGridFragment

class FavoritesFragment : GifGridFragment() {

    private lateinit var model: FavoritesViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        model = ViewModelProvider(this).get(FavoritesViewModel::class.java)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Tying the observer to viewLifecycleOwner stops updates once the view is destroyed, so
        // the adapter is not touched after onDestroyView.
        model.gifs.observe(viewLifecycleOwner, Observer {
            adapter.setGifs(it)
        })
    }

    companion object {
        private val TAG = FavoritesFragment::class.java.simpleName
    }
}
