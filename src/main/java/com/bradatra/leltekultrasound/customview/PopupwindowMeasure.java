/*
 * Builds and shows a popup with a horizontally scrolling row of measurement and annotation
 * buttons, and reports each tap to the caller through ICallback. init inflates the layout, binds
 * every button to an action code, restores the saved scroll offset and shows the popup at once at
 * the given screen location. startPopUpWindow then hides every button, shows only the set that
 * belongs to the requested measure type and the optional preset tabs, and repositions the popup
 * once the new layout is measured. The remaining public setters relabel or swap icons on single
 * buttons. All of them read the content view that init creates, so init must run first.
 */
package com.bradatra.leltekultrasound.customview;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bradatra.leltekultrasound.R;
import com.bradatra.leltekultrasound.constants.AppConstant;
import com.bradatra.utils.Log;

/**
 * Has no declared constructor, so it is made with the implicit no-argument one and then set up
 * through init rather than through PopupWindow's sizing constructors.
 */
public class PopupwindowMeasure extends PopupWindow {

    /**
     * Content view inflated in init; every lookup in the other methods goes through it, so calling
     * them before init fails on a null view.
     */
    private View view;
    /**
     * Static, so it holds the value from the most recent init for every instance. 0 means no width
     * limit; otherwise it caps the popup width in portrait (in init) and in landscape (in the
     * layout listener).
     */
    private static int windowWidth;
    private static int lytMeasureToolWidth;
    /**
     * Screen position copied from the location array in init; the layout listener reuses it as the
     * base for the final x and y.
     */
    private static Point point;
    /**
     * Height of the anchor area, used by the layout listener to center the popup vertically on it
     * when marginBottom is 0.
     */
    private static int height;
    /**
     * When non-zero, the y coordinate the popup's bottom edge is aligned to after layout; 0
     * selects vertical centering instead.
     */
    private static int marginBottom;
    /**
     * Horizontal shift added to point.x both in the first showAtLocation and in the later update,
     * so the x position stays the same across both.
     */
    private static int OFFSET_X;
    /**
     * Only used by the first showAtLocation; the later update computes y without it, so it affects
     * the position only until the layout listener runs.
     */
    private static int OFFSET_Y;
    /**
     * Receiver of every button tap; OnItemClick calls it without a null check, so init must be
     * given a non-null callback.
     */
    private ICallback iCallback;
    private Context context;
    /**
     * Scrolling container of the button row; its offset is mirrored into
     * AppConstant.popupMeasureLastScrollX so a new popup opens where the last one was scrolled.
     */
    private HorizontalScrollView hsvMeasureList;

    /**
     * onPositionClick receives the action code bound to the tapped button: the tab codes for the
     * two tabs, the value 1 for cancel, and an AppConstant code for every other button.
     */
    public interface ICallback {
        void onPositionClick(int measureType);
    }

    /**
     * Measure-type codes matched against the measureType argument of startPopUpWindow; callers
     * must pass these exact values. The numbering is not in declaration order: 7 is
     * SCREENSPLITEXPORT, 8 and 9 come before it here.
     */
    private final int ANNOTATE = 1;
    private final int MEASURE = 2;
    private final int PWMEASURE = 3;
    private final int MMEASURE = 4;
    private final int BLADDERMEASURE = 5;
    private final int BLADDERANNOTATE = 6;
    private final int OBMIDLATEMEASURE = 8;
    private final int OBEARLYMEASURE = 9;
    private final int SCREENSPLITEXPORT = 7;
    private final int MSKMEASURE = 10;
    private final int CARDIAC = 11;
    private final int CCASTENOSISMEASURE = 12;
    private final int AIMEASUREFAT = 13;
    private final int AIMEASUREIMT = 14;
    private final int AIMEASUREBLADDER = 15;
    private final int AIMEASUREEF = 16;
    private final int AIMEASUREFATDUAL = 17;
    private final int AIMEASUREIVC = 18;
    private final int OBCANINEMEASURE = 19;
    private final int OBFELINEMEASURE = 20;
    private final int MEASUREL = 21;
    private final int MEASURER = 22;
    private final int PELVISGYNMEASURE = 23;

    private final int OBBOVINEMEASURE = 24;
    private final int OBOVINEMEASURE = 25;
    private final int OBPORCINEMEASURE = 26;
    private final int OBEQUINEMEASURE = 27;

    private int type;

    /**
     * Must be called once before any other method. location holds the screen x at index 0 and y at
     * index 1; xOffset is added to x, height and marginBottom select the vertical alignment used
     * later, and windowWidth 0 means no width cap. The popup is shown at the end of this method,
     * before startPopUpWindow has filtered its buttons.
     */
    public void init(Context context, int location[], ICallback iCallback,
                     int xOffset, int height, int marginBottom, int windowWidth) {
        this.iCallback = iCallback;
        this.context = context;
        this.windowWidth = windowWidth;
        view = LayoutInflater.from(context).inflate(R.layout.popup_measure, null);
        setContentView(view);
        // A width cap is applied here only in portrait; in landscape the popup starts at
        // WRAP_CONTENT and the cap is applied later, in startPopUpWindow's layout listener, after
        // the real content width is known.
        if (this.windowWidth == 0) {
            setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        } else {
            int orientation = context.getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                setWidth(this.windowWidth);
            } else {
                setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // A focusable popup takes key and touch focus from the window beneath it while it is
        // shown.
        setFocusable(true);
        // Color 0 is fully transparent, so only the inflated layout is drawn.
        setBackgroundDrawable(new ColorDrawable(0));
        // These fields are static, so assigning them through this still overwrites the values
        // every instance reads in its layout listener.
        this.OFFSET_X = xOffset;
        // Raises the first on-screen position by 50 pixels; startPopUpWindow replaces this y with
        // a computed one once layout completes.
        this.OFFSET_Y = -50;
        this.height = height;
        this.marginBottom = marginBottom;
        hsvMeasureList = view.findViewById(R.id.hsvMeasureList);
        // Posting defers the scroll to the view's message queue, so it runs after the view is
        // attached and the row has a width to scroll within; scrolling an unmeasured row would
        // clamp the offset to 0.
        hsvMeasureList.post(()->{hsvMeasureList.scrollTo(AppConstant.popupMeasureLastScrollX, 0);});
        // Every scroll change writes the offset into the shared AppConstant field, which the next
        // init reads back in the line above.
        hsvMeasureList.getViewTreeObserver().addOnScrollChangedListener(()->{
            AppConstant.popupMeasureLastScrollX = hsvMeasureList.getScrollX();
        });
        // The two tab buttons use tab codes; OnItemClick keeps the popup open for these and
        // dismisses it for every other code.
        view.findViewById(R.id.tvGeneral).setOnClickListener(new OnItemClick(AppConstant.Tab_General));
        view.findViewById(R.id.tvPresetName).setOnClickListener(new OnItemClick(AppConstant.Tab_PresetName));
        // Code 1 here reuses the value of the measure-type constant ANNOTATE. In this context it
        // identifies the button, not the popup's measure type.
        view.findViewById(R.id.tvCancel).setOnClickListener(new OnItemClick(ANNOTATE));
        // Each button carries its own AppConstant code into OnItemClick; adding a button needs a
        // line here and matching hide and show lines in startPopUpWindow.
        view.findViewById(R.id.tvEllipse).setOnClickListener(new OnItemClick(AppConstant.ELLIPSE));
        view.findViewById(R.id.tvDistance).setOnClickListener(new OnItemClick(AppConstant.DISTANCE));
        view.findViewById(R.id.tvStar).setOnClickListener(new OnItemClick(AppConstant.MARK));
        view.findViewById(R.id.tvArrow).setOnClickListener(new OnItemClick(AppConstant.ARROW));
        view.findViewById(R.id.tvUp).setOnClickListener(new OnItemClick(AppConstant.ANNOTATE_UP));
        view.findViewById(R.id.tvDown).setOnClickListener(new OnItemClick(AppConstant.ANNOTATE_DOWN));
        view.findViewById(R.id.tvPWMeasureSTHR).setOnClickListener(new OnItemClick(AppConstant.PWMeasureSTHR));
        view.findViewById(R.id.tvPWMeasureRPE).setOnClickListener(new OnItemClick(AppConstant.PWMeasureRPE));
        view.findViewById(R.id.tvPWMeasurePI).setOnClickListener(new OnItemClick(AppConstant.PWMeasurePI));
        view.findViewById(R.id.tvPWMeasureVTI).setOnClickListener(new OnItemClick(AppConstant.PWMeasureVTI));
        view.findViewById(R.id.tvPWMeasureEARatio).setOnClickListener(new OnItemClick(AppConstant.PWMeasureEARatio));
        view.findViewById(R.id.tvMMeasure).setOnClickListener(new OnItemClick(AppConstant.MMeasure));
        view.findViewById(R.id.tvAngle).setOnClickListener(new OnItemClick(AppConstant.AngleMeasure));
        view.findViewById(R.id.tvIMT).setOnClickListener(new OnItemClick(AppConstant.IMT));
        view.findViewById(R.id.tvTrace).setOnClickListener(new OnItemClick(AppConstant.Polygon));
        view.findViewById(R.id.tvPolygon).setOnClickListener(new OnItemClick(AppConstant.AdjPolygon));
        view.findViewById(R.id.tvVolumeL).setOnClickListener(new OnItemClick(AppConstant.VolumeL));
        view.findViewById(R.id.tvVolumeR).setOnClickListener(new OnItemClick(AppConstant.VolumeR));
        view.findViewById(R.id.tvLeft).setOnClickListener(new OnItemClick(AppConstant.ANNOTATE_LEFT));
        view.findViewById(R.id.tvRight).setOnClickListener(new OnItemClick(AppConstant.ANNOTATE_RIGHT));
        view.findViewById(R.id.tvAC).setOnClickListener(new OnItemClick(AppConstant.OB_AC));
        view.findViewById(R.id.tvHC).setOnClickListener(new OnItemClick(AppConstant.OB_HC));
        view.findViewById(R.id.tvFL).setOnClickListener(new OnItemClick(AppConstant.OB_FL));
        view.findViewById(R.id.tvBPD).setOnClickListener(new OnItemClick(AppConstant.OB_BPD));
        view.findViewById(R.id.tvQ1).setOnClickListener(new OnItemClick(AppConstant.OB_Q1));
        view.findViewById(R.id.tvQ2).setOnClickListener(new OnItemClick(AppConstant.OB_Q2));
        view.findViewById(R.id.tvQ3).setOnClickListener(new OnItemClick(AppConstant.OB_Q3));
        view.findViewById(R.id.tvQ4).setOnClickListener(new OnItemClick(AppConstant.OB_Q4));
        view.findViewById(R.id.tvCRL).setOnClickListener(new OnItemClick(AppConstant.OB_CRL));
        view.findViewById(R.id.tvGS).setOnClickListener(new OnItemClick(AppConstant.OB_GS));
        view.findViewById(R.id.tvCanineGS).setOnClickListener(new OnItemClick(AppConstant.OB_CANINE_GS));
        view.findViewById(R.id.tvCanineCRL).setOnClickListener(new OnItemClick(AppConstant.OB_CANINE_CRL));
        view.findViewById(R.id.tvCanineHD).setOnClickListener(new OnItemClick(AppConstant.OB_CANINE_HD));
        view.findViewById(R.id.tvCanineBD).setOnClickListener(new OnItemClick(AppConstant.OB_CANINE_BD));
        view.findViewById(R.id.tvCanineHDBD).setOnClickListener(new OnItemClick(AppConstant.OB_CANINE_HD_BD));
        view.findViewById(R.id.tvFelineHD).setOnClickListener(new OnItemClick(AppConstant.OB_FELINE_HD));
        view.findViewById(R.id.tvFelineBD).setOnClickListener(new OnItemClick(AppConstant.OB_FELINE_BD));
        //ob-bovine
        view.findViewById(R.id.tvBovineBPD).setOnClickListener(new OnItemClick(AppConstant.OB_BOVINE_BPD));
        view.findViewById(R.id.tvBovineCRL).setOnClickListener(new OnItemClick(AppConstant.OB_BOVINE_CRL));
        //ob-ovine
        view.findViewById(R.id.tvOvineBPD).setOnClickListener(new OnItemClick(AppConstant.OB_OVINE_BPD));
        view.findViewById(R.id.tvOvineCRL).setOnClickListener(new OnItemClick(AppConstant.OB_OVINE_CRL));
        //ob-porcine
        view.findViewById(R.id.tvPorcineBPD).setOnClickListener(new OnItemClick(AppConstant.OB_PORCINE_BPD));
        view.findViewById(R.id.tvPorcineCRL).setOnClickListener(new OnItemClick(AppConstant.OB_PORCINE_CRL));
        //ob-equine
        view.findViewById(R.id.tvEquineCD).setOnClickListener(new OnItemClick(AppConstant.OB_EQUINE_CD));
        view.findViewById(R.id.tvEquineEOD).setOnClickListener(new OnItemClick(AppConstant.OB_EQUINE_EOD));

        view.findViewById(R.id.tvTCD).setOnClickListener(new OnItemClick(AppConstant.OB_TCD));
        view.findViewById(R.id.tvIOD).setOnClickListener(new OnItemClick(AppConstant.OB_IOD));
        view.findViewById(R.id.tvOOD).setOnClickListener(new OnItemClick(AppConstant.OB_OOD));
        view.findViewById(R.id.tvCM).setOnClickListener(new OnItemClick(AppConstant.OB_CM));
        view.findViewById(R.id.tvTL).setOnClickListener(new OnItemClick(AppConstant.OB_TL));
        view.findViewById(R.id.tvFIB).setOnClickListener(new OnItemClick(AppConstant.OB_FIB));
        view.findViewById(R.id.tvHL).setOnClickListener(new OnItemClick(AppConstant.OB_HL));
        view.findViewById(R.id.tvRAD).setOnClickListener(new OnItemClick(AppConstant.OB_RAD));
        view.findViewById(R.id.tvUL).setOnClickListener(new OnItemClick(AppConstant.OB_UL));
        view.findViewById(R.id.tvLVD).setOnClickListener(new OnItemClick(AppConstant.OB_LVD));
        view.findViewById(R.id.tvNF).setOnClickListener(new OnItemClick(AppConstant.OB_NF));
        view.findViewById(R.id.tvAFSDP).setOnClickListener(new OnItemClick(AppConstant.OB_AF_SDP));
        view.findViewById(R.id.tvCxL).setOnClickListener(new OnItemClick(AppConstant.OB_CxL));
        view.findViewById(R.id.tvNT).setOnClickListener(new OnItemClick(AppConstant.OB_NT));
        view.findViewById(R.id.tvIT).setOnClickListener(new OnItemClick(AppConstant.OB_IT));
        view.findViewById(R.id.tvEDArea).setOnClickListener(new OnItemClick(AppConstant.EDArea));
        view.findViewById(R.id.tvEDLength).setOnClickListener(new OnItemClick(AppConstant.EDLength));
        view.findViewById(R.id.tvESArea).setOnClickListener(new OnItemClick(AppConstant.ESArea));
        view.findViewById(R.id.tvESLength).setOnClickListener(new OnItemClick(AppConstant.ESLength));
        view.findViewById(R.id.tvLVOT).setOnClickListener(new OnItemClick(AppConstant.LVOT));
        view.findViewById(R.id.tvLAAORatio).setOnClickListener(new OnItemClick(AppConstant.LAAORatio));
        view.findViewById(R.id.tvHipJoint).setOnClickListener(new OnItemClick(AppConstant.HipJoint));
        view.findViewById(R.id.tvVentricleMeasure).setOnClickListener(new OnItemClick(AppConstant.MVentricleMeasure));
        view.findViewById(R.id.tvCCAStenosis).setOnClickListener(new OnItemClick(AppConstant.CCAStenosis));
        view.findViewById(R.id.tvFOL).setOnClickListener(new OnItemClick(AppConstant.FOL));

        view.findViewById(R.id.tvFatAI).setOnClickListener(new OnItemClick(AppConstant.FatAI));
        view.findViewById(R.id.tvFatAIL).setOnClickListener(new OnItemClick(AppConstant.FatAIL));
        view.findViewById(R.id.tvFatAIR).setOnClickListener(new OnItemClick(AppConstant.FatAIR));
        view.findViewById(R.id.tvIMTAI).setOnClickListener(new OnItemClick(AppConstant.IMTAI));
        view.findViewById(R.id.tvBladderAI).setOnClickListener(new OnItemClick(AppConstant.BladderAI));
        view.findViewById(R.id.tvEFAI).setOnClickListener(new OnItemClick(AppConstant.EFAI));

        view.findViewById(R.id.tvMMeasureTHR).setOnClickListener(new OnItemClick(AppConstant.MMeasureTHR));
        view.findViewById(R.id.tvPWVmax).setOnClickListener(new OnItemClick(AppConstant.PWVmax));
        view.findViewById(R.id.tvIVCAI).setOnClickListener(new OnItemClick(AppConstant.IVCAI));
        view.findViewById(R.id.tvIVCVentilatedAI).setOnClickListener(new OnItemClick(AppConstant.IVCVentilatedAI));

        // The anchor is stored in the static point so the layout listener in startPopUpWindow can
        // compute the final position from the same base.
        point = new Point();
        point.x = location[0];
        point.y = location[1];

        // Gravity 0 places the popup by its top-left corner at the given window coordinates; with
        // xOffset 20 and location (100, 300) it appears at (120, 250).
        showAtLocation(view, 0, point.x + OFFSET_X, point.y + OFFSET_Y);
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Clears the saved scroll offset and scrolls this popup back to the start; the posted scroll
     * reads the field when it runs, so it scrolls to 0 unless a scroll event changed the field in
     * between.
     */
    public void resetPosition() {
        AppConstant.popupMeasureLastScrollX = 0;
        hsvMeasureList.post(()->{hsvMeasureList.scrollTo(AppConstant.popupMeasureLastScrollX, 0);});
    }

    /**
     * One instance per button, holding the action code that button reports.
     */
    private class OnItemClick implements View.OnClickListener {
        int action;

        OnItemClick(int action) {
            this.action = action;
        }

        @Override
        public void onClick(View view) {

            // Both branches report the same code; the only difference is that tab taps leave the
            // popup open so the caller can switch tabs, while every other tap closes it after the
            // callback returns.
            if (this.action == AppConstant.Tab_General || this.action == AppConstant.Tab_PresetName) {
                iCallback.onPositionClick(this.action);
            } else {
                iCallback.onPositionClick(this.action);
                dismiss();
            }

        }
    }

    /**
     * Requires init first and a non-null presetName. First every button is set to GONE, then only
     * those for measureType are set VISIBLE; an unrecognised type leaves only the tabs (when
     * presetName is non-empty). A one-shot layout listener then corrects width and vertical
     * position for the new content size.
     */
    public void startPopUpWindow(int measureType, String presetName) {
        LinearLayout lytMeasure = (LinearLayout) view.findViewById(R.id.lytMeasureList);

        // An empty preset name hides both tabs; a non-empty one shows both and labels the second
        // tab with the name.
        if (presetName.isEmpty()) {
            view.findViewById(R.id.tvGeneral).setVisibility(View.GONE);
            view.findViewById(R.id.tvPresetName).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.tvGeneral).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvPresetName).setVisibility(View.VISIBLE);
            TextView tvPresetName = (TextView) view.findViewById(R.id.tvPresetName);
            tvPresetName.setText(presetName);
        }

        // Resetting every button first makes the result depend only on this call's measureType,
        // not on what an earlier call left visible.
        view.findViewById(R.id.tvCancel).setVisibility(View.GONE);
        view.findViewById(R.id.tvEllipse).setVisibility(View.GONE);
        view.findViewById(R.id.tvDistance).setVisibility(View.GONE);
        view.findViewById(R.id.tvArrow).setVisibility(View.GONE);
        view.findViewById(R.id.tvStar).setVisibility(View.GONE);
        view.findViewById(R.id.tvUp).setVisibility(View.GONE);
        view.findViewById(R.id.tvDown).setVisibility(View.GONE);
        view.findViewById(R.id.tvLeft).setVisibility(View.GONE);
        view.findViewById(R.id.tvRight).setVisibility(View.GONE);
        view.findViewById(R.id.tvMMeasure).setVisibility(View.GONE);
        view.findViewById(R.id.tvVentricleMeasure).setVisibility(View.GONE);

        view.findViewById(R.id.tvPWMeasureSTHR).setVisibility(View.GONE);
        view.findViewById(R.id.tvPWMeasureRPE).setVisibility(View.GONE);
        view.findViewById(R.id.tvPWMeasurePI).setVisibility(View.GONE);
        view.findViewById(R.id.tvPWMeasureVTI).setVisibility(View.GONE);
        view.findViewById(R.id.tvPWMeasureEARatio).setVisibility(View.GONE);

        view.findViewById(R.id.tvAngle).setVisibility(View.GONE);
        view.findViewById(R.id.tvHipJoint).setVisibility(View.GONE);
        view.findViewById(R.id.tvPolygon).setVisibility(View.GONE);
        view.findViewById(R.id.tvTrace).setVisibility(View.GONE);
        view.findViewById(R.id.tvIMT).setVisibility(View.GONE);
        view.findViewById(R.id.tvVolumeL).setVisibility(View.GONE);
        view.findViewById(R.id.tvVolumeR).setVisibility(View.GONE);
        view.findViewById(R.id.tvAC).setVisibility(View.GONE);
        view.findViewById(R.id.tvHC).setVisibility(View.GONE);
        view.findViewById(R.id.tvFL).setVisibility(View.GONE);
        view.findViewById(R.id.tvBPD).setVisibility(View.GONE);
        view.findViewById(R.id.tvQ1).setVisibility(View.GONE);
        view.findViewById(R.id.tvQ2).setVisibility(View.GONE);
        view.findViewById(R.id.tvQ3).setVisibility(View.GONE);
        view.findViewById(R.id.tvQ4).setVisibility(View.GONE);

        view.findViewById(R.id.tvCRL).setVisibility(View.GONE);
        view.findViewById(R.id.tvGS).setVisibility(View.GONE);
        view.findViewById(R.id.tvCanineGS).setVisibility(View.GONE);
        view.findViewById(R.id.tvCanineCRL).setVisibility(View.GONE);
        view.findViewById(R.id.tvCanineHD).setVisibility(View.GONE);
        view.findViewById(R.id.tvCanineBD).setVisibility(View.GONE);
        view.findViewById(R.id.tvCanineHDBD).setVisibility(View.GONE);
        view.findViewById(R.id.tvFelineHD).setVisibility(View.GONE);
        view.findViewById(R.id.tvFelineBD).setVisibility(View.GONE);
        //bovine
        view.findViewById(R.id.tvBovineBPD).setVisibility(View.GONE);
        view.findViewById(R.id.tvBovineCRL).setVisibility(View.GONE);
        //ovine
        view.findViewById(R.id.tvOvineBPD).setVisibility(View.GONE);
        view.findViewById(R.id.tvOvineCRL).setVisibility(View.GONE);
        //porcine
        view.findViewById(R.id.tvPorcineBPD).setVisibility(View.GONE);
        view.findViewById(R.id.tvPorcineCRL).setVisibility(View.GONE);
        //equine
        view.findViewById(R.id.tvEquineCD).setVisibility(View.GONE);
        view.findViewById(R.id.tvEquineEOD).setVisibility(View.GONE);


        view.findViewById(R.id.tvTCD).setVisibility(View.GONE);
        view.findViewById(R.id.tvIOD).setVisibility(View.GONE);
        view.findViewById(R.id.tvOOD).setVisibility(View.GONE);
        view.findViewById(R.id.tvCM).setVisibility(View.GONE);
        view.findViewById(R.id.tvTL).setVisibility(View.GONE);
        view.findViewById(R.id.tvFIB).setVisibility(View.GONE);
        view.findViewById(R.id.tvHL).setVisibility(View.GONE);
        view.findViewById(R.id.tvRAD).setVisibility(View.GONE);
        view.findViewById(R.id.tvUL).setVisibility(View.GONE);
        view.findViewById(R.id.tvLVD).setVisibility(View.GONE);
        view.findViewById(R.id.tvNF).setVisibility(View.GONE);
        view.findViewById(R.id.tvAFSDP).setVisibility(View.GONE);
        view.findViewById(R.id.tvCxL).setVisibility(View.GONE);
        view.findViewById(R.id.tvNT).setVisibility(View.GONE);
        view.findViewById(R.id.tvIT).setVisibility(View.GONE);
        view.findViewById(R.id.tvEDArea).setVisibility(View.GONE);
        view.findViewById(R.id.tvEDLength).setVisibility(View.GONE);
        view.findViewById(R.id.tvESArea).setVisibility(View.GONE);
        view.findViewById(R.id.tvESLength).setVisibility(View.GONE);
        view.findViewById(R.id.tvLVOT).setVisibility(View.GONE);
        view.findViewById(R.id.tvLAAORatio).setVisibility(View.GONE);
        view.findViewById(R.id.tvCCAStenosis).setVisibility(View.GONE);
        view.findViewById(R.id.tvFOL).setVisibility(View.GONE);

        view.findViewById(R.id.tvFatAI).setVisibility(View.GONE);
        view.findViewById(R.id.tvFatAIL).setVisibility(View.GONE);
        view.findViewById(R.id.tvFatAIR).setVisibility(View.GONE);
        view.findViewById(R.id.tvIMTAI).setVisibility(View.GONE);
        view.findViewById(R.id.tvBladderAI).setVisibility(View.GONE);
        view.findViewById(R.id.tvEFAI).setVisibility(View.GONE);
        view.findViewById(R.id.tvMMeasureTHR).setVisibility(View.GONE);
        view.findViewById(R.id.tvPWVmax).setVisibility(View.GONE);
        view.findViewById(R.id.tvIVCAI).setVisibility(View.GONE);
        view.findViewById(R.id.tvIVCVentilatedAI).setVisibility(View.GONE);

        // Annotate shows only the up and down buttons and, unlike most types, no cancel button.
        if (measureType == ANNOTATE) {
            view.findViewById(R.id.tvUp).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvDown).setVisibility(View.VISIBLE);
        } else if (measureType == MEASURE) {
            view.findViewById(R.id.tvCancel).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvAngle).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvEllipse).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvDistance).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvArrow).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvStar).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvPolygon).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvTrace).setVisibility(View.VISIBLE);
        } else if (measureType == MEASUREL) {
            view.findViewById(R.id.tvCancel).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvAngle).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvEllipse).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvDistance).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvArrow).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvStar).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvPolygon).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvTrace).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvVolumeL).setVisibility(View.VISIBLE);
        } else if (measureType == MEASURER) {
            view.findViewById(R.id.tvCancel).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvAngle).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvEllipse).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvDistance).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvArrow).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvStar).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvPolygon).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvTrace).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvVolumeR).setVisibility(View.VISIBLE);
        } else if (measureType == PWMEASURE) {
            view.findViewById(R.id.tvCancel).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvDistance).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvPWMeasureSTHR).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvPWMeasureRPE).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvPWMeasurePI).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvPWMeasureVTI).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvPWMeasureEARatio).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvPWVmax).setVisibility(View.VISIBLE);
        } else if (measureType == MMEASURE) {
            view.findViewById(R.id.tvCancel).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvEllipse).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvDistance).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvMMeasureTHR).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvMMeasure).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvVentricleMeasure).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvLAAORatio).setVisibility(View.VISIBLE);
        } else if (measureType == BLADDERMEASURE) {
            view.findViewById(R.id.tvCancel).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvVolumeL).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvVolumeR).setVisibility(View.VISIBLE);
        } else if (measureType == BLADDERANNOTATE) {
            view.findViewById(R.id.tvLeft).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvRight).setVisibility(View.VISIBLE);
        } else if (measureType == OBMIDLATEMEASURE) {
            view.findViewById(R.id.tvCancel).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvAC).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvHC).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvFL).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvBPD).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvQ1).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvQ2).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvQ3).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvQ4).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvTCD).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvIOD).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvOOD).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvCM).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvTL).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvFIB).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvHL).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvRAD).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvUL).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvLVD).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvNF).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvAFSDP).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvCxL).setVisibility(View.VISIBLE);

        } else if (measureType == OBEARLYMEASURE) {
            view.findViewById(R.id.tvCancel).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvCRL).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvGS).setVisibility(View.VISIBLE);

            view.findViewById(R.id.tvNT).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvIT).setVisibility(View.VISIBLE);
        } else if (measureType == OBCANINEMEASURE) {
            view.findViewById(R.id.tvCancel).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvCanineGS).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvCanineCRL).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvCanineHD).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvCanineBD).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvCanineHDBD).setVisibility(View.VISIBLE);

        } else if (measureType == OBFELINEMEASURE) {
            view.findViewById(R.id.tvCancel).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvFelineHD).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvFelineBD).setVisibility(View.VISIBLE);
        } else if (measureType == OBBOVINEMEASURE) {
            view.findViewById(R.id.tvCancel).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvBovineBPD).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvBovineCRL).setVisibility(View.VISIBLE);
        } else if (measureType == OBOVINEMEASURE) {
            view.findViewById(R.id.tvCancel).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvOvineBPD).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvOvineCRL).setVisibility(View.VISIBLE);
        } else if (measureType == OBPORCINEMEASURE) {
            view.findViewById(R.id.tvCancel).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvPorcineBPD).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvPorcineCRL).setVisibility(View.VISIBLE);
        } else if (measureType == OBEQUINEMEASURE) {
            view.findViewById(R.id.tvCancel).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvEquineCD).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvEquineEOD).setVisibility(View.VISIBLE);
        } else if (measureType == SCREENSPLITEXPORT) {
            view.findViewById(R.id.tvCancel).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvVolumeR).setVisibility(View.VISIBLE);
        } else if (measureType == CARDIAC) {
            view.findViewById(R.id.tvCancel).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvEDArea).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvEDLength).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvESArea).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvESLength).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvLVOT).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvLAAORatio).setVisibility(View.VISIBLE);
        } else if (measureType == MSKMEASURE) {
            view.findViewById(R.id.tvCancel).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvHipJoint).setVisibility(View.VISIBLE);
        } else if (measureType == CCASTENOSISMEASURE) {
            view.findViewById(R.id.tvCancel).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvCCAStenosis).setVisibility(View.VISIBLE);
        } else if (measureType == PELVISGYNMEASURE) {
            view.findViewById(R.id.tvCancel).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvFOL).setVisibility(View.VISIBLE);
        } else if (measureType == AIMEASUREFAT) {
            view.findViewById(R.id.tvFatAI).setVisibility(View.VISIBLE);
        } else if (measureType == AIMEASUREFATDUAL) {
            view.findViewById(R.id.tvFatAIL).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvFatAIR).setVisibility(View.VISIBLE);
        } else if (measureType == AIMEASUREIMT) {
            view.findViewById(R.id.tvIMTAI).setVisibility(View.VISIBLE);
        } else if (measureType == AIMEASUREBLADDER) {
            view.findViewById(R.id.tvBladderAI).setVisibility(View.VISIBLE);
        } else if (measureType == AIMEASUREEF) {
            view.findViewById(R.id.tvEFAI).setVisibility(View.VISIBLE);
        } else if (measureType == AIMEASUREIVC) {
            view.findViewById(R.id.tvIVCAI).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvIVCVentilatedAI).setVisibility(View.VISIBLE);
        }


        // Visibility changes only take effect in size after the next layout pass, so the popup is
        // resized and moved from inside a global layout callback rather than here.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                // popup width: -1 unless limited to windowWidth in landscape
                int orientation = -1;
                // Only in landscape with a non-zero cap is a width computed; in portrait -1 is
                // kept, leaving the width that init already set to windowWidth.
                if (windowWidth != 0) {
                    int orientation2 = context.getResources().getConfiguration().orientation;
                    if (orientation2 == Configuration.ORIENTATION_LANDSCAPE) {
                        int width = view.getWidth();

                        // With windowWidth 800: a measured width of 1000 is capped to 800; a width
                        // of 600 stays 600 when presetName is empty, but becomes 800 when it is
                        // not, so the tab row keeps a fixed width.
                        if (width > windowWidth || !presetName.isEmpty()) {
                            // Setting the layout params width as well as the popup width keeps the
                            // content view from laying out wider than the window it sits in.
                            ViewGroup.LayoutParams params = view.getLayoutParams();
                            params.width = windowWidth;
                            view.setLayoutParams(params);

                            orientation = windowWidth;
                        } else {
                            orientation = width;
                        }
                    }
                }


                // The height measured after the visibility changes, used by both alignment
                // branches below.
                int viewHeight = view.getHeight();
                int update_y = 0;
                // Aligns the bottom edge to marginBottom: marginBottom 900 with a view height 200
                // gives y 700.
                if (marginBottom != 0) {
                    update_y = marginBottom - view.getHeight();
                } else {
                    // Centers the popup on the anchor area: point.y 400, anchor height 100 and
                    // view height 200 give 400 − 100 + 50 = 350, so both centers sit at 450.
                    update_y = (int) (point.y - viewHeight * 0.5 + height * 0.5);
                }

                // x repeats the position from showAtLocation; a width of -1 and a height of -1
                // tell update to keep the current size in that dimension.
                PopupwindowMeasure.this.update(point.x + OFFSET_X, update_y, orientation, -1);

                // Removing the listener makes it run once per startPopUpWindow call; each call
                // registers a fresh one, so repeated calls do not stack repositionings.
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * Changes only the right volume button: with isScreenSplit it shows the volume icon and the
     * right-bladder label, otherwise the distance icon and label. Its click still reports
     * AppConstant.VolumeR either way; the context argument is used for the string lookup instead
     * of the stored field.
     */
    public void setScreenSplitORBladderDistance(Context context, boolean isScreenSplit){

        TextView tvVolumeL = view.findViewById(R.id.tvVolumeL);
        TextView tvVolumeR = view.findViewById(R.id.tvVolumeR);

        if (isScreenSplit){
            tvVolumeR.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_measure_volume, 0, 0);
            tvVolumeR.setText(context.getString(R.string.bladder_r));
        }else {
            tvVolumeR.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_measure_distance_dr, 0, 0);
            tvVolumeR.setText(context.getString(R.string.distance));
        }
    }

    /**
     * Marks exactly one of the two tabs as selected by giving it the select background and the
     * other the release background; it does not change visibility or send any callback.
     */
    public void setTabBackground(boolean isGeneral){

        TextView tvGeneral = view.findViewById(R.id.tvGeneral);
        TextView tvPresetName = view.findViewById(R.id.tvPresetName);

        if (isGeneral){
            tvPresetName.setBackgroundResource(R.drawable.measure_bg_release);
            tvGeneral.setBackgroundResource(R.drawable.measure_bg_select);
        }else{
            tvPresetName.setBackgroundResource(R.drawable.measure_bg_select);
            tvGeneral.setBackgroundResource(R.drawable.measure_bg_release);
        }

    }

    /**
     * Swaps the top icon of the fat AI button between its on and off drawables;
     * setCompoundDrawablesWithIntrinsicBounds sizes the icon to its own dimensions, and
     * requestLayout remeasures the button for it.
     */
    public void setFatMeasureSelected(Context context, boolean on) {
        // Update TextView Drawable
        Drawable icon;
        Log.d("LesonoDEBUG","setFatMeasureSelected:"+on);
        if (on) {
            icon = ContextCompat.getDrawable(context, R.drawable.ic_icon_fat_measure_on);
        } else {
            icon = ContextCompat.getDrawable(context, R.drawable.ic_icon_fat_measure);
        }

        TextView tv = view.findViewById(R.id.tvFatAI);
        tv.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
        tv.requestLayout();
    }

    /**
     * Same icon swap as setFatMeasureSelected, for the left button of the dual fat mode.
     */
    public void setFatMeasureLSelected(Context context, boolean on) {
        // Update TextView Drawable
        Drawable icon;
        Log.d("LesonoDEBUG","setFatMeasureLSelected:"+on);
        if (on) {
            icon = ContextCompat.getDrawable(context, R.drawable.ic_icon_fat_measure_l_on);
        } else {
            icon = ContextCompat.getDrawable(context, R.drawable.ic_icon_fat_measure_l_off);
        }

        TextView tv = view.findViewById(R.id.tvFatAIL);
        tv.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
        tv.requestLayout();
    }

    /**
     * Same icon swap as setFatMeasureSelected, for the right button of the dual fat mode.
     */
    public void setFatMeasureRSelected(Context context, boolean on) {
        // Update TextView Drawable
        Drawable icon;
        Log.d("LesonoDEBUG","setFatMeasureRSelected:"+on);
        if (on) {
            icon = ContextCompat.getDrawable(context, R.drawable.ic_icon_fat_measure_r_on);
        } else {
            icon = ContextCompat.getDrawable(context, R.drawable.ic_icon_fat_measure_r_off);
        }

        TextView tv = view.findViewById(R.id.tvFatAIR);
        tv.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
        tv.requestLayout();
    }

    /**
     * Same icon swap as setFatMeasureSelected, for the IMT AI button.
     */
    public void setIMTMeasureSelected(Context context, boolean on) {
        // Update TextView Drawable
        Drawable icon;
        Log.d("LesonoDEBUG","setIMTMeasureSelected:"+on);
        if (on) {
            icon = ContextCompat.getDrawable(context, R.drawable.ic_icon_imt_measure_on);
        } else {
            icon = ContextCompat.getDrawable(context, R.drawable.ic_icon_imt_measure_off);
        }

        TextView tv = view.findViewById(R.id.tvIMTAI);
        tv.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
        tv.requestLayout();
    }

    /**
     * Same icon swap as setFatMeasureSelected, for the bladder AI button.
     */
    public void setBladderMeasureSelected(Context context, boolean on) {
        Drawable icon;
        Log.d("LesonoDEBUG","setBladderMeasureSelected:"+on);
        if (on) {
            icon = ContextCompat.getDrawable(context, R.drawable.ic_icon_bladder_measure_on);
        } else {
            icon = ContextCompat.getDrawable(context, R.drawable.ic_icon_bladder_measure_off);
        }

        TextView tv = view.findViewById(R.id.tvBladderAI);
        tv.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
        tv.requestLayout();
    }

    /**
     * Same icon swap as setFatMeasureSelected, for the EF AI button.
     */
    public void setEFMeasureSelected(Context context, boolean on) {
        // Update TextView Drawable
        Drawable icon;
        Log.d("LesonoDEBUG","setEFMeasureSelected:"+on);
        if (on) {
            icon = ContextCompat.getDrawable(context, R.drawable.ic_icon_ef_measure_on);
        } else {
            icon = ContextCompat.getDrawable(context, R.drawable.ic_icon_ef_measure_off);
        }

        TextView tv = view.findViewById(R.id.tvEFAI);
        tv.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
        tv.requestLayout();
    }

    /**
     * Sets the icons of both IVC buttons together: iconVentilationOff goes to the plain IVC button
     * and iconVentilationOn to the ventilated one, despite their names.
     */
    public void setIVCMeasureSelected(Context context, boolean on, boolean isIVCVentilated) {
        // Update TextView Drawable
        Drawable iconVentilationOff;
        Drawable iconVentilationOn;
        Log.d("LesonoDEBUG","setIVCMeasureSelected:"+on);
        // on with isIVCVentilated lights only the ventilated button; on without it lights only the
        // plain button; off turns both off, so at most one of the two is shown as on.
        if (on) {
            if (isIVCVentilated){
                iconVentilationOff = ContextCompat.getDrawable(context, R.drawable.ic_icon_ivc_measure_off);
                iconVentilationOn = ContextCompat.getDrawable(context, R.drawable.ic_icon_ivc_measure_ventilation_on);
            } else {
                iconVentilationOff = ContextCompat.getDrawable(context, R.drawable.ic_icon_ivc_measure_on);
                iconVentilationOn = ContextCompat.getDrawable(context, R.drawable.ic_icon_ivc_measure_ventilation_off);
            }
        } else {
            iconVentilationOff = ContextCompat.getDrawable(context, R.drawable.ic_icon_ivc_measure_off);
            iconVentilationOn = ContextCompat.getDrawable(context, R.drawable.ic_icon_ivc_measure_ventilation_off);
        }

        TextView tv = view.findViewById(R.id.tvIVCAI);
        tv.setCompoundDrawablesWithIntrinsicBounds(null, iconVentilationOff, null, null);
        tv.requestLayout();

        tv = view.findViewById(R.id.tvIVCVentilatedAI);
        tv.setCompoundDrawablesWithIntrinsicBounds(null, iconVentilationOn, null, null);
        tv.requestLayout();
    }
}
