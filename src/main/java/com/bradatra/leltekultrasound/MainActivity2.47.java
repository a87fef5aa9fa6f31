package com.bradatra.leltekultrasound;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import com.bradatra.leltekultrasound.animation.GestureParamCallback;
import com.bradatra.leltekultrasound.customview.BodyMarkDiaplayView;
import com.bradatra.leltekultrasound.customview.BodyMarkWrapperView;
import com.bradatra.leltekultrasound.customview.MultiSeekBar;
import com.bradatra.leltekultrasound.customview.PopupwindowMeasure;
import com.bradatra.viewer.model.Probe;
import java.util.List;

public class MainActivity2 extends BaseActivity
        implements PopupwindowMeasure.ICallback,
        Probe.ScanListener, Probe.InfoListener, Probe.UsbListener,
        MImageView.IPeakCallback, MImageView.CommonCallback,
        UsImageView.CommonCallback,
        BodyMarkWrapperView.DegressCallback, UsImageView.ZoomCallback,
        MultiSeekBar.TGCCallback, GestureParamCallback {
    private boolean iPeakChange = false;//勿更改
    private FrameLayout capturedArea;
    private boolean dualStatus;

    // SeekBar:Video loop, PW RUler
    private SeekBar seekBarLoops;
    private LinearLayout seekBarLoopsGroup;
    private ImageView imgPWModeRuler1;
    private ImageView imgPWModeRuler2;
    private ImageView imgMModeRuler1;
    private ImageView imgMModeRuler2;

    // image view
    private UsImageView mImageView;
    private MImageView imgPWMode;
    private MImageView imgMMode;
    private LinearLayout imgPWModeLyr;//for PW Ruler
    private LinearLayout imgMModeLyr;//for m Ruler

    // bodymark
    private AlertDialog dialogBodyMark;
    private BodyMarkWrapperView mBodyMarkWrapperView;
    private BodyMarkDiaplayView mBodymarkDiaplayView;
    private String bodyMarkIcon;
    private float bodyMarkStart_x, bodyMarkStart_y;
    private float bodyMarkEnd_x, bodyMarkEnd_y;
    private float bodyMarkCir_x, bodyMarkCir_y, bodyMarkR;
    private boolean clearBodyMark = true;

    // buttons: annotation, measure, measureAI
    private ImageView imgAnnotatePortrait;
    private ImageView imgMeasurePortrait;
    private ImageView imgAIMeasurePortrait;
    private TextView txvAnnotate;
    private TextView txvMeasure;
    private TextView txvAIMeasure;

    private LinearLayout mFrmVideoMaking;//影片進度條相關元件

    private boolean fullscreenOn = false;
    public boolean isRecording;
    private boolean isMultiFrameRecording;

    // SharedPreferences
    private SharedPreferences prefs;

    private boolean b_eng_open;//是否進入B模式工程頁面
    private boolean c_eng_open;

    private boolean keepBodyMarkStatus;

    // for fixing orientation: open popup windows -> rotate -> close -> rotate -> open stays on
    private boolean annotatePopupWindowExpanded;
    private boolean measurePopupWindowExpanded;
    private boolean measureAIPopupWindowExpanded;

    //remember last orientation
    private int previousOrientation;

    private View mPanel_VideoLoading;  //影片編輯 video make panel

    private PopupWindow presetPanelWindow;

    //當螢幕旋轉時，校正SeekBar、CapturedArea與彈出視窗的位置
    private void resetCapturedAreaSize() {
        ViewTreeObserver observer = capturedArea.getViewTreeObserver();
        if (observer.isAlive()) {
            observer.addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            //set "Video Loops" position
                            int seekBarLoopsWidth;
                            boolean isPortrait;
                            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                // The loop bar takes 2/3 of the area's width in landscape and 3/5
                                // in portrait, e.g. an area 1200 px wide gives 800 px or 720 px.
                                seekBarLoopsWidth = capturedArea.getWidth() * 2 / 3;
                                isPortrait = false;
                            } else {
                                seekBarLoopsWidth = capturedArea.getWidth() * 3 / 5;
                                isPortrait = true;
                            }
                            ViewGroup.LayoutParams curParams = seekBarLoopsGroup.getLayoutParams();
                            curParams.width = seekBarLoopsWidth;
                            seekBarLoopsGroup.setLayoutParams(curParams);
                            imgPWMode.setPWAutoMeasureMarginBottom(isPortrait);

                            //set CapturedArea's wand/H
                            if (!mImageView.scanOn) {
                                mImageView.setCanvasWandHForSizeChange(capturedArea.getWidth());
                                imgMMode.setMCanvasWandHForSizeChange(isPortrait);
                                imgPWMode.setPWCanvasWandHForSizeChange(isPortrait);
                            }

                            if (!fullscreenOn) {
                                // Only one popup is reopened, checked in the order annotate,
                                // measure, AI measure. The click goes to the button of the new
                                // orientation: the text button in landscape, the image button in
                                // portrait.
                                if (annotatePopupWindowExpanded) {
                                    (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ?
                                            txvAnnotate : imgAnnotatePortrait).performClick();
                                } else if (measurePopupWindowExpanded) {
                                    (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ?
                                            txvMeasure : imgMeasurePortrait).performClick();
                                } else if (measureAIPopupWindowExpanded) {
                                    (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ?
                                            txvAIMeasure : imgAIMeasurePortrait).performClick();
                                }
                            }
                            // Removed after its first run, so each resetCapturedAreaSize call acts
                            // on one layout pass only; otherwise every later layout would run this
                            // again and click the popup buttons once more.
                            capturedArea.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                            if (mFrmVideoMaking != null) {
                                updateVideoTagLocation(seekBarLoops);
                            }

                            DisplayMetrics dm = new DisplayMetrics();
                            getWindowManager().getDefaultDisplay().getMetrics(dm);
                            int dmHeight = dm.heightPixels;
                            int dmWidth = dm.widthPixels;

                            if (presetPanelWindow != null && presetPanelWindow.isShowing()) {
                                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                    // Integer division places the panel: a 2000x1200 landscape
                                    // display gives x=500, y=240, 1000 wide and 720 high. A
                                    // 1080x2160 portrait display gives updateY=308, so x=135,
                                    // y=616, and dmWidth / 4 * 3 = 810 wide, 924 high.
                                    int updateX = dmWidth / 4;
                                    int updateY = dmHeight / 5;
                                    presetPanelWindow.update(updateX, updateY, dmWidth / 2, updateY * 3, true);
                                } else {
                                    int updateX = dmWidth / 8;
                                    int updateY = dmHeight / 7;
                                    presetPanelWindow.update(updateX, updateY * 2, dmWidth / 4 * 3, updateY * 3, true);
                                }

                            }
                        }
                    }
            );
        }
    }

    /**
     * Runs only while scanning is off, and the PW layer wins over the M layer. Bitmaps are built
     * inside a layout listener so the ruler views already have their final width and height.
     */
    private void resetMorPWRuler() {
        if (!mImageView.scanOn) {
            if (imgPWModeLyr.getVisibility() == View.VISIBLE) {
                ViewTreeObserver observer = imgPWModeRuler1.getViewTreeObserver();
                if (observer.isAlive()) {
                    observer.addOnGlobalLayoutListener(
                            new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {
                                    Bitmap imgPW_lb = mImageView.getPwRulerImg_L(imgPWModeRuler1.getWidth(), imgPWModeRuler1.getHeight());
                                    Bitmap imgPW_rb = mImageView.getPwRulerImg_R(imgPWModeRuler2.getWidth(), imgPWModeRuler2.getHeight());
                                    // Rulers and baseline change only when the right bitmap exists
                                    // and iPeakChange is false.
                                    if (imgPW_rb != null && !iPeakChange) {
                                        imgPWModeRuler1.setImageBitmap(imgPW_lb);
                                        imgPWModeRuler2.setImageBitmap(imgPW_rb);

                                        // The cast to float keeps baseline / 100 from truncating
                                        // to 0. With a height of 400 and a baseline of 25 this
                                        // gives 300, and 100 when reversed.
                                        float rulerDiff = (imgPWMode.getHeight()) * (1 - (float) DeviceConnActivity.uniqueProbe.getBaselinePWmode() / 100);
                                        if (DeviceConnActivity.uniqueProbe.getPWReverse())//勿更改
                                            rulerDiff = (imgPWMode.getHeight()) * ((float) DeviceConnActivity.uniqueProbe.getBaselinePWmode() / 100);
                                        imgPWMode.setPWBsaeline((int) rulerDiff);
                                    }
                                    imgMModeRuler1.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                }
                            }
                    );

                }
            } else if (imgMModeLyr.getVisibility() == View.VISIBLE) {
                ViewTreeObserver observer = imgMModeRuler1.getViewTreeObserver();
                if (observer.isAlive()) {
                    observer.addOnGlobalLayoutListener(
                            new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {
                                    Bitmap imgM_lb = mImageView.getMRulerImg_L(imgMModeRuler1.getWidth(), imgMModeRuler1.getHeight());
                                    Bitmap imgM_rb = mImageView.getMRulerImg_R(imgMModeRuler2.getWidth(), imgMModeRuler2.getHeight());

                                    // Only the left bitmap is checked before both are applied.
                                    if (imgM_lb != null) {
                                        imgMModeRuler1.setImageBitmap(imgM_lb);
                                        imgMModeRuler2.setImageBitmap(imgM_rb);
                                    }
                                    imgMModeRuler1.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                }
                            }
                    );
                }
            }
        }
    }

    // lock the screen to its current orientation and remember it
    private void fixedScreenOrientation() {
        // Locks the current orientation and remembers it. Any other orientation value leaves both
        // the request and previousOrientation as they were.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            previousOrientation = Configuration.ORIENTATION_PORTRAIT;
            return;
        }
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            previousOrientation = Configuration.ORIENTATION_LANDSCAPE;
        }
    }

    /**
     * With the portrait setting on (it defaults to true), no B or C engineering page open and
     * dualStatus off, rotation follows restorePrevious. In every other case the screen is forced
     * to landscape.
     */
    private void restoreScreenOrientation(boolean restorePrevious) {
        if (prefs.getBoolean("SETTINGS_PORTRAIT_MODE_DEFAULT_ON", true) && !b_eng_open && !c_eng_open && !dualStatus) {
            if (restorePrevious) {
                // Reapplies the remembered lock; with none remembered the orientation is left
                // free.
                if (previousOrientation == Configuration.ORIENTATION_PORTRAIT) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else if (previousOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                }
                return;
            }
            // While the video panel exists or any recording runs, the lock is kept.
            if (mPanel_VideoLoading == null && !isRecording && !isMultiFrameRecording) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                // Marks that no lock is remembered, so a later restore falls through to
                // UNSPECIFIED.
                previousOrientation = Configuration.ORIENTATION_UNDEFINED;
            }
            return;
        }
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        previousOrientation = Configuration.ORIENTATION_LANDSCAPE;
    }

    private int dpToPx(int dp) {
        // Truncates toward zero, e.g. 10 dp at density 2.75 gives 27 px.
        return (int) (dp * getResources().getDisplayMetrics().density);
    }

    @Override
    public void onUsbDeviceAttached() {
    }

    @Override
    public void onUsbDeviceGranted(int value) {
    }

    /**
     * In USB mode, or when the SSID has fewer than three dash-separated parts, pType is printed as
     * upper-case hex, e.g. 171 gives "AB". Otherwise the second SSID part is used, e.g. A-b1-C
     * gives "B1". Quotes are stripped before splitting.
     */
    private String getRealProbeTypeHex(int pType) {
        if (DeviceConnActivity.usbMode)
            return Integer.toHexString(pType).toUpperCase();
        else if (Probe.retrySSID.replaceAll("\"", "").split("-").length < 3)
            return Integer.toHexString(pType).toUpperCase();
        else return Probe.retrySSID.replaceAll("\"", "").split("-")[1].toUpperCase();
    }

    private void updatePanelUI() {
    }

    @Override
    public void onImageBufferOverflow() {
    }

    @Override
    public void onNewMmodeReady(byte[] data) {
    }

    @Override
    public void onScanlineMmodeSet(Integer scanlineMmodeIndex) {
    }

    @Override
    public void onTgcTableBmodeSet(Integer ForVerdor_Watch_Table) {
    }

    @Override
    public void onColorNoiseSet(Float ColorNoise) {
    }

    @Override
    public void onColorSensitivitySet(Float ColorSensitivity) {
    }

    private boolean useNOTGeneralWiFiSSID() {//true代表使用特殊probe type（非一般probe type）
        if (DeviceConnActivity.usbMode)
            return true;
        // The double negation reduces to "fewer than three dash-separated parts".
        return !(!(Probe.retrySSID.replace("\"", "").split("-").length < 3)); //true代表使用特殊probe type
    }

    @Override
    public void onScanStopped() {
    }

    /**
     * itemsData and itemsDataPath are read by the same index and must have matching lengths. The
     * item count comes from itemsData alone.
     */
    class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder> {
        private List<Bitmap> itemsData;
        private List<String> itemsDataPath;

        public MyAdapter(List<Bitmap> itemsData, List<String> itemsDataPath) {
            this.itemsData = itemsData;
            this.itemsDataPath = itemsDataPath;
        }

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // 将 项 布局 转 换 成 View 对象 .
            View itemView = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.item_body_mark, parent, false);
            // 将创建 的 View 实例 传 入 RecyclerView.ViewHolder 实例 .
            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
            final Bitmap icon = itemsData.get(position);
            final String iconPath = itemsDataPath.get(position);
            holder.imageview.setImageBitmap(icon);
            // 要设置的监听器对象
            holder.imageview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The wrapper view must be initialized and given its callback before its
                    // bitmap and points are set.
                    bodyMarkIcon = iconPath;

                    initBodyMarkWrapperView();
                    mBodyMarkWrapperView.initCallback(MainActivity2.this);
                    mBodymarkDiaplayView = findViewById(R.id.layout_display_bodymarkview);

                    // Marks a body mark as chosen and to be kept.
                    clearBodyMark = false;
                    keepBodyMarkStatus = true;

                    displayBodyMarkFrame();

                    mBodyMarkWrapperView.setImageBitmap(icon);
                    mBodymarkDiaplayView.setImageBitmap(icon);
                    // The dialog closes only after both views have received the icon.
                    dialogBodyMark.cancel();

                    // initPoint must come first, because the start, end and circle values copied
                    // below are read from the wrapper view's state once it has run.
                    mBodyMarkWrapperView.mBodyMarkView.
                            initPoint(mBodyMarkWrapperView.convertDpToPx(MainActivity2.this, BodyMarkWrapperView.dp));
                    mBodymarkDiaplayView.mBodyMarkView.
                            initPoint(mBodymarkDiaplayView.convertDpToPx(MainActivity2.this, mBodymarkDiaplayView.dp));

                    PointF start = mBodyMarkWrapperView.mBodyMarkView.getStartPoint();
                    PointF end = mBodyMarkWrapperView.mBodyMarkView.getEndPoint();

                    // These copies hold the initial geometry; later moves in the view do not
                    // update them here.
                    bodyMarkStart_x = start.x;
                    bodyMarkStart_y = start.y;
                    bodyMarkEnd_x = end.x;
                    bodyMarkEnd_y = end.y;

                    PointF cir = mBodyMarkWrapperView.mBodyMarkView.getCircleCenter();
                    bodyMarkR = mBodyMarkWrapperView.mBodyMarkView.getCircleRadius();

                    bodyMarkCir_x = cir.x;
                    bodyMarkCir_y = cir.y;

                }
            });
        }

        @Override
        public int getItemCount() {
            return itemsData.size();
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            ImageView imageview;

            public MyViewHolder(View itemView) {
                super(itemView);
                imageview = itemView.findViewById(R.id.item_dialog_bodymark_iv);
            }
        }

    }
}
