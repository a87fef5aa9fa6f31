package com.bradatra.leltekultrasound;

import android.content.res.Configuration;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.bradatra.leltekultrasound.animation.GestureParamCallback;
import com.bradatra.leltekultrasound.customview.BodyMarkWrapperView;
import com.bradatra.leltekultrasound.customview.MovableEditText;
import com.bradatra.leltekultrasound.customview.MultiSeekBar;
import com.bradatra.leltekultrasound.customview.PopupwindowMeasure;
import com.bradatra.viewer.model.Probe;

public class MainActivity2 extends BaseActivity
		implements PopupwindowMeasure.ICallback, Probe.ScanListener,
		Probe.InfoListener, Probe.UsbListener, MImageView.IPeakCallback, MImageView.CommonCallback, UsImageView.CommonCallback, BodyMarkWrapperView.DegressCallback, UsImageView.ZoomCallback, MultiSeekBar.TGCCallback, GestureParamCallback {

	private Probe.EnumMode scanMode;
	private boolean clearBodyMark = true;
	private UsImageView mImageView; // ROI, Ball
	private MImageView imgPWMode;
	private Probe.EnumMode fakeMode;
	private boolean firstEnterPWmode, checkEnterPWmode;
	private boolean showBladderMeasureStep;
	private PopupwindowMeasure popupwindowMeasure;
	private PopupWindow presetPanelWindow;
	private PopupWindow popupWindowPortrait;
	private boolean prePw;

	private SeekBar mDepthseekbar;
	private SeekBar mDepthseekbar_half;

	private Button mToggleScan;
	private ImageView imgScreenShot;
	private ImageView imgIQScan;

	private ImageView mToggleScanPortrait;
	private ImageView imgScreenShotPortrait;
	private ImageView imgIQScanPortrait;

	private LinearLayout ltyModePanel;
	private Button mBMode, mMMode, mCMode, mPWMode, mPDMode;

	private Button mBtnBP;
	private ImageView imgSetBPPortrait;
	private ImageView imgCalendarPortrait;
	private ImageView imgAIMeasurePortrait;
	private ImageView imgMeasureInfoPortrait;
	private ImageView imgLiveLeftSpacePortrait;

	private LinearLayout lytFreeze;

	private TextView   btnTGC;
	private ImageView btnTGCPortrait;

	private LinearLayout seekBarLoopsGroup;

	private ImageView  imgScreenRecord;
	private ImageView imgScreenRecordPortrait;

	private TextView txvMainImageViewLabel;

	private MovableEditText edtAnnotate;

	private LinearLayout lytFreezeLeftPortrait;
	private LinearLayout lytFreezeRightPortrait;
	private LinearLayout lytLiveLeftPortrait;
	private LinearLayout lytLiveRightPortrait;
	private ImageView imgRightExport;

	private LinearLayout imgMModeLyr;
	private LinearLayout imgPWModeLyr;
	private LinearLayout lytLabTest;
	private Button btnLabStop;

	// Video Control
	public Button mBtnVideoCancel;
	private LinearLayout mFrmVideoMaking;

	private FrameLayout lytOBInput;
	private Button btnOBCancel;
	private ImageView imgBladderCapture;
	private ScrollView nestedScrollView;

	/**
	 * Switches the mode buttons, side panels and line overlays from the current scanMode to
	 * scanmode.
	 */
	private void updateViewOfScanMode(Probe.EnumMode scanmode)
	{
		// A running lab test is stopped by clicking its stop button on every mode change. Its
		// panel comes back only in B mode with JPEG B-mode encoding on.
		if (DeviceConnActivity.uniqueProbe.getLabTest()) {
			if(null != lytLabTest) {
				lytLabTest.setVisibility(View.GONE);
			}
			if(null != btnLabStop) {
				btnLabStop.performClick();
			}
		}

		// Teardown of the previous mode: leaving M or PW stops or resets the line overlay and
		// hides that mode's extra image panel before the new mode is set up.
		if (scanMode == Probe.EnumMode.MODE_M) {
			mImageView.saveScale = 1.0f;
			mImageView.stopMLine();
			imgMModeLyr.setVisibility(View.GONE);
		}
		else if (scanMode == Probe.EnumMode.MODE_PW) {
			// On leaving PW, the M line is stopped only when checkEnterPWmode is false; otherwise
			// only the zoom scale goes back to 1.0.
			if (!checkEnterPWmode)
				mImageView.stopMLine();
			else
				mImageView.saveScale = 1.0f;

			imgPWMode.setPwScaleValueIndex(-1);
			imgPWMode.stopPWScaleValue();
			imgPWModeLyr.setVisibility(View.GONE);
		}

		// The IQ scan buttons are hidden for every mode here and shown again only in the B branch.
		imgIQScan.setVisibility(View.GONE);
		imgIQScanPortrait.setVisibility(View.GONE);

		if(scanmode == Probe.EnumMode.MODE_B) {
			if (DeviceConnActivity.uniqueProbe.getJpegEncodeBmode()) {
				if (DeviceConnActivity.uniqueProbe.getLabTest()) {
					if(null != lytLabTest) {
						lytLabTest.setVisibility(View.VISIBLE);
					}
				}
			}

			// In B mode the highlighted button follows fakeMode, so the PW or PD button can stay
			// lit while the probe scans B. fakeMode must be non-null whenever B is entered.
			final int t_fakeMode = fakeMode.getValue();

			if (t_fakeMode == Probe.EnumMode.MODE_PW.getValue()) {
				mBMode.setTextColor(getResources().getColor(R.color.btn_lelstate_off));
				mMMode.setTextColor(getResources().getColor(R.color.btn_lelstate_off));
				mCMode.setTextColor(getResources().getColor(R.color.btn_lelstate_off));
				mPWMode.setTextColor(getResources().getColor(R.color.btn_lelstate_on));
				mPDMode.setTextColor(getResources().getColor(R.color.btn_lelstate_off));
			}
			else if (t_fakeMode == Probe.EnumMode.MODE_PD.getValue()) {
				mBMode.setTextColor(getResources().getColor(R.color.btn_lelstate_off));
				mMMode.setTextColor(getResources().getColor(R.color.btn_lelstate_off));
				mCMode.setTextColor(getResources().getColor(R.color.btn_lelstate_off));
				mPWMode.setTextColor(getResources().getColor(R.color.btn_lelstate_off));
				mPDMode.setTextColor(getResources().getColor(R.color.btn_lelstate_on));
			}
			else {
				mBMode.setTextColor(getResources().getColor(R.color.btn_lelstate_on));
				mMMode.setTextColor(getResources().getColor(R.color.btn_lelstate_off));
				mCMode.setTextColor(getResources().getColor(R.color.btn_lelstate_off));
				mPWMode.setTextColor(getResources().getColor(R.color.btn_lelstate_off));
				mPDMode.setTextColor(getResources().getColor(R.color.btn_lelstate_off));
			}

			// The landscape TGC button is shown only in landscape, while the portrait one is
			// always made visible in B mode.
			if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE) {
				btnTGC.setVisibility(View.VISIBLE);
			}

			btnTGCPortrait.setVisibility(View.VISIBLE);
			imgLiveLeftSpacePortrait.setVisibility(View.GONE);
			mBtnBP.setVisibility(View.VISIBLE);
			imgSetBPPortrait.setVisibility(View.VISIBLE);

			imgIQScan.setVisibility(View.VISIBLE);
			imgIQScanPortrait.setVisibility(View.VISIBLE);
		}
		else if(scanmode == Probe.EnumMode.MODE_C) {
			{
				mBMode.setTextColor(getResources().getColor(R.color.btn_lelstate_off));
				mMMode.setTextColor(getResources().getColor(R.color.btn_lelstate_off));
				mCMode.setTextColor(getResources().getColor(R.color.btn_lelstate_on));
				mPWMode.setTextColor(getResources().getColor(R.color.btn_lelstate_off));
				mPDMode.setTextColor(getResources().getColor(R.color.btn_lelstate_off));

				hidemultiTGC(false);

				mBtnBP.setVisibility(View.VISIBLE);
				imgSetBPPortrait.setVisibility(View.VISIBLE);
				imgLiveLeftSpacePortrait.setVisibility(View.VISIBLE);
			}
		}
		else if(scanmode == Probe.EnumMode.MODE_M) {
			{
				mBMode.setTextColor(getResources().getColor(R.color.btn_lelstate_off));
				mMMode.setTextColor(getResources().getColor(R.color.btn_lelstate_on));
				mCMode.setTextColor(getResources().getColor(R.color.btn_lelstate_off));
				mPWMode.setTextColor(getResources().getColor(R.color.btn_lelstate_off));
				mPDMode.setTextColor(getResources().getColor(R.color.btn_lelstate_off));

				hidemultiTGC(false);

				imgMModeLyr.setVisibility(View.VISIBLE);
				mImageView.saveScale = 1.0f;
				mImageView.startMLine(scanmode);

				mBtnBP.setVisibility(View.GONE);
				imgSetBPPortrait.setVisibility(View.GONE);
				imgLiveLeftSpacePortrait.setVisibility(View.VISIBLE);
			}
		}
		else if(scanmode == Probe.EnumMode.MODE_PW) {
			{
				mBMode.setTextColor(getResources().getColor(R.color.btn_lelstate_off));
				mMMode.setTextColor(getResources().getColor(R.color.btn_lelstate_off));
				mCMode.setTextColor(getResources().getColor(R.color.btn_lelstate_off));
				mPWMode.setTextColor(getResources().getColor(R.color.btn_lelstate_on));
				mPDMode.setTextColor(getResources().getColor(R.color.btn_lelstate_off));

				hidemultiTGC(false);

				mBtnBP.setVisibility(View.GONE);
				imgSetBPPortrait.setVisibility(View.GONE);
				imgLiveLeftSpacePortrait.setVisibility(View.GONE);

				// The PW line view is seeded from the current ROI only on the first entry into PW,
				// and not when prePw is set. Clearing firstEnterPWmode keeps later entries from
				// moving the line back to the ROI centre.
				if(firstEnterPWmode == true && prePw == false)
				{
					// When getRPx() is 0, the line view also gets a bounding box built from the
					// four ROI balls: the minimum of balls 0 and 3 gives the top-left, and the
					// maximum of balls 1 and 2 gives the bottom-right. Otherwise it gets the ROI
					// mid radius instead.
					if (Probe.getRPx() == 0)
					{
						float                Cx          = mImageView.roiView.getRoiCenterX();
						float                Cy          = mImageView.roiView.getRoiCenterY();
						mImageView.mLineView.setFirstMiddleX(Cx);
						mImageView.mLineView.setFirstMiddleY(Cy);
						float mRoiTopLeftX = Math.min(mImageView.roiView.getBallX(0), mImageView.roiView.getBallX(3));
						float mRoiTopLeftY = Math.min(mImageView.roiView.getBallY(0), mImageView.roiView.getBallY(3));
						float mRoiBottomRightX = Math.max(mImageView.roiView.getBallX(1), mImageView.roiView.getBallX(2));
						float mRoiBottomRightY = Math.max(mImageView.roiView.getBallY(1), mImageView.roiView.getBallY(2));
						mImageView.mLineView.setROIBoundary(mRoiTopLeftX, mRoiBottomRightX, mRoiTopLeftY, mRoiBottomRightY);
					}
					else
					{
						float midR = mImageView.roiView.getRoiMidR();
						mImageView.mLineView.setFirstMiddleR(midR);
						float Cx   = mImageView.roiView.getRoiCenterX();
						mImageView.mLineView.setFirstMiddleX(Cx);
						float Cy   = mImageView.roiView.getRoiCenterY();
						mImageView.mLineView.setFirstMiddleY(Cy);
					}
					firstEnterPWmode = false;
				}

				// The PW side panel is shown, and zoom reset, only when checkEnterPWmode is set;
				// startMLine runs in both cases.
				if(checkEnterPWmode) {
					mImageView.saveScale = 1.0f;
					imgPWModeLyr.setVisibility(View.VISIBLE);
				}

				mImageView.startMLine(scanmode);
			}
		}
		else if(scanmode == Probe.EnumMode.MODE_PD) {
			{
				mBMode.setTextColor(getResources().getColor(R.color.btn_lelstate_off));
				mMMode.setTextColor(getResources().getColor(R.color.btn_lelstate_off));
				mCMode.setTextColor(getResources().getColor(R.color.btn_lelstate_off));
				mPWMode.setTextColor(getResources().getColor(R.color.btn_lelstate_off));
				mPDMode.setTextColor(getResources().getColor(R.color.btn_lelstate_on));

				mBtnBP.setVisibility(View.VISIBLE);
				imgSetBPPortrait.setVisibility(View.VISIBLE);
				imgLiveLeftSpacePortrait.setVisibility(View.VISIBLE);

				hidemultiTGC(false);
			}
		}

		// scanMode is assigned only after every branch has run, because the teardown checks near
		// the top must see the mode being left, not the one being entered.
		scanMode = scanmode;

		// Runs after scanMode is updated, so the depth bar is laid out for the new mode.
		updateDepthseekbar();
	}

	/**
	 * Resets the screen from frozen to live: it closes popups, commits any annotation being typed,
	 * and cancels open video and OB input panels.
	 */
	public void onScanStarted_UI()
	{
		if(popupWindowPortrait != null) popupWindowPortrait.dismiss();
		if(popupwindowMeasure != null) popupwindowMeasure.dismiss();
		if(presetPanelWindow != null) presetPanelWindow.dismiss();

		// Sending IME_ACTION_DONE ends any annotation still being edited before scanning resumes.
		edtAnnotate.onEditorAction(EditorInfo.IME_ACTION_DONE);

		// The BP buttons are made visible only for B, C and PD; in M and PW they keep the hidden
		// state set when the mode was entered.
		if(Probe.getMode() == Probe.EnumMode.MODE_B || Probe.getMode() == Probe.EnumMode.MODE_C) {
			mBtnBP.setVisibility(View.VISIBLE);
			imgSetBPPortrait.setVisibility(View.VISIBLE);
		}
		else if(Probe.getMode() == Probe.EnumMode.MODE_PD) {
			mBtnBP.setVisibility(View.VISIBLE);
			imgSetBPPortrait.setVisibility(View.VISIBLE);
		}

		imgAIMeasurePortrait.setVisibility(View.GONE);
		imgCalendarPortrait.setVisibility(View.GONE);
		imgMeasureInfoPortrait.setVisibility(View.GONE);
		imgMeasureInfoPortrait.setImageResource(R.drawable.icon_value_info_btn);
		mToggleScan.setText(R.string.freeze);
		mToggleScanPortrait.setImageResource(R.drawable.icon_freeze_btn);
		seekBarLoopsGroup.setVisibility(View.INVISIBLE);

		showToast(getString(R.string.scan_start));

		if (Probe.mUIFeature.isBladderMeasure()) {
			imgScreenRecord.setVisibility(View.GONE);
			imgScreenShot.setVisibility(View.GONE);
			imgBladderCapture.setVisibility(View.VISIBLE);
			txvMainImageViewLabel.setVisibility(View.VISIBLE);
			txvMainImageViewLabel.setText(getString(R.string.bladder_transverse));

			// Show notice
			if(!showBladderMeasureStep) {
				showToast(getString(R.string.bladder_transverse_cache));
			}

			showBladderMeasureStep = false;
		}
		else {
			imgScreenRecord.setVisibility(View.VISIBLE);
			imgScreenShot.setVisibility(View.VISIBLE);
			imgScreenRecordPortrait.setVisibility(View.VISIBLE);
			imgScreenShotPortrait.setVisibility(View.VISIBLE);
			imgBladderCapture.setVisibility(View.GONE);
			txvMainImageViewLabel.setVisibility(View.GONE);
		}
		imgRightExport.setVisibility(View.GONE);

		lytFreeze.setVisibility(View.GONE);
		ltyModePanel.setVisibility(View.VISIBLE);

		nestedScrollView.setVisibility(View.VISIBLE);
		lytFreezeLeftPortrait.setVisibility(View.GONE);
		lytFreezeRightPortrait.setVisibility(View.GONE);
		lytLiveLeftPortrait.setVisibility(View.VISIBLE);
		lytLiveRightPortrait.setVisibility(View.VISIBLE);

		clearBodyMark(false);

		// If the video panel exists, press its Cancel button
		if(mFrmVideoMaking!= null)
		{
			mBtnVideoCancel.performClick();
		}

		
		// M mode uses the half-height depth bar. PW hides both bars, and the half bar is set
		// INVISIBLE rather than GONE, so it still keeps its layout space.
		if ( Probe.getMode() == Probe.EnumMode.MODE_M)
		{
			mDepthseekbar.setVisibility(View.GONE);
			mDepthseekbar_half.setVisibility(View.VISIBLE);
		}
		else if( Probe.getMode() == Probe.EnumMode.MODE_PW) {
			mDepthseekbar.setVisibility(View.GONE);
			mDepthseekbar_half.setVisibility(View.INVISIBLE);
		}
		else
		{
			depthSeekBarVisible();

			mDepthseekbar_half.setVisibility(View.INVISIBLE);
		}

		if (Probe.getMode() == Probe.EnumMode.MODE_B) {
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				btnTGC.setVisibility(View.VISIBLE);
			}

			btnTGCPortrait.setVisibility(View.VISIBLE);

			imgIQScan.setVisibility(View.VISIBLE);
			imgIQScanPortrait.setVisibility(View.VISIBLE);
		}

		DualFreezeUIStatus(false, -1);

		// If the OB input panel exists, press its Cancel button
		if (null != lytOBInput) {
			btnOBCancel.performClick();
		}
	}
}
