package com.bradatra.leltekultrasound;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.dynamicanimation.animation.SpringAnimation;
import com.bradatra.leltekultrasound.ScreenRecorder.ImageSequenceToMp4Encoder;
import com.bradatra.leltekultrasound.ScreenRecorder.ScreenRecordUtils;
import com.bradatra.leltekultrasound.animation.GestureParamCallback;
import com.bradatra.leltekultrasound.customview.BodyMarkWrapperView;
import com.bradatra.leltekultrasound.customview.MultiSeekBar;
import com.bradatra.leltekultrasound.customview.PopupwindowMeasure;
import com.bradatra.utils.CommonId;
import com.bradatra.utils.Log;
import com.bradatra.viewer.model.Probe;
import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Main imaging screen. It receives probe, image and gesture callbacks, and it handles screen
 * recording, TGC panels and bladder volume display.
 */
public class MainActivity2 extends BaseActivity implements PopupwindowMeasure.ICallback, Probe.ScanListener, Probe.InfoListener, Probe.UsbListener, MImageView.IPeakCallback, MImageView.CommonCallback, UsImageView.CommonCallback, BodyMarkWrapperView.DegressCallback, UsImageView.ZoomCallback, MultiSeekBar.TGCCallback, GestureParamCallback {

    /**
     * Both axes spring from "from" to "to" with the same settings. Damping 0.2 lets the scale
     * overshoot and bounce before it settles.
     */
    private void imgVideoSpringAnimate(ImageView view, float from, float to) {
        SpringAnimation animX = new SpringAnimation(view, SpringAnimation.SCALE_X, to);
        SpringAnimation animY = new SpringAnimation(view, SpringAnimation.SCALE_Y, to);
        animX.getSpring().setStiffness(50.0F);
        animX.getSpring().setDampingRatio(0.2F);
        animX.setStartValue(from);
        animY.getSpring().setStiffness(50.0F);
        animY.getSpring().setDampingRatio(0.2F);
        animY.setStartValue(from);
        animX.start();
        animY.start();
    }

    protected Probe.EnumMode mode;
    // 螢幕錄製utils
    private ScreenRecordUtils recordUtils;
    public boolean isRecording;
    private boolean isMultiFrameRecording;
    private boolean cancelScreenRecord;
    private int resultCodeQ;
    private Intent mIntentQ;
    private ScreenRecordUtils.RequestMediaProjectionCallback mediaProjectionCallback;
    private Runnable runnableFreezeRecorder;

    private UsImageView mImageView;
    private ImageView imgFull;
    private ImageView imgScreenRecord;
    private ImageView imgScreenRecordPortrait;

    private LinearLayout capturedArea1;
    private LinearLayout lytMenu;// 功能按鈕區

    private SharedPreferences prefs;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode != RESULT_OK) {
            Log.e("onActivityResult", "media projection onActivityResult fail: " + requestCode);
            // A refused or cancelled 1025 request undoes a recording already started: stop and
            // save, release the projection, clear the flags and restore the icons, fullscreen,
            // progress dialog and orientation.
            if (requestCode == 1025) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (recordUtils != null) {
                            if (mHandler != null)
                                mHandler.removeCallbacks(runnableFreezeRecorder);
                            recordUtils.stopRecordAndSave();
                            recordUtils.releaseMediaProjection();

                            mImageView.stopBoundaryMarker();
                            usBladderImage1.stopBoundaryMarker();

                            isRecording = false;
                            isMultiFrameRecording = false;
                            cancelScreenRecord = true;

                            // isRecording was just cleared, so these always pick the idle icons.
                            // The portrait tag mirrors the shown resource so the state can be read
                            // from the view.
                            imgScreenRecord.setImageResource(isRecording ? R.drawable.record_stop : R.drawable.record_normal);
                            imgScreenRecordPortrait.setImageResource(isRecording ? R.drawable.icon_stop_making_video_icon_btn : R.drawable.icon_make_video_btn);
                            imgScreenRecordPortrait.setTag(!isRecording ? R.drawable.icon_make_video_btn : R.drawable.icon_stop_making_video_icon_btn);
                            if (fullscreenOn)
                                imgFull.performClick();
                            dismissProgressDlg();
                            restoreScreenOrientation(false);
                        }
                    }
                });
            }
        } else {
            // Only the 1025 request is handled. From Android 10 the projection result is passed to
            // a foreground service, which must hold the media projection; older versions hand it
            // straight to the stored callback.
            if (requestCode == 1025) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    resultCodeQ = resultCode;
                    mIntentQ = data;
                    Intent intent = new Intent(this, CaptureScreenService.class);
                    intent.putExtra("code", resultCode);
                    intent.putExtra("data", data);
                    startForegroundService(intent);
                } else {
                    if (mediaProjectionCallback != null) {
                        mediaProjectionCallback.result(resultCode, data);
                    }
                }
            }
        }
    }

    private String videoSaveFile;
    private void mediaCodecVideo() {
        List<String> fileList = new ArrayList<String>();
        // Reads frames 0.jpg to (count-1).jpg from tmpVideo, matching the names the cine savers
        // write. frameRate must parse as an integer or parseInt throws.
        for (int i = 0; i < count; i++) {
            fileList.add(tmpVideo + i + ".jpg");
        }
        ImageSequenceToMp4Encoder.encode(fileList, videoSaveFile, 1920,
                1080, Integer.parseInt(frameRate), 40000000, new ImageSequenceToMp4Encoder.ProgressCallback() {
                    @Override
                    public void onProgress(int frame, final int total) {
                        // Encoder callbacks reach views only through the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Integer percent. For example, frame 45 of 90 gives 50.
                                int show_progress = frame * 100 / total;
                                txv_load.setText(getString(R.string.video_progress) + show_progress + "%");
                            }
                        });
                    }

                    @Override
                    public void onCompleted() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showPanel_VideoLoading(false);
                                // The temp frames are removed only after a successful encode.
                                deleteDirectory(tmpVideo);
                                showToast(getString(R.string.video_saved));
                                restoreScreenOrientation(false);
                            }
                        });
                    }

                    @Override
                    public void onError(Exception error) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showToast("Error Msg：" + error.getMessage());
                            }
                        });
                    }
                });
    }

    private String tmpVideo; // Tmp
    /**
     * Next frame number. It rises only after a frame is written, so files 0 to count-1 stay
     * gapless even when a save fails.
     */
    private int count;
    private String frameRate;

    private void saveCineImage(final FrameLayout v) {
        // Skips only when both sides are zero or less; a view with one zero side still reaches the
        // capture.
        if (v == null || (v.getWidth() <= 0 && v.getHeight() <= 0)) {
            return;
        }
        final Bitmap bmp = getMagicDrawingCache(v);
        FileOutputStream out = null;
        String dirName = "lu"; // 資料夾名稱
        try {
            File viewerFolder = new File(getFilesDir(), dirName);
            // The result of mkdir is ignored, so an existing folder is reused.
            viewerFolder.mkdir();
            tmpVideo = viewerFolder.getPath() + "/";
            File tmpFile = new File(viewerFolder, count + ".jpg");
            out = new FileOutputStream(tmpFile);
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
            count++;
        } catch (Exception e) {
            Log.e("exp", "" + e);
        } finally {
            // The drawing cache is released whether or not the write succeeded.
            v.destroyDrawingCache();
        }
    }

    private void saveCineImageWithInfo(final LinearLayout v) {
        if (v == null || (v.getWidth() <= 0 && v.getHeight() <= 0)) {
            return;
        }
        final Bitmap bmp = getMagicDrawingCache(v);
        FileOutputStream out = null;

        int compensate;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            compensate = lytMenu.getWidth();
        } else {
            compensate = 0;
        }
        // In landscape the menu strip on the left is cut off. For example, a 1920-wide capture
        // with a 200-wide menu keeps x 200 to 1920, a width of 1720. The cached bitmap must be at
        // least as large as capturedArea1, or createBitmap throws outside the try.
        Bitmap b = Bitmap.createBitmap(bmp, compensate, 0, capturedArea1.getWidth() - compensate, capturedArea1.getHeight());

        String dirName = "lu"; // 資料夾名稱
        try {
            File viewerFolder = new File(getFilesDir(), dirName);
            viewerFolder.mkdir();
            tmpVideo = viewerFolder.getPath() + "/";
            File tmpFile = new File(viewerFolder, count + ".jpg");
            out = new FileOutputStream(tmpFile);
            b.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
            count++;
        } catch (Exception e) {
            Log.e("exp", "" + e);
        } finally {
            v.destroyDrawingCache();
        }
    }

    public String percnet(double a, double b) {
        double c = a / b;
        DecimalFormat de = (DecimalFormat) NumberFormat.getPercentInstance();
        DecimalFormatSymbols dfs = new DecimalFormatSymbols(Locale.ENGLISH);
        de.setDecimalFormatSymbols(dfs);
        // English symbols keep the dot separator in any locale. "00%" pads to two integer digits,
        // and up to two fraction digits follow. For example, 0.05 gives "05%" and 0.1234 gives
        // "12.34%".
        de.applyPattern("00%");
        de.setMaximumFractionDigits(2);
        String result = de.format(c);
        return result;
    }
    private FrameLayout mContainerRightTGC;
    private LinearLayout tgcControl;
    private LinearLayout tgcControlPortrait;
    private ImageView btnTGCPortrait;
    private TextView btnTGC;


    private LinearLayout lytInfo;
    private LinearLayout lytRightImg;
    private Button mBtnBP;

    private RelativeLayout ryttTitle;
    private LinearLayout ltyCapturedAreaToolsPortrait;
    private SeekBar mDepthseekbar;
    private boolean fullscreenOn = false;
    // For thread
    private Handler mHandler = new Handler();

    /**
     * Toggles between the info panel and the TGC panel, keyed on whether lytInfo is visible.
     */
    private void slideMultiTGC() {
        int containerWidth = mContainerRightTGC.getWidth();
        int tgcControlWidth = tgcControl.getWidth();
        int tgcControlPortraitWidth = tgcControlPortrait.getWidth();
        int ryttTitleWidth = ryttTitle.getWidth();
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        boolean hasHomeKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME);

        if (lytInfo.getVisibility() == View.VISIBLE) {
            btnTGCPortrait.setImageResource(R.drawable.icon_tgc_btn_press);
            btnTGC.setVisibility(View.INVISIBLE);
            lytInfo.setVisibility(View.INVISIBLE);
            lytRightImg.setVisibility(View.INVISIBLE);
            mBtnBP.setVisibility(View.INVISIBLE);

            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                ltyCapturedAreaToolsPortrait.setVisibility(View.INVISIBLE);
            }

            mDepthseekbar.setVisibility(View.INVISIBLE);

            mContainerRightTGC.setVisibility(View.VISIBLE);
            tgcControl.setVisibility(View.VISIBLE);
            tgcControlPortrait.setVisibility(View.VISIBLE);
            mContainerRightTGC.setAlpha((float)1);
            tgcControl.setAlpha((float)1);
            tgcControlPortrait.setAlpha((float)1);
        } else {
            btnTGCPortrait.setImageResource(R.drawable.icon_tgc_btn);
            lytInfo.setVisibility(View.VISIBLE);
            lytRightImg.setVisibility(View.VISIBLE);

            // The BP button, portrait tools and depth bar come back only when bladderStatus is 0.
            if (bladderStatus == 0) {
                mBtnBP.setVisibility(View.VISIBLE);
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    ltyCapturedAreaToolsPortrait.setVisibility(View.VISIBLE);
                }

                depthSeekBarVisible();
            }


            lytInfo.setAlpha((float)1);
            lytInfo.animate().alpha((float)1).setDuration(300).start();
            lytRightImg.setAlpha((float)1);
            lytRightImg.animate().alpha((float)1).setDuration(300).start();
            mBtnBP.setAlpha((float)1);
            mBtnBP.animate().alpha((float)1).setDuration(300).start();

            // The text TGC button exists only in landscape; portrait uses the image button.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                btnTGC.setVisibility(View.VISIBLE);

            mContainerRightTGC.setVisibility(View.INVISIBLE);
            tgcControl.setVisibility(View.INVISIBLE);
            tgcControlPortrait.setVisibility(View.INVISIBLE);

        }
    }

    /**
     * With show false, both TGC buttons are hidden: the landscape one keeps its space and the
     * portrait one does not. With show true, they appear only in B mode while scanning. Either
     * way, an open TGC panel is then closed.
     */
    public void hidemultiTGC(boolean show) {

        if (show == false) {
            btnTGC.setVisibility(View.INVISIBLE);

            btnTGCPortrait.setVisibility(View.GONE);
        } else {
            if (mode == Probe.EnumMode.MODE_B && mImageView.scanOn == true) {
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                    btnTGC.setVisibility(View.VISIBLE);

                btnTGCPortrait.setVisibility(View.VISIBLE);

            } else {
                btnTGC.setVisibility(View.GONE);

                btnTGCPortrait.setVisibility(View.GONE);
            }
        }

        if (mContainerRightTGC.getVisibility() == View.VISIBLE) {
            mContainerRightTGC.setVisibility(View.INVISIBLE);
            btnTGCPortrait.setImageResource(R.drawable.icon_tgc_btn);
            // Info views fade from 0 to 1 over 300 ms as the panel closes.
            lytInfo.setAlpha((float)0);
            lytInfo.setVisibility(View.VISIBLE);
            lytInfo.animate().alpha((float)1).setDuration(300).start();
            lytRightImg.setAlpha((float)0);
            lytRightImg.setVisibility(View.VISIBLE);
            lytRightImg.animate().alpha((float)1).setDuration(300).start();
            // The BP button is zeroed even when it stays hidden. Its fade-in runs only when
            // bladderStatus is 0.
            mBtnBP.setAlpha((float)0);
            if (bladderStatus == 0) {
                mBtnBP.setVisibility(View.VISIBLE);
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    ltyCapturedAreaToolsPortrait.setVisibility(View.VISIBLE);
                }

                depthSeekBarVisible();
                mBtnBP.animate().alpha((float)1).setDuration(300).start();
            }
        }

        if (tgcControl.getVisibility() == View.VISIBLE) {
            tgcControl.setVisibility(View.INVISIBLE);
            tgcControlPortrait.setVisibility(View.INVISIBLE);
        }
    }

    /*>>>>>>>>
     *
     *
     * [Imaging Callback Methods]
     *
     *
     * <<<<<<<<*/

    @Override
    public void onZoomDone() {
        // After a zoom the TGC buttons are re-evaluated and any open TGC panel is closed.
        hidemultiTGC(true);
    }

    @Override
    public void updateTGCValue(HashMap<Integer, Float> map, String type) {

        // Map keys must run from 0 to size-1. A missing key makes get return null and the unboxing
        // throw.
        float[] tgcs = new float[map.size()];
        for (int i = 0; i < map.size(); i++) {
            tgcs[i] = map.get(i).floatValue();
        }

        // Only the "IQGain" type is sent to the native layer, always as a B-mode parameter.
        if (type.equals("IQGain")) {
            LelJNI.LelSetParamArray(Probe.EnumMode.MODE_B.getValue(),
                    CommonId.ParamId.PARAM_IQ_GAIN_ADJUST.getValue(),
                    tgcs);
        }
    }

    private TextView txv_load;
    private UsImageView usBladderImage1;
    private boolean canShowBladder;
    private int bladderStatus;
    private double bladderR, bladderL, bladderConstant;
    private TextView txvBladderVol;
    @Override
    public void onGetBladderVolR(double mDistance) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // The distance is stored even while the volume is hidden, so the next shown volume
                // uses the latest R.
                bladderR = mDistance;

                if (canShowBladder) {
                    bladderConstant = prefs.getFloat("SETTINGS_VOLUME_COEFFICIENT_VALUE", (float) 0.52);
                    // Volume is R × L × coefficient, with 0.52 as the default coefficient. For
                    // example, 5.0 × 4.0 × 0.52 gives "10.40". The English locale keeps the dot
                    // separator.
                    txvBladderVol.setText(getString(R.string.bladder_vol) + " " + String.format(Locale.ENGLISH, "%.2f", bladderR * bladderL * bladderConstant) + "cm³");
                    usBladderImage1.setBladderVol(String.format(Locale.ENGLISH, "%.2f", bladderR * bladderL * bladderConstant));
                    usBladderImage1.reDraw();
                } else {
                    txvBladderVol.setText(getString(R.string.bladder_vol) + " " + String.format(Locale.ENGLISH, "%.2f", 0.0) + "cm³");
                    usBladderImage1.setBladderVol(String.format(Locale.ENGLISH, "%.2f", 0.0));
                    usBladderImage1.reDraw();
                }
            }
        });
    }

    @Override
    public void onGetBladderVolL(double mDistance) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                bladderL = mDistance;

                if (canShowBladder) {
                    bladderConstant = prefs.getFloat("SETTINGS_VOLUME_COEFFICIENT_VALUE", (float) 0.52);
                    txvBladderVol.setText(getString(R.string.bladder_vol) + " " + String.format(Locale.ENGLISH, "%.2f", bladderR * bladderL * bladderConstant) + "cm³");
                    usBladderImage1.setBladderVol(String.format(Locale.ENGLISH, "%.2f", bladderR * bladderL * bladderConstant));
                } else {
                    txvBladderVol.setText(getString(R.string.bladder_vol) + " " + String.format(Locale.ENGLISH, "%.2f", 0.0) + "cm³");
                    usBladderImage1.setBladderVol(String.format(Locale.ENGLISH, "%.2f", 0.0));
                }
            }
        });
    }

    @Override
    public void onCanShowBladderVol(boolean canShow) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Turning display on draws nothing by itself. The value appears with the next
                // distance callback.
                canShowBladder = canShow;
                if (!canShowBladder) {
                    txvBladderVol.setText(getString(R.string.bladder_vol) + " " + String.format(Locale.ENGLISH, "%.2f", 0.0) + "cm³");
                    usBladderImage1.setBladderVol(String.format(Locale.ENGLISH, "%.2f", 0.0));
                    usBladderImage1.reDraw();
                    // Only in BB mode is the bladder image typed as split screen; otherwise the
                    // type is cleared.
                    String mTemp = isBBmode() ? "SCREEN_SPLIT" : "";
                    usBladderImage1.setUsImgType(mTemp);
                    mImageView.toggleBladderVolume(false);
                    usBladderImage1.toggleBladderVolume(false);
                }
            }
        });
    }

}
