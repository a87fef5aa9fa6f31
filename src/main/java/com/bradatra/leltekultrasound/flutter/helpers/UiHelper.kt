/*
 * Resizes and restyles Android views at runtime for devices that AppHelper.isPad does not report
 * as pads, and supplies a few small view helpers. Each adapt method returns at once when the view
 * is drawn by a layout editor preview. Each then reads the app configuration through
 * ApplicationInitializer, edits the view's LayoutParams in place and assigns them back so the view
 * lays itself out again. The tree-walking adapters recurse through ViewGroups and choose an action
 * by view type or id. The scan top bar and preset adapters look up fixed child ids instead, and
 * the preset ones pick between pad and phone sizes rather than skipping pads. adaptTopbar chains
 * the button and title adapters; dpToPx, the selection tint setters and the text-view finders
 * support the rest.
 */
package com.bradatra.leltekultrasound.flutter.helpers

import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.GridView
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.Space
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.bradatra.leltekultrasound.ApplicationInitializer
import com.bradatra.leltekultrasound.R
import com.bradatra.leltekultrasound.flutter.views.DwMaterialButton

class UiHelper {

    companion object {

        /**
         * Marks a MaterialButton as selected by tinting its icon with symetec_primary and, unless
         * border is false, giving it a stroke two dp wide. With border = false the current stroke
         * width is left unchanged, so a button selected earlier with a border keeps that border
         * until setNormalColor clears it.
         */
        fun setSelectColor(btn: MaterialButton, border: Boolean = true) {
            val color = ApplicationInitializer.getInstance().getColor(R.color.symetec_primary)
            btn.iconTint = ColorStateList.valueOf(color)
            if (border) {
                // dpToPx(2) goes through the Int overload; at densityDpi 480 it yields round(2 ×
                // 3) = 6 px.
                btn.strokeWidth = dpToPx(2)
            }
        }

        /**
         * Counterpart of setSelectColor: white icon tint and a stroke width of zero, which removes
         * the border whether or not one was set.
         */
        fun setNormalColor(btn: MaterialButton) {
            val color = ApplicationInitializer.getInstance().getColor(R.color.symetec_commo_white_color)
            btn.iconTint = ColorStateList.valueOf(color)
            btn.strokeWidth = 0
        }

        /**
         * Converts dp to whole pixels by scaling with densityDpi / 160, the baseline density, and
         * rounding to the nearest pixel. Example: 1.5 dp at densityDpi 420 gives 1.5 × 2.625 =
         * 3.9375, which rounds to 4. The density is read from the application-wide resources, not
         * from any particular view.
         */
        fun dpToPx(dp: Float): Int {
            return Math.round(dp * ( ApplicationInitializer.getInstance().resources.displayMetrics.densityDpi / 160f ))
        }
        /**
         * Int convenience overload used throughout this class; it widens to Float so rounding
         * happens only once, in the Float version.
         */
        fun dpToPx(dp: Int): Int {
            return dpToPx(dp.toFloat())
        }


        /**
         * Returns the text of v when v is itself a TextView, buttons included, since Button
         * extends TextView. Otherwise it returns the text of the first direct child that is a
         * TextView. Only one level of children is searched, and when nothing matches, or v is
         * neither kind of view, the result is the empty string rather than null.
         */
        fun getStringFromParent(v: View): String {
            if(v is TextView) {
                return v.text.toString()
            }
            else if(v is ViewGroup) {
                val childCount = v.childCount
                for (i in 0 until childCount) {
                    val child = v.getChildAt(i)
                    if(child is TextView) {
                        return child.text.toString()
                    }
                }
            }
            return ""
        }

        /**
         * Finds a non-button TextView at or under v: v itself, else the first such direct child,
         * else the result of a recursive search of the last ViewGroup child. Earlier ViewGroup
         * children are never searched, so in a row [FrameLayout A, Button, LinearLayout B] only B
         * is descended into. Returns null when nothing is found along that path.
         */
        fun getTextviewFromParent(v: View): TextView? {
            // Buttons, MaterialButton included, are TextView subclasses, so they are excluded
            // explicitly to avoid returning a button's label.
            if(v is TextView && v !is Button) {
                return v
            }
            else if(v is ViewGroup) {
                var lastViewGroup: View? = null
                val childCount = v.childCount
                for (i in 0 until childCount) {
                    val child = v.getChildAt(i)
                    if(child is TextView && child !is Button) {
                        return child
                    }
                    else if(child is ViewGroup) {
                        // Overwritten on every ViewGroup child, so after the loop it holds the one
                        // with the highest index.
                        lastViewGroup = child
                    }
                }
                if(lastViewGroup != null)
                    return getTextviewFromParent(lastViewGroup)
            }
            return null
        }


        /**
         * Resizes a top-bar button on non-pad devices. Width and height come from
         * AppHelper.pxHeightRatio(60) and (50), the start margin from pxHeightRatio(10), and for a
         * MaterialButton the icon size from pxHeightRatio(30). If any step throws, the exception
         * is caught and the remaining steps are skipped.
         */
        @JvmStatic
        fun adaptButtonSizeForTopbar(btn: View) {
            try {
                // isInEditMode is true only when the view is drawn by a layout editor preview, so
                // design-time rendering keeps the XML sizes.
                if (btn.isInEditMode ) { return }
                val configuration: Configuration =  ApplicationInitializer.getInstance().resources.configuration
                // On pads the XML layout is kept as it is; only non-pad sizes are rewritten.
                if( AppHelper.isPad(configuration) ) {
                    return
                }

                // set button size
                val layout = btn.layoutParams
                // A view with no layout params is not resized, but a MaterialButton still gets its
                // icon size below.
                if(layout != null) {
                    layout.width = AppHelper.pxHeightRatio(60)
                    layout.height = AppHelper.pxHeightRatio(50)
                    if( layout is ViewGroup.MarginLayoutParams ) {
                        val margin = AppHelper.pxHeightRatio(10)
                        // The relative start margin and the absolute left margin get the same
                        // value, so the gap is the same whether the parent resolves start/end or
                        // left/right.
                        layout.marginStart = margin
                        layout.leftMargin = margin
                    }
                    // Assigning layoutParams back, rather than only mutating the object, is what
                    // makes the view request a new layout with the new size.
                    btn.layoutParams = layout
                }

                if(btn is MaterialButton)
                {
                    //set icon size
                    btn.iconSize = AppHelper.pxHeightRatio(30)
                }
            }
            catch (e: Exception) {
            }
        }

        /**
         * Sets a top-bar title to 12 sp on non-pad devices; on pads and in the layout editor the
         * XML size stays. A size in sp follows the user's font scale.
         */
        @JvmStatic
        fun adaptTextSizeForTopbar(titleView: TextView) {
            try {
                if (titleView.isInEditMode ) { return }
                val configuration: Configuration =  ApplicationInitializer.getInstance().resources.configuration
                if( AppHelper.isPad(configuration) ) {
                    return
                }
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12F)
            }
            catch (e: Exception) {
            }
        }

        /**
         * Overload for a back button or other View: it searches the button's parent with
         * getTextviewFromParent and passes the title it finds to the TextView overload. Kotlin
         * picks this overload only when the argument's static type is not TextView. The pad check
         * is done by the TextView overload, not here.
         */
        @JvmStatic
        fun adaptTextSizeForTopbar(backBtn: View) {
            try {
                if (backBtn.isInEditMode ) { return }
                val parent = backBtn.parent
                // A view whose parent is not a ViewGroup, or that has no parent yet, is left
                // unchanged.
                if( parent is ViewGroup )
                {
                    // The search starts at the parent, so the title must be a sibling of backBtn
                    // or sit inside the last ViewGroup sibling. If backBtn is itself the first
                    // non-button TextView in the parent, backBtn is the view that gets resized.
                    val textview = getTextviewFromParent(parent)
                    if(textview != null)
                        adaptTextSizeForTopbar(textview)
                }
            }
            catch (e: Exception) {
            }
        }

        /**
         * Applies both top-bar adjustments to a back button: its own size first, then the sibling
         * title's text size. Each callee does its own edit-mode and pad checks and catches its own
         * exceptions, so a failure in one does not stop the other.
         */
        @JvmStatic
        fun adaptTopbar(backBtn: View) {
            UiHelper.adaptButtonSizeForTopbar(backBtn)
            UiHelper.adaptTextSizeForTopbar(backBtn)
        }

        /**
         * Walks a view tree depth-first and resizes the left live menu for non-pad devices. Three
         * container ids get fixed heights and margins, and every ViewGroup then has all its
         * children visited. DwMaterialButtons get a height, bottom margin, 12 sp text and a
         * rescaled icon, and other TextViews get 12 sp text. Each recursive call repeats the
         * edit-mode and pad checks.
         */
        @JvmStatic
        fun adaptLeftLiveMenuButtons(parent: View) {
            try {
                if (parent.isInEditMode ) { return }

                val configuration: Configuration =  ApplicationInitializer.getInstance().resources.configuration
                if( AppHelper.isPad(configuration) ) {
                    return
                }

                if( parent is ViewGroup )
                {
                    // A matched container is resized here and still has its children visited
                    // below; the id match does not stop the recursion.
                    when(parent.id) {
                        R.id.advantageContainer4B ,
                        R.id.advantageContainer4C -> {
                            val layout = parent.layoutParams
                            if( layout != null )
                            {
                                layout.height = AppHelper.pxHeightRatio(50)
                                if( layout is ViewGroup.MarginLayoutParams ) {
                                    layout.bottomMargin = AppHelper.pxHeightRatio(8)
                                }
                                parent.layoutParams = layout
                            }
                        }
                        R.id.mModePdContainerLayout -> {
                            val layout = parent.layoutParams
                            if( layout != null )
                            {
                                layout.height = AppHelper.pxHeightRatio(46)
                                if( layout is ViewGroup.MarginLayoutParams ) {
                                    layout.topMargin = AppHelper.pxHeightRatio(20)
                                }
                                parent.layoutParams = layout
                            }
                        }
                        R.id.modeContainerLayout -> {
                            val layout = parent.layoutParams
                            if( layout != null )
                            {
                                layout.height = AppHelper.pxHeightRatio(122)
                                if( layout is ViewGroup.MarginLayoutParams ) {
                                    layout.topMargin = AppHelper.pxHeightRatio(10)
                                }
                                parent.layoutParams = layout
                            }
                        }
                    }
                    // Recursion happens for every ViewGroup, matched or not, so the whole subtree
                    // is covered.
                    val childCount = parent.childCount
                    for (i in 0 until childCount) {
                        val child = parent.getChildAt(i)
                        adaptLeftLiveMenuButtons(child)
                    }
                }
                else if (parent is DwMaterialButton) {
                    // The branches are else-if and the ViewGroup test comes first, so a
                    // DwMaterialButton never falls through to the plain TextView branch.
                    val layout = parent.layoutParams
                    // Only a positive, explicit height is replaced. MATCH_PARENT (-1),
                    // WRAP_CONTENT (-2) and zero keep their layout behavior, while text and icon
                    // size still change.
                    if( layout != null && layout.height > 0 )
                    {
                        layout.height = AppHelper.pxHeightRatio(50)
                        if( layout is ViewGroup.MarginLayoutParams ) {
                            layout.bottomMargin = AppHelper.pxHeightRatio(8)
                        }
                        parent.layoutParams = layout
                    }

                    parent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12F)

                    val iconSize = parent.iconSize
                    if(  iconSize > 0 )
                    {
                        // The current icon size in pixels is turned back into a dp figure with
                        // AppHelper.px2dp and passed to pxHeightRatio. Because it starts from the
                        // current size, a second call on the same button starts from the result of
                        // the first.
                        parent.iconSize = AppHelper.pxHeightRatio( AppHelper.px2dp(iconSize.toFloat()) )
                    }
                }
                else if(parent is TextView)
                {
                    parent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12F)
                }
            }
            catch (e: Exception) {
            }
        }

        /**
         * Depth-first pass over the left freeze menu for non-pad devices. Every ViewGroup with a
         * positive bottom margin has it converted with px2dp and re-derived through pxHeightRatio.
         * Space views are collapsed to zero height and hidden, TextViews are set to 12 sp, and the
         * children of every ViewGroup are visited.
         */
        @JvmStatic
        fun adaptLeftFreezeMenu(parent: View) {
            try {
                if (parent.isInEditMode ) { return }

                val configuration: Configuration =  ApplicationInitializer.getInstance().resources.configuration
                if( AppHelper.isPad(configuration) ) {
                    return
                }

                if( parent is ViewGroup )
                {
                    // margin bottom of menu host
                    val layout = parent.layoutParams
                    // A zero margin is skipped, and so are layout params without margins. The root
                    // view passed in is treated like any other ViewGroup and can have its own
                    // margin changed.
                    if( layout is ViewGroup.MarginLayoutParams && layout.bottomMargin > 0 ) {
                        val margin = AppHelper.px2dp( layout.bottomMargin.toFloat() )
                        layout.bottomMargin = AppHelper.pxHeightRatio(margin)
                        parent.layoutParams = layout
                    }

                    val childCount = parent.childCount
                    for (i in 0 until childCount) {
                        val child = parent.getChildAt(i)
                        adaptLeftFreezeMenu(child)
                    }
                }
                else if(parent is Space) {
                    // hide spacers
                    val layout = parent.layoutParams
                    // Only a positive explicit height is zeroed, but visibility becomes GONE in
                    // every case, so the spacer takes no room either way.
                    if( layout != null && layout.height > 0 )
                    {
                        AppHelper.px2dp(layout.height.toFloat())
                        layout.height = 0
                        parent.layoutParams = layout
                    }
                    parent.visibility = View.GONE
                }
                else if(parent is TextView)
                {
                    // Buttons are TextViews too, so any button in the menu that is not a ViewGroup
                    // also ends up at 12 sp.
                    parent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12F)
                }
            }
            catch (e: Exception) {
            }
        }

        /**
         * Depth-first pass over the option-icon area for non-pad devices. ViewGroups are adjusted
         * by id (optFrameContainer, right_param_iqscan) and by type (ScrollView), and then their
         * children are visited. ImageViews at one particular size become square pxHeightRatio(46)
         * icons, and TextViews larger than dp2px(12) pixels drop to 10 sp.
         */
        @JvmStatic
        fun adaptSymetecOptIcons(parent: View) {
            try {
                if (parent.isInEditMode ) { return }

                val configuration: Configuration =  ApplicationInitializer.getInstance().resources.configuration
                if( AppHelper.isPad(configuration) ) {
                    return
                }

                if( parent is ViewGroup )
                {
                    // The three checks in this branch are separate ifs, so one ViewGroup can be
                    // matched by more than one of them.
                    if( parent.id == R.id.optFrameContainer ) {
                        val layout = parent.layoutParams
                        if( layout is ViewGroup.MarginLayoutParams ) {
                            layout.bottomMargin = AppHelper.pxHeightRatio( AppHelper.px2dp( layout.bottomMargin.toFloat() ) )
                            // marginEnd and rightMargin both get pxWidthRatio(130), the same
                            // figure adaptLytInfo uses for its view's width.
                            layout.marginEnd = AppHelper.pxWidthRatio(130)
                            layout.rightMargin = layout.marginEnd
                            parent.layoutParams = layout
                        }
                    }

                    // A ScrollView is also a ViewGroup, so it arrives here and still has its
                    // children visited below.
                    if( parent is ScrollView ) {
                        // width of the scrolling icon list
                        val layout = parent.layoutParams
                        if( layout != null )
                        {
                            layout.width = AppHelper.pxHeightRatio(46)
                            parent.layoutParams = layout
                        }
                        // Keeps the existing left and right padding and replaces only the top and
                        // bottom.
                        parent.setPadding(parent.paddingLeft, AppHelper.pxHeightRatio(8), parent.paddingRight, AppHelper.pxHeightRatio(8))
                    }

                    // width and height of right_param_iqscan
                    if( parent.id == R.id.right_param_iqscan ) {
                        val layout = parent.layoutParams
                        if( layout != null )
                        {
                            layout.width = AppHelper.pxHeightRatio(46)
                            layout.height = AppHelper.pxHeightRatio(56)
                            parent.layoutParams = layout
                        }
                    }

                    val childCount = parent.childCount
                    for (i in 0 until childCount) {
                        val child = parent.getChildAt(i)
                        adaptSymetecOptIcons(child)
                    }
                }
                else if (parent is ImageView) {

                    val layout = parent.layoutParams
                    // An image is resized only when its width or its height equals exactly
                    // AppHelper.dp2px(46F); others, including wrap_content and match_parent ones,
                    // keep their size. The result is square even if only one side matched.
                    if( layout != null && (layout.width == AppHelper.dp2px(46F) ||
                            layout.height == AppHelper.dp2px(46F)) )
                    {
                        layout.width = AppHelper.pxHeightRatio(46)
                        layout.height = AppHelper.pxHeightRatio(46)
                        parent.layoutParams = layout
                    }
                }
                else if (parent is TextView) {
                    // textSize is in pixels, so it is compared against a pixel figure from
                    // dp2px(12F). Any text above that becomes 10 sp, and smaller text is left
                    // alone.
                    if( parent.textSize > AppHelper.dp2px(12F) )
                        parent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10F)
                }
            }
            catch (e: Exception) {
            }
        }

        /**
         * Resizes one tool-bar container and its direct children for non-pad devices. The
         * container gets a pxHeightRatio(46) height and a pxHeightRatio(10) bottom margin.
         * MaterialButtons get a pxHeightRatio(46) width, full height and a pxHeightRatio(36) icon,
         * Spaces get a pxHeightRatio(10) width, and other children are resized only when their
         * width equals dp2px(46F). Only one level of children is visited, and a parent that is not
         * a ViewGroup is left unchanged.
         */
        @JvmStatic
        fun adaptFrmCapturedAreaTools(parent: View) {
            try {
                if (parent.isInEditMode ) { return }

                val configuration: Configuration =  ApplicationInitializer.getInstance().resources.configuration
                if( AppHelper.isPad(configuration) ) {
                    return
                }

                if( parent is ViewGroup )
                {
                    // layout is a var so the same variable can be reused for each child's params
                    // in the loop.
                    var layout = parent.layoutParams
                    if( layout != null )
                    {
                        layout.height = AppHelper.pxHeightRatio(46)
                        if( layout is ViewGroup.MarginLayoutParams ) {
                            layout.bottomMargin = AppHelper.pxHeightRatio(10)
                        }
                        parent.layoutParams = layout
                    }

                    val childCount = parent.childCount
                    for (i in 0 until childCount) {
                        val child = parent.getChildAt(i)
                        if( child is MaterialButton ) {
                            layout = child.layoutParams
                            if( layout != null )
                            {
                                layout.width = AppHelper.pxHeightRatio(46)
                                // -1 is ViewGroup.LayoutParams.MATCH_PARENT, so each button fills
                                // the container's new height.
                                layout.height = -1
                                child.layoutParams = layout
                            }
                            child.iconSize = AppHelper.pxHeightRatio(36)
                        } else if( child is Space ) {
                            layout = child.layoutParams
                            if( layout != null ) {
                                layout.width = AppHelper.pxHeightRatio(10)
                                child.layoutParams = layout
                            }
                        } else
                        {
                            layout = child.layoutParams
                            if( layout != null && layout.width == AppHelper.dp2px(46F) )
                            {
                                layout.width = AppHelper.pxHeightRatio(46)
                                child.layoutParams = layout
                            }
                        }
                    }
                }
            }
            catch (e: Exception) {
            }
        }

        /**
         * Depth-first pass that shrinks text inside a screen-info tree on non-pad devices, keyed
         * on each TextView's current size in sp.
         */
        @JvmStatic
        fun adaptScrInfo(parent: View) {
            try {
                if (parent.isInEditMode ) { return }

                val configuration: Configuration =  ApplicationInitializer.getInstance().resources.configuration
                if( AppHelper.isPad(configuration) ) {
                    return
                }

                if( parent is ViewGroup )
                {
                    val childCount = parent.childCount
                    for (i in 0 until childCount) {
                        val child = parent.getChildAt(i)
                        adaptScrInfo(child)
                    }
                }
                else if (parent is TextView) {

                    // Converts the pixel text size back to sp by dividing by scaledDensity. At
                    // scaledDensity 3: 45 px is 15 sp and becomes 12 sp; 36 px is 12 sp and
                    // becomes 10 sp; 30 px is 10 sp and is not changed.
                    val sp = parent.textSize / parent.resources.displayMetrics.scaledDensity
                    if( sp >= 15 ) {
                        parent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12F)
                        // sp was read before the change, so without this return a view at 15 sp or
                        // more would also pass the next test and end at 10 sp.
                        return
                    }
                    if( sp >= 11 )
                        parent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10F)
                }
            }
            catch (e: Exception) {
            }
        }

        /**
         * Sets only the width of the given view, to AppHelper.pxWidthRatio(130), on non-pad
         * devices; its height and children are untouched.
         */
        @JvmStatic
        fun adaptLytInfo(lytInfo: View) {
            try {
                if (lytInfo.isInEditMode ) { return }
                val configuration: Configuration =  ApplicationInitializer.getInstance().resources.configuration
                if( AppHelper.isPad(configuration) ) {
                    return
                }

                val layout = lytInfo.layoutParams
                if( layout != null )
                {
                    layout.width = AppHelper.pxWidthRatio(130)
                    lytInfo.layoutParams = layout
                }
            }
            catch (e: Exception) {
            }
        }

        /**
         * True when the ImageView shows a drawable other than a ColorDrawable whose color is
         * exactly Color.TRANSPARENT. A null drawable gives false, while any ColorDrawable with
         * another color, even a partly transparent one, counts as attached.
         */
        fun checkImageAttached(imageView: ImageView): Boolean {
            val drawable = imageView.drawable
            if(drawable != null && (drawable !is ColorDrawable || drawable.color != Color.TRANSPARENT))
                return true

            return false
        }

        /**
         * Sizes the scan top bar and the named views inside it on non-pad devices, using fixed dp
         * values through dpToPx. Each child is looked up with findViewById, which also checks the
         * root itself. A view missing from the layout is skipped, so a partial top bar still gets
         * the views it has resized.
         */
        @JvmStatic
        fun adaptScanCeTopbar(ryttTitle: View) {
            try {
                if (ryttTitle.isInEditMode) {
                    return
                }

                val configuration: Configuration =  ApplicationInitializer.getInstance().resources.configuration
                if( AppHelper.isPad(configuration) ) {
                    return
                }

                // ryttTitle 整体
                val prmRyttTitle = ryttTitle.layoutParams
                if (prmRyttTitle != null) {
                    // Sizes here come from dpToPx, which depends only on screen density, unlike
                    // the pxHeightRatio values the other adapt methods use.
                    prmRyttTitle.height = dpToPx(48)
                    ryttTitle.layoutParams = prmRyttTitle
                }
                // 菜单按钮
                val imgMenu = ryttTitle.findViewById<View>(R.id.imgMenu)
                if (imgMenu != null) {
                    val prm = imgMenu.layoutParams
                    if (prm != null) {
                        prm.height = dpToPx(32)
                        imgMenu.layoutParams = prm
                    }
                }
                // 病人信息
                val txvPatientId = ryttTitle.findViewById<TextView>(R.id.txvPatientId)
                if (txvPatientId != null) {
                    val prm = txvPatientId.layoutParams
                    if (prm != null) {
                        // -1 is MATCH_PARENT, so the patient id text fills the bar's height.
                        prm.height = -1
                        txvPatientId.layoutParams = prm
                    }
                    // COMPLEX_UNIT_DIP ignores the user's font scale, whereas the 14 sp set on
                    // btnSetBP below scales with it.
                    txvPatientId.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20F)
                }
                // 结束检查按钮
                val txvEndExam = ryttTitle.findViewById<View>(R.id.txvEndExam)
                if (txvEndExam != null) {
                    val prm = txvEndExam.layoutParams
                    if (prm != null) {
                        prm.width = dpToPx(30)
                        prm.height = dpToPx(28)
                        txvEndExam.layoutParams = prm
                    }
                }
                // 电池状态
                val imgScanBatteryLevel = ryttTitle.findViewById<View>(R.id.imgScanBatteryLevel)
                if (imgScanBatteryLevel != null) {
                    val prm = imgScanBatteryLevel.layoutParams
                    if (prm != null) {
                        prm.width = dpToPx(28)
                        prm.height = dpToPx(28)
                        imgScanBatteryLevel.layoutParams = prm
                    }
                }
                // 麦克风状态
                val imgVoice = ryttTitle.findViewById<View>(R.id.imgVoice)
                if (imgVoice != null) {
                    val prm = imgVoice.layoutParams
                    if (prm != null) {
                        prm.width = dpToPx(28)
                        prm.height = dpToPx(28)
                        imgVoice.layoutParams = prm
                    }
                }
                // 温度状态
                val imgTemperature = ryttTitle.findViewById<View>(R.id.imgTemperature)
                if (imgTemperature != null) {
                    val prm = imgTemperature.layoutParams
                    if (prm != null) {
                        prm.width = dpToPx(28)
                        prm.height = dpToPx(28)
                        imgTemperature.layoutParams = prm
                    }
                }
                // 设置血压
                val btnSetBP = ryttTitle.findViewById<TextView>(R.id.btnSetBP)
                if (btnSetBP != null) {
                    val prm = btnSetBP.layoutParams
                    if (prm != null) {
                        prm.width = dpToPx(110)
                        prm.height = dpToPx(32)
                        btnSetBP.layoutParams = prm
                    }
                    btnSetBP.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14F)
                }
            } catch (e: Exception) {
            }
        }

        /**
         * Returns 70 when AppHelper.isPad() is true and 30 otherwise. The no-argument isPad is
         * used here, not the configuration form the adapt methods call.
         */
        @JvmStatic
        fun getMeasureXOffset(): Int {
            return if(AppHelper.isPad())  70 else 30
        }

        /**
         * Sizes the preset panel's two probe-type tabs, their labels, the add button and the grid
         * spacing. Pads get one set of dp values and other devices a smaller set; pads are not
         * skipped. Any of the six views can be missing and is then skipped.
         */
        @JvmStatic
        fun adaptPresetPanel(panelView: View) {
            try {
                if (panelView.isInEditMode) {
                    return
                }

                val configuration: Configuration =  ApplicationInitializer.getInstance().resources.configuration
                // isPad is read once and decides which of the two branches supplies every size
                // below.
                val isPad =  AppHelper.isPad(configuration)
                val lytPresetProbeTypeTab = panelView.findViewById<View>(R.id.lytPresetProbeTypeTab)
                val lytPresetProbeTypeTab2 = panelView.findViewById<View>(R.id.lytPresetProbeTypeTab2)
                val txvPresetProbeType = panelView.findViewById<TextView>(R.id.txvPresetProbeType)
                val txvPresetProbeType2 = panelView.findViewById<TextView>(R.id.txvPresetProbeType2)
                val imgPresetAdd = panelView.findViewById<View>(R.id.imgPresetAdd)
                val presetGridView = panelView.findViewById<GridView>(R.id.preset_gridview)
                if (isPad) {
                    if (lytPresetProbeTypeTab != null) {
                        val prm = lytPresetProbeTypeTab.layoutParams
                        if (prm != null) {
                            prm.width = dpToPx(180)
                            prm.height = dpToPx(60)
                            lytPresetProbeTypeTab.layoutParams = prm
                        }
                    }
                    if (lytPresetProbeTypeTab2 != null) {
                        val prm = lytPresetProbeTypeTab2.layoutParams
                        if (prm != null) {
                            prm.width = dpToPx(180)
                            prm.height = dpToPx(60)
                            // Only the second tab is offset from the first: 60 dp here, 20 dp in
                            // the phone branch. Both the start and left margins are set so either
                            // resolution gives the same gap.
                            if(prm is ViewGroup.MarginLayoutParams) {
                                prm.marginStart = dpToPx(60)
                                prm.leftMargin = dpToPx(60)
                            }
                            lytPresetProbeTypeTab2.layoutParams = prm
                        }
                    }
                    if (txvPresetProbeType != null) {
                        txvPresetProbeType.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20F)
                    }
                    if (txvPresetProbeType2 != null) {
                        txvPresetProbeType2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20F)
                    }
                    if (imgPresetAdd != null) {
                        val prm = imgPresetAdd.layoutParams
                        if (prm != null) {
                            prm.width = dpToPx(80)
                            prm.height = dpToPx(60)
                            imgPresetAdd.layoutParams = prm
                        }
                    }
                    // GridView spacing is set on the view itself, not through layout params.
                    if (presetGridView != null) {
                        presetGridView.verticalSpacing = dpToPx(24)
                        presetGridView.horizontalSpacing = dpToPx(32)
                    }
                } else {
                    if (lytPresetProbeTypeTab != null) {
                        val prm = lytPresetProbeTypeTab.layoutParams
                        if (prm != null) {
                            prm.width = dpToPx(110)
                            prm.height = dpToPx(40)
                            lytPresetProbeTypeTab.layoutParams = prm
                        }
                    }
                    if (lytPresetProbeTypeTab2 != null) {
                        val prm = lytPresetProbeTypeTab2.layoutParams
                        if (prm != null) {
                            prm.width = dpToPx(110)
                            prm.height = dpToPx(40)
                            if(prm is ViewGroup.MarginLayoutParams) {
                                prm.marginStart = dpToPx(20)
                                prm.leftMargin = dpToPx(20)
                            }
                            lytPresetProbeTypeTab2.layoutParams = prm
                        }
                    }
                    if (txvPresetProbeType != null) {
                        txvPresetProbeType.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13F)
                    }
                    if (txvPresetProbeType2 != null) {
                        txvPresetProbeType2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13F)
                    }
                    if (imgPresetAdd != null) {
                        val prm = imgPresetAdd.layoutParams
                        if (prm != null) {
                            prm.width = dpToPx(50)
                            prm.height = dpToPx(40)
                            imgPresetAdd.layoutParams = prm
                        }
                    }
                    if (presetGridView != null) {
                        presetGridView.verticalSpacing = dpToPx(12)
                        presetGridView.horizontalSpacing = dpToPx(16)
                    }
                }
            } catch (e: Exception) { }
        }

        /**
         * Per-item counterpart of adaptPresetPanel: resizes a preset grid item's label, image
         * frame, image and mark with pad or phone dp values. Views not found in the item are
         * skipped, and any exception is caught and ignored.
         */
        @JvmStatic
        fun adaptPresetItem(view: View) {
            try {
                if (view.isInEditMode) {
                    return
                }

                val configuration: Configuration =  ApplicationInitializer.getInstance().resources.configuration
                val isPad =  AppHelper.isPad(configuration)
                val gridItemImage = view.findViewById<ImageView>(R.id.grid_item_image)
                val gridItemText = view.findViewById<TextView>(R.id.grid_item_text)
                val frmGridItemImage = view.findViewById<View>(R.id.frm_grid_item_image)
                val gridItemImageMark = view.findViewById<ImageView>(R.id.grid_item_image_mark)
                // Pad and phone sizes keep the image inside its frame in both branches: 42 dp in a
                // 70×50 frame, or 24 dp in a 48×32 frame.
                if (isPad) {
                    if (gridItemText != null) {
                        gridItemText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16F)
                    }
                    if(frmGridItemImage != null) {
                        val prm = frmGridItemImage.layoutParams
                        if( prm != null )
                        {
                            prm.width = dpToPx(70)
                            prm.height = dpToPx(50)
                            frmGridItemImage.layoutParams = prm
                        }
                    }
                    if (gridItemImage != null) {
                        val prm = gridItemImage.layoutParams
                        if (prm != null) {
                            prm.width = dpToPx(42)
                            prm.height = dpToPx(42)
                            gridItemImage.layoutParams = prm
                        }
                    }
                    if (gridItemImageMark != null) {
                        val prm = gridItemImageMark.layoutParams
                        if (prm != null) {
                            prm.width = dpToPx(20)
                            prm.height = dpToPx(20)
                            gridItemImageMark.layoutParams = prm
                        }
                    }
                } else {
                    if (gridItemText != null) {
                        gridItemText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11F)
                    }
                    if(frmGridItemImage != null) {
                        val prm = frmGridItemImage.layoutParams
                        if( prm != null )
                        {
                            prm.width = dpToPx(48)
                            prm.height = dpToPx(32)
                            frmGridItemImage.layoutParams = prm
                        }
                    }
                    if (gridItemImage != null) {
                        val prm = gridItemImage.layoutParams
                        if (prm != null) {
                            prm.width = dpToPx(24)
                            prm.height = dpToPx(24)
                            gridItemImage.layoutParams = prm
                        }
                    }
                    if (gridItemImageMark != null) {
                        val prm = gridItemImageMark.layoutParams
                        if (prm != null) {
                            prm.width = dpToPx(12)
                            prm.height = dpToPx(12)
                            gridItemImageMark.layoutParams = prm
                        }
                    }
                }
            } catch (ignore: Exception) {}
        }

    }
}
