package si.ralvelix.hhone.views

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import org.slf4j.LoggerFactory
import si.ralvelix.hhone.R
import si.ralvelix.hhone.utils.appendTag
import si.ralvelix.hhone.utils.buildLog
import kotlin.math.ceil

private const val DEFAULT_ZOOM = 40

private const val TAG = "FocusableImageView"
private val logger = LoggerFactory.getLogger(TAG)

/**
 * Custom ImageView that zooms in or out of [onFocusChanged].
 *
 * @property context
 * @property attrs See [R.styleable.FocusableImageView] for available attributes.
 * - onFocusZoom: image zooms in/out by this value when it gains/loses focus; 0 <= onFocusZoom <= 100;
 * actual zoom is calculated as actual size * (1 + onFocusZoom/100) = actual size + actual size * (onFocusZoom/100)
 */
class FocusableImageView(context: Context, attrs: AttributeSet) : AppCompatImageView(context, attrs) {
    /**
     * See onFocusZoom of [R.styleable.FocusableImageView]
     */
    private var mZoom = DEFAULT_ZOOM

    /** height delta by which this view increases/decreases depending on whether it is in focus */
    private var deltaH = 0

    /** width delta by which this view increases/decreases depending on whether it is in focus */
    private var deltaW = 0

    init {
        val tag = appendTag(TAG, "init")
        context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.FocusableImageView,
            0, 0
        ).apply {
            try {
                mZoom = getInt(R.styleable.FocusableImageView_onFocusZoom, DEFAULT_ZOOM)
                if (mZoom < 0 || 100 < mZoom) {
                    logger.warn(
                        buildLog(
                            tag,
                            "0 <= onFocusZoom <= 100, but got $mZoom; setting it to $DEFAULT_ZOOM"
                        )
                    )
                    mZoom = DEFAULT_ZOOM
                }
            } finally {
                // This runs in finally so the TypedArray is recycled even if reading the attribute
                // throws.
                recycle()
            }
        }
    }

    override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
        applyZoom(gainFocus)
    }

    /**
     * Updates overall view's size based on whether the view gains/loses focus.
     * A non-naive implementation would take padding, margin, etc. into consideration.
     *
     * @param zoomIn when true it is assumed that the view gained focus, otherwise it lost focus
     */
    private fun applyZoom(zoomIn: Boolean) {
        val params = layoutParams
        if (zoomIn) {
            // Deltas are stored so losing focus undoes exactly this growth. Fractions round up,
            // e.g. height 33 at zoom 40 gives ceil(13.2) = 14, so the height becomes 47.
            deltaH = ceil((1.0f * params.height * mZoom) / 100).toInt()
            deltaW = ceil((1.0f * params.width * mZoom) / 100).toInt()
            params.height += deltaH
            params.width += deltaW
        } else {
            // This subtracts the stored deltas instead of recomputing them from the grown size,
            // which would shrink the view below its original size. If focus was never gained, both
            // deltas are 0.
            params.height -= deltaH
            params.width -= deltaW
        }
        // Reassigning layoutParams is what requests a new layout; changing the fields of params
        // alone does not.
        layoutParams = params
    }
}
