package com.bradatra.leltekultrasound;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.bradatra.leltekultrasound.animation.GestureParamCallback;
import com.bradatra.leltekultrasound.constants.AppConstant;
import com.bradatra.leltekultrasound.customview.BodyMarkDiaplayView;
import com.bradatra.leltekultrasound.customview.BodyMarkWrapperView;
import com.bradatra.leltekultrasound.customview.MultiSeekBar;
import com.bradatra.leltekultrasound.customview.PopupwindowMeasure;
import com.bradatra.utils.CommonId;
import com.bradatra.utils.Log;
import com.bradatra.viewer.model.Probe;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Main scanning screen: switches between single and dual layouts, sets freeze-state controls,
 * shows the record video dialog and restores imported body marks.
 */
public class MainActivity2 extends BaseActivity
	implements PopupwindowMeasure.ICallback,
	Probe.ScanListener,
	Probe.InfoListener,
	Probe.UsbListener,
	MImageView.IPeakCallback,
	MImageView.CommonCallback,
	UsImageView.CommonCallback,
	BodyMarkWrapperView.DegressCallback,
	UsImageView.ZoomCallback,
	MultiSeekBar.TGCCallback,
	GestureParamCallback{
	private Handler mHandler = new Handler();
	private boolean keepBodyMarkStatus;
	private Button mMMode, mPWMode, mPDMode;
	private boolean isHideDual, OBTableOn, CardiacTableOn;


	private ImageView imgScreenShot, imgScreenShotPortrait, imgScreenRecord, imgScreenRecordPortrait, imgSetBPPortrait, imgBtnDual_B, imgHideDual, imgBladderCancel1,
			imgLeftImport, imgRightExport, imgRightImportUpdate, imgCalendarPortrait, imgMeasureInfoPortrait, imgAIMeasurePortrait;
	private ImageView clickBody;
	private FrameLayout  frmBladderImage1;
	private AlertDialog recordVideoPanelAlert;
	private float enableNeedleEnhancement;
	private boolean mMeasureScreenIsLeft,dualStatus,mIsNormalDualScreen;
	private LinearLayout mFrmVideoMaking;
	private int normalDualScreen_Step;

	private LinearLayout lytRecordVideoModeDlg;
	private View mRecordVideoModePanel;

	private boolean clickBodyMark;
	private BodyMarkDiaplayView mBodymarkDiaplayView;
	private BodyMarkWrapperView mBodyMarkWrapperView;


	private boolean clearBodyMark = true;
	private float bodyMarkStart_x, bodyMarkStart_y, bodyMarkEnd_x, bodyMarkEnd_y, bodyMarkCir_x, bodyMarkCir_y, bodyMarkR;
	private int bodyMarkDegree;
	private String bodyMarkIcon;

	private TextView txvMeasure, txvMeasureSpace, txvMeasure_L, txvMeasure_LSpace, txvMeasure_R, txvMeasure_RSpace, txvVideo, txvVideoSpace, txvOBCalendar,txvAIMeasure,txvAIMeasure_Space;
	/** Record video panel */
	public Button mBtnVideoCancel;

	private LinearLayout seekBarLoopsGroup, lytMainView, lytOBSummaryTable, lytCardiacSummaryTable;
	private SeekBar seekBarLoops, seekBarDualScreenR, mDepthseekbar;
	private Button mBtnBP, mBtnB_NeedleEnhance;
	private UsImageView mImageView;

	private boolean mirrorUpDownStatus, AI_EF_status, AI_IVC_status;
	private SharedPreferences prefs;
	private int previousOrientation;
	/**
	 * Posts to the UI thread, so it may be called from any thread. Turning it on enters step 0
	 * (single view with the dual button), not the dual layout itself.
	 */
	private void setNormalDualScreen(final boolean on){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(on)
					normalDualScreenStep(0);
				// Turned off: reset the step and hide the dual button
				else{
					normalDualScreen_Step = 0;
					imgBtnDual_B.setVisibility(View.GONE);
				}
			}
		});
	}
	/**
	 * Step 0 is single full screen, 1 is dual screen, 2 is dual screen with the right cine seek
	 * bar. Any other value only logs an error, but normalDualScreen_Step still keeps that value.
	 */
	private void normalDualScreenStep(int step){
		normalDualScreen_Step = step;
		switch (normalDualScreen_Step)
		{
			// Normal full screen
			case 0:{
				dualStatus = false;

				// The dual button is offered only while the image is not mirrored up-down.
				if (!mirrorUpDownStatus) { imgBtnDual_B.setVisibility(View.VISIBLE); }
				imgBtnDual_B.setImageResource(R.drawable.ic_icon_dual);
				restoreScreenOrientation(false);
				mBtnBP.setVisibility(View.VISIBLE);
				imgSetBPPortrait.setVisibility(View.VISIBLE);
				imgScreenShot.setVisibility(View.VISIBLE);
				imgScreenShotPortrait.setVisibility(View.VISIBLE);
				imgScreenRecord.setVisibility(View.VISIBLE);
				imgScreenRecordPortrait.setVisibility(View.VISIBLE);
				seekBarDualScreenR.setVisibility(View.GONE);
				// The loop seek bar takes the right bar's position, so the chosen frame carries
				// over when leaving dual screen.
				seekBarLoops.setProgress(seekBarDualScreenR.getProgress());
				imgRightExport.setVisibility(View.GONE);
				imgRightImportUpdate.setVisibility(View.GONE);

				mMMode.setVisibility(View.VISIBLE);
				mPWMode.setVisibility(View.VISIBLE);
				mPDMode.setVisibility(View.VISIBLE);

				// PW and PD buttons are hidden when the probe's feature flags turn them off.
				if(!Probe.featureEnable[CommonId.FeatureId.Feature_MODE_PW.getValue()]){
					mPWMode.setVisibility(View.GONE);
				}
				if(!Probe.featureEnable[CommonId.FeatureId.Feature_MODE_PD.getValue()]){
					mPDMode.setVisibility(View.GONE);
				}
				imgLeftImport.setVisibility(View.GONE);

				mMeasureScreenIsLeft = false;

				txvMeasure.setVisibility(View.VISIBLE);
				txvMeasureSpace.setVisibility(View.VISIBLE);
				txvMeasure_L.setVisibility(View.GONE);
				txvMeasure_LSpace.setVisibility(View.GONE);
				txvMeasure_R.setVisibility(View.GONE);
				txvMeasure_RSpace.setVisibility(View.GONE);

				txvVideo.setVisibility(View.VISIBLE);
				txvVideoSpace.setVisibility(View.VISIBLE);

				frmBladderImage1.setVisibility(View.GONE);

				imgHideDual.setVisibility(View.GONE);

				// When the probe is not live, capture, BP and depth controls are hidden and the
				// loop seek bar is shown instead.
				if(!DeviceConnActivity.uniqueProbe.isLive()){
					mBtnBP.setVisibility(View.GONE);
					imgSetBPPortrait.setVisibility(View.GONE);
					mDepthseekbar.setVisibility(View.GONE);
					imgScreenShot.setVisibility(View.GONE);
					imgScreenShotPortrait.setVisibility(View.GONE);
					imgScreenRecord.setVisibility(View.GONE);
					imgScreenRecordPortrait.setVisibility(View.GONE);
					seekBarLoopsGroup.setVisibility(View.VISIBLE);
				}


				lytMainView.setOrientation(LinearLayout.VERTICAL);

				if (prefs.getBoolean("SETTINGS_NEEDLE_ENHANCEMENT", false) && Probe.mUIFeature.isNeedleEnhanceUse())
					mBtnB_NeedleEnhance.setVisibility(View.VISIBLE);
				else
					mBtnB_NeedleEnhance.setVisibility(View.GONE);

				// AI measure is offered only in B mode and only when at least one AI measure
				// feature is enabled.
				if (Probe.getMode() == Probe.EnumMode.MODE_B && (Probe.mUIFeature.isFatMeasureAI() || Probe.mUIFeature.isIMTMeasureAI()|| Probe.mUIFeature.isEFMeasureAI() || Probe.mUIFeature.isIVCMeasureAI())) {
					displayAIMeasure();
				}
				break;
			}
			// Normal dual screen
			case 1:{
				dualStatus = true;

				imgBtnDual_B.setImageResource(R.drawable.ic_icon_single);
				// previousOrientation is set along with the landscape request so the two stay in
				// step.
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				previousOrientation = Configuration.ORIENTATION_LANDSCAPE;

				mBtnBP.setVisibility(View.VISIBLE);
				imgSetBPPortrait.setVisibility(View.VISIBLE);
				imgScreenShot.setVisibility(View.VISIBLE);
				imgScreenShotPortrait.setVisibility(View.VISIBLE);
				imgScreenRecord.setVisibility(View.VISIBLE);
				imgScreenRecordPortrait.setVisibility(View.VISIBLE);
				seekBarDualScreenR.setVisibility(View.GONE);
				imgRightExport.setVisibility(View.GONE);
				imgRightImportUpdate.setVisibility(View.VISIBLE);

				imgBladderCancel1.setVisibility(View.GONE);

				mBtnB_NeedleEnhance.setVisibility(View.GONE);

				mMMode.setVisibility(View.GONE);
				mPWMode.setVisibility(View.GONE);
				mPDMode.setVisibility(View.GONE);

				imgHideDual.setVisibility(View.VISIBLE);
				imgLeftImport.setVisibility(View.VISIBLE);

				seekBarLoopsGroup.setVisibility(View.GONE);

				if (!isHideDual) { frmBladderImage1.setVisibility(View.VISIBLE); }
				imgBtnDual_B.setImageResource(R.drawable.ic_icon_single);
				lytMainView.setOrientation(LinearLayout.HORIZONTAL);
				if(!DeviceConnActivity.uniqueProbe.isLive()){
					mBtnBP.setVisibility(View.GONE);
					imgSetBPPortrait.setVisibility(View.GONE);
					imgScreenShot.setVisibility(View.GONE);
					imgScreenShotPortrait.setVisibility(View.GONE);
					imgScreenRecord.setVisibility(View.GONE);
					imgScreenRecordPortrait.setVisibility(View.GONE);
					seekBarDualScreenR.setVisibility(View.VISIBLE);
					imgRightExport.setVisibility(View.VISIBLE);
					imgRightImportUpdate.setVisibility(View.VISIBLE);

					txvMeasure.setVisibility(View.GONE);
					txvMeasureSpace.setVisibility(View.GONE);
					txvMeasure_L.setVisibility(View.VISIBLE);
					txvMeasure_LSpace.setVisibility(View.VISIBLE);
					txvMeasure_R.setVisibility(View.VISIBLE);
					txvMeasure_RSpace.setVisibility(View.VISIBLE);

					txvVideo.setVisibility(View.GONE);
					txvVideoSpace.setVisibility(View.GONE);
					// An open video-making panel is cancelled through its own cancel button before
					// the split measure labels take over.
					if (mFrmVideoMaking != null) {
						mBtnVideoCancel.performClick();
					}
					// The seek bar max is the last cine frame index: a 100-frame buffer gives
					// progress 0 to 99. Step 1 starts the right bar at the left bar's frame; step
					// 2 starts it at the last frame.
					int maxProgress = DeviceConnActivity.uniqueProbe.getCineBufferSize() - 1;
					seekBarDualScreenR.setMax(maxProgress);
					seekBarDualScreenR.setProgress(seekBarLoops.getProgress());
				}

				// AI measure controls stay visible only while EF or IVC AI is active.
				if (!AI_EF_status && !AI_IVC_status) {
					txvAIMeasure.setVisibility(View.GONE);
					txvAIMeasure_Space.setVisibility(View.GONE);
					imgAIMeasurePortrait.setVisibility(View.GONE);
				}

				// Unlike step 0, only the fat AI measure is shown again in dual screen.
				if (Probe.getMode() == Probe.EnumMode.MODE_B && Probe.mUIFeature.isFatMeasureAI() ) {
					displayAIMeasure();
				}
				break;
			}
			// Dual screen with the right-side cine seek bar
			case 2: {
				dualStatus = true;

				imgBtnDual_B.setImageResource(R.drawable.ic_icon_single);
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				previousOrientation = Configuration.ORIENTATION_LANDSCAPE;

				mBtnBP.setVisibility(View.GONE);
				imgSetBPPortrait.setVisibility(View.GONE);
				imgScreenShot.setVisibility(View.GONE);
				imgScreenShotPortrait.setVisibility(View.GONE);
				imgScreenRecord.setVisibility(View.GONE);
				imgScreenRecordPortrait.setVisibility(View.GONE);
				seekBarDualScreenR.setVisibility(View.VISIBLE);
				imgRightExport.setVisibility(View.VISIBLE);
				imgRightImportUpdate.setVisibility(View.VISIBLE);

				imgBladderCancel1.setVisibility(View.GONE);

				mMMode.setVisibility(View.GONE);
				mPWMode.setVisibility(View.GONE);
				mPDMode.setVisibility(View.GONE);

				int maxProgress = DeviceConnActivity.uniqueProbe.getCineBufferSize() - 1;
				seekBarDualScreenR.setMax(maxProgress);
				seekBarDualScreenR.setProgress(maxProgress);

				txvAIMeasure.setVisibility(View.GONE);
				txvAIMeasure_Space.setVisibility(View.GONE);
				imgAIMeasurePortrait.setVisibility(View.GONE);
				break;
			}
			default:
			{
				Log.e(getString(R.string.log_tag), "normalDualScreenStep index error.");
			}
		}

	}
	/**
	 * With freeze set, the OB calendar and measure info controls follow the group that
	 * previousMode falls in, and the dual button is always hidden. With freeze cleared, both
	 * summary tables close, those controls hide, and the dual button may come back.
	 */
	private void DualFreezeUIStatus(boolean freeze, int previousMode){
		if (freeze){
			if (previousMode == 20
				|| previousMode == 23
				|| previousMode == 24
				|| previousMode == 22
				|| previousMode == 25
				|| previousMode == 21
				|| previousMode == 65
				|| previousMode == 69
				|| previousMode == 70
				|| previousMode == 71
				|| previousMode == 72
				|| previousMode == 73) {
				txvOBCalendar.setVisibility(View.VISIBLE);
				imgCalendarPortrait.setVisibility(View.VISIBLE);
				imgMeasureInfoPortrait.setVisibility(View.VISIBLE);
			}
			else if (previousMode == 28
						|| previousMode == 29
						|| previousMode == 30
						|| previousMode == 31
						|| previousMode == 57
						|| previousMode == 58
						|| previousMode == 59
						|| previousMode == 60
						|| previousMode == 61
						|| previousMode == 62
						|| previousMode == 63
						|| previousMode == 80
						|| previousMode == 81
						|| previousMode == 82
						|| previousMode == 83
						|| previousMode == 84
						|| previousMode == 85
						|| previousMode == 86
						|| previousMode == 87) {
				imgMeasureInfoPortrait.setVisibility(View.VISIBLE);
			}
			else if (previousMode == 34
					|| previousMode == 35
					|| previousMode == 36
					|| previousMode == 37) {
				txvOBCalendar.setVisibility(View.GONE);
				imgCalendarPortrait.setVisibility(View.GONE);
				imgMeasureInfoPortrait.setVisibility(View.GONE);
				imgMeasureInfoPortrait.setImageResource(R.drawable.icon_value_info_btn);
				if (lytOBSummaryTable != null) {
					lytOBSummaryTable.setVisibility(View.GONE);
					OBTableOn = false;
				}
			}
			else if (previousMode == 66
					|| previousMode == 67
					|| previousMode == 68
					|| previousMode == 74
					|| previousMode == 75
					|| previousMode == 76
					|| previousMode == 77
					|| previousMode == 78
					|| previousMode == 79) {

				// For this group the controls are cleared only when OBFetalAgeOthers is 0.
				if (mImageView.OBFetalAgeOthers == 0) {
					txvOBCalendar.setVisibility(View.GONE);
					imgCalendarPortrait.setVisibility(View.GONE);
					imgMeasureInfoPortrait.setVisibility(View.GONE);
					imgMeasureInfoPortrait.setImageResource(R.drawable.icon_value_info_btn);
					if (lytOBSummaryTable != null) {
						lytOBSummaryTable.setVisibility(View.GONE);
						OBTableOn = false;
					}

				}
			}
			imgBtnDual_B.setVisibility(View.GONE);
		}
		// When freeze window is closed (when cine on)
		else {
			if (lytOBSummaryTable != null) {
				lytOBSummaryTable.setVisibility(View.GONE);
				OBTableOn = false;
			}
			if (lytCardiacSummaryTable != null) {
				lytCardiacSummaryTable.setVisibility(View.GONE);
				CardiacTableOn = false;
			}
			txvOBCalendar.setVisibility(View.GONE);
			imgCalendarPortrait.setVisibility(View.GONE);
			imgMeasureInfoPortrait.setVisibility(View.GONE);
			imgMeasureInfoPortrait.setImageResource(R.drawable.icon_value_info_btn);
			// Same condition as Restore_Dual_Button in EquivalentClearAll; change both together.
			if (mIsNormalDualScreen && !isBBmode() && !mirrorUpDownStatus && enableNeedleEnhancement < 1) {
				if (Probe.getMode() == Probe.EnumMode.MODE_B || Probe.getMode() == Probe.EnumMode.MODE_C) {
					imgBtnDual_B.setVisibility(View.VISIBLE);
				}
			}
		}
	}


	@Override
	public void EquivalentClearAll(AppConstant.EquivalentClearAllId id) {
		switch (id){
			case Default:
				// previousMode is not read when freeze is false, so -1 is only a filler.
				DualFreezeUIStatus(false, -1);
				break;

			case Restore_Dual_Button:
				if (mIsNormalDualScreen && !isBBmode() && !mirrorUpDownStatus && enableNeedleEnhancement < 1) {
					if (Probe.getMode() == Probe.EnumMode.MODE_B || Probe.getMode() == Probe.EnumMode.MODE_C) {
						imgBtnDual_B.setVisibility(View.VISIBLE);
					}
				}
				break;

			case Close_Table:
				if (lytOBSummaryTable != null) {
					lytOBSummaryTable.setVisibility(View.GONE);
					OBTableOn = false;
				}
				if (lytCardiacSummaryTable != null) {
					lytCardiacSummaryTable.setVisibility(View.GONE);
					CardiacTableOn = false;
				}
				txvOBCalendar.setVisibility(View.GONE);
				imgCalendarPortrait.setVisibility(View.GONE);
				imgMeasureInfoPortrait.setVisibility(View.GONE);
				imgMeasureInfoPortrait.setImageResource(R.drawable.icon_value_info_btn);
				break;
		}
	}
    /**
     * A new dialog is built on every open; the panel itself is set up once, on first use. It
     * cannot be cancelled, so only the panel's own controls close it.
     */
    private void showRecordVideoModeDialog(boolean open){

    	if (open) {
			if (lytRecordVideoModeDlg == null) {
				initRecordVideoModeDialog();
			}
			recordVideoPanelAlert = new AlertDialog.Builder(this).setView(mRecordVideoModePanel).setCancelable(false).create();
			recordVideoPanelAlert.show();
			// The dialog background is made transparent so only the panel's own drawing shows.
			recordVideoPanelAlert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}
		else {
			// Closing when the dialog was never built or is already hidden does nothing.
			if (lytRecordVideoModeDlg != null && recordVideoPanelAlert != null && recordVideoPanelAlert.isShowing()) {
				recordVideoPanelAlert.dismiss();
			}
		}
    }

	private void redrawImportImgElement(ArrayList<String> redrawStrings) {
		int i ;
		for (i=0;i<redrawStrings.size();i++){
			// Each entry is ';'-separated with its kind in the first field; only "BodyMark"
			// entries are acted on, others are skipped.
			String[] arrStrings = redrawStrings.get(i).split(";");
			switch (arrStrings[0]){
				case "BodyMark": {
					importBodyMark(arrStrings);
				}
			}
		}
	}
	private void importBodyMark(String[] arrStrings) {
		// A body mark entry must have exactly ten fields: kind, icon name, degree, start x/y, end
		// x/y, circle center x/y and radius. Any other count is ignored and leaves the current
		// state untouched.
		if (arrStrings.length != 10) return;
		// "N" or an empty icon name means no body mark
		keepBodyMarkStatus = !arrStrings[1].equals("N") && !arrStrings[1].isEmpty();
		if (keepBodyMarkStatus == true){
			bodyMarkIcon = arrStrings[1];
			AssetManager am = getAssets();
			try {
				// The icon name is a file under the BodyMark_Icon assets folder; a missing file
				// ends in the IOException branch with nothing drawn.
				InputStream is = am.open("BodyMark_Icon/"+arrStrings[1]);
				Bitmap drawable = BitmapFactory.decodeStream(is);
				// Both body mark views are set up lazily on the first import.
				if (mBodyMarkWrapperView == null){
					initBodyMarkWrapperView();
					mBodyMarkWrapperView.initCallback(this);
					mBodyMarkWrapperView.mBodyMarkView.initPoint(mBodyMarkWrapperView.getHeight());
				}
				if (mBodymarkDiaplayView == null ){
					mBodymarkDiaplayView = findViewById(R.id.layout_display_bodymarkview);
					mBodymarkDiaplayView.mBodyMarkView.initPoint(mBodymarkDiaplayView.getHeight());
				}
				clearBodyMark = false;
				// Visibility and clickBodyMark change only when the display view was hidden:
				// clickBodyMark becomes false while live, true otherwise.
				if ( mBodymarkDiaplayView.getVisibility() == View.GONE ) {
					mBodymarkDiaplayView.setVisibility(View.VISIBLE);
					clickBody.setVisibility(View.VISIBLE);
					if (DeviceConnActivity.uniqueProbe.isLive()){
						clickBodyMark = false;
					}else{
						clickBodyMark = true;
					}
				}
				mBodyMarkWrapperView.setImageBitmap(drawable);
				mBodymarkDiaplayView.setImageBitmap(drawable);


				// Fields 2 to 9 must be numeric; a NumberFormatException is not handled by this
				// method, and views already updated keep their new image.
				bodyMarkDegree = Integer.parseInt(arrStrings[2]);
				mBodymarkDiaplayView.mBodyMarkView.setDegress(bodyMarkDegree);
				// Stored coordinates are in wrapper view units and are scaled for the display
				// view. With display dp 100 and wrapper dp 200 the ratio is 0.5, so a start x of
				// 80 is drawn at 40. The float cast keeps this from being integer division.
				float displayBodyMarkRatio = (float) mBodymarkDiaplayView.dp / BodyMarkWrapperView.dp;
				bodyMarkStart_x = Float.parseFloat(arrStrings[3]);
				bodyMarkStart_y = Float.parseFloat(arrStrings[4]);
				bodyMarkEnd_x = Float.parseFloat(arrStrings[5]);
				bodyMarkEnd_y = Float.parseFloat(arrStrings[6]);
				mBodymarkDiaplayView.mBodyMarkView.setStartPoint(bodyMarkStart_x * displayBodyMarkRatio, bodyMarkStart_y * displayBodyMarkRatio);
				mBodymarkDiaplayView.mBodyMarkView.setEndPoint(bodyMarkEnd_x * displayBodyMarkRatio, bodyMarkEnd_y * displayBodyMarkRatio);
				bodyMarkCir_x = Float.parseFloat(arrStrings[7]);
				bodyMarkCir_y = Float.parseFloat(arrStrings[8]);
				bodyMarkR = Float.parseFloat(arrStrings[9]);
				mBodymarkDiaplayView.mBodyMarkView.setCircleCenter(bodyMarkCir_x * displayBodyMarkRatio, bodyMarkCir_y * displayBodyMarkRatio);
				mBodymarkDiaplayView.mBodyMarkView.setCircleRadius(bodyMarkR * displayBodyMarkRatio);

				// The wrapper view gets the unscaled values.
				mBodyMarkWrapperView.mBodyMarkView.setDegress(bodyMarkDegree);
				mBodyMarkWrapperView.mBodyMarkView.setStartPoint(bodyMarkStart_x, bodyMarkStart_y);
				mBodyMarkWrapperView.mBodyMarkView.setEndPoint(bodyMarkEnd_x, bodyMarkEnd_y);
				mBodyMarkWrapperView.mBodyMarkView.setCircleCenter(bodyMarkCir_x, bodyMarkCir_y);
				mBodyMarkWrapperView.mBodyMarkView.setCircleRadius(bodyMarkR);
			} catch (IOException e) {
				e.printStackTrace();
				Log.e("debug", "IO错误");
			}
		}else {
			clearBodyMark(true);
		}
	}
	/**
	 * Starts with the single measure labels. The stored dual screen setting is applied 500 ms
	 * later through mHandler.
	 */
	private void initNormalDualScreen() {

		mIsNormalDualScreen = Probe.mUIFeature.isNormalDualScreen();
		txvMeasure.setVisibility(View.VISIBLE);
		txvMeasureSpace.setVisibility(View.VISIBLE);
		txvMeasure_L.setVisibility(View.GONE);
		txvMeasure_LSpace.setVisibility(View.GONE);
		txvMeasure_R.setVisibility(View.GONE);
		txvMeasure_RSpace.setVisibility(View.GONE);

		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				setNormalDualScreen(mIsNormalDualScreen);
			}
		}, 500);

	}
}
