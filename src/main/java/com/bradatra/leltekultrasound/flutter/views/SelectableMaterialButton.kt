/*
 * A MaterialButton that switches its background tint and text color among three looks: the colors
 * it has once the superclass constructor has styled it, a selected pair and a disabled pair, both
 * read from XML attributes. The init block reads those pairs, plus an icon size and drawable, from
 * the styled attributes. setSelected applies the selected or original pair only while the button
 * is clickable and enabled. setClickable applies the original or disabled pair. Any attribute left
 * out of the XML stays null, and its color change is skipped.
 */
package com.bradatra.leltekultrasound.flutter.views

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import com.google.android.material.button.MaterialButton
import com.google.android.material.resources.MaterialResources
import com.bradatra.leltekultrasound.R

class SelectableMaterialButton @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
    defStyleAttr: Int = com.lxj.xpopup.R.attr.materialButtonStyle
) :
    MaterialButton(context, attrs, defStyleAttr) {

    private var iconSize: Int = 0
    private var mIcon: Drawable? = null

    /**
     * Property initializers run after the MaterialButton constructor, so these hold the
     * style-derived tint and text colors, which are restored on deselect and when the button
     * becomes clickable.
     */
    private var originalBackgroundTint: ColorStateList? = backgroundTintList
    private var originalTextColor: ColorStateList? = textColors

    private var selectedBackgroundTint: ColorStateList? = null
    private var selectedTextColor: ColorStateList? = null

    private var disabledBackgroundTint: ColorStateList? = null
    private var disabledTextColor: ColorStateList? = null

    init {
        if (attrs != null) {
            // Indices refer to positions within R.styleable.SelectableMaterialButton
            val a =
                context.obtainStyledAttributes(
                    attrs,
                    (R.styleable.SelectableMaterialButton),
                    defStyleAttr,
                    com.lxj.xpopup.R.style.Widget_MaterialComponents_Button
                )
            // A missing attribute yields 0 here and null from the MaterialResources lookups below.
            iconSize = a.getDimensionPixelSize(13, 0)
            mIcon = MaterialResources.getDrawable(
                context,
                a,
                10
            )
            selectedBackgroundTint =
                MaterialResources.getColorStateList(
                    context,
                    a,
                    3
                )
            selectedTextColor =
                MaterialResources.getColorStateList(
                    context,
                    a,
                    4
                )
            disabledBackgroundTint =
                MaterialResources.getColorStateList(
                    context,
                    a,
                    1
                )
            disabledTextColor =
                MaterialResources.getColorStateList(
                    context,
                    a,
                    2
                )

            // Recycled only after every read; reading from the array after this would fail.
            a.recycle()
        }
    }

    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)
        // When the button is unclickable or disabled, only the selected state changes, so the
        // disabled colors set by setClickable(false) stay in place.
        if (isClickable && isEnabled) {
            if (selected) {
                selectedBackgroundTint?.let(
                    ::setBackgroundTintList
                )
                selectedTextColor?.let(::setTextColor)
            } else {
                // The tint is restored even when the original was null, while the text color is
                // restored only if the original was non-null.
                setBackgroundTintList(originalBackgroundTint)
                originalTextColor?.let(::setTextColor)
            }
        }
    }

    /**
     * Ignores isSelected: a selected button made unclickable and then clickable again shows the
     * original colors even though it is still selected.
     */
    override fun setClickable(clickable: Boolean) {
        super.setClickable(clickable)
        if (clickable) {
            setBackgroundTintList(originalBackgroundTint)
            originalTextColor?.let(::setTextColor)
        } else {
            disabledBackgroundTint?.let(::setBackgroundTintList)
            disabledTextColor?.let(::setTextColor)
        }
    }
}
