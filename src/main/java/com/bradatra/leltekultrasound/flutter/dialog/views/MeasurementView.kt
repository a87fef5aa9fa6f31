/*
 * Builds a Compose dialog body that offers measurement tools as a grid of icon-and-label tiles,
 * all driven by one SymetecMeasureState. The dialog lifecycle hooks set the state's showing flag
 * when the dialog is shown and call reset() when it is dismissed. ContentLayout can draw a tab row
 * from measureInfoItems, with the chosen tab stored in state.selectedIndex, and then lays out the
 * tiles that GenerateContents picks from state.visibleItems. onClear and every tile report an
 * integer code through state.callback. A tile tap then dismisses the dialog, unless one of a few
 * codes is blocked while no left image is attached.
 */
package com.bradatra.leltekultrasound.flutter.dialog.views

import android.content.Context
import android.widget.Toast
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.constraintlayout.compose.ConstraintLayout
import androidx.core.content.ContextCompat
import com.bradatra.leltekultrasound.ApplicationInitializer
import com.bradatra.leltekultrasound.R
import com.bradatra.leltekultrasound.MainActivity2 as DwMainActivity2
import com.bradatra.leltekultrasound.flutter.dialog.BaseComposeView
import com.bradatra.leltekultrasound.flutter.helpers.AppHelper
import com.bradatra.utils.CommonUtils

/**
 * The state is passed to the constructor so the caller can preset visibleItems, callback and the
 * selection flags and read them back later. Without it, a fresh default SymetecMeasureState is
 * used, and nothing outside can observe it.
 */
class MeasurementView(context: Context, val state: SymetecMeasureState = SymetecMeasureState()) : BaseComposeView(context) {
    /**
     * Resolves a color resource id against this view's context and wraps the packed ARGB int in a
     * Compose Color; every color in this view goes through this helper.
     */
    fun getColor(v: Int) = Color(ContextCompat.getColor(context, v))
    /**
     * Resolved once at construction and used as the background of every tab that is not selected.
     */
    val transparent = Color(ContextCompat.getColor(context, R.color.transparent))
    private fun getStr(str: Int): String = context.getString(str)

    /**
     * Only flags the shared state as showing; the reset() in onDialogDismissed is the only other
     * lifecycle change this view makes to the state.
     */
    override fun onDialogShowed() {
        state.showing = true
    }

    override fun onDialogDismissed() {
        state.reset()
    }

    /**
     * Sends code 1 through the same callback the tiles use. No tile in GenerateContents uses 1, so
     * the receiver can tell a clear apart from a tool choice. If no callback is set, nothing
     * happens.
     */
    override fun onClear() {
        state.callback?.invoke(1)
    }

    /**
     * One fixed 160dp tab; it is highlighted when i equals state.selectedIndex. Reading intValue
     * during composition makes every tab recompose when a click writes a new index, so the
     * highlight moves without any other call.
     */
    @Composable
    fun HeaderTab(i: Int, label: String) {
        ConstraintLayout(
            modifier = Modifier
                .width(160.dp)
                .fillMaxHeight()
                .background(
                    if (i == state.selectedIndex.intValue)
                        getColor(R.color.symetec_background_selected)
                    else transparent)
                .clickable {
                    state.selectedIndex.intValue = i
                }
        ) {
            // The reference lets centerTo(parent) center the label on both axes inside the
            // 160dp-wide, full-height tab.
            val tabText = createRef()
            Text(
                label,
                Modifier.constrainAs(tabText) {
                    centerTo(parent)
                },
                getColor(R.color.symetec_commo_white_color),
                14.sp,
            )
        }
    }

    @Composable
    fun HeaderLayout() {
        // One tab per measureInfoItems entry, in list order, and the list index serves as the
        // tab's id. The 6dp top padding inside the 60dp height leaves 54dp for the tabs.
        Row(
            modifier = Modifier
                .height(60.dp)
                .fillMaxWidth()
                .padding(top = 6.dp)
        ) {
            state.measureInfoItems.forEachIndexed { i, item ->
                HeaderTab(i, item.name)
            }
        }
    }

    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    override
    /**
     * Chooses between two layouts by the number of visible items. With at most 3, the tiles sit in
     * a centered FlowRow with no scrolling. With more, a start-aligned FlowRow fills the rest of
     * the height and scrolls. For example, 3 items give the centered row and 4 give the scrolling
     * grid.
     */
    fun ContentLayout() {
        Row(
            modifier = Modifier
                .fillMaxHeight()
                .fillMaxWidth()
                .background(getColor(R.color.symetec_main_menu_background))
        ) {
            Column {
                // title and divider
                if (!state.isNoTitle()) {
                    HeaderLayout()
                    HorizontalDivider(thickness = 2.dp, color = getColor(R.color.symetec_main_background))
                }

                // The threshold compares visibleItems.size, not the number of tiles drawn. A code
                // that GenerateContents does not handle still counts, so [99, 2, 3, 5] gives the
                // scrolling layout with only three tiles.
                if (state.visibleItems.size <= 3) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(0.dp),
                        contentAlignment = Alignment.TopCenter
                    ) {
                        FlowRow(
                            modifier = Modifier.wrapContentWidth(),
                            horizontalArrangement = Arrangement.Center,
                        ) {
                            GenerateContents()
                        }
                    }
                } else {
                    FlowRow(
                        modifier = Modifier
                            .weight(1f)
                            .padding(top = 20.dp)
                            .verticalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.Start
                    ) {
                        GenerateContents()
                    }
                }
            }
        }
    }

    @Composable
    fun GenerateContents() {
        // Tile order is fixed by the order of the checks below, not by the order of visibleItems.
        // Each code is tested once, so a duplicate in visibleItems still yields one tile. Several
        // codes share a label, for example ob_crl for 24, 58, 81, 83 and 85, so the code sent to
        // the callback is the only thing that tells those tiles apart.
        val items = state.visibleItems
        if (items.contains(2)) ItemLayout(2, R.drawable.ic_ellipse_dr, null, R.string.ellipse)
        if (items.contains(3)) ItemLayout(3, R.drawable.ic_measure_distance_dr, null, R.string.distance)
        if (items.contains(5)) ItemLayout(5, R.drawable.ic_measure_arrow, null, R.string.arrow)
        if (items.contains(4)) ItemLayout(4, R.drawable.ic_measure_star_white, null, R.string.mark)
        if (items.contains(6)) ItemLayout(6, R.drawable.ic_icon_ann_top, null, R.string.ann_up)
        if (items.contains(7)) ItemLayout(7, R.drawable.ic_icon_ann_bottom, null, R.string.ann_down)
        if (items.contains(18)) ItemLayout(18, R.drawable.ic_icon_ann_left, null, R.string.ann_left)
        if (items.contains(19)) ItemLayout(19, R.drawable.ic_icon_ann_right, null, R.string.ann_right)
        if (items.contains(43)) ItemLayout(43, R.drawable.ic_measure_hr, null, R.string.m_measure_t_hr)
        if (items.contains(12)) ItemLayout(12, R.drawable.ic_measure_distance_vertical, null, R.string.m_measure)
        if (items.contains(26)) ItemLayout(26, R.drawable.ic_measure_distance_vertical, null, R.string.m_ventricle_measure)
        if (items.contains(8)) ItemLayout(8, R.drawable.ic_measure_hr, null, R.string.pw_measure)
        // These tiles pass a literal label in s, which ItemLayout uses instead of any string
        // resource, so these labels are the same in every locale.
        if (items.contains(9)) ItemLayout(9, R.drawable.ic_measure_trace, "RI,S/D")
        if (items.contains(10)) ItemLayout(10, R.drawable.ic_measure_trace, "PI")
        if (items.contains(11)) ItemLayout(11, R.drawable.ic_measure_trace, "VTI")
        if (items.contains(33)) ItemLayout(33, R.drawable.ic_measure_distance_dr, "E/A Ratio")
        if (items.contains(46)) ItemLayout(46, R.drawable.ic_measure_distance_dr, null, R.string.pw_vmax)
        if (items.contains(13)) ItemLayout(13, R.drawable.angle_measure, null, R.string.angle_measure)
        if (items.contains(56)) ItemLayout(56, R.drawable.ic_measure_polygon, null, R.string.polygon)

        if (items.contains(15)) ItemLayout(15, R.drawable.ic_measure_trace, null, R.string.trace)
        if (items.contains(27)) ItemLayout(27, R.drawable.ic_icon_hipjoint, null, R.string.hip_joint_measure)
        if (items.contains(14)) ItemLayout(14, R.drawable.rectangle, null, R.string.IMT)
        if (items.contains(16)) ItemLayout(16, R.drawable.ic_measure_volume, null, R.string.bladder_l)
        if (items.contains(17)) ItemLayout(17, R.drawable.ic_measure_volume, null, R.string.bladder_r)
        if (items.contains(20)) ItemLayout(20, R.drawable.ic_ellipse_dr, null, R.string.ob_ac)
        if (items.contains(21)) ItemLayout(21, R.drawable.ic_ellipse_dr, null, R.string.ob_hc)
        if (items.contains(22)) ItemLayout(22, R.drawable.ic_measure_distance_dr, null, R.string.ob_fl)
        if (items.contains(23)) ItemLayout(23, R.drawable.ic_measure_distance_dr, null, R.string.ob_bpd)
        if (items.contains(24)) ItemLayout(24, R.drawable.ic_measure_distance_dr, null, R.string.ob_crl)
        if (items.contains(25)) ItemLayout(25, R.drawable.ic_measure_distance_dr, null, R.string.ob_gs)
        if (items.contains(34)) ItemLayout(34, R.drawable.ic_measure_distance_dr, "Q1")
        if (items.contains(35)) ItemLayout(35, R.drawable.ic_measure_distance_dr, "Q2")
        if (items.contains(36)) ItemLayout(36, R.drawable.ic_measure_distance_dr, "Q3")
        if (items.contains(37)) ItemLayout(37, R.drawable.ic_measure_distance_dr, "Q4")

        if (items.contains(28)) ItemLayout(28, R.drawable.ic_area, null, R.string.cardiac_ed_area)
        if (items.contains(29)) ItemLayout(29, R.drawable.ic_measure_distance_dr, null, R.string.cardiac_ed_length)
        if (items.contains(30)) ItemLayout(30, R.drawable.ic_area, null, R.string.cardiac_es_area)
        if (items.contains(31)) ItemLayout(31, R.drawable.ic_measure_distance_dr, null, R.string.cardiac_es_length)
        if (items.contains(44)) ItemLayout(44, R.drawable.ic_measure_distance_dr, null, R.string.cardiac_lvot)
        if (items.contains(45)) ItemLayout(45, R.drawable.ic_measure_distance_vertical, null, R.string.cardiac_la_ao_ratio)

        if (items.contains(38)) ItemLayout(38, R.drawable.ic_measure_distance_dr, null, R.string.cca_stenosis_length)

        if (items.contains(64)) ItemLayout(64, R.drawable.ic_measure_distance_dr, null, R.string.pelvis_gyn_fol)

        // Toggle-style tiles pick their icon from a selection flag in the state, so the icon shows
        // the on or off state when the grid recomposes. Codes 39, 50 and 51 share the fat_measure
        // label and differ only in their icons.
        if (items.contains(39)) {
            val res = if (state.fatMeasureSelected.value) R.drawable.ic_icon_fat_measure_on else R.drawable.ic_icon_fat_measure
            ItemLayout(39, res, null, R.string.fat_measure)
        }
        if (items.contains(50)) {
            val res = if (state.fatMeasureLSelected.value) R.drawable.ic_icon_fat_measure_l_on else R.drawable.ic_icon_fat_measure_l_off
            ItemLayout(50, res, null, R.string.fat_measure)
        }
        if (items.contains(51)) {
            val res = if (state.fatMeasureRSelected.value) R.drawable.ic_icon_fat_measure_r_on else R.drawable.ic_icon_fat_measure_r_off
            ItemLayout(51, res, null, R.string.fat_measure)
        }

        if (items.contains(40)) {
            val res = if (state.imtMeasureSelected.value) R.drawable.ic_icon_imt_measure_on else R.drawable.ic_icon_imt_measure_off
            ItemLayout(40, res, null, R.string.imt_measure)
        }

        if (items.contains(41)) {
            val res = if (state.bladderMeasureSelected.value) R.drawable.ic_icon_bladder_measure_on else R.drawable.ic_icon_bladder_measure_off
            ItemLayout(41, res, null, R.string.bladder_measure)
        }

        if (items.contains(42)) {
            val res = if (state.efMeasureSelected.value) R.drawable.ic_icon_ef_measure_on else R.drawable.ic_icon_ef_measure_off
            ItemLayout(42, res, null, R.string.ef_measure)
        }

        if (items.contains(52)) {
            // The plain IVC tile shows "on" only if the ventilated variant is not selected, and
            // tile 55 shows "on" exactly when it is, so tiles 52 and 55 never both show the on
            // icon.
            val res = if (state.ivcMeasureSelected.value && !state.ivcVentilatedSelected.value) R.drawable.ic_icon_ivc_measure_on else R.drawable.ic_icon_ivc_measure_off
            ItemLayout(52, res, null, R.string.ivc_measure)
        }

        if (items.contains(55)) {
            val res = if (state.ivcVentilatedSelected.value) R.drawable.ic_icon_ivc_measure_ventilation_on else R.drawable.ic_icon_ivc_measure_ventilation_off
            ItemLayout(55, res, null, R.string.ivc_measure_ventilated)
        }

        // From here on, codes reuse labels already used above, such as ob_gs, ob_crl, ob_bpd,
        // ob_hd and ob_bd, with the same distance icon, so on screen they look like the earlier
        // tiles.
        if (items.contains(57)) ItemLayout(57, R.drawable.ic_measure_distance_dr, null, R.string.ob_gs)
        if (items.contains(58)) ItemLayout(58, R.drawable.ic_measure_distance_dr, null, R.string.ob_crl)
        if (items.contains(59)) ItemLayout(59, R.drawable.ic_measure_distance_dr, null, R.string.ob_hd)
        if (items.contains(60)) ItemLayout(60, R.drawable.ic_measure_distance_dr, null, R.string.ob_bd)
        if (items.contains(61)) ItemLayout(61, R.drawable.ic_measure_distance_dr, null, R.string.ob_hd_bd)

        if (items.contains(62)) ItemLayout(62, R.drawable.ic_measure_distance_dr, null, R.string.ob_hd)
        if (items.contains(63)) ItemLayout(63, R.drawable.ic_measure_distance_dr, null, R.string.ob_bd)

        if (items.contains(65)) ItemLayout(65, R.drawable.ic_measure_distance_dr, null, R.string.ob_tcd)
        if (items.contains(66)) ItemLayout(66, R.drawable.ic_measure_distance_dr, null, R.string.ob_iod)
        if (items.contains(67)) ItemLayout(67, R.drawable.ic_measure_distance_dr, null, R.string.ob_ood)

        if (items.contains(68)) ItemLayout(68, R.drawable.ic_measure_distance_dr, null, R.string.ob_cm)
        if (items.contains(69)) ItemLayout(69, R.drawable.ic_measure_distance_dr, null, R.string.ob_tl)
        if (items.contains(70)) ItemLayout(70, R.drawable.ic_measure_distance_dr, null, R.string.ob_fib)
        if (items.contains(71)) ItemLayout(71, R.drawable.ic_measure_distance_dr, null, R.string.ob_hl)
        if (items.contains(72)) ItemLayout(72, R.drawable.ic_measure_distance_dr, null, R.string.ob_rad)
        if (items.contains(73)) ItemLayout(73, R.drawable.ic_measure_distance_dr, null, R.string.ob_ul)
        if (items.contains(74)) ItemLayout(74, R.drawable.ic_measure_distance_dr, null, R.string.ob_lvd)
        if (items.contains(75)) ItemLayout(75, R.drawable.ic_measure_distance_dr, null, R.string.ob_nf)

        if (items.contains(76)) ItemLayout(76, R.drawable.ic_measure_distance_dr, null, R.string.ob_af_sdp)

        if (items.contains(77)) ItemLayout(77, R.drawable.ic_measure_distance_dr, null, R.string.ob_cxl)
        if (items.contains(78)) ItemLayout(78, R.drawable.ic_measure_distance_dr, null, R.string.ob_nt)
        if (items.contains(79)) ItemLayout(79, R.drawable.ic_measure_distance_dr, null, R.string.ob_it)
        if (items.contains(80)) ItemLayout(80, R.drawable.ic_measure_distance_dr, null, R.string.ob_bpd)

        if (items.contains(81)) ItemLayout(81, R.drawable.ic_measure_distance_dr, null, R.string.ob_crl)
        if (items.contains(82)) ItemLayout(82, R.drawable.ic_measure_distance_dr, null, R.string.ob_bpd)
        if (items.contains(83)) ItemLayout(83, R.drawable.ic_measure_distance_dr, null, R.string.ob_crl)
        if (items.contains(84)) ItemLayout(84, R.drawable.ic_measure_distance_dr, null, R.string.ob_bpd)
        if (items.contains(85)) ItemLayout(85, R.drawable.ic_measure_distance_dr, null, R.string.ob_crl)
        if (items.contains(86)) ItemLayout(86, R.drawable.ic_measure_distance_dr, null, R.string.ob_cd)
        if (items.contains(87)) ItemLayout(87, R.drawable.ic_measure_distance_dr, null, R.string.ob_eod)
    }

    override fun checkDialogFraction(): Float {
        // Devices that AppHelper.isPad() reports as tablets keep the base class's fraction; every
        // other device uses a fixed 0.7.
        return if (AppHelper.isPad()) super.checkDialogFraction() else 0.7f
    }

    @Composable
    fun ItemLayout(
        i: Int,
        @DrawableRes res: Int,
        s: String? = null,
        @StringRes s1: Int = 0,
    ) {
        // Fewer than 3 visible items get 100dp icons, and otherwise 50dp. This threshold differs
        // from ContentLayout's "at most 3": exactly 3 items give the centered layout with small
        // icons. A 100dp icon plus the 4dp spacer leaves 16dp of the 120dp tile height for the
        // label.
        val iconSize = if (state.visibleItems.size < 3) { 100.dp.value } else { 50.dp.value }
        Column(
            modifier = Modifier
                .height(120.dp)
                .width(160.dp)
                .clickable {
                    // these items need the left image attached first
                    if (i == 16 || i == 18 || i == 50) {
                        val activity = ApplicationInitializer.getInstance().activity
                        val v2Activity = activity as? DwMainActivity2
                        if (v2Activity != null && !v2Activity.mMainActivityAssistant.isUsBladderImage1Attached()) {
                            CommonUtils.showToast(context, getStr(R.string.add_image_to_left_first), Toast.LENGTH_SHORT)
                            // Returning here skips both the callback and the dismissal, so the
                            // dialog stays open after the toast.
                            return@clickable
                        }
                    }
                    // The callback runs before dismissCaller, so the selection is delivered before
                    // any dismissal that call triggers leads to onDialogDismissed resetting the
                    // state. A null callback or dismissCaller is skipped.
                    state.callback?.invoke(i)
                    dismissCaller?.invoke()
                },
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The icon is drawn at the same size for every tile in the grid, because iconSize
            // depends only on how many items are visible.
            Image(
                painter = painterResource(res),
                contentDescription = "Resource Image",
                modifier = Modifier
                    .width(iconSize.dp)
                    .height(iconSize.dp),
            )
            Spacer(Modifier.height(4.dp))
            Text(
                s ?: getStr(s1),
                modifier = Modifier
                    .fillMaxWidth()
                    .wrapContentHeight(),
                color = getColor(R.color.symetec_commo_white_color),
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
            )
        }
    }

}
