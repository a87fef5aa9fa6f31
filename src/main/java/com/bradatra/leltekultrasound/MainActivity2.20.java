package com.bradatra.leltekultrasound;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.bradatra.leltekultrasound.animation.GestureParamCallback;
import com.bradatra.leltekultrasound.constants.AppConstant;
import com.bradatra.leltekultrasound.customview.BodyMarkWrapperView;
import com.bradatra.leltekultrasound.customview.MultiSeekBar;
import com.bradatra.leltekultrasound.customview.PopupwindowMeasure;
import com.bradatra.leltekultrasound.pw_auto_measure.PwMeasureStatistics;
import com.bradatra.utils.CommonId;
import com.bradatra.utils.Log;
import com.bradatra.viewer.model.Probe;
import java.io.IOException;
import java.util.Locale;

public class MainActivity2 extends BaseActivity implements PopupwindowMeasure.ICallback, Probe.ScanListener,
        Probe.InfoListener, Probe.UsbListener, MImageView.IPeakCallback, MImageView.CommonCallback ,
        UsImageView.CommonCallback, BodyMarkWrapperView.DegressCallback,
        UsImageView.ZoomCallback, MultiSeekBar.TGCCallback, GestureParamCallback {
    private Bitmap PwBitmapBuffer = null;
    private int PwBufferIndexNow = 0;
    private int PwBufferIndexMax = 0;
    private Bitmap PwBitmapBuffer_half = null;
    private int iPeakLineY = 0;
    private boolean iPeakChange = false;
    private Button mBMode;
    private Button mCMode;
    private Button mPWMode;
    private Button mPDMode;
    private TextView txvVFM, txvVFC, txvVFCMax, txvVFD;

    private Canvas canvasPW;
    private PwMeasureStatistics pwMeasureData;

    @Override
    public void onIPeakLineYChanged(int y) {
        // The new line position and the change flag are set before the PW image is redrawn.
        iPeakLineY = y;
        iPeakChange = true;
        this.ShowPWImage();
    }

    @Override
    public void diameterChanged() {
        imgPWMode.setDiameter(mImageView.getDiameter());
    }

    @Override
    public void PWAutoMeasureDiameterChanged() {
        // Diameter changes are ignored unless auto measure is on.
        if (!autoMeasure) return;
        UISetPWVolumeMeasureData();
    }

    private void UISetPWVolumeMeasureData() {
        float[] volumeData= DeviceConnActivity.uniqueProbe.LelGetPWMeasureVolumeValues(mImageView.getAutoMeasureDiameter());
        pwMeasureData.setVolumeDataArray(volumeData);
        imgPWMode.setPWAutoMeasureData(pwMeasureData);
        // The volume data is stored and pushed to the PW view even while the info panel is hidden.
        // Only the text update is skipped.
        if (lytPWInfo.getVisibility() != View.VISIBLE) return;

        // Locale.ENGLISH keeps the decimal separator a dot whatever the device locale is.
        txvVFM.setText(String.format(Locale.ENGLISH, "VFM: %.2f", pwMeasureData.getF_VFM()));
        txvVFC.setText(String.format(Locale.ENGLISH, "VFC: %.2f", pwMeasureData.getF_VFC()));
        txvVFCMax.setText(String.format(Locale.ENGLISH, "VFM Max: %.2f", pwMeasureData.getF_VFCMax()));
        txvVFD.setText(String.format(Locale.ENGLISH, "Diam: %.2f mm", pwMeasureData.getF_VFD()));
    }

    private boolean lastEnlargeState;

    @Override
    public void UIStatusChanged(int mode, float[] param) {
        // This is cleared on every status callback, whichever mode it carries.
        lastEnlargeState = false;
        // A move only previews the scroll. PwBufferIndexNow is committed on touch-up, so param[0]
        // is an offset from the position held when the drag began.
        if(mode == Probe.UIStatusCallBack.Pw_NewBufferIndex_touchMove.getValue() ) {
            // The half-width buffer is released on the first move and set to null, so later moves
            // take the else branch. Apart from that release, both branches do the same thing.
            if (PwBitmapBuffer_half != null) {
                PwBitmapBuffer_half.recycle();
                PwBitmapBuffer_half = null;
                // The offset is clamped to the range from minus half the buffer width up to
                // PwBufferIndexMax. For example, with width 800, PwBufferIndexNow 100 and param[0]
                // -600, the raw value -500 becomes -400. If PwBufferIndexMax is below minus half
                // the width, the lower bound wins.
                int tmp = Math.max(Math.min(PwBufferIndexNow + (int) param[0], PwBufferIndexMax), -(PwBitmapBuffer.getWidth() / 2));

                // For a negative offset, the envelope is rendered from index 0 and then shifted
                // right by |tmp| onto a new bitmap, leaving a blank strip on the left. For
                // example, width 800 and tmp -300 copy the leftmost 500 columns to start at x =
                // 300.
                if(tmp < 0 )
                {
                    DeviceConnActivity.uniqueProbe.LelGetPWEnvImage(PwBitmapBuffer, 0, autoEnvelope);

                    int w = PwBitmapBuffer.getWidth() - Math.abs(tmp);
                    Log.d(getString(R.string.log_tag) + " UIStatusChanged null","PwBitmapBuffer.getWidth():" + PwBitmapBuffer.getWidth() + ",w:" + w);
                    // A new full-size ARGB_8888 bitmap is allocated on every move event that has a
                    // negative offset.
                    exportBitmap = Bitmap.createBitmap(PwBitmapBuffer.getWidth(), PwBitmapBuffer.getHeight(), Bitmap.Config.ARGB_8888);
                    srcBitmap = Bitmap.createBitmap(PwBitmapBuffer, 0, 0, w, PwBitmapBuffer.getHeight());

                    mSrcRect = new Rect(0, 0, PwBitmapBuffer.getWidth(), PwBitmapBuffer.getHeight());
                    mDestRect = new Rect(Math.abs(tmp), 0, PwBitmapBuffer.getWidth() + Math.abs(tmp), PwBitmapBuffer.getHeight());

                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    paint.setAntiAlias(true);
                    paint.setFilterBitmap(true);
                    paint.setDither(true);
                    c = new Canvas(exportBitmap);
                    c.drawBitmap(srcBitmap, mSrcRect, mDestRect, paint);
                    Log.d(getString(R.string.log_tag) + " UIStatusChanged null","srcBitmap.getWidth():" + srcBitmap.getWidth() + ",exportBitmap.getWidth():" + exportBitmap.getWidth() + ",imgPWMode:" + imgPWMode.getWidth());
                    SetPWImage( exportBitmap);
                    canvasPW = new Canvas(exportBitmap);
                    drawTimeInfo(tmp, canvasPW, exportBitmap);

                }else {
                    // For a zero or positive offset, the probe renders straight into
                    // PwBitmapBuffer at that index, and the time info is drawn onto the same
                    // bitmap.
                    DeviceConnActivity.uniqueProbe.LelGetPWEnvImage(PwBitmapBuffer, tmp, autoEnvelope);
                    SetPWImage( PwBitmapBuffer);
                    canvasPW = new Canvas(PwBitmapBuffer);
                    drawTimeInfo( tmp, canvasPW, PwBitmapBuffer);
                }
            } else {
                int tmp = Math.max(Math.min(PwBufferIndexNow + (int) param[0], PwBufferIndexMax), -(PwBitmapBuffer.getWidth() / 2));
                if(tmp < 0 )
                {
                    DeviceConnActivity.uniqueProbe.LelGetPWEnvImage(PwBitmapBuffer, 0, autoEnvelope);
                    int w = PwBitmapBuffer.getWidth() - Math.abs(tmp);
                    Log.d(getString(R.string.log_tag) + " UIStatusChanged null","PwBitmapBuffer.getWidth():" + PwBitmapBuffer.getWidth() + ",w:" + w);
                    exportBitmap = Bitmap.createBitmap(PwBitmapBuffer.getWidth(), PwBitmapBuffer.getHeight(), Bitmap.Config.ARGB_8888);
                    srcBitmap = Bitmap.createBitmap(PwBitmapBuffer, 0, 0, w, PwBitmapBuffer.getHeight());

                    mSrcRect = new Rect(0, 0, PwBitmapBuffer.getWidth(), PwBitmapBuffer.getHeight());
                    mDestRect = new Rect(Math.abs(tmp), 0, PwBitmapBuffer.getWidth() + Math.abs(tmp), PwBitmapBuffer.getHeight());

                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    paint.setAntiAlias(true);
                    paint.setFilterBitmap(true);
                    paint.setDither(true);
                    c = new Canvas(exportBitmap);
                    c.drawBitmap(srcBitmap, mSrcRect, mDestRect, paint);
                    Log.d(getString(R.string.log_tag) + " UIStatusChanged null","srcBitmap.getWidth():" + srcBitmap.getWidth() + ",exportBitmap.getWidth():" + exportBitmap.getWidth() + ",imgPWMode:" + imgPWMode.getWidth() + ", tmp:" + tmp);
                    SetPWImage( exportBitmap);
                    canvasPW = new Canvas(exportBitmap);
                    drawTimeInfo(tmp, canvasPW, exportBitmap);
                }else {
                    DeviceConnActivity.uniqueProbe.LelGetPWEnvImage(PwBitmapBuffer, tmp, autoEnvelope);
                    SetPWImage( PwBitmapBuffer);
                    canvasPW = new Canvas(PwBitmapBuffer);
                    drawTimeInfo( tmp, canvasPW, PwBitmapBuffer);
                }
            }
        }else if(mode == Probe.UIStatusCallBack.Pw_NewBufferIndex_touchUp.getValue() ){
            // This uses the same clamp as the move preview, so the committed index matches the
            // last frame drawn during the drag.
            PwBufferIndexNow = Math.max(Math.min(PwBufferIndexNow + (int) param[0], PwBufferIndexMax), -(PwBitmapBuffer.getWidth() / 2));
        }
    }
//     Menu ---------------------------------------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
//         Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
//         Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void init_UsImageView() {
        // Probe properties load only while the image view does not yet exist. An IOException is
        // printed and initialisation carries on.
        if (mImageView == null) {
            try {
                Probe.loadProbeProperties_V();
                Probe.setProbe();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        runOnUiThread(new Runnable(){
            @Override
            public void run() {
                // This is checked again inside the runnable because it runs later on the UI
                // thread. The view setup below happens only once.
                if (mImageView == null) {
                    initLelUI();
                    //-------UsView 初始化-------------------
                    usBladderImage1 = findViewById(R.id.image_view_bladder1);
                    usBladderImage1.init(MainActivity2.this , DeviceConnActivity.uniqueProbe,"", Probe.presentOrPastValueHelper);

                    mImageView = findViewById(R.id.image_view);
                    mImageView.init(MainActivity2.this , DeviceConnActivity.uniqueProbe, "", Probe.presentOrPastValueHelper);
                    mImageView.setOrientationUIStatus(getResources().getConfiguration().orientation);
                    mImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                    if (mPanel_seekbar.getVisibility() == View.VISIBLE) mPanel_seekbar.setVisibility(View.GONE);
                }
                    });
                    mImageView.setDepthSide_Touch(false);
                    usBladderImage1.setDepthSide_Touch(false);
                    mImageView.setMeasureLineStyle(prefs.getInt("SETTINGS_DISTANCE_LINE", AppConstant.SysDistanceLine.Do_Not_show.getValue()));
                    usBladderImage1.setMeasureLineStyle(prefs.getInt("SETTINGS_DISTANCE_LINE", AppConstant.SysDistanceLine.Do_Not_show.getValue()));

                    usBladderImage1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        if (mPanel_seekbar.getVisibility() == View.VISIBLE)
                            mPanel_seekbar.setVisibility(View.GONE);
                        }
                    });

                    imgMMode.init(MainActivity2.this, DeviceConnActivity.uniqueProbe);
                    //-------Doppler/MMode View 初始化-------------------
                    imgPWMode.init(MainActivity2.this, DeviceConnActivity.uniqueProbe);

                    imgPWMode.initCallback2(MainActivity2.this);

                    imgMMode.initCallback2(MainActivity2.this);

                    imgPWMode.initGestureParamCallback(MainActivity2.this);
                    imgMMode.initGestureParamCallback(MainActivity2.this);

                    if (Probe.loopModeOn) Probe.AlertReasonOfStop = 0; // Reset the stop alert reason in loop mode.

                    Log.d(getString(R.string.log_tag), "onScanStarted: init mImageView & first B mode performClick (only once)");
                    // This first B-mode click runs before the image view's callbacks are
                    // registered below.
                    mBMode.performClick();
                    mImageView.initCallback(MainActivity2.this);
                    mImageView.initCommonCallback(MainActivity2.this);
                    mImageView.initGestureParamCallback(MainActivity2.this);
                    usBladderImage1.initCallback(MainActivity2.this);
                    usBladderImage1.initCommonCallback(MainActivity2.this);
                    mIQGainSeekBar.initCallBack(MainActivity2.this);

                    // Mode buttons are hidden for features the probe does not enable. Because this
                    // sits inside the one-time block, buttons are never shown again afterwards.
                    if (!Probe.featureEnable[CommonId.FeatureId.Feature_MODE_PW.getValue()]) mPWMode.setVisibility(View.GONE);
                    if (!Probe.featureEnable[CommonId.FeatureId.Feature_MODE_C.getValue()]) mCMode.setVisibility(View.GONE);
                    if (!Probe.featureEnable[CommonId.FeatureId.Feature_MODE_PD.getValue()]) mPDMode.setVisibility(View.GONE);
                }
                // The panel and depth bar are refreshed on every call, not only the first.
                updatePanelUI();
                updateDepthseekbar();

                // The flag is consumed here so the next call starts with it cleared.
                if (Probe.intentBrowseActivity) {
                    Probe.intentBrowseActivity = false;
                }
            }
        });
    }

    private View mPanel_seekbar;
    private MImageView imgMMode;
    private UsImageView mImageView;
    private UsImageView usBladderImage1;
    private MImageView imgPWMode;
    private LinearLayout lytPWInfo;
    private MultiSeekBar mIQGainSeekBar;
    private SharedPreferences prefs;
    private Bitmap exportBitmap;
    private Canvas c;
    private Rect mSrcRect;
    private Bitmap srcBitmap;
    private Rect mDestRect;
    private boolean autoEnvelope;
    private boolean autoMeasure;

}
