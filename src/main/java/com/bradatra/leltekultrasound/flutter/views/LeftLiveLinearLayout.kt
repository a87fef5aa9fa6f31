package com.bradatra.leltekultrasound.flutter.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.bradatra.leltekultrasound.R

/**
 * A custom LinearLayout that reads a fixed widget tag and index
 * from its layout attributes.
 */
class LeftLiveLinearLayout : LinearLayout {
    /**
     * The index of the fixed widget, read from the layout attributes.
     * -1 indicates that no index was set.
     */
    private var  fixedWidgetIdx = -1

    /**
     * The tag identifying the fixed widget, read from the layout attributes.
     */
    private var fixedWidgetTag = ""

    /**
     * Constructor for creating a LeftLiveLinearLayout
     * with context, attributes, default style and resource style.
     *
     * @param c The Context in which the view is created
     * @param attrs The attributes of the XML tag that is inflating the view
     * @param defStyleAttr An attribute in the current theme containing a reference to a style resource
     * @param defStyleRes A resource identifier of a style resource
     */
    constructor(c: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(
        c,
        attrs,
        defStyleAttr,
        defStyleRes
    ) {
        // Values resolve from the XML attributes first, then defStyleAttr from the theme, then
        // defStyleRes.
        val a = context.obtainStyledAttributes(
            attrs,
            R.styleable.LeftLiveLinearLayout,
            defStyleAttr,
            defStyleRes
        )
        // Attribute indices within R.styleable.LeftLiveLinearLayout: 1 = tag, 0 = index
        fixedWidgetTag = a.getString(1).orEmpty()
        fixedWidgetIdx = a.getInt(0, -1)
        // The TypedArray goes back to the pool and must not be read after this.
        a.recycle()
    }

    /**
     * Passing 0 for defStyleRes means no fallback style resource applies.
     */
    constructor(c: Context, attrs: AttributeSet, defStyleAttr: Int) : this(c, attrs, defStyleAttr, 0)

    constructor(c: Context, attrs: AttributeSet) : this(c, attrs, 0, 0)

    /**
     * Created in code without attributes, so the tag stays empty and the index -1.
     */
    constructor(c: Context) : this(c, null, 0, 0)

    /**
     * Method for adding a child view to the layout at a specified index.
     *
     * @param child The view to add
     * @param index The position at which to add the view
     * @param params The layout parameters to apply to the view
     */
    override fun addView(
        child: View?,
        index: Int,
        params: ViewGroup.LayoutParams?
    ) {
        super.addView(child, index, params)
    }
}
