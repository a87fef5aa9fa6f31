package com.bradatra.leltekultrasound;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import com.bradatra.leltekultrasound.animation.GestureParamCallback;
import com.bradatra.leltekultrasound.customview.BodyMarkWrapperView;
import com.bradatra.leltekultrasound.customview.MultiSeekBar;
import com.bradatra.leltekultrasound.customview.PopupwindowMeasure;
import com.bradatra.viewer.WifiControl;
import com.bradatra.viewer.model.Probe;
import java.util.Locale;

/**
 * Main screen activity: draws B-mode, M-mode, PW-mode and motion sensor images,
 * the status readouts for temperature, battery and Wi-Fi, and the time axis
 * drawn over PW images.
 */
public class MainActivity2 extends BaseActivity
        implements PopupwindowMeasure.ICallback, Probe.ScanListener
        , Probe.InfoListener, Probe.UsbListener
        , MImageView.IPeakCallback
        , MImageView.CommonCallback
        , UsImageView.CommonCallback
        , BodyMarkWrapperView.DegressCallback
        , UsImageView.ZoomCallback
        , MultiSeekBar.TGCCallback
        , GestureParamCallback {

    private UsImageView mImageView;

    private MImageView imgMMode;
    private ImageView imgMModeRuler1;
    private ImageView imgMModeRuler2;
    private MImageView imgPWMode;
    private ImageView imgPWModeRuler1;
    private ImageView imgPWModeRuler2;

    private ImageView imgScanBatteryLevel;
    private TextView textViewBatteryLevel;
    private ImageView imgScanWifiSignal;
    private TextView mTextViewScanWifiSignal;

    private ImageView imgTemperature;
    private TextView mTextViewTemperature;

    /**
     * When true, incoming B-mode and bladder images are not pushed to the view.
     */
    private boolean stopSetBitmap;
    private int miUpdateNewSizeBmp = 0;
    private TextView m_txvGlobal_time;
    private TextView m_txvAcc_x;
    private TextView m_txvAcc_y;
    private TextView m_txvAcc_z;
    private TextView m_txvGyro_wx;
    private TextView m_txvGyro_wy;
    private TextView m_txvGyro_wz;
    /**
     * Selects the motion sensor plot and readouts over the plain M-mode ruler update.
     */
    private boolean bMotionData_Show = false;
    private Canvas CanvasMotionData;
    private Paint PaintMotionData;
    private boolean iPeakChange = false;
    private boolean iPeakLineFirstDraw = false;

    private int mCounter;
    private int mCounter_pre;
    private int Acc_x_plot_y;
    private int Acc_x_plot_y_pre;
    private int Acc_y_plot_y;
    private int Acc_y_plot_y_pre;
    private int Acc_z_plot_y;
    private int Acc_z_plot_y_pre;
    private int Gyro_wx_plot_y;
    private int Gyro_wx_plot_y_pre;
    private int Gyro_wy_plot_y;
    private int Gyro_wy_plot_y_pre;
    private int Gyro_wz_plot_y;
    private int Gyro_wz_plot_y_pre;
    private MotionSensorData cMotionSensorData;
    private Bitmap MotionDataBitmapBuffer;

    public void setBnCnMmodeImage(final Bitmap fbmp , final Bitmap fbmp_M
            ,final Bitmap fbmp_Bladder) {

        // Counts every call, including frames shown as blank.
        this.frameCount++;
        if(CurrBitmapNull==null){
            CurrBitmapNull = Bitmap.createBitmap(fbmp.getWidth(),fbmp.getHeight(), Bitmap.Config.ARGB_8888);
        } else{
            // The blank bitmap is rebuilt whenever the incoming frame size changes, so it always
            // matches the B-mode image it stands in for.
            if (CurrBitmapNull.getWidth() != fbmp.getWidth() || CurrBitmapNull.getHeight() != fbmp.getHeight()) {
                CurrBitmapNull = null;
                CurrBitmapNull = Bitmap.createBitmap(fbmp.getWidth(), fbmp.getHeight(), Bitmap.Config.ARGB_8888);
            }
        }
        // A new thread is started per frame only to post to the UI thread. All view updates below
        // run on the UI thread.
        new Thread() {
            public void run() {
                MainActivity2.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        imgScanWifiSignal.setImageResource(WifiControl.wifiSignal0to5ImageId( WifiControl.getConnectedRssi() ));
                        mTextViewScanWifiSignal.setText(WifiControl.getConnectedRssi()+"");
                        if(MainActivity2.this.mImageView!=null && MainActivity2.this.imgMMode!=null) {
                            if(fbmp!=null && MainActivity2.this.firstSetProbe==true) {
                                // Real frames appear only once more than 8 frames have arrived.
                                // Calls 1 to 9 show the blank bitmap, and call 10 is the first
                                // real image.
                                if(miUpdateNewSizeBmp> 8) {
                                    if (stopSetBitmap == false) {
                                        mImageView.setImageBitmap(fbmp);
                                        setBladderCapture(fbmp_Bladder);
                                    }
                                }else{
                                    // Show a blank frame for the first frames after a size change
                                    mImageView.setImageBitmap(CurrBitmapNull);
                                    if(miUpdateNewSizeBmp<=8)
                                        miUpdateNewSizeBmp++;

                                    // The counter reaches exactly 8 on the eighth blank frame. The
                                    // progress dialog is hidden there only in B mode, one frame
                                    // before real images start.
                                    if((miUpdateNewSizeBmp==8
                                            && mode == Probe.EnumMode.MODE_B)){
                                        setProgressDlgVisibility(false);
                                    }

                                }
                            }
                            if(fbmp_M!= null ) {
                                Bitmap MRulerimage_L = mImageView.getMRulerImg_L(imgMModeRuler1.getWidth(), imgMModeRuler1.getHeight());
                                Bitmap MRulerimage_R = mImageView.getMRulerImg_R(imgMModeRuler2.getWidth(), imgMModeRuler2.getHeight());
                                imgMMode.setImageBitmap(fbmp_M);
                                imgMModeRuler1.setImageBitmap(MRulerimage_L);
                                imgMModeRuler2.setImageBitmap(MRulerimage_R);
                            }

                            if(fbmp_M!= null && bMotionData_Show==false) {
                                Bitmap MRulerimage_L = mImageView.getMRulerImg_L(imgMModeRuler1.getWidth(), imgMModeRuler1.getHeight());
                                Bitmap MRulerimage_R = mImageView.getMRulerImg_R(imgMModeRuler2.getWidth(), imgMModeRuler2.getHeight());
                                imgMMode.setImageBitmap(fbmp_M);
                                imgMModeRuler1.setImageBitmap(MRulerimage_L);
                                imgMModeRuler2.setImageBitmap(MRulerimage_R);
                            }else if(fbmp_M!= null && bMotionData_Show==true){
                                // Plot the motion sensor curves into the motion data buffer
                                CanvasMotionData = new Canvas(MotionDataBitmapBuffer);
                                PaintMotionData = new Paint();
                                PaintMotionData.setColor(Color.WHITE);
                                PaintMotionData.setStyle(Paint.Style.STROKE);
                                PaintMotionData.setStrokeWidth(2);
                                // Row 1024 is the zero axis. Columns 0 and 1023 border the 1024 px
                                // plot width.
                                CanvasMotionData.drawLine(0,1024,1024,1024,PaintMotionData);
                                CanvasMotionData.drawLine(0,0,0,2048,PaintMotionData);
                                CanvasMotionData.drawLine(1023,0,1023,2048,PaintMotionData);
                                for(int index=0;index<(DeviceConnActivity.uniqueProbe.getScanlinesBmode()/16);index++) {
                                    // The previous positions are saved before the new ones are
                                    // computed, so each segment joins the last sample to the
                                    // current one across frames.
                                    mCounter_pre = mCounter;
                                    Acc_x_plot_y_pre = Acc_x_plot_y;
                                    Acc_y_plot_y_pre = Acc_y_plot_y;
                                    Acc_z_plot_y_pre = Acc_z_plot_y;
                                    Gyro_wx_plot_y_pre = Gyro_wx_plot_y;
                                    Gyro_wy_plot_y_pre = Gyro_wy_plot_y;
                                    Gyro_wz_plot_y_pre = Gyro_wz_plot_y;
                                    // With 256 B-mode scanlines there are 16 samples per frame,
                                    // advanced 1 px each; any other count advances 2 px per
                                    // sample.
                                    if(DeviceConnActivity.uniqueProbe.getScanlinesBmode()/16 == 16)
                                        mCounter += 1.0f;
                                    else
                                        mCounter += 2.0f;
                                    // Once past column 1024 the plot wraps. The buffer is cleared
                                    // to black and drawing restarts at column 0, so the first
                                    // segment after a wrap is vertical at x = 0, from the last
                                    // sample's row to the new one.
                                    if(mCounter>1024) {
                                        MotionDataBitmapBuffer.eraseColor(Color.BLACK);
                                        mCounter = 0;
                                        mCounter_pre = 0;
                                    }
                                    PaintMotionData.setColor(getResources().getColor(R.color.theme_red));
                                    // Maps a sample to a row with y = 1024 - v/32000*1024, so 0
                                    // lands on the axis at row 1024, 16000 on row 512, -16000 on
                                    // row 1536. The range ±32000 spans rows 0 to 2048.
                                    Acc_x_plot_y = 1024-(int)((cMotionSensorData.Acc_x[index] / 32000.0f) * 1024.0f);
                                    CanvasMotionData.drawLine(mCounter_pre,Acc_x_plot_y_pre,mCounter,Acc_x_plot_y,PaintMotionData);
                                    PaintMotionData.setColor(getResources().getColor(R.color.theme_blue));
                                    Acc_y_plot_y = 1024-(int)((cMotionSensorData.Acc_y[index] / 32000.0f) * 1024.0f);
                                    CanvasMotionData.drawLine(mCounter_pre,Acc_y_plot_y_pre,mCounter,Acc_y_plot_y,PaintMotionData);
                                    PaintMotionData.setColor(getResources().getColor(R.color.button_default));
                                    Acc_z_plot_y = 1024-(int)((cMotionSensorData.Acc_z[index] / 32000.0f) * 1024.0f);
                                    CanvasMotionData.drawLine(mCounter_pre,Acc_z_plot_y_pre,mCounter,Acc_z_plot_y,PaintMotionData);
                                    PaintMotionData.setColor(getResources().getColor(R.color.main_color_red_light));
                                    Gyro_wx_plot_y = 1024-(int)((cMotionSensorData.Gyro_wx[index] / 32000.0f) * 1024.0f);
                                    CanvasMotionData.drawLine(mCounter_pre,Gyro_wx_plot_y_pre,mCounter,Gyro_wx_plot_y,PaintMotionData);
                                    PaintMotionData.setColor(getResources().getColor(R.color.grey_400));
                                    Gyro_wy_plot_y = 1024-(int)((cMotionSensorData.Gyro_wy[index] / 32000.0f) * 1024.0f);
                                    CanvasMotionData.drawLine(mCounter_pre,Gyro_wy_plot_y_pre,mCounter,Gyro_wy_plot_y,PaintMotionData);
                                    PaintMotionData.setColor(getResources().getColor(R.color.yellow));
                                    Gyro_wz_plot_y = 1024-(int)((cMotionSensorData.Gyro_wz[index] / 32000.0f) * 1024.0f);
                                    CanvasMotionData.drawLine(mCounter_pre,Gyro_wz_plot_y_pre,mCounter,Gyro_wz_plot_y,PaintMotionData);
                                    imgMMode.setImageBitmap(fbmp_M);
                                }
                            }
                             if(bMotionData_Show == true) {
                                 m_txvGlobal_time.setVisibility(View.VISIBLE);
                                 // Only the first sample of each motion array is shown as text.
                                 m_txvGlobal_time.setText("G.Time:"+Long.toString(cMotionSensorData.Global_time[0]));
                                 m_txvAcc_x.setVisibility(View.VISIBLE);
                                 m_txvAcc_x.setTextColor(getResources().getColor(R.color.theme_red));
                                 m_txvAcc_x.setText("AccX:"+Float.toString(cMotionSensorData.Acc_x[0]));
                                 m_txvAcc_y.setVisibility(View.VISIBLE);
                                 m_txvAcc_y.setTextColor(getResources().getColor(R.color.theme_blue));
                                 m_txvAcc_y.setText("AccY:"+Float.toString(cMotionSensorData.Acc_y[0]));
                                 m_txvAcc_z.setVisibility(View.VISIBLE);
                                 m_txvAcc_z.setTextColor(getResources().getColor(R.color.button_default));
                                 m_txvAcc_z.setText("AccZ:"+Float.toString(cMotionSensorData.Acc_z[0]));
                                 m_txvGyro_wx.setVisibility(View.VISIBLE);
                                 m_txvGyro_wx.setTextColor(getResources().getColor(R.color.main_color_red_light));
                                 m_txvGyro_wx.setText("GyroWx:"+Float.toString(cMotionSensorData.Gyro_wx[0]));
                                 m_txvGyro_wy.setVisibility(View.VISIBLE);
                                 m_txvGyro_wy.setTextColor(getResources().getColor(R.color.grey_400));
                                 m_txvGyro_wy.setText("GyroWy:"+Float.toString(cMotionSensorData.Gyro_wy[0]));
                                 m_txvGyro_wz.setVisibility(View.VISIBLE);
                                 m_txvGyro_wz.setTextColor(getResources().getColor(R.color.yellow));
                                 m_txvGyro_wz.setText("GyroWz:"+Float.toString(cMotionSensorData.Gyro_wz[0]));
                            }else {
                                 m_txvGlobal_time.setVisibility(View.GONE);
                                 m_txvAcc_x.setVisibility(View.GONE);
                                 m_txvAcc_y.setVisibility(View.GONE);
                                 m_txvAcc_z.setVisibility(View.GONE);
                                 m_txvGyro_wx.setVisibility(View.GONE);
                                 m_txvGyro_wy.setVisibility(View.GONE);
                                 m_txvGyro_wz.setVisibility(View.GONE);
                             }

                        }
                    }
                });
            }
        }.start();
    }

    private boolean firstSetProbe;
    private int frameCount;
    public void SetPWImage(final Bitmap fbmp_PW){
        // Returns until the ruler views have been laid out, since the ruler bitmaps are sized from
        // them.
        if(imgPWModeRuler1.getWidth()<=0 || imgPWModeRuler2.getHeight()<=0) return;
        final Bitmap ImgPWLbitmap = mImageView.getPwRulerImg_L(imgPWModeRuler1.getWidth(), imgPWModeRuler1.getHeight());
        final Bitmap ImgPWRbitmap = mImageView.getPwRulerImg_R(imgPWModeRuler2.getWidth(), imgPWModeRuler2.getHeight());
        // System info index 0 is read as temperature and index 1 as battery. Both are read on the
        // calling thread; only the view updates are posted.
        final int Temperature_tmp = (int) Probe.LelGetSystemInfo(0);
        final int BatteryLevel_tmp = (int) Probe.LelGetSystemInfo(1);
        this.runOnUiThread(new Runnable()
        {
            @Override
            public void run() {

                // The PW scale is started once, on the first PW frame.
                if(!iPeakLineFirstDraw){
                    iPeakLineFirstDraw = true;
                    imgPWMode.startPWScaleValue();
                }

                imgScanWifiSignal.setImageResource(WifiControl.wifiSignal0to5ImageId( WifiControl.getConnectedRssi() ));
                mTextViewScanWifiSignal.setText(WifiControl.getConnectedRssi()+"");

                if (fbmp_PW != null) {
                    imgPWMode.setImageBitmap(fbmp_PW);
                    // The baseline percentage is measured from the bottom of the view. For
                    // example, a height of 400 and a baseline of 25 give row 300. Reversed display
                    // measures it from the top instead, giving row 100.
                    float baseline = imgPWMode.getHeight() * (1.0f - (float)DeviceConnActivity.uniqueProbe.getBaselinePWmode() / 100.0f);
                    if(DeviceConnActivity.uniqueProbe.getPWReverse()==true) {
                        float newBaseline;
                        newBaseline = imgPWMode.getHeight() * ((float) DeviceConnActivity.uniqueProbe.getBaselinePWmode() / 100.0f);
                        baseline = newBaseline;
                    }
                    imgPWMode.setPWBsaeline((int) baseline);
                }
                // Rulers are not replaced while a peak change is flagged.
                if (ImgPWRbitmap != null && iPeakChange==false) {
                    imgPWModeRuler1.setImageBitmap(ImgPWLbitmap);
                    imgPWModeRuler2.setImageBitmap(ImgPWRbitmap);
                }
                // Views refresh only when a value changes. A first reading equal to the default 0
                // leaves them as laid out.
                if (Temperature != Temperature_tmp) {
                    Temperature = Temperature_tmp;
                    imgTemperature.setImageResource(TemperatureControl.temperatureLevel(Temperature));
                    mTextViewTemperature.setText(Integer.toString(Temperature) + " °C");
                }
                if (BatteryLevel != BatteryLevel_tmp) {
                    BatteryLevel = BatteryLevel_tmp;
                    imgScanBatteryLevel.setImageResource(BatteryControl.batteryLevel(BatteryLevel) );
                    textViewBatteryLevel.setText(BatteryLevel+"%");
                }

            }
        });
        // The peak-change flag is cleared on the calling thread once the UI update has been
        // posted.
        iPeakChange = false;
    }

    protected Probe.EnumMode mode;

    private Paint timePaint;

    /**
     * Draws the PW time scale: second marks, half-second marks and tenth-second ticks.
     * @param cn pw bitmap draw view
     */
    void drawTimeInfo(int progress1, Canvas cn, Bitmap obmp) {
        if (timePaint == null) {
            timePaint = new Paint();
            timePaint.setColor(Color.WHITE);
            timePaint.setAntiAlias(true);
            timePaint.setStyle(Paint.Style.FILL_AND_STROKE);
            timePaint.setTextSize(20);
        }
        for (int i = 0;obmp!=null&&i < obmp.getWidth() ; i++) {
            // With a frame rate of 0 or less, nothing is drawn. A null bitmap also draws nothing.
            if(DeviceConnActivity.uniqueProbe.LelGetPWFPS()>0){
                // n is the column's position within its second, counted in PW frames. For example,
                // with 50 fps and progress1 = 120, column 30 gives n = 0 and is the 3 s mark.
                // Java's % keeps negative positions negative, and the d >= 0 checks skip their
                // labels.
                float n = (i+progress1) % DeviceConnActivity.uniqueProbe.LelGetPWFPS();

                if(n == 0){
                    timePaint.setStrokeWidth(4);
                    cn.drawLine(i, 0, i, 20, timePaint);
                    timePaint.setStrokeWidth(1);
                    // Text size is set per mark because second and half-second labels use 30 and
                    // 15. The initial size of 20 is always overridden before drawing.
                    timePaint.setTextSize(30);

                    // Integer division gives whole seconds. The label sits 10 px left of the mark,
                    // except at absolute column 0 where it would be clipped.
                    int d = (i + progress1) / DeviceConnActivity.uniqueProbe.LelGetPWFPS();
                    if(d>=0){
                        cn.drawText(d + "s", i - ((progress1 + i) == 0 ? 0 : 10), 40, timePaint);
                    }
                }
                // Integer halving. At 25 fps the half mark falls on n = 12, labelled 12/25 = 0.48
                // and printed as "0.5".
                if(n==DeviceConnActivity.uniqueProbe.LelGetPWFPS()/2){
                    timePaint.setStrokeWidth(4);
                    cn.drawLine(i,0,i,14,timePaint);
                    timePaint.setStrokeWidth(1);
                    timePaint.setTextSize(15);

                    float d = (float)(i + progress1) / DeviceConnActivity.uniqueProbe.LelGetPWFPS();
                    if(d>=0){
                        // Locale.ENGLISH keeps a decimal point regardless of the device locale.
                        cn.drawText(String.format(Locale.ENGLISH, "%.1f", d) + "s", i - 10, 28, timePaint);
                    }
                }

                // Tenth ticks for k = 1..4 and 6..9; k = 5 is the half mark. Below 10 fps, fps/10
                // is 0, so a tick also lands on the second mark.
                if(n == DeviceConnActivity.uniqueProbe.LelGetPWFPS()/10 || n == DeviceConnActivity.uniqueProbe.LelGetPWFPS()*2/10
                        || n==DeviceConnActivity.uniqueProbe.LelGetPWFPS()*3/10 || n==DeviceConnActivity.uniqueProbe.LelGetPWFPS()*4/10
                        || n==DeviceConnActivity.uniqueProbe.LelGetPWFPS()*6/10 || n==DeviceConnActivity.uniqueProbe.LelGetPWFPS()*7/10
                        || n==DeviceConnActivity.uniqueProbe.LelGetPWFPS()*8/10 ||n==DeviceConnActivity.uniqueProbe.LelGetPWFPS()*9/10) {
                    timePaint.setStrokeWidth(3);
                    cn.drawLine(i, 0, i, 8, timePaint);
                }
            }
        }
    }

    private int Temperature;
    private int BatteryLevel;
    /**
     * Blank frame shown while new frames are held back. It is created with the B-mode frame's size
     * and ARGB_8888 pixels.
     */
    private Bitmap CurrBitmapNull = null;

}
