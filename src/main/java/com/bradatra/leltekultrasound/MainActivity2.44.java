package com.bradatra.leltekultrasound;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import com.bradatra.leltekultrasound.animation.GestureParamCallback;
import com.bradatra.leltekultrasound.constants.AppConstant;
import com.bradatra.leltekultrasound.customview.BodyMarkWrapperView;
import com.bradatra.leltekultrasound.customview.MultiSeekBar;
import com.bradatra.leltekultrasound.customview.PopupwindowMeasure;
import com.bradatra.leltekultrasound.helper.Utils;
import com.bradatra.utils.Log;
import com.bradatra.utils.NetworkUtils;
import com.bradatra.viewer.model.Probe;

public class MainActivity2 extends BaseActivity implements PopupwindowMeasure.ICallback,
        Probe.ScanListener, Probe.InfoListener, Probe.UsbListener,
        MImageView.IPeakCallback, MImageView.CommonCallback, UsImageView.CommonCallback,
        BodyMarkWrapperView.DegressCallback, UsImageView.ZoomCallback, MultiSeekBar.TGCCallback, GestureParamCallback {
    private UsImageView mImageView;
    private SeekBar mDepthseekbar;
    protected Probe.EnumMode mode;

    private Bitmap exportBitmap;
    private TextView txvXDepth;
    private TextView txvXGain;
    private TextView txvGainPortrait;

    private LinearLayout tgcControlPortrait;
    private ImageView btnTGCPortrait;
    private FrameLayout capturedArea;
    private ImageView imgModePortrait,
            imgParasTuningPortrait,
            imgAnnotatePortrait,
            imgMorePortrait;
    private LinearLayout ltyCapturedAreaToolsPortrait;
    private PopupWindow popupWindowPortrait;
    private View mPanel_seekbar;

    private SharedPreferences prefs;

    private Bitmap PwBitmapBuffer = null;
    private int PwBufferIndexNow = 0;
    private Bitmap PwBitmapBuffer_half = null;
    private boolean fullscreenOn = false;

    private boolean checkEnterPWmode;
    private int bladderStatus;
    private float enableViewExtension;

    private boolean notifyImageWidthChanged;

    private boolean annotatePopupWindowExpanded;

    private boolean enableTD;
    private TextView dlgVGestureAdjustParam;
    private TextView dlgHGestureAdjustParam;
    float newGestureParamFloat;
    int newGestureParamInt;
    int newGestureParamIdx;
    private int annotateOrientation;

    /**
     * Only previews the depth in the overlay and label. The probe depth is applied in
     * gestureVStop. gestureParamIdx must be a valid index into getAllDepth().
     */
    @Override
    public void gestureVerticalScroll(float distanceY, int gestureParamIdx) {
        if (bladderStatus == 1) { //disable depth control
            showToast(getString(R.string.depth_not_available));
            return;
        }

        dlgVGestureAdjustParam.setVisibility(View.VISIBLE);
        this.newGestureParamIdx = gestureParamIdx;
        newGestureParamFloat = DeviceConnActivity.uniqueProbe.getAllDepth()[gestureParamIdx];
        Log.d("LesonoDEBUG", "滑动 " + distanceY + ", uniqueProbe.getAllDepth().length " + DeviceConnActivity.uniqueProbe.getAllDepth().length + ",newGestureParamIdx " + gestureParamIdx);
        dlgVGestureAdjustParam.setText(getDepthDisplayValue(newGestureParamFloat) + " " + getString(R.string.cm));
        txvXDepth.setText(getDepthDisplayValue(newGestureParamFloat) + " " + getString(R.string.cm));
    }


    @Override
    public void gestureStart() {
        if (mPanel_seekbar.getVisibility() == View.VISIBLE)
            mPanel_seekbar.setVisibility(View.GONE);
    }



    /**
     * Sends newGestureParamInt to colour sensitivity or to gain, depending on the configured
     * horizontal gesture type.
     */
    @Override
    public void gestureHStop() {

        dlgHGestureAdjustParam.setVisibility(View.GONE);

        if (AppConstant.gestureHParameterType == AppConstant.GestureHParameterType.ColorGain) {
            DeviceConnActivity.uniqueProbe.setColorSensitivity(newGestureParamInt);
        } else {
            DeviceConnActivity.uniqueProbe.setGain(newGestureParamInt);
            if (DeviceConnActivity.uniqueProbe.getMode() == Probe.EnumMode.MODE_PW && checkEnterPWmode)
            {
                txvXGain.setText( "" + DeviceConnActivity.uniqueProbe.getGain());
                txvGainPortrait.setText( "" + DeviceConnActivity.uniqueProbe.getGain());
            }else{
            	// With the 0-100 range, the shown gain is doubled: a gain of 30 shows "60".
            	// Otherwise it shows "30 dB". In PW mode after entering PW, the raw value is
            	// shown.
            	if (Probe.sysGainRange0_100)
            	{
            	txvXGain.setText("" + DeviceConnActivity.uniqueProbe.getGain() * 2);
            	txvGainPortrait.setText("" + DeviceConnActivity.uniqueProbe.getGain() * 2);
            	}else{
            		txvXGain.setText("" + DeviceConnActivity.uniqueProbe.getGain() + " dB");
                	txvGainPortrait.setText("" + DeviceConnActivity.uniqueProbe.getGain() + " dB");
            	}
            }
        }

    }




    /**
     * Applies the depth index held since the last vertical scroll, then resets it to 0. A stop
     * with no scroll before it therefore applies the first depth.
     */
    @Override
    public void gestureVStop() {
        // Matches the bladder check in gestureVerticalScroll, so depth stays unchanged while that
        // check blocks it.
        if (bladderStatus == 1) return;

        dlgVGestureAdjustParam.setVisibility(View.GONE);
        mDepthseekbar.setProgress(newGestureParamIdx);
        mImageView.action_set_newDepth(DeviceConnActivity.uniqueProbe.getAllDepth()[newGestureParamIdx]);
        updateLeftHandSideButtonsUI();
        // A depth change alters the image width when view extension is 1 or more.
        if (enableViewExtension >= 1) notifyImageWidthChanged = true;

        newGestureParamFloat = 0;
        newGestureParamIdx = 0;
    }


    /**
     * Returns the index of the entry nearest to target, not the value. Ties keep the earlier index
     * because the comparison is strict: target 3 in {2, 4} gives 0, and 4.2 in {2, 4, 6} gives 1.
     * A null element fails on unboxing.
     */
    public static int findClosestValue(float target, Float[] values) {
        if (values == null || values.length == 0) {
            throw new IllegalArgumentException("Array cannot be null or empty");
        }

        int closestIndex = 0; // 初始化最接近值的索引
        float closestDistance = Math.abs(target - values[0]); // 计算第一个值与目标值的差距

        // 遍历数组来找到最接近的值
        for (int i = 1; i < values.length; i++) {
            float currentDistance = Math.abs(target - values[i]); // 计算当前值与目标值的差距
            if (currentDistance < closestDistance) {
                closestDistance = currentDistance;
                closestIndex = i;
            }
        }

        return  closestIndex;
    }






    private void depthSeekBarVisible()
    {
        if (prefs.getBoolean("SETTINGS_DEPTH_ADJUSTMENT", false))
            mDepthseekbar.setVisibility(View.VISIBLE);
        else mDepthseekbar.setVisibility(View.GONE);
    }

    private void checkNETAvailability(String msg)
    {
        NetworkUtils.ping("google.com", new NetworkUtils.PingCallback() {
            @Override
            public void onPingResult(String host, final boolean isSuccess) {
                // Toasts must be posted on the UI thread, and the ping callback may arrive on
                // another thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isSuccess)
                        {
                            showToast(msg);
                        }
                        else
                            showToast("Warning: Please download English US model in Google Voice Typing Keyboard");
                    }
                });
            }
        }, 5);
    }


    private String getResPresetName(String presetName)
    {
        String extString = Probe.mUIFeature.getPresetNameResID(presetName);
        String retPresetName = "";
        // "N" means no resource name: the preset name is shown as-is. Otherwise getIdentifier
        // returns 0 for a missing string, and getString(0) throws.
        if (extString.equals("N"))
            retPresetName = presetName;
        else
            retPresetName = getString(this.getResources().getIdentifier(extString, "string", this.getPackageName()));
        return retPresetName;
    }

    private int getPortraitPresetIconID(String presetName)
    {
        String extString = Probe.mUIFeature.getPresetNameResID(presetName);
        int retPresetIcon = 0;
        // "N" presets use the customization icon. A missing drawable yields 0.
        if (extString.equals("N"))
            retPresetIcon = this.getResources().getIdentifier("preset_customization_btn", "drawable", this.getPackageName());
        else
            retPresetIcon = this.getResources().getIdentifier(extString + "_btn" , "drawable", this.getPackageName());
        return retPresetIcon;
    }


    private int getPortraitPresetIconPressID(String presetName)
    {
        String extString = Probe.mUIFeature.getPresetNameResID(presetName);
        int retPresetIcon = 0;
        // Same lookup as the icon, with the "_btn_press" suffix.
        if (extString.equals("N"))
            retPresetIcon = this.getResources().getIdentifier("preset_customization_btn_press", "drawable", this.getPackageName());
        else
            retPresetIcon = this.getResources().getIdentifier(extString + "_btn_press" , "drawable", this.getPackageName());
        return retPresetIcon;
    }


    private boolean lastEnlargeState;
    /**
     * Runs only when the enlarge state changes. The state is recorded even when the waveform
     * preference is off, so turning the preference on later does nothing until enable flips.
     */
    private void handlerPWWaveformEnlarge(boolean enable)
    {
        if (enable == lastEnlargeState) return;
        lastEnlargeState = enable;
        if (prefs.getBoolean("SETTINGS_PW_WAVEFORM", false))
        {
            if (enable)
            {
                // Crops the right half. For an 800x300 buffer that is x 400..799, 400 wide. The
                // size always comes from PwBitmapBuffer, so it must be non-null and no larger than
                // exportBitmap when that is the source.
                PwBitmapBuffer_half = Bitmap.createBitmap(
                        (PwBufferIndexNow>0)? PwBitmapBuffer : exportBitmap,
                        PwBitmapBuffer.getWidth() / 2, 0,
                        PwBitmapBuffer.getWidth() / 2, PwBitmapBuffer.getHeight()
                );

                SetPWImage( PwBitmapBuffer_half );
            }
            else
                SetPWImage( (PwBufferIndexNow>0)? PwBitmapBuffer : exportBitmap);
        }
    }

    /**
     * The popup is focusable, so it takes touches until dismissed. Its real size is known only
     * after layout, which is why non-More popups are placed again in the layout listener.
     */
    private void showPopupMainToolListPortrait(Point displayPt, int resPopListID,
                                               final AppConstant.PopupToolWindowPortrait type, final int popBottomLine)
    {
        LayoutInflater inflater = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(resPopListID, null);
        popupWindowPortrait = new PopupWindow(layout, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
        popupWindowPortrait.setBackgroundDrawable(null);
        if (type != AppConstant.PopupToolWindowPortrait.More)
        {
            // Closes an open TGC panel through its own toggle, so that toggle's state stays in
            // step.
            if (tgcControlPortrait.getVisibility()==View.VISIBLE) btnTGCPortrait.performClick();
            popupWindowPortrait.showAtLocation(layout, Gravity.NO_GRAVITY, displayPt.x, displayPt.y);
            ltyCapturedAreaToolsPortrait.setVisibility(View.GONE);
            mDepthseekbar.setVisibility(View.GONE);

            layout.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // 在这里获取View的宽度和高度
                            int height = layout.getHeight();
                            int newPopupHeight = -1;

                            // the parameter list is limited to half of the captured area
                            if (type == AppConstant.PopupToolWindowPortrait.Parameter && height > capturedArea.getHeight()* 0.5f)
                            {
                                newPopupHeight = (int)(capturedArea.getHeight()* 0.5f);
                                height = newPopupHeight;
                            }

                            // 如果需要，可以在这里更新 PopupWindow 的尺寸
                            int width =  layout.getWidth();
                            // Centres the popup on displayPt.x shifted by half of popBottomLine,
                            // clamped at the left edge. For x 500, width 300 and popBottomLine
                            // 100, this gives 400. The bottom edge sits at displayPt.y.
                            int x = (int) (displayPt.x - width * 0.5f + popBottomLine * 0.5f);
                            if (x < 0) x = 0;
                            int y = (int) (displayPt.y - height * 1.0f);
                            // A width of -1 keeps the current width. A height of -1 keeps the
                            // current height unless it was capped.
                            popupWindowPortrait.update(x, y, -1, newPopupHeight);

                            // 移除监听器，避免重复调用
                            layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    }
            );
        }else popupWindowPortrait.showAtLocation(layout, Gravity.NO_GRAVITY, displayPt.x + popBottomLine, displayPt.y);

        popupWindowPortrait.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (fullscreenOn) Utils.setFullScreen(MainActivity2.this, true);
                imgMorePortrait.setImageResource(R.drawable.icon_more_btn);

                imgParasTuningPortrait.setImageResource(R.drawable.icon_parameter_tuning_btn);
                imgAnnotatePortrait.setImageResource(R.drawable.icon_annotate_btn);
                // The tools and depth bar come back only in portrait and never in M or PW mode.
                // The depth bar also needs the probe to be live.
                if (mode != Probe.EnumMode.MODE_M && mode != Probe.EnumMode.MODE_PW)
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                    {
                        ltyCapturedAreaToolsPortrait.setVisibility(View.VISIBLE);
                        if (DeviceConnActivity.uniqueProbe.isLive())
                            depthSeekBarVisible();
                    }
                if (mode == Probe.EnumMode.MODE_B)
                {
                    imgModePortrait.setImageResource(R.drawable.icon_b_mode_btn);
                }else if (mode == Probe.EnumMode.MODE_C)
                {
                    imgModePortrait.setImageResource((enableTD)? R.drawable.icon_tvi_mode_btn: R.drawable.icon_cf_mode_btn);
                }
                else if (mode == Probe.EnumMode.MODE_M)
                    imgModePortrait.setImageResource(R.drawable.icon_m_mode_btn);
                else if (mode == Probe.EnumMode.MODE_PD)
                    imgModePortrait.setImageResource((enableTD)? R.drawable.icon_tei_mode_btn: R.drawable.icon_pd_mode_btn);
                else if (mode == Probe.EnumMode.MODE_PW)
                    imgModePortrait.setImageResource((enableTD)? R.drawable.icon_tvd_mode_btn: R.drawable.icon_pw_mode_btn);

                // Cleared so other code can tell that no portrait popup is open.
                popupWindowPortrait = null;
                // The annotate flag resets only if the orientation still matches the one it was
                // opened in.
                if (annotateOrientation == getResources().getConfiguration().orientation) annotatePopupWindowExpanded = false;
            }
        });
        // Content is filled in after the popup is shown. The global layout listener above
        // repositions it once this content is laid out.
        loadPopupWindowPortraitLayout(layout, type);
    }


}
