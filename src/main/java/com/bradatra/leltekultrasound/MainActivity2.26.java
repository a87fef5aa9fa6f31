package com.bradatra.leltekultrasound;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import com.bradatra.leltekultrasound.animation.GestureParamCallback;
import com.bradatra.leltekultrasound.customview.BodyMarkWrapperView;
import com.bradatra.leltekultrasound.customview.MultiSeekBar;
import com.bradatra.leltekultrasound.customview.PopupwindowMeasure;
import com.bradatra.utils.CommonId;
import com.bradatra.utils.CommonUtils;
import com.bradatra.utils.Log;
import com.bradatra.viewer.model.Probe;
import com.bradatra.viewer.model.SetInfo;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class MainActivity2 extends BaseActivity
		implements Probe.ScanListener,  Probe.InfoListener,Probe.UsbListener, MImageView.IPeakCallback, MImageView.CommonCallback,
				   UsImageView.CommonCallback,  BodyMarkWrapperView.DegressCallback, UsImageView.ZoomCallback, MultiSeekBar.TGCCallback, GestureParamCallback,PopupwindowMeasure.ICallback {


	private ImageView imgScanBatteryLevel, imgTemperature;
	private TextView textViewBatteryLevel, mTextViewTemperature;
	private Handler mHandler = new Handler();
	private Runnable runnableFreezeProbe;


	private int Temperature;
	private int BatteryLevel;
	private int gSensor;
	private boolean alertBatteryLevel3 = false;
	private boolean alertBatteryLevel10 = false;
	private boolean alertBatteryLevel15 = false;
	private boolean LowBattery = false;
	private boolean OverHeat = false;
	private boolean isEndExam = false;
	private boolean mirrorUpDownStatus;


	private ArrayList<SetInfo> mListPresettings = null;

	private AlertDialog SysAlert;
	private boolean forceRunning;
	private Dialog progressDialog;

	// [ UI Control : General Mode
	private Button engBtnB_SaveParamImg;

	private Button mBtnPD_DPDSwitch, mBtnPD_TruePDSwitch, mToggleScan;
	private ImageView imgBtnDual_B;
	private UsImageView mImageView;
	private FrameLayout depth_seekBar_frame2;

	private Button mBtnC_colorInvert;
	private boolean mIsNormalDualScreen;


	private void updateColorInvertUI(){
		Probe probe = DeviceConnActivity.uniqueProbe;
		float nInvert = Probe.LelGetParam(Probe.EnumMode.MODE_C.getValue(), CommonId.ParamId.SYS_COLOR_NEG_INV.getValue());

		// Any value of 1.0 or above counts as on.
		if(nInvert >= 1.0f){
			mBtnC_colorInvert.setText(getString(R.string.c_invert_on));
			mBtnC_colorInvert.setTextColor(ContextCompat.getColor(this, R.color.parameter_button_text_on));

		}else{
			mBtnC_colorInvert.setText(getString(R.string.c_invert_off));
			mBtnC_colorInvert.setTextColor(ContextCompat.getColor(this, R.color.parameter_button_text_off));
		}

	}

	private void updateDPDUI(){

		Probe probe = DeviceConnActivity.uniqueProbe;
		Log.d("LesonoDEBUG", "iiiiiiinvert " + Probe.LelGetParam(Probe.EnumMode.MODE_C.getValue(), CommonId.ParamId.SYS_COLOR_NEG_INV.getValue()));

		float PL_MODE = Probe.LelGetParam(Probe.EnumMode.MODE_PD.getValue(), CommonId.ParamId.SYS_DIRECTIONAL_PD_MODE.getValue());
		if(PL_MODE >= 1.0f){
			// DPD Mode(AUTO)
			mBtnPD_DPDSwitch.setText(getString(R.string.pd_DPD_on));
			mBtnPD_DPDSwitch.setTextColor(ContextCompat.getColor(this, R.color.parameter_button_text_on));
			// Use RPx to judge if current is PL Mode.
			if((Probe.getRPx() == 0)&&((Probe.mUIFeature.isCarotid())||(Probe.mUIFeature.isPeripheralVessels()))) {

				mBtnC_colorInvert.setVisibility(View.VISIBLE);
			}
		}else{
			// DPD Mode(OFF)
			mBtnPD_DPDSwitch.setText(getString(R.string.pd_DPD_off));
			mBtnPD_DPDSwitch.setTextColor(ContextCompat.getColor(this, R.color.parameter_button_text_off));
			mBtnC_colorInvert.setVisibility(View.GONE);
		}
	}

	private void updateTPDUI(boolean isTPDActive){
		if(isTPDActive){
			//TPD ON
			mBtnPD_TruePDSwitch.setText(getString(R.string.pd_TruePD_on));
			mBtnPD_TruePDSwitch.setTextColor(ContextCompat.getColor(this, R.color.parameter_button_text_on));
		}else{
			//TPD OFF
			mBtnPD_TruePDSwitch.setText(getString(R.string.pd_TruePD_off));
			mBtnPD_TruePDSwitch.setTextColor(ContextCompat.getColor(this, R.color.parameter_button_text_off));
		}
	}


	private void updateMirrorUI(boolean isMirroringActive){
		// The ruler width comes from the depth seekbar frame before the mirror state changes, so
		// the frame must already be laid out.
		mImageView.setDepthRulerWidth(depth_seekBar_frame2.getWidth());
		if ( isMirroringActive ) {
			//Mirror ON
			mImageView.setMirrorStatus(true);
			showToast(getString(R.string.mirror) + " " + getString(R.string.mirror_on));

		} else {
			//Mirror OFF
			mImageView.setMirrorStatus(false);
			showToast(getString(R.string.mirror) + " " + getString(R.string.mirror_off));
		}
	}

	private void updateMirrorUpDownUI(float upDownMirroring){
		if (upDownMirroring >= 1.0f) {
			mImageView.setMirrorUpDownStatus(true);
			showToast(getString(R.string.mirror_up_down) + " " + getString(R.string.mirror_on));
			mirrorUpDownStatus = true;
			// Dual-B is hidden while up/down mirroring is on. It comes back only in normal
			// dual-screen mode.
			imgBtnDual_B.setVisibility(View.GONE);

		} else {
			mImageView.setMirrorUpDownStatus(false);
			showToast(getString(R.string.mirror_up_down) + " " + getString(R.string.mirror_off));
			mirrorUpDownStatus = false;
			if(mIsNormalDualScreen) {
				imgBtnDual_B.setVisibility(View.VISIBLE);
			}
		}
		// M rulers are flagged for reset and the cine buffer cleared on every call, whether
		// mirroring turned on or off.
		mImageView.resetMRulerL = true;
		mImageView.resetMRulerR = true;
		//reset cinebuffer
		Probe probe = DeviceConnActivity.uniqueProbe;
		probe.LelResetCinebuffer();
	}

	private void setBmodeTHI_ON(boolean isTHION){
		if(isTHION){
			Log.d(getString(R.string.log_tag), "SetParamAfterPreset: forceRunning:" + forceRunning);

			// forceRunning adds 10000 to the focus value
			float forceRunningInt  = (forceRunning == true) ? 10000 : 0;
			Probe probe = DeviceConnActivity.uniqueProbe;
			probe.LelSetParamSP(Probe.EnumMode.MODE_B.getValue(), CommonId.ParamId.PARAM_FOCUS_BMODE.getValue(),
					forceRunningInt + Probe.EnumMethod.HarmonicFocus.getValue(),
					CommonId.UIEventCallbackId.UI_EVENT_FOCUS_BMODE.getValue()); // Set Focus

			forceRunning = false;

		}else{
			Log.d(getString(R.string.log_tag), "SetParamAfterPreset: set PlaneWaveF");
			Log.d(getString(R.string.log_tag), "SetParamAfterPreset: forceRunning:" + forceRunning);

			Probe probe = DeviceConnActivity.uniqueProbe;
			// With THI off, the current system focus is read back and resent with the offset
			// instead of the harmonic method value.
			int focusOriginal = (int)probe.LelGetParam(Probe.EnumMode.MODE_B.getValue(),
					CommonId.ParamId.PARAM_QUERY_SYS_FOCUS.getValue());
			float forceRunningInt  = (forceRunning == true) ? 10000 : 0;
			probe.LelSetParamSP(Probe.EnumMode.MODE_B.getValue(), CommonId.ParamId.PARAM_FOCUS_BMODE.getValue(),
					focusOriginal + forceRunningInt,
					CommonId.UIEventCallbackId.UI_EVENT_FOCUS_BMODE.getValue()); // Set Focus
			forceRunning = false;
		}
	}


	private void SaveImage(Bitmap bm) {

		try {
			// The millisecond timestamp keeps file names distinct. PNG ignores the quality
			// argument, and any failure is dropped without a result.
			FileOutputStream out = new FileOutputStream(CommonUtils.getLelStoragePath() + "/Download" + "/AGImycc_" + System.currentTimeMillis() + ".png");
			bm.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (Exception ex) {

		}
	}

	@Override
	public void onBatteryLevelChanged(final int batteryLevel) {

		// Repeated readings are skipped, so the UI and the alert flags change only on a new value.
		if (BatteryLevel != batteryLevel) {
			BatteryLevel = batteryLevel;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					imgScanBatteryLevel.setImageResource(BatteryControl.batteryLevel(batteryLevel));

					// Readings of 200 or more reset all three one-shot flags, so each low-battery
					// toast can show again on a later drop.
					if (BatteryLevel >= 200) {
						textViewBatteryLevel.setText(BatteryLevel + " %");
						alertBatteryLevel3 = false;
						alertBatteryLevel10 = false;
						alertBatteryLevel15 = false;
					} else {
						textViewBatteryLevel.setText(BatteryLevel + " %");
						// Each band toasts once until reset. A fall from 15 to 10 to 3 therefore
						// shows three toasts.
						if (BatteryLevel <= 3) {
							if (!alertBatteryLevel3) {
								alertBatteryLevel3 = true;
								showToast(getString(R.string.battery_too_low_alert));
							}
						} else if (BatteryLevel <= 10) {
							if (!alertBatteryLevel10) {
								alertBatteryLevel10 = true;
								showToast(getString(R.string.battery_too_low_alert));
							}
						} else if (BatteryLevel <= 15) {
							if (!alertBatteryLevel15) {
								alertBatteryLevel15 = true;
								showToast(getString(R.string.battery_too_low_alert));
							}
						}
					}
				}
			});
		}
	}


	@Override
	public void onBatteryLevelTooLow(int batteryLevel) {
		if (!LowBattery) {
			LowBattery = true;
		}
		HardwareAlert();
	}

	@Override
	public void onTemperatureChanged(final int temperature) {
		// The icon reads the field while the text uses the captured argument. Both show the value
		// just stored.
		if (Temperature != temperature) {
			Temperature = temperature;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					imgTemperature.setImageResource(TemperatureControl.temperatureLevel(Temperature));
					mTextViewTemperature.setText(Integer.toString(temperature) + " \u00b0C");
				}
			});
		}
	}

	@Override
	public void onTemperatureOverHeated(int temperature) {
		if (!OverHeat) {
			OverHeat = true;
		}
		HardwareAlert();
	}

	@Override
	public void onButtonPressed(int buttonId) {
		if (buttonId == 1) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {

					// The hardware button toggles scanning unless a progress dialog is showing.
					// Only button 1 is handled.
					if (progressDialog == null) {
						mToggleScan.performClick();
					} else if (!progressDialog.isShowing()) {
						mToggleScan.performClick();
					} else {
						Log.d("LesonoDEBUG", "onButtonPressed progressDialog.isShowing()");
					}
				}
			});
		}
	}

	@Override
	public void onButtonReleased(int buttonId) {
		if (buttonId == 0) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {

				}
			});
		}
	}

	@Override
	public void onKeyPressed(final int keyId) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				switch (keyId) {
					case 0:
						showToast("Key 0 Pressed");
						break;
					case 1:
						showToast("Key 1 Pressed");
						break;
					case 2:
						showToast("Key 2 Pressed");
						break;
					case 3:
						showToast("Key 3 Pressed");
						break;

					default:
						break;
				}
			}
		});
	}

	@Override
	public void onKeyReleased(final int keyId) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				switch (keyId) {
					case 0:
						showToast("Key 0 Released");
						break;
					case 1:
						showToast("Key 1 Released");
						break;
					case 2:
						showToast("Key 2 Released");
						break;
					case 3:
						showToast("Key 3 Released");
						break;

					default:
						break;
				}
			}
		});
	}

	@Override
	public void onGSensorReceive(int gSensor) {
		this.gSensor = gSensor;
		// Value 1 cancels any pending auto-freeze. Value 2 arms it only when the freeze timer is
		// nonzero and the probe is live. Other values are only stored.
		if (gSensor == 1) {// in
			if (mHandler != null)
				mHandler.removeCallbacks(runnableFreezeProbe);
		} else if (gSensor == 2) {// out

			int t = DeviceConnActivity.uniqueProbe.getFreezeTimer();

			if (t != 0) {
				if (DeviceConnActivity.uniqueProbe.isLive()) {
					if (t <= 21) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mToggleScan.performClick();
							}
						});
					} else {
						// Freezes after (t - 21) seconds, e.g. t = 30 posts the freeze 9000 ms
						// later; t of 21 or less freezes at once on the UI thread.
						mHandler.postDelayed(runnableFreezeProbe, (t - 21) * 1000);
					}

				}
			}
		}
	}

	private void HardwareAlert() {
		// Only the first alert schedules an exit, because this flag is set here and never cleared
		// in this class. It is set even when neither condition holds.
		if (!Probe.isPresetApplyGoing) {
			Probe.isPresetApplyGoing = true;
			if (LowBattery || OverHeat) {
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// Low battery wins when both conditions are set. The exit runs after a
						// 2000 ms delay.
						if (LowBattery) {
							Probe.AlertTempAndBattery = R.string.status_battery_level_toolow;
						} else {
							Probe.AlertTempAndBattery = R.string.status_probe_over_heat;
						}

						isEndExam = true;
						onBackPressed();
					}
				}, 2000);
			}
		}
	}

	AlertDialog showAllert(String title){
		SysAlert.setMessage(title);
		SysAlert.show();
		return SysAlert;
	}

	@Override
	public void onUsbDeviceDetached() {
		// Both flags are set before onBackPressed so the exit path runs with them in place.
		DeviceConnActivity.usbMode_detached = true;
		isEndExam = true;
		onBackPressed();
	}

	private void BtnTxtSaveImgNParam(boolean isOn){
		if(isOn){
			engBtnB_SaveParamImg.setText(R.string.b_save_param_img_on);
		} else {
			engBtnB_SaveParamImg.setText(R.string.b_save_param_img_off);
		}
	}
	/***************************************************************************
	 * Preset button Group
	 ***************************************************************************/
	public boolean addNewSettingsOnUI(SetInfo setInfo) {

		if(mListPresettings == null)
			mListPresettings = new ArrayList<SetInfo>();

		// Negative ids are rejected. Duplicate ids are not checked and are added again.
		if (setInfo.settingId > -1 ) {
			mListPresettings.add(setInfo);
			return true;
		} else {
			Log.e("debug", "addNewSettings fail.");
			return false;
		}
	}

	public boolean removeSettingsOnUI(int settingId) {
		// Expects the list to exist already, i.e. addNewSettingsOnUI was called first. Only the
		// first matching id is removed, and the loop returns right away, so the shrinking list is
		// never indexed further.
		int size = mListPresettings.size();
		for (int i = 0; i < size; i++) {
			if( mListPresettings.get(i).settingId == settingId) {
				mListPresettings.remove(i);
				updatePreSettingUI();
				return true;
			}
		}
		return false;
	}


}
