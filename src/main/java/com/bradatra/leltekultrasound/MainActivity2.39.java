package com.bradatra.leltekultrasound;
import android.content.res.Configuration;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import com.bradatra.leltekultrasound.animation.GestureParamCallback;
import com.bradatra.leltekultrasound.customview.BodyMarkWrapperView;
import com.bradatra.leltekultrasound.customview.MultiSeekBar;
import com.bradatra.leltekultrasound.customview.PopupwindowMeasure;
import com.bradatra.leltekultrasound.helper.Utils;
import com.bradatra.viewer.model.Probe;

public class MainActivity2  extends BaseActivity implements  PopupwindowMeasure.ICallback, Probe.ScanListener, Probe.InfoListener, Probe.UsbListener, MImageView.IPeakCallback,MImageView.CommonCallback,
        UsImageView.CommonCallback, BodyMarkWrapperView.DegressCallback, UsImageView.ZoomCallback, MultiSeekBar.TGCCallback, GestureParamCallback{

    private LinearLayout mFrmVideoMaking;
    public Button mBtnVideoCancel;
    private ImageView imgMeasurePortrait;
    private int bladderStatus;
    private boolean autoMeasure;
    private FrameLayout capturedArea;
    private boolean measurePopupWindowExpanded;
    private PopupwindowMeasure popupwindowMeasure;
    private boolean fullscreenOn = false;
    private Handler mHandler = new Handler();
    private LinearLayout lytMenu;
    private UsImageView mImageView;
    private LinearLayout lytMenuPortrait;
    private boolean mMeasureScreenIsLeft;
    private TextView txvXPreset;
    private boolean isGeneral;
    private boolean checkEnterPWmode;

    private void showSubMenuOfLeftMeasureBtn(final View v){
        // Set at once, before the 100 ms delay, so the popup counts as expanded even before it is
        // built.
        measurePopupWindowExpanded = true;
        // Any video-making in progress is cancelled through the cancel button's own click handling
        // before measuring starts.
        if(mFrmVideoMaking != null){
            mBtnVideoCancel.performClick();
        }
        // Captured before the delay, so onDismiss can tell whether the screen rotated while the
        // popup was open.
        final int orientation = getResources().getConfiguration().orientation;
        mImageView.setEnterPWMode(checkEnterPWmode);
        // Fullscreen is dropped only for the popup; fullscreenOn itself stays unchanged, so
        // onDismiss can restore it.
        if (fullscreenOn) {
            Utils.setFullScreen(MainActivity2.this, !fullscreenOn);
        }
        // The anchor location and view sizes are read inside this run, 100 ms after the fullscreen
        // change was requested, not at call time.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                popupwindowMeasure = new PopupwindowMeasure();
                int[] location = new int [2];
                v.getLocationInWindow(location);
                // In landscape the offset is the side menu's width; in portrait it is 0.
                int measureLocationY = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ? lytMenu.getWidth() : 0;
                int npwheight;
                // In portrait the popup is limited by the portrait menu's top edge (its Y);
                // landscape passes 0.
                if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
                    npwheight = 0;
                }else{
                    npwheight = (int) lytMenuPortrait.getY();
                }
                popupwindowMeasure.init(MainActivity2.this,location, MainActivity2.this,measureLocationY,v.getHeight(),npwheight,capturedArea.getWidth());
                popupwindowMeasure.setOnDismissListener(new PopupWindow.OnDismissListener(){
                    @Override
                    public void onDismiss() {
                        if (fullscreenOn) {
                            Utils.setFullScreen(MainActivity2.this, true);
                        }
                        imgMeasurePortrait.setImageResource(R.drawable.icon_measure_btn);
                        // After a rotation the expanded flag is deliberately left true; only a
                        // dismissal in the same orientation clears it.
                        if(orientation == getResources().getConfiguration().orientation){
                            measurePopupWindowExpanded = false;
                        }
                    }
                });
                // Pick the measurement tab for the current mode and preset
                if(Probe.getMode() == Probe.EnumMode.MODE_PW && checkEnterPWmode) {
                    // With auto measure on, the popup still opens, but with -1 instead of the PW
                    // tab, after a toast.
                    if(!autoMeasure) {
                        popupwindowMeasure.startPopUpWindow(3, "");
                    }else{
                        showToast(getString(R.string.auto_measure_lock));
                        popupwindowMeasure.startPopUpWindow(-1,"");
                    }
                }else if(Probe.getMode() == Probe.EnumMode.MODE_M){
                    popupwindowMeasure.startPopUpWindow(4,"");
                }else if(bladderStatus == 2){
                    // Bladder passes true here and split screen passes false; this must come
                    // before startPopUpWindow.
                    popupwindowMeasure.setScreenSplitORBladderDistance(MainActivity2.this,true);
                    popupwindowMeasure.startPopUpWindow(5,"");
                }else if(isBBmode()){
                    // In BB mode the tab depends on which half is being measured: 21 for the left,
                    // 22 for the right.
                    if(mMeasureScreenIsLeft) {
                        popupwindowMeasure.startPopUpWindow(21, "");
                    }else{
                        popupwindowMeasure.startPopUpWindow(22, "");
                    }
                }else if (Probe.mUIFeature.isSplitScreen()) {
                    popupwindowMeasure.setScreenSplitORBladderDistance(MainActivity2.this, false);
                    popupwindowMeasure.startPopUpWindow(7, "");
                }else if(Probe.mUIFeature.isMSK()){
                    // isGeneral chooses the general tab 2 over the preset's own tab. In both cases
                    // the preset label is passed as the second argument.
                    if (isGeneral) {
                        popupwindowMeasure.startPopUpWindow(2, txvXPreset.getText().toString());
                    } else
                        popupwindowMeasure.startPopUpWindow(10, txvXPreset.getText().toString());
                    // Called after startPopUpWindow, with the same isGeneral flag that picked the
                    // tab.
                    popupwindowMeasure.setTabBackground(isGeneral);
                } else if(Probe.mUIFeature.isOBMidLate()){
                    // OB presets get their own tab only in B or C mode. In any other mode they
                    // fall back to tab 2 with an empty label.
                    if ((Probe.getMode() == Probe.EnumMode.MODE_B) || (Probe.getMode() == Probe.EnumMode.MODE_C)) {
                        if (isGeneral) {
                            popupwindowMeasure.startPopUpWindow(2, txvXPreset.getText().toString());
                        } else
                            popupwindowMeasure.startPopUpWindow(8, txvXPreset.getText().toString());
                        popupwindowMeasure.setTabBackground(isGeneral);
                    }else{
                        popupwindowMeasure.startPopUpWindow(2, "");
                    }
                } else if(Probe.mUIFeature.isOBEarly()){
                    if ((Probe.getMode() == Probe.EnumMode.MODE_B) || (Probe.getMode() == Probe.EnumMode.MODE_C)) {
                        if (isGeneral) {
                            popupwindowMeasure.startPopUpWindow(2, txvXPreset.getText().toString());
                        } else
                            popupwindowMeasure.startPopUpWindow(9, txvXPreset.getText().toString());
                        popupwindowMeasure.setTabBackground(isGeneral);
                    }else{
                        popupwindowMeasure.startPopUpWindow(2, "");
                    }
                } else if(Probe.mUIFeature.isOBCanine()){
                    if ((Probe.getMode() == Probe.EnumMode.MODE_B) || (Probe.getMode() == Probe.EnumMode.MODE_C)) {
                        if (isGeneral) {
                            popupwindowMeasure.startPopUpWindow(2, txvXPreset.getText().toString());
                        } else
                            popupwindowMeasure.startPopUpWindow(19, txvXPreset.getText().toString());
                        popupwindowMeasure.setTabBackground(isGeneral);
                    }else{
                        popupwindowMeasure.startPopUpWindow(2, "");
                    }
                } else if(Probe.mUIFeature.isOBFeline()){
                    if ((Probe.getMode() == Probe.EnumMode.MODE_B) || (Probe.getMode() == Probe.EnumMode.MODE_C)) {
                        if (isGeneral) {
                            popupwindowMeasure.startPopUpWindow(2, txvXPreset.getText().toString());
                        } else
                            popupwindowMeasure.startPopUpWindow(20, txvXPreset.getText().toString());
                        popupwindowMeasure.setTabBackground(isGeneral);
                    }else{
                        popupwindowMeasure.startPopUpWindow(2, "");
                    }
                } else if(Probe.mUIFeature.isOBBovine()){
                    if ((Probe.getMode() == Probe.EnumMode.MODE_B) || (Probe.getMode() == Probe.EnumMode.MODE_C)) {
                        if (isGeneral) {
                            popupwindowMeasure.startPopUpWindow(2, txvXPreset.getText().toString());
                        } else
                            popupwindowMeasure.startPopUpWindow(24, txvXPreset.getText().toString());
                        popupwindowMeasure.setTabBackground(isGeneral);
                    }else{
                        popupwindowMeasure.startPopUpWindow(2, "");
                    }
                } else if(Probe.mUIFeature.isOBOvine()){
                    if ((Probe.getMode() == Probe.EnumMode.MODE_B) || (Probe.getMode() == Probe.EnumMode.MODE_C)) {
                        if (isGeneral) {
                            popupwindowMeasure.startPopUpWindow(2, txvXPreset.getText().toString());
                        } else
                            popupwindowMeasure.startPopUpWindow(25, txvXPreset.getText().toString());
                        popupwindowMeasure.setTabBackground(isGeneral);
                    }else{
                        popupwindowMeasure.startPopUpWindow(2, "");
                    }
                } else if(Probe.mUIFeature.isOBPorcine()){
                    if ((Probe.getMode() == Probe.EnumMode.MODE_B) || (Probe.getMode() == Probe.EnumMode.MODE_C)) {
                        if (isGeneral) {
                            popupwindowMeasure.startPopUpWindow(2, txvXPreset.getText().toString());
                        } else
                            popupwindowMeasure.startPopUpWindow(26, txvXPreset.getText().toString());
                        popupwindowMeasure.setTabBackground(isGeneral);
                    }else{
                        popupwindowMeasure.startPopUpWindow(2, "");
                    }
                } else if(Probe.mUIFeature.isOBEquine()){
                    if ((Probe.getMode() == Probe.EnumMode.MODE_B) || (Probe.getMode() == Probe.EnumMode.MODE_C)) {
                        if (isGeneral) {
                            popupwindowMeasure.startPopUpWindow(2, txvXPreset.getText().toString());
                        } else
                            popupwindowMeasure.startPopUpWindow(27, txvXPreset.getText().toString());
                        popupwindowMeasure.setTabBackground(isGeneral);
                    }else{
                        popupwindowMeasure.startPopUpWindow(2, "");
                    }
                }else if (Probe.mUIFeature.isCardiac()) {
                    // Unlike the OB presets, Cardiac and Carotid get their own tab only in B mode.
                    // C mode falls back to tab 2.
                    if (Probe.getMode() == Probe.EnumMode.MODE_B) {
                        if (isGeneral) {
                            popupwindowMeasure.startPopUpWindow(2, txvXPreset.getText().toString());
                        } else
                            popupwindowMeasure.startPopUpWindow(11, txvXPreset.getText().toString());
                        popupwindowMeasure.setTabBackground(isGeneral);
                    } else {
                        popupwindowMeasure.startPopUpWindow(2, "");
                    }
                }else if (Probe.mUIFeature.isCarotid()) {
                    if (Probe.getMode() == Probe.EnumMode.MODE_B) {
                        if (isGeneral) {
                            popupwindowMeasure.startPopUpWindow(2, txvXPreset.getText().toString());
                        } else
                            popupwindowMeasure.startPopUpWindow(12, txvXPreset.getText().toString());
                        popupwindowMeasure.setTabBackground(isGeneral);
                    } else {
                        popupwindowMeasure.startPopUpWindow(2, "");
                    }
                } else if(Probe.mUIFeature.isPelvisGYN()) {
                    if (isGeneral) {
                        popupwindowMeasure.startPopUpWindow(2, txvXPreset.getText().toString());
                    } else
                        popupwindowMeasure.startPopUpWindow(23, txvXPreset.getText().toString());
                    popupwindowMeasure.setTabBackground(isGeneral);
                } else {
                    // Fallback for any other preset: tab 2 with an empty label.
                    popupwindowMeasure.startPopUpWindow(2, "");
                }
            }
        }, 100);
    }
}
