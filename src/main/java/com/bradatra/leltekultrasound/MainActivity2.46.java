package com.bradatra.leltekultrasound;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import com.bradatra.leltekultrasound.ScreenRecorder.ScreenRecordUtils;
import com.bradatra.leltekultrasound.animation.GestureParamCallback;
import com.bradatra.leltekultrasound.constants.AppConstant;
import com.bradatra.leltekultrasound.customview.BodyMarkWrapperView;
import com.bradatra.leltekultrasound.customview.MultiSeekBar;
import com.bradatra.leltekultrasound.customview.PopupwindowMeasure;
import com.bradatra.leltekultrasound.flutter.helpers.AppHelper;
import com.bradatra.leltekultrasound.model.TraceInfo4Debug;
import com.bradatra.utils.CommonId;
import com.bradatra.viewer.model.Probe;

/**
 * onConfigurationChanged runs only for changes the activity handles itself. For those, the
 * activity is not recreated, so the views must be re-laid out here by hand.
 */
public class MainActivity2 extends BaseActivity implements
        PopupwindowMeasure.ICallback, Probe.ScanListener,
        Probe.InfoListener, Probe.UsbListener,
        MImageView.IPeakCallback, MImageView.CommonCallback, UsImageView.CommonCallback,
        BodyMarkWrapperView.DegressCallback,
        UsImageView.ZoomCallback, MultiSeekBar.TGCCallback, GestureParamCallback {

    private MImageView imgPWMode;
    private LinearLayout lytMenu, lytMenuPortrait;
    private FrameLayout frmCapturedAreaTools, frmCapturedAreaPortrait;
    private LinearLayout ltyCapturedAreaToolsPortrait;
    protected Probe.EnumMode mode;
    private View mPanel_VideoLoading;
    private LinearLayout lytVentricleDrawer;
    private LinearLayout lytVentricleTapPortrait, lytVentricleTap;
    private LinearLayout lytInfo;
    private RelativeLayout relativeInfo;
    /**
     * Baseline for diff() in onConfigurationChanged. It is replaced with a copy at the end of each
     * call.
     */
    private Configuration prevConfig;

    private PopupWindow popupWindowPortrait;
    private PopupwindowMeasure popupwindowMeasure;
    private ScreenRecordUtils recordUtils;
    private FrameLayout mContainerRightTGC;
    private LinearLayout tgcControl, tgcControlPortrait;
    private TextView btnTGC, txvPatientId, txvEndExam;
    private MultiSeekBar mIQGainSeekBar;
    private LinearLayout seekBarLoopsGroup;
    private ImageView seekBarLoopsLeft;
    private TextView mTxvVideoTag;
    /**
     * Written by updateVideoTagLocation after layout, in the parent's coordinates.
     */
    private int tag_x, tag_y;
    private Rect thumbRect;
    private UsImageView mImageView;
    /**
     * When true, rotation leaves lytMenu's visibility unchanged.
     */
    private boolean fullscreenOn = false;
    /**
     * When true, the loops seek bar group is made visible again after rotation while frozen.
     */
    boolean hideOtherUI_seekBarLoopsGroup;

    private TextView mBModePortrait, mCModePortrait, mMModePortrait, mPDModePortrait, mPWModePortrait;

    /**
     * Exactly one mode button gets the focus background. In M, PD and PW modes some other buttons
     * get the "off" text color. B mode never gets the "off" color, and in B mode every button uses
     * the "on" color. For any other mode, the buttons keep their previous look.
     */
    private void setPortraitPopupModeTextStatus() {
        // 按鈕 focus、on、off : R.drawable.popup_mode_focus_bg 和 R.drawable.popup_mode_release_bg
        // 按鈕 Flow
        // 1. Bmode 初始樣式: focus
        // 2. 點選 mode 後 : 點選者 focus，未點選者 release
        // 3. 因 PD 或 PW mode 結束而切到 B mode : B mode focus，M mode release
        if (mode == Probe.EnumMode.MODE_B) {
            mBModePortrait.setBackgroundResource(R.drawable.popup_mode_focus_bg);
            mBModePortrait.setTextColor(ContextCompat.getColor(this, R.color.btn_lelstate_on));
            mCModePortrait.setBackgroundResource(R.drawable.popup_mode_release_bg);
            mCModePortrait.setTextColor(ContextCompat.getColor(this, R.color.btn_lelstate_on));
            mMModePortrait.setBackgroundResource(R.drawable.popup_mode_release_bg);
            mMModePortrait.setTextColor(ContextCompat.getColor(this, R.color.btn_lelstate_on));
            mPDModePortrait.setBackgroundResource(R.drawable.popup_mode_release_bg);
            mPDModePortrait.setTextColor(ContextCompat.getColor(this, R.color.btn_lelstate_on));
            mPWModePortrait.setBackgroundResource(R.drawable.popup_mode_release_bg);
            mPWModePortrait.setTextColor(ContextCompat.getColor(this, R.color.btn_lelstate_on));
        }
        else if (mode == Probe.EnumMode.MODE_C) {
            mBModePortrait.setBackgroundResource(R.drawable.popup_mode_release_bg);
            mBModePortrait.setTextColor(ContextCompat.getColor(this, R.color.btn_lelstate_on));
            mCModePortrait.setBackgroundResource(R.drawable.popup_mode_focus_bg);
            mCModePortrait.setTextColor(ContextCompat.getColor(this, R.color.btn_lelstate_on));
            mMModePortrait.setBackgroundResource(R.drawable.popup_mode_release_bg);
            mMModePortrait.setTextColor(ContextCompat.getColor(this, R.color.btn_lelstate_off));
            mPDModePortrait.setBackgroundResource(R.drawable.popup_mode_release_bg);
            mPDModePortrait.setTextColor(ContextCompat.getColor(this, R.color.btn_lelstate_on));
            mPWModePortrait.setBackgroundResource(R.drawable.popup_mode_release_bg);
            mPWModePortrait.setTextColor(ContextCompat.getColor(this, R.color.btn_lelstate_on));
        }
        else if (mode == Probe.EnumMode.MODE_M) {
            mBModePortrait.setBackgroundResource(R.drawable.popup_mode_release_bg);
            mBModePortrait.setTextColor(ContextCompat.getColor(this, R.color.btn_lelstate_on));
            mCModePortrait.setBackgroundResource(R.drawable.popup_mode_release_bg);
            mCModePortrait.setTextColor(ContextCompat.getColor(this, R.color.btn_lelstate_off));
            mMModePortrait.setBackgroundResource(R.drawable.popup_mode_focus_bg);
            mMModePortrait.setTextColor(ContextCompat.getColor(this, R.color.btn_lelstate_on));
            mPDModePortrait.setBackgroundResource(R.drawable.popup_mode_release_bg);
            mPDModePortrait.setTextColor(ContextCompat.getColor(this, R.color.btn_lelstate_off));
            mPWModePortrait.setBackgroundResource(R.drawable.popup_mode_release_bg);
            mPWModePortrait.setTextColor(ContextCompat.getColor(this, R.color.btn_lelstate_off));
        }
        else if (mode == Probe.EnumMode.MODE_PD) {
            mBModePortrait.setBackgroundResource(R.drawable.popup_mode_release_bg);
            mBModePortrait.setTextColor(ContextCompat.getColor(this, R.color.btn_lelstate_on));
            mCModePortrait.setBackgroundResource(R.drawable.popup_mode_release_bg);
            mCModePortrait.setTextColor(ContextCompat.getColor(this, R.color.btn_lelstate_on));
            mMModePortrait.setBackgroundResource(R.drawable.popup_mode_release_bg);
            mMModePortrait.setTextColor(ContextCompat.getColor(this, R.color.btn_lelstate_off));
            mPDModePortrait.setBackgroundResource(R.drawable.popup_mode_focus_bg);
            mPDModePortrait.setTextColor(ContextCompat.getColor(this, R.color.btn_lelstate_on));
            mPWModePortrait.setBackgroundResource(R.drawable.popup_mode_release_bg);
            mPWModePortrait.setTextColor(ContextCompat.getColor(this, R.color.btn_lelstate_off));
        }
        else if (mode == Probe.EnumMode.MODE_PW) {
            mBModePortrait.setBackgroundResource(R.drawable.popup_mode_release_bg);
            mBModePortrait.setTextColor(ContextCompat.getColor(this, R.color.btn_lelstate_on));
            mCModePortrait.setBackgroundResource(R.drawable.popup_mode_release_bg);
            mCModePortrait.setTextColor(ContextCompat.getColor(this, R.color.btn_lelstate_on));
            mMModePortrait.setBackgroundResource(R.drawable.popup_mode_release_bg);
            mMModePortrait.setTextColor(ContextCompat.getColor(this, R.color.btn_lelstate_off));
            mPDModePortrait.setBackgroundResource(R.drawable.popup_mode_release_bg);
            mPDModePortrait.setTextColor(ContextCompat.getColor(this, R.color.btn_lelstate_off));
            mPWModePortrait.setBackgroundResource(R.drawable.popup_mode_focus_bg);
            mPWModePortrait.setTextColor(ContextCompat.getColor(this, R.color.btn_lelstate_on));
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
    // 螢幕 orientation 轉換時，系統呼叫此callback function。
    // 利用prevConfig含有舊的 config 資訊，再利用 newConfig 用 diff() 找到有差異的內容項目。
    // 注意：orientation 的值 PORTRAIT = 1，LANDSCAPE = 2，並非0與1
        super.onConfigurationChanged(newConfig);

        // Only these views are looked up again here. lytInfo, btnTGC, mIQGainSeekBar,
        // tgcControlPortrait and mImageView are read below without a lookup, so they must already
        // be set before the first configuration change.
        this.relativeInfo = findViewById(R.id.relative_info);
        this.lytMenu = findViewById(R.id.lytMenu);
        this.lytMenuPortrait = findViewById(R.id.lytMenuPortrait);
        this.frmCapturedAreaTools = findViewById(R.id.frmCapturedAreaTools);
        this.frmCapturedAreaPortrait = findViewById(R.id.frmCapturedAreaPortrait);
        this.ltyCapturedAreaToolsPortrait = findViewById(R.id.ltyCapturedAreaToolsPortrait);

        // 橫向時顯示 relativeInfo，直向時 Gone
        this.relativeInfo.setVisibility((newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)?View.VISIBLE:View.GONE);

        // fullscreenOn狀態下不改變menu的顯示狀態
        if(!(fullscreenOn))
            this.lytMenu.setVisibility((newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)?View.VISIBLE:View.GONE);
        // Unlike lytMenu, the capture tools follow the orientation even when fullscreen is on.
        this.frmCapturedAreaTools.setVisibility((newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)?View.VISIBLE:View.GONE);

        this.lytMenuPortrait.setVisibility((newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)? View.VISIBLE:View.GONE);
        this.frmCapturedAreaPortrait.setVisibility((newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)? View.VISIBLE:View.GONE);

        // 直向且非M、PW模式、TGC control未顯示時才顯示直向擷取區工具列
        this.ltyCapturedAreaToolsPortrait.setVisibility((newConfig.orientation == Configuration.ORIENTATION_PORTRAIT && !(
                        this.mode == Probe.EnumMode.MODE_M ||
                        this.mode == Probe.EnumMode.MODE_PW ||
                        this.tgcControlPortrait.getVisibility()== View.VISIBLE)
        )? View.VISIBLE:View.GONE);

        //直向模式下3點選單的彈跳視窗在功能按鍵上
        if(popupWindowPortrait != null)popupWindowPortrait.dismiss();

        //popupwindowMeasure：測量數值選單會關閉。
        if(popupwindowMeasure!=null)
            popupwindowMeasure.dismiss();

        //更新imageview的方向樣式
        if(this.mImageView != null)
            this.mImageView.setOrientationUIStatus(getResources().getConfiguration().orientation);

        // IQ Gain Seekbar背景：直向用直向背景色，橫向用黑色
        this.mIQGainSeekBar.setColorBackground((newConfig.orientation==Configuration.ORIENTATION_PORTRAIT)?
                        ContextCompat.getColor(this, R.color.tgc_multi_seekbars_bg_portrait):
                        Color.BLACK);

        // 橫向、tgc control 未顯示且掃描中時才顯示 TGC 按鈕
        this.btnTGC.setVisibility(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE && tgcControl.getVisibility() != View.VISIBLE && mImageView.scanOn ?View.VISIBLE: View.GONE);

        // 橫向時TGC control在右側(END)，直向時在左側(START)
        this.mContainerRightTGC =findViewById(R.id.right_area_tgc);
        // These two lookups come after tgcControlPortrait and tgcControl have already been read
        // above. Those reads use the values left from earlier setup.
        this.tgcControl =findViewById(R.id.tgc_control);
        this.tgcControlPortrait =findViewById(R.id.tgc_control_portrait);
        // Each branch adds one parent-edge rule and removes the other. If both stayed, the TGC
        // container would be aligned to both edges at once.
        RelativeLayout.LayoutParams rlParams = (RelativeLayout.LayoutParams)this.mContainerRightTGC.getLayoutParams();
        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
            rlParams.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE );
            rlParams.removeRule(RelativeLayout.ALIGN_PARENT_START);
        }else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            rlParams.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE);
            rlParams.removeRule(RelativeLayout.ALIGN_PARENT_END);
        }
        // The rules were changed on the existing params object. Setting it again makes the
        // container pick up the new alignment.
        this.mContainerRightTGC.setLayoutParams(rlParams);


        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            //病患資訊顯示時隱藏TGC control
            if(this.lytInfo.getVisibility() == View.VISIBLE){
                // Landscape only toggles tgcControl. tgcControlPortrait keeps whatever visibility
                // it had.
                this.mContainerRightTGC.setVisibility(View.GONE);tgcControl.setVisibility(View.GONE);
            } else {
                this.mContainerRightTGC.setVisibility(View.VISIBLE);tgcControl.setVisibility(View.VISIBLE);
            }

            txvPatientId.setMaxWidth(dpToPx(360));
            txvEndExam.setMaxWidth(dpToPx(300));
            // The autosize setters exist only from API 26. Below that, landscape just uses the
            // fixed size set next.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                txvEndExam.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_NONE);
                txvPatientId.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_NONE);
            }
            // Autosize was switched off first on API 26 and up. While autosize is active, a fixed
            // size set here would not take effect. The value is in sp.
            txvEndExam.setTextSize(18);
            txvPatientId.setTextSize(18);
        }
        else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            //病患資訊顯示時隱藏TGC control
            if(this.lytInfo.getVisibility() == View.VISIBLE){
                // Portrait only toggles tgcControlPortrait. tgcControl keeps whatever visibility
                // it had.
                this.mContainerRightTGC.setVisibility(View.GONE);tgcControlPortrait.setVisibility(View.GONE);
            } else {
                this.mContainerRightTGC.setVisibility(View.VISIBLE);tgcControlPortrait.setVisibility(View.VISIBLE);
            }

            // Tablets keep the landscape widths in portrait. Phones get narrower caps, 120 and 100
            // dp, so the header text wraps less.
            if (AppHelper.isPad(this)) {
                txvPatientId.setMaxWidth(dpToPx(360));
                txvEndExam.setMaxWidth(dpToPx(300));
            } else {
                txvPatientId.setMaxWidth(dpToPx(120));
                txvEndExam.setMaxWidth(dpToPx(100));
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Preset sizes run from 18 down to 3 dp. Autosize uses the largest one that fits
                // the max width set above.
                int[] sizes = {18,17,16,15,14,13,12,11,10,9,8,7,6,5,4,3};
                txvEndExam.setAutoSizeTextTypeUniformWithPresetSizes(sizes,TypedValue.COMPLEX_UNIT_DIP);
                txvPatientId.setAutoSizeTextTypeUniformWithPresetSizes(sizes,TypedValue.COMPLEX_UNIT_DIP);
            }
        }

        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int height = dm.heightPixels;
        int width = dm.widthPixels;

        if (this.mPanel_VideoLoading != null) {
            if (this.mPanel_VideoLoading.getParent() != null) {
                // Assumes the loading panel's parent is a FrameLayout. Setting FrameLayout params
                // is meaningful only in that case.
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                mPanel_VideoLoading.setLayoutParams(params);
            }
        }

        if (lytVentricleDrawer != null) {
            // This cast requires the drawer's parent to be a FrameLayout.
            FrameLayout.LayoutParams params =
                    (FrameLayout.LayoutParams) lytVentricleDrawer.getLayoutParams();
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                lytVentricleTapPortrait.setVisibility(View.GONE);
                lytVentricleTap.setVisibility(View.VISIBLE);
                // Landscape docks the drawer at the end edge, portrait at the start edge, with the
                // matching tab shown.
                params.gravity = Gravity.END;
                lytVentricleDrawer.setLayoutParams(params);
            } else {
                lytVentricleTapPortrait.setVisibility(View.VISIBLE);
                lytVentricleTap.setVisibility(View.GONE);
                params.gravity = Gravity.START;
                lytVentricleDrawer.setLayoutParams(params);
            }
        }

        /*重設擷取區域大小*/
        resetCapturedAreaSize();

        /*重設M、PW尺規*/
        resetMorPWRuler();

        //PW模式下重設影像緩衝並重新設定掃描速度
        if(this.mode== Probe.EnumMode.MODE_PW && DeviceConnActivity.uniqueProbe.isLive()) {
            // This reads the current sweep speed and writes the same value straight back. Nothing
            // is changed, but the parameter is re-applied for the new orientation.
            final float sweep_speed =
                    DeviceConnActivity.uniqueProbe.GetParam(Probe.EnumMode.MODE_PW,CommonId.ParamId.PARAM_PW_SWEEP_SPEED);
            DeviceConnActivity.uniqueProbe.SetParam(Probe.EnumMode.MODE_PW, CommonId.ParamId.PARAM_PW_SWEEP_SPEED, sweep_speed);

            // post() runs after this callback returns, so the PW buffer is rebuilt after the new
            // layout has been queued. The sweep speed captured before the reset is then written
            // again on top of the new buffer.
            this.imgPWMode.post(new Runnable() {
                @Override
                public void run() {
                    MainActivity2.this.setPWImageBuffer();
                    DeviceConnActivity.uniqueProbe.SetParam(Probe.EnumMode.MODE_PW, CommonId.ParamId.PARAM_PW_SWEEP_SPEED, sweep_speed);
                }
            });
        }

        //凍結狀態下清除標註與測量
        if(!(mImageView.scanOn)) {
            // While frozen, annotations and measurements are cleared and the ventricle edit dialog
            // is closed. They are not carried across the layout change.
            clearAnnotateAndMeasure(AppConstant.ClearType.Freeze2Live);
            showMVentricleEditDialog(false, false);

            // The loops seek bar is shown again only when the flag says it had been hidden for
            // other UI.
            if(hideOtherUI_seekBarLoopsGroup)
                this.seekBarLoopsGroup.setVisibility(View.VISIBLE);
        }

        // diff is a bit mask of ActivityInfo.CONFIG_* flags. Each branch below only logs which
        // kind of change happened.
        int diff = newConfig.diff(this.prevConfig);
        if ((diff & ActivityInfo.CONFIG_ORIENTATION) != 0) {
            TraceInfo4Debug.printCurrentActivityChangeConfig("CONFIG_ORIENTATION");
            //螢幕方向變化
        }
        if ((diff & ActivityInfo.CONFIG_KEYBOARD_HIDDEN) != 0) {
            TraceInfo4Debug.printCurrentActivityChangeConfig("CONFIG_KEYBOARD_HIDDEN");
            //鍵盤開關
        }
        if ((diff & ActivityInfo.CONFIG_SCREEN_SIZE) != 0) {
            TraceInfo4Debug.printCurrentActivityChangeConfig("CONFIG_SCREEN_SIZE");
            //螢幕尺寸
        }
        if ((diff & ActivityInfo.CONFIG_SCREEN_LAYOUT) != 0) {
            TraceInfo4Debug.printCurrentActivityChangeConfig("CONFIG_SCREEN_LAYOUT");
            //螢幕 layout 變化
        }
        if ((diff & ActivityInfo.CONFIG_SMALLEST_SCREEN_SIZE) != 0) {
            TraceInfo4Debug.printCurrentActivityChangeConfig("CONFIG_SMALLEST_SCREEN_SIZE");
            //螢幕最小尺寸變化
        }
        if ((diff & ActivityInfo.CONFIG_DENSITY) != 0) {
            TraceInfo4Debug.printCurrentActivityChangeConfig("CONFIG_DENSITY");
            //螢幕密度變化
        }
        if ((diff & ActivityInfo.CONFIG_LOCALE) != 0) {
            TraceInfo4Debug.printCurrentActivityChangeConfig("CONFIG_LOCALE");
            //系統語系變化
        }
        if ((diff & ActivityInfo.CONFIG_FONT_SCALE) != 0) {
            TraceInfo4Debug.printCurrentActivityChangeConfig("CONFIG_FONT_SCALE");
            //字體大小變化
        }
        if ((diff & ActivityInfo.CONFIG_UI_MODE) != 0) {
            TraceInfo4Debug.printCurrentActivityChangeConfig("CONFIG_UI_MODE");
            //UI 變化，如：夜間模式
        }

        // Store a copy rather than the passed object, so the next call's diff() compares against
        // this configuration even if newConfig is changed later.
        this.prevConfig = new Configuration(newConfig);
        // The media projection is released on every configuration change delivered here, whatever
        // kind it is.
        if(recordUtils != null){
            recordUtils.releaseMediaProjection();
        }
    }

    /**
     * Places the video tag above the seek bar thumb once the next layout pass has given the thumb
     * its bounds. Example: group x 100, left icon width 40, thumb left 60 gives tag_x 200. Group y
     * 500, tag height 30, thumb bottom 40 gives tag_y 500 - 30 - 20 = 450.
     */
    private void updateVideoTagLocation(@NonNull SeekBar view) {

        ViewTreeObserver vto = view.getViewTreeObserver();
        // Adding a listener to an observer that is no longer alive throws, so nothing is scheduled
        // in that case.
        if (vto.isAlive()) {
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    thumbRect = view.getThumb().getBounds();
                    tag_x = ((int) seekBarLoopsGroup.getX() + (int) seekBarLoopsLeft.getWidth() + thumbRect.left);
                    // Lifts the tag by its own height plus half of the thumb's bottom edge, so it
                    // sits above the thumb.
                    tag_y = ((int) seekBarLoopsGroup.getY() - mTxvVideoTag.getMeasuredHeight() - (int) (thumbRect.bottom * 0.5f));
                    mTxvVideoTag.setX(tag_x);
                    mTxvVideoTag.setY(tag_y);
                    // Remove through a fresh getViewTreeObserver() call, not the captured vto,
                    // which may no longer be alive after layout. Removing makes this a one-shot
                    // update per call.
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }

    }
}
