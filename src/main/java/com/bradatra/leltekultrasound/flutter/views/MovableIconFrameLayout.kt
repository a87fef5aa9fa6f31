package com.bradatra.leltekultrasound.flutter.views

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import com.bradatra.leltekultrasound.R
import com.bradatra.leltekultrasound.flutter.helpers.AppHelper
import kotlin.math.max
import kotlin.math.min

/**
 * A FrameLayout that supports moving a floating icon within it.
 *
 * This custom view extends FrameLayout and adds drag functionality
 * to a specific floating icon view that can be identified at runtime.
 *
 * @param context The Context the view is running in
 * @param attrs The attributes of the XML tag that is inflating the view
 * @param defStyleAttr An attribute in the current theme that contains a reference to a style resource
 * @param defStyleRes A resource identifier of a style resource
 */
class MovableIconFrameLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : FrameLayout(context, attrs, defStyleAttr, defStyleRes) {
    /**
     * Set in onFinishInflate; reading it before inflation finishes throws
     * UninitializedPropertyAccessException.
     */
    private lateinit  var floatingIcon: View
    private val logTag = "MovableIconFrameLayout"
    private var movableIcon = 0

    // Store the icon's position in the parent when dragging starts
    private var initialTouchX = 0f
    private var initialTouchY = 0f

    private var initialIconXRelativeToParent = 0f
    private var initialIconYRelativeToParent = 0f

    // True while the icon is being dragged
    private var isDragging = false

    init {
        val a = context.obtainStyledAttributes(
            attrs,
            R.styleable.MovableIcon,
            defStyleAttr,
            defStyleRes
        )
        // First attribute of R.styleable.MovableIcon: the movable icon's view id
        movableIcon = a.getResourceId(0, 0)
        a.recycle()
    }

    /**
     * Called when the inflate of XML finishes - gets references to icon and setup touch listener
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        initView()
    }

    /**
     * Initializes the floating icon and sets up touch listeners
     */
    private fun initView() {
        // Find the floating icon by ID
        floatingIcon = findViewById<View>(movableIcon)
            ?: throw IllegalStateException("ImageView with ID 'floating_icon' not found in layout")
        //set icon initial pos
        floatingIcon.translationX = AppHelper.pxWidthRatio(170).toFloat()
        // The starting offset is scaled by pxWidthRatio, so it follows the screen width.
        floatingIcon.translationY = AppHelper.pxWidthRatio(60).toFloat()
        // Set long click listener to start dragging
        floatingIcon.setOnLongClickListener { v ->
            initialTouchX = v.x
            initialTouchY = v.y
            // Dragging is enabled only by a long press.
            initialIconXRelativeToParent = floatingIcon.translationX
            initialIconYRelativeToParent = floatingIcon.translationY
            // The icon is enlarged while dragged and restored on UP or CANCEL.
            v.scaleX = 1.5f
            v.scaleY = 1.5f
            isDragging = true
            true // Consume the event
        }
        // Handle touch events on the icon while dragging
        floatingIcon.setOnTouchListener { v: View, event: MotionEvent ->

            // Ignore touch events if not dragging
            if (!isDragging) {
                // Returning false lets the view run its normal touch handling, which is what
                // detects the long press.
                Log.i(logTag, "Not dragging, ignoring touch event: " + event.action)
                return@setOnTouchListener false // Not consumed if not dragging
            }

            Log.i(logTag, "setOnTouchListener")
            // While dragging, every action is consumed, so no click fires when the drag ends.
            when (event.action) {
                MotionEvent.ACTION_MOVE -> {
                    updateIconPosition(event)
                    Log.i(
                        logTag,
                        "Moving icon to translationX: "
                                + floatingIcon.translationX + ", translationY: " + floatingIcon.translationY
                    )
                    true
                }

                MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                    isDragging = false
                    v.scaleX = 1.0f
                    v.scaleY = 1.0f
                    true
                }

                else -> true
            }
        }
    }

    /**
     * Updates the icon's position based on touch event during drag operations
     *
     * @param event The motion event containing touch coordinates
     */
    private fun updateIconPosition(event: MotionEvent) {
        // The size includes the drag scale; a 40 px icon counts as 60 px while enlarged.
        val iconWidth: Float = floatingIcon.width * floatingIcon.scaleX
        val iconHeight: Float = floatingIcon.height * floatingIcon.scaleY
        // rawX/rawY are screen coordinates; this layout's place on screen turns them into its own
        val location = IntArray(2)
        getLocationOnScreen(location)
        // New position of the icon, centered on the touch point
        val newX: Float = event.rawX - location[0] - (iconWidth / 2f)
        val newY: Float = event.rawY - location[1] - (iconHeight / 2f)
        Log.i(logTag, "RawX: " + event.rawX + ", RawY: " + event.rawY)
        Log.i(logTag, "Calculated newX: $newX, newY: $newY")

        // Clamp to parent bounds, taking icon size into account
        val boundedX: Float = max(0f, min(newX, (width - iconWidth)))
        val boundedY: Float = max(0f, min(newY, (height - iconHeight)))
        // Update the translation X and Y of the icon
        floatingIcon.translationX = boundedX
        floatingIcon.translationY = boundedY
        Log.i(logTag, "Bounded newX: $boundedX, newY: $boundedY")
    }
}
