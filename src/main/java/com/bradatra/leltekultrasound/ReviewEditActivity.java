/*
 * Lets the user re-edit one saved ultrasound image and save the result. onCreate picks the image's
 * files by position from the comma-separated path lists in the PatientModel, and loadLayout wires
 * the controls and posts the first draw. That draw loads the clean base bitmap and JSON info file,
 * then redraws measurements, annotations, the body mark and the parameter labels on UsImageView.
 * The bodyMark* fields hold the body mark, which is mirrored between a large wrapper view and a
 * small display view. getDualParametersJsonArrayList serialises everything for both saves:
 * overwriteImage replaces the cover record in place and saveImage appends a new record. Local
 * broadcasts move a floating EditText for annotation editing.
 */
package com.bradatra.leltekultrasound;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bradatra.leltekultrasound.constants.AppConstant;
import com.bradatra.leltekultrasound.customview.BodyMarkDiaplayView;
import com.bradatra.leltekultrasound.customview.BodyMarkWrapperView;
import com.bradatra.leltekultrasound.customview.MovableEditText;
import com.bradatra.leltekultrasound.customview.PopupwindowMeasure;
import com.bradatra.leltekultrasound.flutter.dialog.SymetecUsMainBottomPopup;
import com.bradatra.leltekultrasound.flutter.dialog.views.SymetecMeasureState;
import com.bradatra.leltekultrasound.flutter.dialog.views.MeasurementView;
import com.bradatra.leltekultrasound.flutter.dialog.views.bodymark.BodyMarkView;
import com.bradatra.leltekultrasound.flutter.dialog.views.bodymark.BodyMarkViewState;
import com.bradatra.leltekultrasound.flutter.helpers.UiHelper;
import com.bradatra.leltekultrasound.helper.JsonData;
import com.bradatra.leltekultrasound.helper.PrefrenceData;
import com.bradatra.leltekultrasound.helper.PresentOrPastValueHelper;
import com.bradatra.leltekultrasound.helper.Utils;
import com.bradatra.leltekultrasound.model.PatientInfo;
import com.bradatra.leltekultrasound.model.PatientModel;
import com.bradatra.leltekultrasound.model.TraceInfo4Debug;
import com.bradatra.utils.Brightness;
import com.bradatra.utils.CommonUtils;
import com.bradatra.utils.Log;
import com.bradatra.viewer.model.Probe;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the callback target for the measure popup, the image view's common and zoom callbacks
 * and the body mark wrapper's degree callback; the callback methods near the end of the class have
 * empty bodies and only satisfy those interfaces.
 */
public class ReviewEditActivity extends BaseActivity implements PopupwindowMeasure.ICallback, UsImageView.CommonCallback, BodyMarkWrapperView.DegressCallback, UsImageView.ZoomCallback {
    /**
     * Intent extra keys: PATIENT carries a serializable PatientModel and ARGUMENT_POS the
     * zero-based index of the edited image within that model's comma-separated lists.
     */
    public static final String PATIENT = "Patient";
    public static final String PATIENT_EXAM_ID = "Patient_Exam_ID";
    public static final String ARGUMENT_POS = "Position";
    /**
     * The wrapper panel, frame and wrapper view are created by initBodyMarkWrapperView and stay
     * null until a body mark is picked, imported or the small body mark icon is tapped.
     */
    private View mBodyMarkWrapperPanel;
    private FrameLayout frmBodyMarkWrapperView;
    private BodyMarkWrapperView mBodyMarkWrapperView;
    /**
     * Small body mark drawn over the image; its points are the wrapper view's points multiplied by
     * the ratio of its dp to BodyMarkWrapperView.dp.
     */
    private BodyMarkDiaplayView mBodymarkDiaplayView;
    private ImageView reEdit_clickBody;

    /**
     * reEdit_capturedArea1 is the layout captured into the saved picture; the TextViews below show
     * acquisition parameters, filled by redrawImportImgElement and written back verbatim at the
     * end of getDualParametersJsonArrayList.
     */
    private LinearLayout reEdit_capturedArea1;
    private RelativeLayout reEdit_relative_info;
    private TextView reEdit_txvXdc;
    private TextView reEdit_txvXGain;
    private TextView reEdit_txvXDRange;
    private TextView reEdit_txvXDepth;
    private TextView reEdit_txvXmi;
    private TextView reEdit_txvXti;
    private TextView reEdit_txvXPreset;
    private TextView reEdit_txvXRx;
    private TextView reEdit_txvXvol;
    private TextView reEdit_txvXGrayMap;
    private TextView reEdit_txvXCompound;
    private TextView reEdit_txvXBeamform;

    private View reEdit_txvAnnotate, reEdit_txvMeasure, reEdit_txvBodyMark, reEdit_txvOverwriteFile, reEdit_txvSaveAsNewFile;
    private TextView reEdit_txvAnchor;
    private ImageView reEdit_imgCenterLine, reEdit_imgFull;
    private RelativeLayout reEdit_rytTitle, activity_reEdit;
    private LinearLayout reEdit_lytMenu;
    private View reEdit_imgBack;
    private Toast mToast = null;
    private UsImageView reEdit_image_view;
    /**
     * One entry per saved image of the patient, split on commas; the entry at mPosition names the
     * base bitmap and JSON info file being edited.
     */
    private ArrayList<String> reviewReEditImageList, reviewReEditInfoList;
    /**
     * Clean base bitmap read from disk. Both save paths store this bitmap as the re-edit image,
     * not the screen capture, while the overlays travel separately in the info JSON so they can be
     * redrawn and edited again.
     */
    private Bitmap baseMap = null;
    private long intentPatientExamID;
    private ArrayList<String> imagePathList, dateList, timeList, pixelSpacingList, rowList, columnList, SSIDList, frameRateList, seriesList;
    private AlertDialog dialogBodyMark;
    /**
     * "N" means no body mark; the start, end, circle and radius values below are kept in the
     * wrapper view's coordinate space, unscaled, because that is what gets written to the info
     * JSON.
     */
    private String bodyMarkIcon = "N";
    private int bodyMarkDegree = 0;
    private float bodyMarkStart_x = 0, bodyMarkStart_y = 0, bodyMarkEnd_x = 0, bodyMarkEnd_y = 0, bodyMarkCir_x = 0, bodyMarkCir_y = 0, bodyMarkR = 0;
    private List<String> bodyMarkPath = new ArrayList<String>();
    /**
     * Set true by clearBodyMark and false whenever a body mark is picked or imported.
     */
    private boolean clearBodyMark = true;
    private boolean isGeneral = true;
    /**
     * Working copies of the patient's comma-separated report strings, split, patched at
     * coverPosition and joined again by overwriteImage.
     */
    private ArrayList<String> measureList, ellipseList, polygonList, bladderLeftList, bladderRightList, bladderVolumeList, MVerticalMeasureList,
            adjPolygonList;
    /**
     * Per-tool index of the last started item; -1 means none, so the next start in onPositionClick
     * uses index 0.
     */
    private int ellipseIndex = -1, measureIndex = -1, markIndex = -1, arrowIndex = -1, polygonIndex = -1, adjPolygonIndex = -1, angleIndex = -1;
    /**
     * Target of an overwrite. It starts as the opened image, and after a save-as-new it moves to
     * the appended record so a later overwrite replaces the new copy, not the original. Example:
     * opening image 2 of 3 and saving as new makes the list length 4, so coverPosition becomes 3.
     * The cover paths are static and so shared by every instance of this activity.
     */
    private int coverPosition;
    private static String coverImagePath, coverReviewReEditImagePath, coverReviewReEditInfoPath;
    private SharedPreferences prefs;

    private MovableEditText reEdit_edtAnnotate;
    private String annotateImgType;
    private final String UP_IMG = "UP_IMG";
    /**
     * mAnnotateIndex is the annotation currently being typed into the floating editor, -1 when
     * none; mAnnotateIndexToDelete is the index from the last SHOW_POPMENU broadcast, used by the
     * delete menu item.
     */
    private int mAnnotateIndex = -1, mAnnotateIndexToDelete;
    private Handler mHandler = new Handler();
    private PopupMenu mPopupMenu;
    /**
     * Copy of the image view's zoom and pan matrix, taken before fitImage for a capture and
     * restored after it.
     */
    private Matrix mMatrix = null;
    private PopupwindowMeasure popupwindowMeasure;
    private int mPosition;
    private PatientModel pm;
    private long patientID;
    private static String reviewReEditImagePath, reviewReEditInfoPath;
    /**
     * Mirrors the full-screen toggle; the capture skips the menu width only when this is false,
     * and the keyboard and popup handlers use it to restore full screen afterwards.
     */
    private boolean fullscreenOn = false;
    private Bitmap screenSplitImportImg = null;
    private PresentOrPastValueHelper presentOrPastValueHelper;
    private ArrayList<JSONObject> screenSplitImportJsonText = new ArrayList<JSONObject>();
    /**
     * Key passed to every presentOrPastValueHelper getter and to the image view's init, so all
     * parameter reads on this screen use the same set of values.
     */
    private String usImgType = "REVIEW_EDIT";
    /**
     * saveImageFileTime holds the second-resolution time of the last save-as-new; saveImage
     * returns early when a second save falls in the same second. The suffix combines the original
     * image's time with this one.
     */
    private String saveImageFileTime = "", saveImageFileTimeSuffix = "";
    /**
     * True when the last committed annotation text was empty; the next SHOW_EDIT broadcast then
     * lowers its incoming index by one.
     */
    private boolean isAnnotateEmpty = false;

    //Cancel Keyboard if touch area other than EditText when Editing
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Acts only on touch-down. If an EditText holds focus and the touch lies outside its
        // on-screen rectangle, sending IME_ACTION_DONE runs the editor's done listener, which
        // commits the annotation. Raw coordinates are used because getGlobalVisibleRect reports
        // screen coordinates.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View view = getCurrentFocus();
            if (view instanceof EditText) {
                Rect outRect = new Rect();
                view.getGlobalVisibleRect(outRect);
                if (!outRect.contains((int) event.getRawX(), (int) event.getRawY())) {
                    ((EditText) view).onEditorAction(EditorInfo.IME_ACTION_DONE);
                }
            }
        }
        // The event is still dispatched normally, so the same tap also reaches the image view.
        return super.dispatchTouchEvent(event);
    }

    /**
     * Reads the patient and position from the intent, picks the edited image's files, builds the
     * parameter helper and applies the horizontal-ruler preference before the layout is built. The
     * preference must be set first because the image view is initialised later in loadLayout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_review_edit);

        Intent intent = getIntent();
        // Defaults to 0, the first image, when no position is passed.
        mPosition = intent.getIntExtra(ARGUMENT_POS, 0);
        Bundle bundle = intent.getExtras();
        pm = (PatientModel) bundle.getSerializable(PATIENT);
        patientID = pm.get_patientId();

        // Splitting picks the position's entry, for example "a.json,b.json" with mPosition 1 gives
        // "b.json". All lists must have more than mPosition entries or get throws.
        reviewReEditImageList = new ArrayList<>(Arrays.asList(pm.get_reviewReEditImagePath().split(",")));
        reviewReEditInfoList = new ArrayList<>(Arrays.asList(pm.get_reviewReEditInfoPath().split(",")));
        reviewReEditImagePath = reviewReEditImageList.get(mPosition);
        reviewReEditInfoPath = reviewReEditInfoList.get(mPosition);

        // Overwrite targets start at the opened image; saveImage moves them to the record it
        // appends.
        coverPosition = mPosition;
        imagePathList = new ArrayList<>(Arrays.asList(pm.get_imagePath().split(",")));
        coverImagePath = imagePathList.get(mPosition);
        coverReviewReEditImagePath = reviewReEditImageList.get(mPosition);
        coverReviewReEditInfoPath = reviewReEditInfoList.get(mPosition);
        Log.d("ReviewEditActivity", "reviewReEditImagePath:" + reviewReEditImagePath);
        Log.d("ReviewEditActivity", "reviewReEditInfoPath:" + reviewReEditInfoPath);
        // The helper is built from the currently connected probe object and later filled with the
        // values stored in the info file.
        presentOrPastValueHelper = new PresentOrPastValueHelper(DeviceConnActivity.uniqueProbe);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Copied into a static Probe field, so it also affects other screens that read
        // Probe.userSettingHorizontalRuler.
        Probe.userSettingHorizontalRuler = prefs.getBoolean("SETTINGS_HORIZONTAL_RULER", false);
        loadLayout();
        Brightness.setLelBrightnessMax(this);
    }

    private void showToast(String text) {
        CommonUtils.showToast(this, text, Toast.LENGTH_SHORT);
    }

    /**
     * Finds every view, adapts the top bar and side panels, and attaches the click handlers. It
     * also registers the annotation broadcast receiver, which onDestroy unregisters.
     */
    private void loadLayout() {
        activity_reEdit = findViewById(R.id.activity_reEdit);
        reEdit_txvXdc = findViewById(R.id.reEdit_txvXdc);
        reEdit_txvXGain = findViewById(R.id.reEdit_txvGain);
        reEdit_txvXDRange = findViewById(R.id.reEdit_txvDRange);
        reEdit_txvXDepth = findViewById(R.id.reEdit_txvDepth);
        reEdit_txvXPreset = findViewById(R.id.reEdit_txvPreset);
        reEdit_txvXRx = findViewById(R.id.reEdit_txvRx);
        reEdit_txvXmi = findViewById(R.id.reEdit_txvmi);
        reEdit_txvXti = findViewById(R.id.reEdit_txvti);
        reEdit_txvXvol = findViewById(R.id.reEdit_txvvol);
        reEdit_txvXGrayMap = findViewById(R.id.reEdit_txvGrayMap);
        reEdit_txvXCompound = findViewById(R.id.reEdit_txvCompound);
        reEdit_txvXBeamform = findViewById(R.id.reEdit_txvBeamform);

        reEdit_imgBack = findViewById(R.id.reEdit_imgBack);
        UiHelper.Companion.adaptTopbar(reEdit_imgBack);
        reEdit_imgBack.setOnClickListener(view -> finish());

        reEdit_image_view = findViewById(R.id.reEdit_image_view);
        // Deferred with post so it runs after the image view is attached and laid out and has its
        // size.
        reEdit_image_view.post(() -> {
            // The stored parameters are parsed into the helper first. setFeature and init both
            // read from the helper, so this parse must come before them.
            presentOrPastValueHelper.redrawReviewEditUsImageParas(readJsonTextFromDir(reviewReEditInfoPath));// Draw Init value to UsImage View
            Probe.mUIFeature.setFeature(presentOrPastValueHelper.getDefpartIdx(usImgType), presentOrPastValueHelper.getPresetPartId(usImgType));

            reEdit_image_view.init(this, DeviceConnActivity.uniqueProbe, usImgType, presentOrPastValueHelper);
            reEdit_image_view.setDepthSide_Touch(false);
            int distanceLineStyle = prefs.getInt("SETTINGS_DISTANCE_LINE", AppConstant.SysDistanceLine.Do_Not_show.getValue());
            reEdit_image_view.setMeasureLineStyle(distanceLineStyle);
            reEdit_image_view.initCallback(this);
            reEdit_image_view.initCommonCallback(this);
            // A missing or undecodable file yields a null bitmap here.
            baseMap = readReviewReEditImageFromDir(reviewReEditImagePath);
            reEdit_image_view.setImageBitmap(baseMap);

            // Re-reads the info file. The helper draws the stored measurements and annotations on
            // the view and returns "Tag;value" strings, which redrawImportImgElement routes to the
            // body mark and the labels.
            redrawImportImgElement(presentOrPastValueHelper.redrawReviewEditJsonMeasureAndAnnotate(readJsonTextFromDir(reviewReEditInfoPath), reEdit_image_view));
            reEdit_image_view.reDraw();
        });

        reEdit_imgCenterLine = findViewById(R.id.reEdit_imgCenterLine);
        reEdit_imgCenterLine.setOnClickListener(view -> reEdit_image_view.toggleCenterLine());

        reEdit_lytMenu = findViewById(R.id.reEdit_lytMenu);
        reEdit_rytTitle = findViewById(R.id.reEdit_rytTitle);
        reEdit_imgFull = findViewById(R.id.reEdit_imgFull);
        // Full-screen toggle, keyed on the menu's visibility: GONE means full screen is on and is
        // switched off. Both branches reset the view's saveScale to 1.
        reEdit_imgFull.setOnClickListener(view -> {
            if (reEdit_lytMenu.getVisibility() == View.GONE) {
                reEdit_image_view.saveScale = 1f;
                reEdit_lytMenu.setVisibility(View.VISIBLE);
                reEdit_rytTitle.setVisibility(View.VISIBLE);
                reEdit_imgFull.setImageResource(R.drawable.ic_svg_fullscreen);
                Utils.setFullScreen(this, false);
                fullscreenOn = false;
            } else {
                reEdit_image_view.saveScale = 1f;
                reEdit_lytMenu.setVisibility(View.GONE);
                reEdit_rytTitle.setVisibility(View.GONE);
                reEdit_imgFull.setImageResource(R.drawable.svg_fullscreen_back);
                Utils.setFullScreen(this, true);
                fullscreenOn = true;
            }
        });

        // Tapping the small body mark icon opens the large wrapper view for dragging and rotating.
        reEdit_clickBody = (ImageView) findViewById(R.id.reEdit_layout_click_body);
        reEdit_clickBody.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showBodyMarkWrapperView(true);
            }
        });

        reEdit_txvBodyMark = findViewById(R.id.reEdit_txvBodyMark);
        // Picks the icon folder from the stored ProbeR. 0 gives "1", 60 gives "0", any other value
        // up to 20 (negatives included) gives "2", and everything else gives "1". For example
        // ProbeR 10 gives folder "2" and 40 gives "1". The sub-folder is DefpartIdx, so the icons
        // load from "BodyMark_Icon/<folder>/<DefpartIdx>".
        reEdit_txvBodyMark.setOnClickListener(view -> {
            String folder = "";
            String sn = "";
            if (presentOrPastValueHelper.getProbeR(usImgType) == 0) {
                folder = "1";
            } else if (presentOrPastValueHelper.getProbeR(usImgType) == 60) {
                folder = "0";
            } else if (presentOrPastValueHelper.getProbeR(usImgType) <= 20) {
                folder = "2";
            } else {
                folder = "1";
            }
            sn = presentOrPastValueHelper.getDefpartIdx(usImgType) + "";
            String spath = "BodyMark_Icon/" + folder + "/" + sn;

            BodyMarkViewState bodyMarkViewState = new BodyMarkViewState();
            // On selection the "BodyMark_Icon/" prefix is removed so bodyMarkIcon is relative to
            // that asset folder, the form importBodyMark prepends again. For example
            // "BodyMark_Icon/2/5/x.png" is stored as "2/5/x.png". An empty path keeps the previous
            // icon.
            BodyMarkView bodyMarkView = new BodyMarkView(this, bodyMarkViewState, i -> {
                String path = i.getPath();
                if (!TextUtils.isEmpty(path)) {
                    bodyMarkIcon = path.replaceAll("BodyMark_Icon/", "");
                }

                // The wrapper view is created on first use and its callback registered so drags
                // reach onPositionChanged and onDegressChanged.
                if (mBodyMarkWrapperView == null) {
                    initBodyMarkWrapperView();
                    mBodyMarkWrapperView.initCallback(ReviewEditActivity.this);
                }

                mBodymarkDiaplayView = (BodyMarkDiaplayView) findViewById(R.id.reEdit_layout_display_bodymarkview);
                clearBodyMark = false;
                if (mBodymarkDiaplayView.getVisibility() == View.GONE) {
                    mBodymarkDiaplayView.setVisibility(View.VISIBLE);
                    reEdit_clickBody.setVisibility(View.VISIBLE);
                }

                mBodyMarkWrapperView.setImageBitmap(i.getBitmap());
                mBodymarkDiaplayView.setImageBitmap(i.getBitmap());
                // initPoint, given dp converted to pixels, resets each view's default geometry for
                // the new icon. The wrapper's resulting points are then copied into the fields,
                // because saves always use the unscaled wrapper coordinates.
                mBodyMarkWrapperView.mBodyMarkView.initPoint(mBodyMarkWrapperView.convertDpToPx(this, BodyMarkWrapperView.dp));
                mBodymarkDiaplayView.mBodyMarkView.initPoint(mBodymarkDiaplayView.convertDpToPx(this, mBodymarkDiaplayView.dp));

                PointF start = mBodyMarkWrapperView.mBodyMarkView.getStartPoint();
                PointF end = mBodyMarkWrapperView.mBodyMarkView.getEndPoint();
                bodyMarkStart_x = (float) start.x;
                bodyMarkStart_y = (float) start.y;
                bodyMarkEnd_x = (float) end.x;
                bodyMarkEnd_y = (float) end.y;

                PointF circle = mBodyMarkWrapperView.mBodyMarkView.getCircleCenter();
                bodyMarkR = mBodyMarkWrapperView.mBodyMarkView.getCircleRadius();
                bodyMarkCir_x = (float) circle.x;
                bodyMarkCir_y = (float) circle.y;
            }, () -> {
                clearBodyMark(true);
                return null;
            });
            // Icons are loaded into the state before the popup is shown.
            bodyMarkViewState.loadData(spath);

            SymetecUsMainBottomPopup.Companion.showDialog(this, bodyMarkView, "", null);
        });

        reEdit_txvMeasure = findViewById(R.id.reEdit_txvMeasure);
        reEdit_txvMeasure.setOnClickListener(this::showSubMenuOfLeftMeasureBtn);

        reEdit_txvAnnotate = findViewById(R.id.reEdit_txvAnnotate);
        // Switches the view to image annotations and adds a new one at its default place.
        reEdit_txvAnnotate.setOnClickListener(view -> {
            reEdit_image_view.setAnnoteType(UP_IMG);
            reEdit_image_view.addAnnotate();
        });

        reEdit_edtAnnotate = findViewById(R.id.reEdit_edtAnnotate);
        // Leaving the movable editor commits its text through the same path as pressing done.
        reEdit_edtAnnotate.initializeCallback(view -> onAnnotateEditExit(annotateImgType));

        reEdit_txvAnchor = findViewById(R.id.reEdit_txvAnchor);
        // Annotation events come from inside the app through LocalBroadcastManager. SHOW_EDIT
        // opens the editor, SHOW_POPMENU opens the delete menu, and both touch actions commit the
        // current edit.
        IntentFilter intentFilter = new IntentFilter("com.bradatra.intent.action.SHOW_EDIT");
        intentFilter.addAction("com.bradatra.intent.action.SHOW_POPMENU");
        intentFilter.addAction("com.bradatra.intent.action.TOUCH");
        intentFilter.addAction("com.bradatra.intent.action.TOUCH_M");
        LocalBroadcastManager.getInstance(this).registerReceiver(mAnnotateReceiver, intentFilter);

        reEdit_capturedArea1 = findViewById(R.id.reEdit_lytOpera);
        reEdit_relative_info = findViewById(R.id.reEdit_relative_info);

        reEdit_txvOverwriteFile = findViewById(R.id.reEdit_txvOverwriteFile);
        // Overwrite flow: copy the zoom matrix, fit the image, and hide the centre-line and
        // full-screen buttons so they are not in the capture. After 50 ms the capture runs, the
        // matrix is restored, and the buttons come back only if they were visible before. The
        // delay gives the view time to redraw in the fitted state before capturing.
        reEdit_txvOverwriteFile.setOnClickListener(view -> {
            mMatrix = new Matrix(reEdit_image_view.getUsImageMatrix());
            reEdit_image_view.fitImage();
            final int imgFullGone = reEdit_imgFull.getVisibility();
            reEdit_imgCenterLine.setVisibility(View.GONE);
            reEdit_imgFull.setVisibility(View.GONE);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    overwriteImage(fullscreenOn);
                    reEdit_image_view.setUsImageMatrix(mMatrix);
                    if (imgFullGone == View.VISIBLE) {
                        reEdit_imgCenterLine.setVisibility(View.VISIBLE);
                        reEdit_imgFull.setVisibility(View.VISIBLE);
                    }
                    // The review screen's alert string is set to the overwrite message. A new
                    // signature value, persisted under GLIDE_APP_SIGNATURE_KEY, is set only on
                    // this path because only it rewrites an existing file name.
                    Probe.AlertSqPicReEdited = R.string.review_edit_save_overwrite;
                    AppConstant.glideAPPSignatureValue = String.valueOf(System.currentTimeMillis());
                    prefs.edit().putString("GLIDE_APP_SIGNATURE_KEY", AppConstant.glideAPPSignatureValue).apply();
                }
            }, 50);
        });

        // Same capture sequence as overwrite, but saveImage appends a new record. The signature is
        // not refreshed because the new file has a new name.
        reEdit_txvSaveAsNewFile = findViewById(R.id.reEdit_txvSaveAsNewFile);
        reEdit_txvSaveAsNewFile.setOnClickListener(view -> {
            mMatrix = new Matrix(reEdit_image_view.getUsImageMatrix());
            reEdit_image_view.fitImage();
            final int imgFullGone = reEdit_imgFull.getVisibility();
            reEdit_imgCenterLine.setVisibility(View.GONE);
            reEdit_imgFull.setVisibility(View.GONE);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    saveImage(fullscreenOn);
                    reEdit_image_view.setUsImageMatrix(mMatrix);
                    if (imgFullGone == View.VISIBLE) {
                        reEdit_imgCenterLine.setVisibility(View.VISIBLE);
                        reEdit_imgFull.setVisibility(View.VISIBLE);
                    }
                    Probe.AlertSqPicReEdited = R.string.review_edit_save_new;
                }
            }, 50);
        });

        View lytFreeze = findViewById(R.id.reEdit_lytFreeze);
        // Adapters run only when the view exists in the inflated layout.
        if (lytFreeze != null) {
            UiHelper.Companion.adaptLeftFreezeMenu(lytFreeze);
        }

        View scrInfo = findViewById(R.id.reEdit_scrInfo);
        if (scrInfo != null) {
            UiHelper.Companion.adaptScrInfo(scrInfo);
        }
    }

    /**
     * Each entry is "Tag;value" split on ";". BodyMark receives the whole array because it carries
     * nine fields, every label tag shows tmp[1], and unknown tags are ignored. For example
     * "GainInfo;G 50" sets the gain label to "G 50".
     */
    private void redrawImportImgElement(ArrayList<String> text) {
        for (int i = 0; i < text.size(); i++) {
            String[] tmp = text.get(i).split(";");
            switch (tmp[0]) {
                case "BodyMark":
                    importBodyMark(tmp);
                    break;
                case "TransducerInfo":
                    reEdit_txvXdc.setText(tmp[1]);
                    break;
                case "GainInfo":
                    reEdit_txvXGain.setText(tmp[1]);
                    break;
                case "DRInfo":
                    reEdit_txvXDRange.setText(tmp[1]);
                    break;
                case "DepthInfo":
                    reEdit_txvXDepth.setText(tmp[1]);
                    break;
                case "PresetInfo":
                    reEdit_txvXPreset.setText(tmp[1]);
                    break;
                case "RxInfo":
                    reEdit_txvXRx.setText(tmp[1]);
                    break;
                case "TiInfo":
                    reEdit_txvXti.setText(tmp[1]);
                    break;
                case "MiInfo":
                    reEdit_txvXmi.setText(tmp[1]);
                    break;
                case "VoltageInfo":
                    reEdit_txvXvol.setText(tmp[1]);
                    break;
                case "GrayMapInfo":
                    reEdit_txvXGrayMap.setText(tmp[1]);
                    break;
                case "CompoundInfo":
                    reEdit_txvXCompound.setText(tmp[1]);
                    break;
                case "BeamformInfo":
                    reEdit_txvXBeamform.setText(tmp[1]);
                    break;
            }
        }
    }

    /**
     * Restores a stored body mark. Anything other than exactly 10 fields is ignored, and an icon
     * of "N" or empty clears the mark. The icon is read from assets under "BodyMark_Icon/" plus
     * the relative path kept in bodyMarkIcon.
     */
    private void importBodyMark(String[] tmp) //body mark data
    {
        //tmp:AnyType;Icon;Degree;N_start_x;N_start_y;N_end_x;N_end_y;N_cir_x;N_cir_y;N_r;
        if (tmp.length != 10) return;
        if (tmp[1].equals("N") || tmp[1].isEmpty()) {
            clearBodyMark(true);
            return;
        }

        bodyMarkIcon = tmp[1];

        AssetManager am = getAssets();
        try {
            InputStream is = am.open("BodyMark_Icon/" + tmp[1]);
            Bitmap bitmap = BitmapFactory.decodeStream(is);
            is.close();

            // Views are created on demand when the import runs before any manual pick, with
            // initial geometry sized from the current view heights.
            if (mBodyMarkWrapperView == null) {
                initBodyMarkWrapperView();
                mBodyMarkWrapperView.initCallback(ReviewEditActivity.this);
                mBodyMarkWrapperView.mBodyMarkView.initPoint(mBodyMarkWrapperView.getHeight());
            }

            if (mBodymarkDiaplayView == null) {
                mBodymarkDiaplayView = (BodyMarkDiaplayView) findViewById(R.id.reEdit_layout_display_bodymarkview);
                mBodymarkDiaplayView.mBodyMarkView.initPoint(mBodymarkDiaplayView.getHeight());
            }

            clearBodyMark = false;
            if (mBodymarkDiaplayView.getVisibility() == View.GONE) {
                mBodymarkDiaplayView.setVisibility(View.VISIBLE);
                reEdit_clickBody.setVisibility(View.VISIBLE);
            }

            mBodyMarkWrapperView.setImageBitmap(bitmap);
            mBodymarkDiaplayView.setImageBitmap(bitmap);

            // Degree, points, circle and radius are parsed from fields 2 to 9; a non-numeric field
            // throws NumberFormatException, which the IOException handler does not catch.
            bodyMarkDegree = Integer.parseInt(tmp[2]);
            mBodymarkDiaplayView.mBodyMarkView.setDegress((int) bodyMarkDegree);

            // Display coordinates are the stored wrapper coordinates times the ratio of the two dp
            // sizes. For example, dp values of 60 and 120 give a scale of 0.5, so a stored start
            // of (80, 40) is drawn at (40, 20) on the small view.
            float scale = 1 * (float) mBodymarkDiaplayView.dp / BodyMarkWrapperView.dp;

            bodyMarkStart_x = Float.parseFloat(tmp[3]);
            bodyMarkStart_y = Float.parseFloat(tmp[4]);
            bodyMarkEnd_x = Float.parseFloat(tmp[5]);
            bodyMarkEnd_y = Float.parseFloat(tmp[6]);
            mBodymarkDiaplayView.mBodyMarkView.setStartPoint(bodyMarkStart_x * scale, bodyMarkStart_y * scale);
            mBodymarkDiaplayView.mBodyMarkView.setEndPoint(bodyMarkEnd_x * scale, bodyMarkEnd_y * scale);

            bodyMarkCir_x = Float.parseFloat(tmp[7]);
            bodyMarkCir_y = Float.parseFloat(tmp[8]);
            bodyMarkR = Float.parseFloat(tmp[9]);
            mBodymarkDiaplayView.mBodyMarkView.setCircleCenter(bodyMarkCir_x * scale, bodyMarkCir_y * scale);
            mBodymarkDiaplayView.mBodyMarkView.setCircleRadius(bodyMarkR * scale);

            // The wrapper view gets the raw values, the same space the fields and the JSON use.
            mBodyMarkWrapperView.mBodyMarkView.setDegress((int) bodyMarkDegree);
            mBodyMarkWrapperView.mBodyMarkView.setStartPoint(bodyMarkStart_x, bodyMarkStart_y);
            mBodyMarkWrapperView.mBodyMarkView.setEndPoint(bodyMarkEnd_x, bodyMarkEnd_y);
            mBodyMarkWrapperView.mBodyMarkView.setCircleCenter(bodyMarkCir_x, bodyMarkCir_y);
            mBodyMarkWrapperView.mBodyMarkView.setCircleRadius(bodyMarkR);

        } catch (IOException e) {
            e.printStackTrace();
            Log.e("debug", "IO错误");
        }
    }

    /**
     * Reads the angle back from the wrapper's view rather than using the argument, then copies it
     * to the small display so both show the same rotation.
     */
    public void onDegressChanged(int degress) {
        bodyMarkDegree = mBodyMarkWrapperView.mBodyMarkView.getDegress();
        mBodymarkDiaplayView.mBodyMarkView.setDegress((int) bodyMarkDegree);
    }

    /**
     * The arguments are not read; the points are fetched from the wrapper view. They are stored
     * unscaled in the fields for saving and pushed to the small display after multiplying by the
     * dp ratio, as in importBodyMark.
     */
    public void onPositionChanged(float start_x, float start_y, float end_x, float end_y, float center_x, float center_y, float r) {
        PointF start = mBodyMarkWrapperView.mBodyMarkView.getStartPoint();
        PointF end = mBodyMarkWrapperView.mBodyMarkView.getEndPoint();

        float scale = 1 * (float) mBodymarkDiaplayView.dp / BodyMarkWrapperView.dp;

        bodyMarkStart_x = (float) start.x;
        bodyMarkStart_y = (float) start.y;
        bodyMarkEnd_x = (float) end.x;
        bodyMarkEnd_y = (float) end.y;
        mBodymarkDiaplayView.mBodyMarkView.setStartPoint(bodyMarkStart_x * scale, bodyMarkStart_y * scale);
        mBodymarkDiaplayView.mBodyMarkView.setEndPoint(bodyMarkEnd_x * scale, bodyMarkEnd_y * scale);

        PointF circle = mBodyMarkWrapperView.mBodyMarkView.getCircleCenter();
        bodyMarkR = mBodyMarkWrapperView.mBodyMarkView.getCircleRadius();
        bodyMarkCir_x = (float) circle.x;
        bodyMarkCir_y = (float) circle.y;
        mBodymarkDiaplayView.mBodyMarkView.setCircleCenter(bodyMarkCir_x * scale, bodyMarkCir_y * scale);
        mBodymarkDiaplayView.mBodyMarkView.setCircleRadius(bodyMarkR * scale);
    }

    /**
     * Builds a dialog with a five-column icon grid and a clear button. The dialog is kept in
     * dialogBodyMark so clearBodyMark and an icon click can cancel it.
     */
    private void showBodyMarkPic(List<Bitmap> bodyPartList, List<String> path, String part) {
        final View view = getLayoutInflater().inflate(R.layout.dialog_body_mark, null, false);
        TextView title = (TextView) view.findViewById(R.id.dialog_bodymark_tvTitle);
        View button = view.findViewById(R.id.dialog_bodymark_btnclear);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) // clear body mark cmd
            {
                clearBodyMark(true);
            }
        });
        title.setText(String.format(Locale.ENGLISH, "%s%s", getString(R.string.current_bodypart), part));
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.dialog_bodymark_recyclerview);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 5));
        recyclerView.setAdapter(new MyAdapter(bodyPartList, path));
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this).setView(view);
        dialogBodyMark = dialogBuilder.create();
        dialogBodyMark.show();
    }

    /**
     * Cancels any open icon dialog and hides the small mark and its tap target. Once the display
     * view is GONE, getDualParametersJsonArrayList writes an "N" body mark with zero geometry. The
     * hide runs only after the wrapper view exists, which is also when the display view has been
     * looked up.
     */
    private void clearBodyMark(boolean isShow) {
        if (dialogBodyMark != null) dialogBodyMark.cancel();
        clearBodyMark = true;
        if (mBodyMarkWrapperView != null) {
            if (mBodymarkDiaplayView.getVisibility() != View.GONE) {
                mBodymarkDiaplayView.setVisibility(View.GONE);
            }
            if (reEdit_clickBody.getVisibility() != View.GONE) {
                reEdit_clickBody.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Opens the measurement tool sheet; each chosen action is forwarded to onPositionClick.
     */
    private void showSubMenuOfLeftMeasureBtn(View anchor) {
        SymetecMeasureState measureState = new SymetecMeasureState(2);
        measureState.setCallback(action -> {
            onPositionClick(action);
            return null;
        });
        MeasurementView measurementView = new MeasurementView(this, measureState);
        SymetecUsMainBottomPopup.Companion.showDialog(this, measurementView, getString(R.string.measure), null);
    }

    /**
     * Action 1 clears every tool. Other actions start a new item at the view's current index plus
     * one, but only below that tool's limit, so taps past the limit do nothing. For example, with
     * an arrow limit of 4 and current index 3, the next index 4 is not below 4 and nothing starts.
     * Marks are limited by the length of markImage.
     */
    @Override
    public void onPositionClick(int action) {
        switch (action) {
            case 1:// clear measure
                clearMeasure();
                break;
            case AppConstant.ELLIPSE: // Ellipse Measurement
                ellipseIndex = reEdit_image_view.getEllipseIndex() + 1;
                if (ellipseIndex < reEdit_image_view.ellipseMaxNum) {
                    reEdit_image_view.setEllipseIndex(ellipseIndex);
                    reEdit_image_view.startEllipse();
                }
                break;
            case AppConstant.DISTANCE: // Distance Measurement
                measureIndex = reEdit_image_view.getMeasureIndex() + 1;
                if (measureIndex < reEdit_image_view.measureMaxNum) {
                    reEdit_image_view.setMeasureIndex(measureIndex);
                    reEdit_image_view.startMeasure();
                }
                break;
            case AppConstant.MARK: // Mark
                markIndex = reEdit_image_view.getMarkIndex() + 1;
                if (markIndex < reEdit_image_view.markImage.length) {
                    reEdit_image_view.setMarkIndex(markIndex);
                    reEdit_image_view.startMark();
                }
                break;
            case AppConstant.ARROW: // Arrow
                arrowIndex = reEdit_image_view.getArrowIndex() + 1;
                if (arrowIndex < reEdit_image_view.arrowMaxNum) {
                    reEdit_image_view.setArrowIndex(arrowIndex);
                    reEdit_image_view.startArrow();
                }
                break;
            case AppConstant.AngleMeasure:
                angleIndex = reEdit_image_view.getAngleIndex() + 1;
                if (angleIndex < reEdit_image_view.angleMaxNum) {
                    reEdit_image_view.setAngleIndex(angleIndex);
                    reEdit_image_view.startAngle();
                }
                break;
            case AppConstant.Polygon:
                polygonIndex = reEdit_image_view.getPolygonIndex() + 1;
                if (polygonIndex < reEdit_image_view.polygonMaxNum) {
                    reEdit_image_view.setPolygonIndex(polygonIndex);
                    reEdit_image_view.startPolygon();
                }
                break;
            case AppConstant.AdjPolygon:
                adjPolygonIndex = reEdit_image_view.getAdjPolygonIndex() + 1;
                if (adjPolygonIndex < reEdit_image_view.adjPolygonMaxNum) {
                    reEdit_image_view.setAdjPolygonIndex(adjPolygonIndex);
                    reEdit_image_view.startAdjPolygon();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Stops every tool, then resets each index to -1 both here and in the view so the next start
     * in onPositionClick begins at 0.
     */
    private void clearMeasure() {
        reEdit_image_view.stopMark();
        reEdit_image_view.stopArrow();
        reEdit_image_view.stopMeasure();
        reEdit_image_view.stopEllipse();
        reEdit_image_view.stopPolygon();
        reEdit_image_view.stopAdjPolygon();
        reEdit_image_view.stopAngle();
        ellipseIndex = -1;
        reEdit_image_view.setEllipseIndex(ellipseIndex);
        measureIndex = -1;
        reEdit_image_view.setMeasureIndex(measureIndex);
        arrowIndex = -1;
        reEdit_image_view.setArrowIndex(arrowIndex);
        markIndex = -1;
        reEdit_image_view.setMarkIndex(markIndex);
        polygonIndex = -1;
        reEdit_image_view.setPolygonIndex(polygonIndex);
        adjPolygonIndex = -1;
        reEdit_image_view.setAdjPolygonIndex(adjPolygonIndex);
        angleIndex = -1;
        reEdit_image_view.setAngleIndex(angleIndex);
    }

    /**
     * Always hides the editor, but commits only when an annotation index is active. The text is
     * written to the view at that index and the index reset to -1. An empty text sets
     * isAnnotateEmpty, which shifts the next incoming SHOW_EDIT index. Full screen is restored
     * because SHOW_EDIT turned it off while the keyboard was shown.
     */
    private void onAnnotateEditExit(String annotateImgType) {
        reEdit_edtAnnotate.setFocusable(false);
        reEdit_edtAnnotate.setVisibility(View.GONE);
        if (mAnnotateIndex < 0) return;

        if (mAnnotateIndex >= 0) {
            reEdit_image_view.setAnnotate(mAnnotateIndex, reEdit_edtAnnotate.getText().toString());
            isAnnotateEmpty = reEdit_edtAnnotate.getText().toString().length() == 0;
        }
        mAnnotateIndex = -1;
        if (fullscreenOn)
            Utils.setFullScreen(this, true);
        reEdit_image_view.keyboardOn = false;
    }

    /**
     * Builds the file suffix for a new copy from the original's 15-character "yyyyMMdd_HHmmss"
     * stamp plus the new time in brackets. A name that already ends in ")" takes the stamp before
     * its last "(". So a name ending in T1 gives "T1(T2)", and copying that file later gives
     * "T1(T3)" rather than a nested bracket. The path needs at least 15 characters before the
     * stamp's end.
     */
    private String getSaveImageFileTimeSuffix(String imagePath, String saveImageFileTime) {
        String debugImagePath = imagePath;
        debugImagePath = debugImagePath.replace(".jpg", "");
        String oldSaveImageFileTime = "";  // Old _yyyyMMdd_HHmmss_
        if (debugImagePath.substring(debugImagePath.length() - 1).equals(")")) {
            int lastLeftBracket = debugImagePath.lastIndexOf("(");
            oldSaveImageFileTime = debugImagePath.substring(lastLeftBracket - "yyyyMMdd_HHmmss".length(), lastLeftBracket);
        } else {
            oldSaveImageFileTime = debugImagePath.substring(debugImagePath.length() - "yyyyMMdd_HHmmss".length());
        }
        String saveImage = oldSaveImageFileTime + "(" + saveImageFileTime + ")";
        return saveImage;
    }

    /**
     * Appends the current screen as a new image record and copies the source image's metadata to
     * it. The timestamp has one-second resolution, and a second save in the same second returns at
     * once, so two records never share a suffix.
     */
    private void saveImage(boolean fullscreenOn) {
        Calendar cal = Calendar.getInstance();
        Date currentDateTime = cal.getTime();

        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH);
        String sdf = simpleDateFormat.format(currentDateTime);

        if (saveImageFileTime.equals(sdf)) return;

        saveImageFileTime = sdf;

        saveImageFileTimeSuffix = getSaveImageFileTimeSuffix(imagePathList.get(mPosition), saveImageFileTime);

        // The capture skips the left menu unless full screen is on. For example, with an area 1920
        // wide and a menu 240 wide, the region starts at x 240 with width 1680.
        int width = reEdit_capturedArea1.getWidth();
        int height = reEdit_capturedArea1.getHeight();
        int menuWidth = fullscreenOn ? 0 : reEdit_lytMenu.getWidth();
        int infoWidth = reEdit_relative_info.getWidth();

        reEdit_image_view.canvasWidthScale = 1;

        // The patient is reloaded from storage so the appended values extend the persisted record
        // rather than the intent's copy.
        PatientInfo myPatientInfo = new PatientInfo(getApplicationContext());
        final PatientModel patientModel = myPatientInfo.getPatientInfo(patientID);
        final Bitmap baseMap1 = baseMap;

        Utils.saveImageWithInfo(this, patientModel, reEdit_capturedArea1, this,
                menuWidth, 0, width - menuWidth, height, saveImageFileTimeSuffix, imageName -> {
                    Utils.saveReportData(reEdit_image_view.getReportMeasure(), reEdit_image_view.getReportEllipse(),
                            reEdit_image_view.getReportPolygon(), reEdit_image_view.getReportVolumeLeft(),
                            reEdit_image_view.getReportVolumeRight(), reEdit_image_view.getReportBladderVol(), "N");

                    String newImage = PrefrenceData.getInstance().getNewImage();
                    patientModel.addImage(newImage);
                    coverImagePath = newImage;

                    reEdit_image_view.menuWidth = 0;
                    reEdit_image_view.canvasWidthScale = 1;

                    timeList = new ArrayList<String>(Arrays.asList(pm.get_time().split(",")));
                    dateList = new ArrayList<String>(Arrays.asList(pm.get_date().split(",")));
                    Utils.saveImageReEditTimeDate(timeList.get(mPosition + 1), dateList.get(mPosition + 1)); // set value

                    String newTime = PrefrenceData.getInstance().getNewTime();
                    String newDate = PrefrenceData.getInstance().getNewDate();
                    patientModel.addImageTime(newTime);
                    patientModel.addImageDate(newDate);

                    Utils.saveReportData(reEdit_image_view.getReportMeasure(), reEdit_image_view.getReportEllipse(),
                            reEdit_image_view.getReportPolygon(), reEdit_image_view.getReportVolumeLeft(),
                            reEdit_image_view.getReportVolumeRight(), reEdit_image_view.getReportBladderVol(), "N");

                    String newMeasure = PrefrenceData.getInstance().getNewMeasureData();
                    String newEllipse = PrefrenceData.getInstance().getNewEllipseData();
                    String newPolygon = PrefrenceData.getInstance().getNewPolygonData();
                    String newBladderLeft = PrefrenceData.getInstance().getNewBladderLeftData();
                    String newBladderRight = PrefrenceData.getInstance().getNewBladderRightData();
                    String newBladderVolume = PrefrenceData.getInstance().getNewBladderVolumeData();
                    String newMVerticalMeasure = PrefrenceData.getInstance().getNewMVerticalMeasureData();
                    patientModel.addMeasureData(newMeasure);
                    patientModel.addEllipseData(newEllipse);
                    patientModel.addPolygonData(newPolygon);
                    patientModel.addBladderLeftData(newBladderLeft);
                    patientModel.addBladderRightData(newBladderRight);
                    patientModel.addBladderVolumeData(newBladderVolume);
                    patientModel.addMVerticalMeasureData(newMVerticalMeasure);

                    // Pixel spacing, rows, columns, SSID, frame time and series are copied from
                    // the source image's index, so the new record keeps the original acquisition
                    // metadata.
                    pixelSpacingList = new ArrayList<String>(Arrays.asList(pm.get_pixelSpacing().split(",")));
                    Utils.savePixelSpacing(pixelSpacingList.get(mPosition));

                    String newPixelSpacing = PrefrenceData.getInstance().getNewPixelSpacing();
                    patientModel.addPixelSpacing(newPixelSpacing);

                    rowList = new ArrayList<String>(Arrays.asList(pm.get_rowsNum().split(",")));
                    columnList = new ArrayList<String>(Arrays.asList(pm.get_columnsNum().split(",")));
                    Utils.saveRowAndColumn(rowList.get(mPosition), columnList.get(mPosition));

                    String newRowsNum = PrefrenceData.getInstance().getNewRowsNum();
                    String newColumnsNum = PrefrenceData.getInstance().getNewColumnsNum();
                    patientModel.addRowsNum(newRowsNum);
                    patientModel.addColumnsNum(newColumnsNum);

                    SSIDList = new ArrayList<String>(Arrays.asList(pm.get_ssid().split(",")));
                    Utils.saveSSID(SSIDList.get(mPosition));

                    frameRateList = new ArrayList<String>(Arrays.asList(pm.get_frameTime().split(",")));
                    Utils.saveFrameTime(frameRateList.get(mPosition));

                    String newSSID = PrefrenceData.getInstance().getNewSSID();
                    String newFrameTime = PrefrenceData.getInstance().getNewFrameTime();
                    patientModel.addSSID(newSSID);
                    patientModel.addFrameTime(newFrameTime);

                    seriesList = new ArrayList<String>(Arrays.asList(pm.get_series().split(",")));
                    Utils.saveSeries(seriesList.get(mPosition));

                    String newSeries = PrefrenceData.getInstance().getNewSeries();
                    patientModel.addSeries(newSeries);

                    // Each save below is tagged with the mode stored in the info file and tied to
                    // the new image name.
                    Utils.savePWInfo(presentOrPastValueHelper.getModeValue(usImgType), newImage, "");
                    String newPWInfo = PrefrenceData.getInstance().getNewPWInfo();
                    patientModel.addPWInfo(newPWInfo);
                    //for ReviewEditReviewMode
                    Utils.saveReviewReEditImage(presentOrPastValueHelper.getModeValue(usImgType), newImage, baseMap1, false);
                    String newReviewReEditImage = PrefrenceData.getInstance().getNewReviewReEditImage();
                    patientModel.addReviewReEditImage(newReviewReEditImage);
                    coverReviewReEditImagePath = newReviewReEditImage;

                    Utils.saveReviewReEditInfo(presentOrPastValueHelper.getModeValue(usImgType), newImage,
                            getDualParametersJsonArrayList(), false);
                    String newReviewReEditInfo = PrefrenceData.getInstance().getNewReviewReEditInfo();
                    patientModel.addReviewReEditInfo(newReviewReEditInfo);
                    coverReviewReEditInfoPath = newReviewReEditInfo;

                    // The new record is the last entry of the updated image path list, so
                    // coverPosition points at it.
                    ArrayList<String> dummy = new ArrayList<String>(Arrays.asList(patientModel.get_imagePath().split(",")));
                    coverPosition = dummy.size() - 1;
                    PatientInfo.updatePatientInfo(patientID, patientModel);
                });
    }

    /**
     * Recaptures the screen over coverImagePath, then patches the seven report strings at
     * coverPosition and rewrites the re-edit base image and info file in place. During the capture
     * the view's menuWidth holds the info plus menu width and is reset to 0 afterwards.
     */
    private void overwriteImage(boolean fullscreenOn) {
        int width = reEdit_capturedArea1.getWidth();
        int height = reEdit_capturedArea1.getHeight();
        int menuWidth = fullscreenOn ? 0 : reEdit_lytMenu.getWidth();
        int infoWidth = reEdit_relative_info.getWidth();

        reEdit_image_view.canvasWidthScale = 1;
        reEdit_image_view.menuWidth = infoWidth + menuWidth;

        PatientInfo myPatientInfo = new PatientInfo(getApplicationContext());
        PatientModel patientModel = myPatientInfo.getPatientInfo(patientID);

        final Bitmap baseMap1 = baseMap;

        Utils.overwriteImageWithInfo(coverImagePath, reEdit_capturedArea1, this, menuWidth, 0, width - menuWidth, height);

        reEdit_image_view.menuWidth = 0;
        reEdit_image_view.canvasWidthScale = 1;

        // Every split list must have more than coverPosition entries, and the join loop below
        // walks measureList's length, so each other list needs at least that many entries too.
        measureList = new ArrayList<>(Arrays.asList(patientModel.get_measureData().split(",")));
        ellipseList = new ArrayList<>(Arrays.asList(patientModel.get_ellipseData().split(",")));
        polygonList = new ArrayList<>(Arrays.asList(patientModel.get_polygonData().split(",")));
        bladderLeftList = new ArrayList<>(Arrays.asList(patientModel.get_bladderLeftData().split(",")));
        bladderRightList = new ArrayList<>(Arrays.asList(patientModel.get_bladderRightData().split(",")));
        bladderVolumeList = new ArrayList<>(Arrays.asList(patientModel.get_bladderVolumeData().split(",")));
        MVerticalMeasureList = new ArrayList<>(Arrays.asList(patientModel.get_MVerticalMeasureData().split(",")));

        // Only the edited entry changes. For example, measure data "a,b,c" with coverPosition 1
        // and a new report "x" becomes "a,x,c". The MVertical value is always set to "N" here.
        measureList.set(coverPosition, reEdit_image_view.getReportMeasure());
        ellipseList.set(coverPosition, reEdit_image_view.getReportEllipse());
        polygonList.set(coverPosition, reEdit_image_view.getReportPolygon());
        bladderLeftList.set(coverPosition, reEdit_image_view.getReportVolumeLeft());
        bladderRightList.set(coverPosition, reEdit_image_view.getReportVolumeRight());
        bladderVolumeList.set(coverPosition, reEdit_image_view.getReportBladderVol());
        MVerticalMeasureList.set(coverPosition, "N");

        String measure = "";
        String ellipse = "";
        String polygon = "";
        String bladderLeft = "";
        String bladderRight = "";
        String bladderVolume = "";
        String MVerticalMeasure = "";

        // Joins each list back with commas. Because the comma depends on the accumulated length,
        // an empty leading entry is dropped: entries "" and "b" join to "b".
        for (int i = 0; i < measureList.size(); i++) {
            if (measure.length() > 0) {
                measure = measure.concat(",").concat(measureList.get(i));
            } else {
                measure = measureList.get(i);
            }

            if (ellipse.length() > 0) {
                ellipse = ellipse.concat(",").concat(ellipseList.get(i));
            } else {
                ellipse = ellipseList.get(i);
            }

            if (polygon.length() > 0) {
                polygon = polygon.concat(",").concat(polygonList.get(i));
            } else {
                polygon = polygonList.get(i);
            }

            if (bladderLeft.length() > 0) {
                bladderLeft = bladderLeft.concat(",").concat(bladderLeftList.get(i));
            } else {
                bladderLeft = bladderLeftList.get(i);
            }

            if (bladderRight.length() > 0) {
                bladderRight = bladderRight.concat(",").concat(bladderRightList.get(i));
            } else {
                bladderRight = bladderRightList.get(i);
            }

            if (bladderVolume.length() > 0) {
                bladderVolume = bladderVolume.concat(",").concat(bladderVolumeList.get(i));
            } else {
                bladderVolume = bladderVolumeList.get(i);
            }

            if (MVerticalMeasure.length() > 0) {
                MVerticalMeasure = MVerticalMeasure.concat(",").concat(MVerticalMeasureList.get(i));
            } else {
                MVerticalMeasure = MVerticalMeasureList.get(i);
            }
        }
        patientModel.set_measureData(measure);
        patientModel.set_ellipseData(ellipse);
        patientModel.set_polygonData(polygon);
        patientModel.set_bladderLeftData(bladderLeft);
        patientModel.set_bladderRightData(bladderRight);
        patientModel.set_bladderVolumeData(bladderVolume);
        patientModel.set_MVerticalMeasureData(MVerticalMeasure);

        //for ReviewEditReviewMode
        Utils.overwriteReviewReEditImage(presentOrPastValueHelper.getModeValue(usImgType), coverReviewReEditImagePath, baseMap1, false);

        Utils.overwriteReviewReEditInfo(presentOrPastValueHelper.getModeValue(usImgType), coverReviewReEditInfoPath,
                getDualParametersJsonArrayList(), false);

        PatientInfo.updatePatientInfo(patientID, patientModel);
    }

    /**
     * Builds the info JSON in a fixed order: geometry and mode values, the body mark, every
     * overlay exported by the image view, further probe settings, and finally the label texts. On
     * load the helper reads this file and returns the tag strings that redrawImportImgElement
     * routes by their first field.
     */
    private ArrayList<JSONObject> getDualParametersJsonArrayList() {
        ArrayList<JSONObject> info = new ArrayList<JSONObject>();
        ////position 1
        info.add(JsonData.getTagValue("ProbeType", presentOrPastValueHelper.getProbeType(usImgType) + ""));
        info.add(JsonData.getTagValue("Depth", presentOrPastValueHelper.getDepthValue(usImgType) + ""));
        //position 2
        for (int i = 0; i < presentOrPastValueHelper.getAllDepthValue(usImgType).length; i++) {
            info.add(JsonData.getTagIndexValue("AllDepth", i + "", presentOrPastValueHelper.getAllDepthValue(usImgType)[i] + ""));
        }
        //position 3
        info.add(JsonData.getTagValue("WidthPx", presentOrPastValueHelper.getImageWidthPxValue(usImgType) + ""));
        //position 4
        info.add(JsonData.getTagValue("HeightPx", presentOrPastValueHelper.getImageHeightPxValue(usImgType) + ""));
        //position 5
        info.add(JsonData.getTagValue("ColorPrf", presentOrPastValueHelper.getColorPrfValue(usImgType) + ""));
        //position 6
        for (int i = 0; i < presentOrPastValueHelper.getAllColorPrfValue(usImgType).length; i++) {
            info.add(JsonData.getTagIndexValue("AllColorPrf", i + "", presentOrPastValueHelper.getAllColorPrfValue(usImgType)[i] + ""));
        }
        //position 7
        info.add(JsonData.getTagValue("OriginXPx", presentOrPastValueHelper.getOriginXPxValue(usImgType) + ""));
        //position 8
        info.add(JsonData.getTagValue("OriginYPx", presentOrPastValueHelper.getOriginYPxValue(usImgType) + ""));
        //position 9
        info.add(JsonData.getTagValue("RPx", presentOrPastValueHelper.getRPxValue(usImgType) + ""));
        //position 10
        info.add(JsonData.getTagValue("Theta", presentOrPastValueHelper.getThetaValue(usImgType) + ""));
        //position 11
        info.add(JsonData.getTagValue("Mode", presentOrPastValueHelper.getModeValue(usImgType).getValue() + ""));
        //position 12
        info.add(JsonData.getTagValue("Speed", presentOrPastValueHelper.getColorMaxFlowSpeedWithAngleValue(usImgType) + ""));
        //position 13
        info.add(JsonData.getTagValue("Focus", presentOrPastValueHelper.getFocusBmodeValue(usImgType) + ""));
        //position 14
        info.add(JsonData.getTagValue("RatioPx", presentOrPastValueHelper.getRatioPxValue(usImgType) + ""));
        //position 15
        info.add(JsonData.getTagValue("DepthPercentageFocus", presentOrPastValueHelper.getDepthPercentageFocusValue(usImgType) + ""));
        //position 16
        info.add(JsonData.getTagValue("PWReverse", presentOrPastValueHelper.getPWReverseValue(usImgType) + ""));
        //position 17
        info.add(JsonData.getTagValue("BaselinePWmode", presentOrPastValueHelper.getBaselinePWmodeValue(usImgType) + ""));
        // position 18
        info.add(JsonData.getTagValue("Mirror", reEdit_image_view.getMirrorStatus() + ""));
        //position 19
        info.add(reEdit_image_view.getExportJsonColorMap(presentOrPastValueHelper.getModeValue(usImgType).getValue()));

        //position N
        if (mBodymarkDiaplayView != null && mBodymarkDiaplayView.getVisibility() == View.VISIBLE) {
            info.add(JsonData.getBodyMark("BodyMark", bodyMarkIcon, bodyMarkDegree, bodyMarkStart_x, bodyMarkStart_y, bodyMarkEnd_x, bodyMarkEnd_y, bodyMarkCir_x, bodyMarkCir_y, bodyMarkR));
        } else {
            info.add(JsonData.getBodyMark("BodyMark", "N", 0, 0, 0, 0, 0, 0, 0, 0));
        }

        // Overlays are exported per type by the image view, in the order shown.
        info.addAll(reEdit_image_view.getAllExportJsonAnnotate());
        info.addAll(reEdit_image_view.getAllExportJsonMeasure());
        info.addAll(reEdit_image_view.getAllExportJsonEllipse());
        info.addAll(reEdit_image_view.getAllExportJsonArrow());
        info.addAll(reEdit_image_view.getAllExportJsonMark());
        info.addAll(reEdit_image_view.getAllExportJsonAngle());
        info.addAll(reEdit_image_view.getAllExportJsonPolygon());
        info.addAll(reEdit_image_view.getAllExportJsonAdjPolygon());

        info.add(JsonData.getTagValue("ProbeR", presentOrPastValueHelper.getProbeR(usImgType) + ""));
        info.add(JsonData.getTagValue("DefpartIdx", presentOrPastValueHelper.getDefpartIdx(usImgType) + ""));
        info.add(JsonData.getTagValue("RealProbeType", presentOrPastValueHelper.getRealProbeType(usImgType) + ""));
        info.add(JsonData.getTagValue("PresetPartId", presentOrPastValueHelper.getPresetPartId(usImgType) + ""));
        info.add(JsonData.getTagValue("IsBBMode", presentOrPastValueHelper.getIsBBMode(usImgType) + ""));
        info.add(JsonData.getTagValue("ColorBarSpeed", reEdit_image_view.getColorBarSpeed() + ""));
        info.add(JsonData.getTagValue("ColorPolarity", presentOrPastValueHelper.getColorPolarityValue(usImgType) + ""));
        info.add(JsonData.getTagValue("NeedleEnhance", presentOrPastValueHelper.getNeedleEnhanceValue(usImgType) + ""));
        info.add(JsonData.getTagValue("NeedleAngle", presentOrPastValueHelper.getNeedleAngleValue(usImgType) + ""));
        info.add(JsonData.getTagValue("NeedleAreaVertex", Arrays.toString(presentOrPastValueHelper.getNeedleAreaVertex(usImgType))));
        info.add(JsonData.getTagValue("MultiFocus", presentOrPastValueHelper.getMultiFocusBmodeValue(usImgType) + ""));
        info.add(JsonData.getTagValue("MultiFocusPoint", presentOrPastValueHelper.getMultiFocusPointBmodeValue(usImgType) + ""));
        info.add(JsonData.getTagValue("MirrorUpDown", reEdit_image_view.getMirrorUpDownStatus() + ""));
        info.add(JsonData.getTagValue("Gain", presentOrPastValueHelper.getGainValue(usImgType) + ""));
        info.add(JsonData.getTagValue("ColorAngle", presentOrPastValueHelper.getColorAngleValue(usImgType) + ""));
        info.add(JsonData.getTagValue("ColorAngleTan", presentOrPastValueHelper.getColorAngleTanValue(usImgType) + ""));
        info.add(JsonData.getTagValue("Elastography", presentOrPastValueHelper.getElastographyValue(usImgType) + ""));
        info.add(reEdit_image_view.getExportJsonElastographyCompressColorMap());
        JSONObject elastographyROI = reEdit_image_view.getExportJsonROI();
        // The elastography ROI is added only when the view returns one.
        if (elastographyROI != null) info.add(elastographyROI);
        //Save Image Info
        info.add(JsonData.getTagValue("TransducerInfo", reEdit_txvXdc.getText().toString()));
        info.add(JsonData.getTagValue("GainInfo", reEdit_txvXGain.getText().toString()));
        info.add(JsonData.getTagValue("DRInfo", reEdit_txvXDRange.getText().toString()));
        info.add(JsonData.getTagValue("DepthInfo", reEdit_txvXDepth.getText().toString()));
        info.add(JsonData.getTagValue("PresetInfo", reEdit_txvXPreset.getText().toString()));
        info.add(JsonData.getTagValue("RxInfo", reEdit_txvXRx.getText().toString()));
        info.add(JsonData.getTagValue("TiInfo", reEdit_txvXti.getText().toString()));
        info.add(JsonData.getTagValue("MiInfo", reEdit_txvXmi.getText().toString()));
        info.add(JsonData.getTagValue("VoltageInfo", reEdit_txvXvol.getText().toString()));
        info.add(JsonData.getTagValue("GrayMapInfo", reEdit_txvXGrayMap.getText().toString()));
        info.add(JsonData.getTagValue("CompoundInfo", reEdit_txvXCompound.getText().toString()));
        info.add(JsonData.getTagValue("BeamformInfo", reEdit_txvXBeamform.getText().toString()));
        return info;
    }

    /**
     * Returns null when the file does not exist or cannot be decoded; exceptions are logged and
     * also give null.
     */
    private Bitmap readReviewReEditImageFromDir(String path) {
        Bitmap bitmap = null;
        File imgFile = new File(path);
        if (!imgFile.exists()) return bitmap;

        try {
            FileInputStream imgStream = new FileInputStream(path);
            bitmap = BitmapFactory.decodeStream(imgStream);
            imgStream.close();
        } catch (Exception ex) {
            Log.e("debug", "Exception e");
        }

        return bitmap;
    }

    /**
     * Reads a top-level JSON array of objects from the file. Lines are concatenated without
     * separators. A missing file, an IO error or invalid JSON gives an empty list, and a
     * JSONException partway through keeps the objects added before it.
     */
    private ArrayList<JSONObject> readJsonTextFromDir(String path) {
        ArrayList<JSONObject> arrayList = new ArrayList<JSONObject>();
        arrayList.clear();

        String jsonString = null;
        File infoFile = new File(path);
        if (infoFile.exists()) {
            try {
                InputStream inputStream = new FileInputStream(path);
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                StringBuilder stringBuilder = new StringBuilder();
                String receiveString = "";
                while ((receiveString = bufferedReader.readLine()) != null) {
                    stringBuilder.append(receiveString);
                }

                bufferedReader.close();
                inputStreamReader.close();
                inputStream.close();
                jsonString = stringBuilder.toString();
            } catch (IOException e) {
                Log.d("LesonoDEBUG", "IOException readTextFromDir:" + e.getMessage());
            }
        }

        if (jsonString != null) {
            try {
                JSONArray jsonArray = new JSONArray(jsonString);
                for (int i = 0; i < jsonArray.length(); i++) {
                    arrayList.add(jsonArray.getJSONObject(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return arrayList;
    }

    /**
     * Showing creates the panel on first use; hiding does nothing until it exists. A tap on the
     * panel's frame hides it again.
     */
    private void showBodyMarkWrapperView(boolean isShow) {
        if (isShow) {
            if (frmBodyMarkWrapperView == null) {
                initBodyMarkWrapperView();
                frmBodyMarkWrapperView.setVisibility(View.VISIBLE);
            } else {
                frmBodyMarkWrapperView.setVisibility(View.VISIBLE);
            }
        } else {
            if (frmBodyMarkWrapperView != null) {
                if (frmBodyMarkWrapperView != null)
                    frmBodyMarkWrapperView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Inflating with attachToRoot true returns the root, activity_reEdit, so the lookups search
     * the whole screen for the panel's frame and wrapper view. The frame's click listener hides
     * the panel.
     */
    private void initBodyMarkWrapperView() {
        mBodyMarkWrapperPanel = (View) getLayoutInflater().inflate(R.layout.body_mark_wrapper_view, activity_reEdit, true);
        frmBodyMarkWrapperView = (FrameLayout) mBodyMarkWrapperPanel.findViewById(R.id.frmBodyMarkWrapperView);
        mBodyMarkWrapperView = (BodyMarkWrapperView) mBodyMarkWrapperPanel.findViewById(R.id.layout_centerview_bodymarkview);
        frmBodyMarkWrapperView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBodyMarkWrapperView(false);
            }
        });
    }

    /**
     * Grid adapter for showBodyMarkPic over two parallel lists, one bitmap and one asset path per
     * index.
     */
    class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder> {
        private List<Bitmap> itemsData;
        private List<String> itemsDataPath;

        public MyAdapter(List<Bitmap> itemsData, List<String> itemsDataPath) {
            this.itemsData = itemsData;
            this.itemsDataPath = itemsDataPath;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_body_mark, parent, false);
            MyViewHolder holder = new MyViewHolder(view);
            return holder;
        }

        /**
         * A click selects the icon, shows it in both views, closes dialogBodyMark and resets the
         * geometry. The wrapper's points are copied into the fields as in the popup path.
         * dialogBodyMark must be set, which showBodyMarkPic does before this adapter is shown.
         */
        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            Bitmap data = itemsData.get(position);
            String dataPath = itemsDataPath.get(position);
            holder.imageview.setImageBitmap(data);
            holder.imageview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bodyMarkIcon = dataPath;
                    initBodyMarkWrapperView();
                    mBodyMarkWrapperView.initCallback(ReviewEditActivity.this);

                    mBodymarkDiaplayView = (BodyMarkDiaplayView) findViewById(R.id.reEdit_layout_display_bodymarkview);
                    clearBodyMark = false;
                    if (mBodymarkDiaplayView.getVisibility() == View.GONE) {
                        mBodymarkDiaplayView.setVisibility(View.VISIBLE);
                        reEdit_clickBody.setVisibility(View.VISIBLE);
                    }

                    mBodyMarkWrapperView.setImageBitmap(data);
                    mBodymarkDiaplayView.setImageBitmap(data);
                    dialogBodyMark.cancel();

                    mBodyMarkWrapperView.mBodyMarkView.initPoint(mBodyMarkWrapperView.convertDpToPx(ReviewEditActivity.this, BodyMarkWrapperView.dp));
                    mBodymarkDiaplayView.mBodyMarkView.initPoint(mBodymarkDiaplayView.convertDpToPx(ReviewEditActivity.this, mBodymarkDiaplayView.dp));

                    PointF start = mBodyMarkWrapperView.mBodyMarkView.getStartPoint();
                    PointF end = mBodyMarkWrapperView.mBodyMarkView.getEndPoint();
                    bodyMarkStart_x = (float) start.x;
                    bodyMarkStart_y = (float) start.y;
                    bodyMarkEnd_x = (float) end.x;
                    bodyMarkEnd_y = (float) end.y;

                    PointF circle = mBodyMarkWrapperView.mBodyMarkView.getCircleCenter();
                    bodyMarkR = mBodyMarkWrapperView.mBodyMarkView.getCircleRadius();
                    bodyMarkCir_x = (float) circle.x;
                    bodyMarkCir_y = (float) circle.y;
                }
            });
        }

        /**
         * The count comes from the bitmap list, so the path list must be at least as long.
         */
        @Override
        public int getItemCount() {
            return itemsData.size();
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            ImageView imageview;

            public MyViewHolder(View itemView) {
                super(itemView);
                imageview = (ImageView) itemView.findViewById(R.id.item_dialog_bodymark_iv);
            }
        }
    }


    /**
     * Callbacks from the image view and measure popup that this screen does not act on; the empty
     * bodies only satisfy the interfaces.
     */
    public void CardiacValue() {

    }

    public void UpdateIVCValue() {

    }

    public void onCanShowBladderVol(boolean isShow) {

    }

    public void onGetBladderVolL(double blvol) {

    }

    public void onGetBladderVolR(double blvol) {

    }

    public void diameterChanged() {

    }

    public void PWAutoMeasureDiameterChanged() {

    }

    public void EquivalentClearAll(AppConstant.EquivalentClearAllId action) {

    }

    public void onZoomDone() {

    }

    /**
     * Creates the shared UI feature object from the stored real probe type only when none exists,
     * leaving an existing one untouched.
     */
    @Override
    public void onResume() {
        super.onResume();
        TraceInfo4Debug.printCurrentActivityAndLine(getClass().getSimpleName());
        if (Probe.mUIFeature == null)
            Probe.mUIFeature = new UIFeature(presentOrPastValueHelper.getRealProbeType(usImgType));

    }

    @Override
    protected void onDestroy() {
        // Unregisters the receiver registered in loadLayout so no broadcast reaches this activity
        // after it is destroyed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mAnnotateReceiver);
        super.onDestroy();
    }

    /**
     * Turns annotation broadcasts into editor actions on the UI thread. The editor and the anchor
     * are placed by setting their FrameLayout margins to the sent x and y.
     */
    private BroadcastReceiver mAnnotateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            if (intent.getAction().equals("com.bradatra.intent.action.SHOW_EDIT")) {
                // The edit in progress is committed before the incoming index replaces
                // mAnnotateIndex, so the old text goes to the old annotation.
                onAnnotateEditExit(annotateImgType);
                annotateImgType = intent.getStringExtra("type");
                int x = intent.getIntExtra("x", -1);
                int y = intent.getIntExtra("y", -1);
                mAnnotateIndex = intent.getIntExtra("index", -1);
                // After an empty commit, the incoming index is lowered by one before editing.
                if (isAnnotateEmpty) mAnnotateIndex -= 1;
                String text = intent.getStringExtra("text");

                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) reEdit_edtAnnotate.getLayoutParams();
                lp.leftMargin = x;
                lp.topMargin = y;
                reEdit_edtAnnotate.requestLayout();
                reEdit_edtAnnotate.setText(text);
                // The editor uses 24 sp text on a transparent background so it overlays the drawn
                // annotation.
                reEdit_edtAnnotate.setTextSize(24.0f);
                reEdit_edtAnnotate.setBackgroundResource(R.color.transparent);
                reEdit_edtAnnotate.setVisibility(View.VISIBLE);
                // Done commits and drops focus. Returning false lets the default done handling run
                // as well.
                reEdit_edtAnnotate.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            onAnnotateEditExit(annotateImgType);
                            reEdit_edtAnnotate.clearFocus();
                        }
                        return false;
                    }
                });
                reEdit_edtAnnotate.setFocusable(true);
                reEdit_edtAnnotate.setFocusableInTouchMode(true);
                reEdit_edtAnnotate.requestFocus();
                // The keyboard is requested 100 ms after focus, and full screen is turned off
                // while it is shown; onAnnotateEditExit turns it back on.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        reEdit_image_view.keyboardOn = true;
                        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(reEdit_edtAnnotate, 0);
                        if (fullscreenOn)
                            Utils.setFullScreen(ReviewEditActivity.this, false);
                    }
                }, 100);
            } else if (intent.getAction().equals("com.bradatra.intent.action.SHOW_POPMENU")) {
                // Moves the anchor view to the touch point; the popup is built 10 ms later so it
                // opens at the anchor's new position.
                int x = intent.getIntExtra("x", -1);
                int y = intent.getIntExtra("y", -1);
                mAnnotateIndexToDelete = intent.getIntExtra("index", -1);

                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) reEdit_txvAnchor.getLayoutParams();
                lp.leftMargin = x;
                lp.topMargin = y;
                reEdit_txvAnchor.requestLayout();

                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mPopupMenu = new PopupMenu(ReviewEditActivity.this, reEdit_txvAnchor);
                        mPopupMenu.getMenuInflater().inflate(R.menu.annotation, mPopupMenu.getMenu());
                        mPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                // Only the delete item acts; it removes the annotation whose index
                                // came with this broadcast. Dismissing the menu restores full
                                // screen.
                                if (item.getItemId() == R.id.delete) {
                                    reEdit_image_view.removeAnnotate(mAnnotateIndexToDelete);
                                }
                                mPopupMenu.dismiss();
                                return true;
                            }
                        });
                        mPopupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
                            @Override
                            public void onDismiss(PopupMenu menu) {
                                if (fullscreenOn)
                                    Utils.setFullScreen(ReviewEditActivity.this, true);
                            }
                        });
                        mPopupMenu.show();
                    }
                }, 10);
            } else if (intent.getAction().equals("com.bradatra.intent.action.TOUCH")) {
                // Both touch actions force IME done, which commits any open annotation edit.
                reEdit_edtAnnotate.onEditorAction(EditorInfo.IME_ACTION_DONE);
            } else if (intent.getAction().equals("com.bradatra.intent.action.TOUCH_M")) {
                reEdit_edtAnnotate.onEditorAction(EditorInfo.IME_ACTION_DONE);
            }
        }
    };
}
