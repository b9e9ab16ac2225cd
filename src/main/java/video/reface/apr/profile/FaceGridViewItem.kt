/*
 * A FrameLayout that lays itself out as a square, with constructors that pass straight to the
 * superclass for creation from code or XML.
 */
package video.reface.apr.profile

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class FaceGridViewItem : FrameLayout {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyle: Int
    ) : super(
        context,
        attrs,
        defStyle
    )

    // Keeps the item square: height follows width
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Example: an exact 120px width spec is reused as the height spec, which gives 120x120.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec)
    }
}
