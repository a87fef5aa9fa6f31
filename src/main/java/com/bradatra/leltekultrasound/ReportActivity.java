/*
 * Builds a printable exam report for one patient, exports it as a PDF and can share that PDF. The
 * patient record arrives serialized in the launching intent and fills the header fields. Chosen
 * images go in a two-column grid that ends with an add tile; the tile opens an image picker, whose
 * result also fills a three-column grid of measurement lines. Export and share both hide the add
 * tile, show a progress dialog, and after a short delay lay the scroll view out at a fixed width,
 * push later rows down to page boundaries and hand the view to PDFHelper. PDFHelper reports back
 * through onPDFDoneCallback, which undoes the layout changes; for a share it may first drop a
 * matching Wi-Fi link, then opens a share chooser.
 */
package com.bradatra.leltekultrasound;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.FileProvider;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bradatra.leltekultrasound.adapter.BaseAdapter;
import com.bradatra.leltekultrasound.adapter.BaseViewHolder;
import com.bradatra.leltekultrasound.constants.AppConstant;
import com.bradatra.leltekultrasound.flutter.helpers.UiHelper;
import com.bradatra.leltekultrasound.helper.PDFHelper;
import com.bradatra.leltekultrasound.model.GlobalParamInfo;
import com.bradatra.leltekultrasound.model.PatientModel;
import com.bradatra.leltekultrasound.model.TraceInfo4Debug;
import com.bradatra.utils.Brightness;
import com.bradatra.utils.CommonUtils;
import com.bradatra.utils.Log;
import com.bradatra.viewer.WifiControl;
import com.bradatra.viewer.model.Probe;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

//Screen capture of report
public class ReportActivity extends BaseActivity implements PDFHelper.PDFCallback {
    /**
     * Bundle key under which getReportIntent stores the serialized PatientModel and initData reads
     * it back.
     */
    private static String USER_KEY = "user_key";
    private static String USER_KEY_ID = "user_key_id";
    /**
     * Request code that ties the image-selection activity started from the add tile to its result
     * in onActivityResult.
     */
    private static int REQUEST_CODE = 1001;     //REPORTSELECTIMG_REQUEST_CODE

    NestedScrollView mNestScrPDF;
    LinearLayout mLinearPDF;
    RecyclerView mRecycImage, mRecycImageInfo;
    TextView mTxvName, mTxvDate, mTxvTime, mTxvAccession, mTxvStation, mTxvMRN, mTxvPerformedBy, mTxvSex, mTxvBirthday, mTxvDuration;
    LinearLayout mLytShare;
    ImageView mImgOutput;
    EditText mEditNote;
    private View backBtn;
    private ImageInfoAdapter imageInfoAdapter;
    private ImageAdapter adapter;
    private ImageView img_add;
    private String exportDir;
    /**
     * Selected image paths for the grid. The last entry is always the sentinel string footer,
     * which the adapter draws as the add tile, so real images are the first size minus one
     * entries.
     */
    private ArrayList<String> imgPaths = new ArrayList<>();
    /**
     * Display lines for the info grid, rebuilt by notifyImageInfo from the per-image lists below.
     * Each of those lists holds one parsed entry per selected image.
     */
    private ArrayList<String> img_info = new ArrayList<>();
    private ArrayList<String> measures = new ArrayList<>();
    private ArrayList<String> ellipses = new ArrayList<>();
    private ArrayList<String> polygons = new ArrayList<>();
    private ArrayList<String> bladderLefts = new ArrayList<>();
    private ArrayList<String> bladderRights = new ArrayList<>();
    private ArrayList<String> bladderVolumes = new ArrayList<>();
    private ArrayList<String> MVerticalMeasures = new ArrayList<>();

    private boolean hideAdd = false;
    private PatientModel pm;
    private Dialog progressDialog = null;
    private long patientID;
    private long intentPatientExamID;
    private Handler mHandler;
    private String shareFilePath;
    /**
     * shareActivityDisplay records that the share chooser was opened, so onResume can close the
     * progress dialog on return. shouldShareFile records that the current PDF export came from the
     * share button.
     */
    private boolean shareActivityDisplay = false, shouldShareFile = false;
    /**
     * Running total of top margins already added in the current layout pass, so positions measured
     * before those margins apply can be corrected.
     */
    int cumulativeTopMargin = 0;
    /**
     * Child indexes given a page-break top margin, kept so onPDFDoneCallback can reset them to
     * zero after the export.
     */
    ArrayList<Integer> topMarginImageIdx = new ArrayList<>();

    /**
     * Result of the folder picker launched when a custom export path is set. Success stores the
     * chosen tree URI and continues the export; cancel ends custom-path mode and brings the add
     * tile back.
     */
    private final ActivityResultLauncher<Intent> exportLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == RESULT_OK) {
                    setProgressDlgVisibility(true);
                    Intent data = result.getData();
                    // The chosen tree URI is stored in the static Probe.usbUri and passed to
                    // PDFHelper to set export permission on it.
                    Probe.usbUri = data.getData();
                    PDFHelper.setExportCustomPermission(Probe.usbUri, this);
                    Log.d("LesonoDEBUG", "設定路徑:" + Probe.usbUri.getPath());
                    // Same delayed start as the default export path; the progress dialog was
                    // closed while the picker was open and is shown again above.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            arrangementAndSavePDF();
                        }
                    }, 500);
                } else {
                    PDFHelper.toggleExportCustomPathPDF = false;
                    img_add.setVisibility(View.VISIBLE);
                }
            }
    );

    /**
     * Builds the launch intent for this screen. The PatientModel should not be null, because
     * initView dereferences it for every header field.
     */
    public static Intent getReportIntent(Activity activity, PatientModel pm) {
        Intent intent = new Intent(activity, ReportActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable(USER_KEY, pm);
        intent.putExtras(bundle);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);
        // initData must run before initView, which reads pm. The no-argument Handler binds to the
        // creating thread's looper, here the main thread, so its delayed tasks run on the UI
        // thread.
        initData();
        initView();
        mHandler = new Handler();
        // Hands this activity to PDFHelper as its PDFCallback, which is how onPDFDoneCallback is
        // reached after a save.
        PDFHelper.initCallback(this);
        Brightness.setLelBrightnessMax(this); //「PDF Report」-「單張截圖畫面」-「PDF」,「USB」,「EMAIL」右方「微笑人臉ICON」螢幕直接調亮
        CommonUtils.IsApiLevel30AlertChecked(this);
    }

    private void initData() {
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // If the extra is absent, pm stays null.
                pm = (PatientModel) bundle.get(USER_KEY);
            }
        }
    }

    private void initView() {
        backBtn = findViewById(R.id.activity_review_ibBack);
//        创建回切按钮对象到backBtn变量

        UiHelper.Companion.adaptTopbar(backBtn);
        mNestScrPDF = (NestedScrollView) findViewById(R.id.report_scroll); //創造名為個NestedScrollView/Scroll的變數mNestScrPDF 可創造可滑動的捲軸
        mLinearPDF = (LinearLayout) findViewById(R.id.ll_pdf); //可創造線性構造的變數mLinearPDF
        mRecycImage = (RecyclerView) findViewById(R.id.rv_report);
        mRecycImageInfo = (RecyclerView) findViewById(R.id.rv_report_img_info);
        mEditNote = (EditText) findViewById(R.id.et_report); //這個是讓你填寫備註的
        mEditNote.setHint(getString(R.string.report_note) + ": "); //如果沒填 裡面會殘留report_note的字根
        mTxvName = (TextView) findViewById(R.id.tv_user_name);
        mTxvMRN = (TextView) findViewById(R.id.mtv_page_num);
        mTxvPerformedBy = (TextView) findViewById(R.id.mtv_performed_by); //透過這個找到View中的變數mTxvPerformedBy
        mTxvSex = (TextView) findViewById(R.id.tv_sex);
        mTxvBirthday = (TextView) findViewById(R.id.mtv_bir);
        mTxvDate = (TextView) findViewById(R.id.mtv_date);
        mTxvTime = (TextView) findViewById(R.id.mtv_time);
        mTxvDuration = (TextView) findViewById(R.id.mtv_duration);
        mTxvAccession = (TextView) findViewById(R.id.mtv_accession);
        mTxvStation = (TextView) findViewById(R.id.mtv_station);
        mImgOutput = (ImageView) findViewById(R.id.iv_output);
        // Export button: builds the folder name as MRN then last, first and middle name joined by
        // underscores, falling back to the default full-name string when that name is at most one
        // character. It also hides the add tile so the tile does not appear in the PDF.
        mImgOutput.setOnClickListener(v -> {
            setProgressDlgVisibility(true);
            String fullName = pm.get_lastName(false) + "_" + pm.get_firstName(false) + "_" + pm.get_middleName(false);
            if (fullName.length() <= 1) {
                fullName = getString(R.string.full_name);
            }
            exportDir = pm.get_MRN(false) + "_" + fullName;
            //去除按鍵
            img_add.setVisibility(View.GONE);
            // With the custom-path setting on, the dialog is closed while the system folder picker
            // is shown and the export resumes in exportLauncher. Otherwise the PDF is saved after
            // 500 ms with the custom-path flag cleared.
            if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("SETTINGS_EXPORT_CUSTOM_PATH", false)) {
                setProgressDlgVisibility(false);
                exportLauncher.launch(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE));
            } else {
                PDFHelper.toggleExportCustomPathPDF = false;
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        arrangementAndSavePDF();
                    }
                }, 500);
            }
        });
        mLytShare = (LinearLayout) findViewById(R.id.report_lytShare);
        // Share button: same export steps as the export button, but it never uses the custom path.
        // It sets shouldShareFile so onPDFDoneCallback starts the share flow once the file is
        // saved.
        mLytShare.setOnClickListener(v -> {
            shouldShareFile = true;
            setProgressDlgVisibility(true);
            String fullName = pm.get_lastName(false) + "_" + pm.get_firstName(false) + "_" + pm.get_middleName(false);
            if (fullName.length() <= 1) {
                fullName = getString(R.string.full_name);
            }
            exportDir = pm.get_MRN(false) + "_" + fullName;
            //去除按鍵
            img_add.setVisibility(View.GONE);
            PDFHelper.toggleExportCustomPathPDF = false;
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    arrangementAndSavePDF();
                }
            }, 500);
        });

        mTxvMRN.setText(pm.get_MRN(false));

        // Duration is treated as milliseconds, and zero means the exam is still in progress. For
        // example, 125000 gives 2 minutes and 125 - 2*60 = 5 seconds, while 45000 has zero whole
        // minutes and shows only 45 seconds.
        if (pm.get_duration() == 0)
            mTxvDuration.setText(getString(R.string.in_progress));
        else if (pm.get_duration() / 1000 / 60 > 0)
            mTxvDuration.setText((pm.get_duration() / 1000) / 60 + getString(R.string.minutes) + " " + ((pm.get_duration() / 1000) - (pm.get_duration() / 1000) / 60 * 60) + getString(R.string.seconds));
        else
            mTxvDuration.setText((pm.get_duration() / 1000) - (pm.get_duration() / 1000) / 60 * 60 + getString(R.string.seconds));
        // Name parts are joined with spaces here, so parts that are all empty leave only spaces,
        // trim to empty and bring in the default name.
        String fullname = pm.get_lastName(false) + " " + pm.get_firstName(false) + " " + pm.get_middleName(false);
        if (TextUtils.isEmpty(fullname.trim()))
            fullname = getString(R.string.full_name);
//        創造一個string變數fullname 這是用來獲得原本填寫的姓名
        String performedBy = TextUtils.isEmpty(pm.get_performedBy()) ? getString(R.string.default_doctor) : pm.get_performedBy();
//        如果有填寫 就會讀取到internal data 沒填寫則會顯示default doctor
        mTxvPerformedBy.setText(performedBy); //將mTxvPerformedBy的Text更改成前面範圍的設定
        mTxvName.setText(fullname);
        String s = pm.get_sex();
        // Only the three exact strings set a label; any other value leaves the layout's text
        // unchanged.
        if (s.equals("Male"))
            mTxvSex.setText("(" + getString(R.string.sex_male) + ")");
        else if (s.equals("Female"))
            mTxvSex.setText("(" + getString(R.string.sex_female) + ")");
        else if (s.equals("Other"))
            mTxvSex.setText("(" + getString(R.string.sex_other) + ")");
        // An 8-character birthday is cut into parts 0-2, 2-4 and 4-8 and shown with the last part
        // first; for example, 12251990 becomes 19901225. Any other length is shown as stored.
        if (pm.get_birthday(false).length() != 8) {
            mTxvBirthday.setText(pm.get_birthday(false));
        } else {
            String DD = pm.get_birthday(false).substring(0, 2);
            String MM = pm.get_birthday(false).substring(2, 4);
            String YYYY = pm.get_birthday(false).substring(4, 8);
            mTxvBirthday.setText(YYYY + DD + MM);
        }
        // Date and time may hold several comma-separated values; only the first one is shown.
        ArrayList<String> tmpd = new ArrayList<>(Arrays.asList(pm.get_date().split(",")));
        mTxvDate.setText(tmpd.get(0));
        ArrayList<String> tmpt = new ArrayList<>(Arrays.asList(pm.get_time().split(",")));
        mTxvTime.setText(tmpt.get(0));
        mTxvAccession.setText(pm.get_accessionNumber());
        mTxvStation.setText(pm.get_stationName());

        // The image grid's span count also drives export, because arrangementAndSavePDF reads it
        // to work out how many items fit on each page.
        mRecycImage.setLayoutManager(new GridLayoutManager(this, 2)); //將整個圖片擺成兩列
        mRecycImageInfo.setLayoutManager(new GridLayoutManager(this, 3));

        adapter = new ImageAdapter(this, imgPaths, R.layout.item_report);
        imageInfoAdapter = new ImageInfoAdapter(this, img_info, R.layout.item_report_img_info);
        mRecycImage.setAdapter(adapter);
        mRecycImageInfo.setAdapter(imageInfoAdapter);
        mRecycImage.setNestedScrollingEnabled(false);
        mRecycImageInfo.setNestedScrollingEnabled(false);
        // The sentinel starts as the only entry, so a new report shows just the add tile.
        imgPaths.add("footer");
        adapter.notifyDataSetChanged();
        backBtn.setOnClickListener(v -> {
            finish();
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The selection activity returns comma-joined image paths under imgs. The list is rebuilt
        // with footer appended last, and an empty or missing value leaves only the add tile.
        if (requestCode == REQUEST_CODE && resultCode == RESULT_OK && data != null) {
            String bd = data.getStringExtra("imgs");

            if (bd != null && bd.length() != 0) {
                imgPaths.clear();
                imgPaths.addAll(Arrays.asList(bd.split(",")));
                imgPaths.add("footer");
            } else {
                imgPaths.clear();
                imgPaths.add("footer");
            }
            adapter.notifyDataSetChanged();
            // The same result intent carries the measurement strings, which must line up with one
            // entry per returned image.
            notifyImageInfo(data);
        }
    }

    /**
     * Binds the image grid. Each bind stores its ImageView in the shared img_add field, so that
     * field refers to the most recently bound item's view, which the export code hides and shows.
     */
    class ImageAdapter extends BaseAdapter<String> {
        public ImageAdapter(Context context, List<String> list, int layoutId) {
            super(context, list, layoutId);
        }

        @Override
        public void doOnBindViewHolder(BaseViewHolder holder, int position) {
            final String url = imgPaths.get(position);
            img_add = (ImageView) holder.findView(R.id.iv_report);

            if (url.equals("footer")) {
                img_add.setImageResource(R.drawable.ic_add_circle_black_24dp);
                img_add.setScaleType(ImageView.ScaleType.CENTER);
                img_add.setOnClickListener(v -> {
                    // An exam with no stored images (an empty path string splits to a single empty
                    // entry) only shows a toast. Otherwise the picker opens with the tile position
                    // and the patient record.
                    List<String> flist = Arrays.asList(pm.get_imagePath().split(","));
                    List<String> imagePath = new ArrayList<>(flist);
                    if (imagePath.size() == 0 || (imagePath.size() == 1 && imagePath.get(0).equals(""))) {
                        CommonUtils.showToast(ReportActivity.this, getString(R.string.exam_no_image), Toast.LENGTH_SHORT);
                    } else {
                        Intent intent = new Intent(ReportActivity.this, ReportSelectImgActivity.class);
                        intent.putExtra("Position", position);
                        Bundle bud = new Bundle();
                        bud.putSerializable("Patient", pm);
                        intent.putExtras(bud);
                        startActivityForResult(intent, REQUEST_CODE);
                    }
                });
            } else {
                img_add.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // Real entries are loaded by Glide from the stored path. Their click listener is
                // cleared because a recycled view may still hold the add-tile listener.
                GlideApp.with(ReportActivity.this).load(url).into(img_add);
                img_add.setOnClickListener(null);
            }

        }
    }

    class ImageInfoAdapter extends BaseAdapter<String> { //這個是負責ReportactivityImageinfor的資料呈現

        public ImageInfoAdapter(Context context, List<String> list, int layoutId) {
            super(context, list, layoutId);
        }

        @Override
        public void doOnBindViewHolder(BaseViewHolder holder, int position) {

            // Each cell shows one prebuilt img_info line as-is.
            final String measure = img_info.get(position);

            TextView tv = (TextView) holder.findView(R.id.tv_report_img_info);
            tv.setText(measure);
        }
    }


    /**
     * Parses the measurement extras from the selection result into per-image lists, then flattens
     * them into img_info lines. Each extra is comma-separated with one entry per image, and empty
     * fields are dropped. Inside an entry, underscores separate values and N marks a missing
     * value.
     */
    private void notifyImageInfo(Intent intent) {
        String measure = intent.getStringExtra("measure");
        String ellipse = intent.getStringExtra("area");
        String polygon = intent.getStringExtra("area2");
        String bladderleft = intent.getStringExtra("bladderL");
        String bladderright = intent.getStringExtra("bladderR");
        String bladdervolume = intent.getStringExtra("bladderVol");
        String MVerticalMeasure = intent.getStringExtra("M Measure Length");

        img_info.clear();
        measures.clear();
        ellipses.clear();
        polygons.clear();
        bladderLefts.clear();
        bladderRights.clear();
        bladderVolumes.clear();
        MVerticalMeasures.clear();

        // Dropping empty fields shifts later entries left, so the lists line up with images only
        // when every image has a non-empty entry, such as N.
        if (measure != null && !measure.isEmpty()) {
            ArrayList<String> buf = new ArrayList<>(Arrays.asList(measure.split(",")));
            if (buf.size() != 0) {
                for (String value : buf) {
                    if (value.isEmpty()) {
                    } else {
                        measures.add(value);
                    }
                }
            }
        }

        if (ellipse != null && !ellipse.isEmpty()) {
            ArrayList<String> buf = new ArrayList<>(Arrays.asList(ellipse.split(",")));
            if (buf.size() != 0) {
                for (String value : buf) {
                    if (value.isEmpty()) {
                    } else {
                        ellipses.add(value);
                    }
                }
            }
        }

        if (polygon != null && !polygon.isEmpty()) {
            ArrayList<String> buf = new ArrayList<>(Arrays.asList(polygon.split(",")));
            if (buf.size() != 0) {
                for (String value : buf) {
                    if (value.isEmpty()) {
                    } else {
                        polygons.add(value);
                    }
                }
            }
        }

        if (bladderleft != null && bladderleft.length() != 0) {
            ArrayList<String> buf = new ArrayList<>(Arrays.asList(bladderleft.split(",")));
            if (buf.size() != 0) {
                for (String value : buf) {
                    if (value.isEmpty()) {
                    } else {
                        bladderLefts.add(value);
                    }
                }
            }
        }

        if (bladderright != null && bladderright.length() != 0) {
            ArrayList<String> buf = new ArrayList<>(Arrays.asList(bladderright.split(",")));
            if (buf.size() != 0) {
                for (String value : buf) {
                    if (value.isEmpty()) {
                    } else {
                        bladderRights.add(value);
                    }
                }
            }
        }

        if (bladdervolume != null && bladdervolume.length() != 0) {
            ArrayList<String> buf = new ArrayList<>(Arrays.asList(bladdervolume.split(",")));
            if (buf.size() != 0) {
                for (String value : buf) {
                    if (value.isEmpty()) {
                    } else {
                        bladderVolumes.add(value);
                    }
                }
            }
        }
        if (MVerticalMeasure != null && MVerticalMeasure.length() != 0) {
            ArrayList<String> buf = new ArrayList<>(Arrays.asList(MVerticalMeasure.split(",")));
            if (buf.size() != 0) {
                for (String value : buf) {
                    if (value.isEmpty()) {
                    } else {
                        MVerticalMeasures.add(value);
                    }
                }
            }
        }

        // Loops over real images only (size minus one skips the footer sentinel). Every list must
        // hold at least that many entries, or get throws IndexOutOfBoundsException. Example:
        // measure 1.2cm_2.0cm,N with two images gives two lines prefixed with the report_pic
        // string and 1, and none for image 2.
        for (int i = 0; i < imgPaths.size() - 1; i++) { //IMAGE INFO DATA ANALYSIS
            ArrayList<String> tmpMeasure = new ArrayList<>(Arrays.asList(measures.get(i).split("_")));
            int imgIndex = i + 1;
            for (String value : tmpMeasure) {
                if (value.equals("N")) {

                } else {
                    img_info.add(getResources().getString(R.string.report_pic) + imgIndex + value);
                }
            }
            String s = ellipses.get(i);
            tmpMeasure = new ArrayList<>(Arrays.asList(s.split("_")));
            for (String value : tmpMeasure) {
                if (value.equals("N")) {

                } else {
                    img_info.add(getResources().getString(R.string.report_pic) + imgIndex + value);
                }
            }
            s = polygons.get(i);
            tmpMeasure = new ArrayList<>(Arrays.asList(s.split("_")));
            for (String value : tmpMeasure) {
                if (value.equals("N")) {

                } else {
                    img_info.add(getResources().getString(R.string.report_pic) + imgIndex + value);
                }
            }
            s = bladderLefts.get(i);
            tmpMeasure = new ArrayList<>(Arrays.asList(s.split("_")));
            for (String value : tmpMeasure) {
                if (value.equals("N")) {

                } else {
                    img_info.add(getResources().getString(R.string.report_pic) + imgIndex + value);
                }
            }
            s = bladderRights.get(i);
            tmpMeasure = new ArrayList<>(Arrays.asList(s.split("_")));
            for (String value : tmpMeasure) {
                if (value.equals("N")) {

                } else {
                    img_info.add(getResources().getString(R.string.report_pic) + imgIndex + value);
                }
            }
            // Bladder volume holds one value per image and is not split on underscores.
            s = bladderVolumes.get(i);
            if (s.equals("N")) {

            } else {
                img_info.add(getResources().getString(R.string.report_pic) + imgIndex + s);
            }

            s = MVerticalMeasures.get(i);
            tmpMeasure = new ArrayList<>(Arrays.asList(s.split("_")));

            for (String value : tmpMeasure) {
                if (value.equals("N")) {

                } else
                    img_info.add(getResources().getString(R.string.report_pic) + imgIndex + value);

            }
        }
        // Lines are added in a fixed order per image: measures, ellipses, polygons, bladder left,
        // right and volume, then MVerticalMeasures.
        imageInfoAdapter.notifyDataSetChanged();
    }

    /**
     * Creates the dialog lazily on show and discards it on hide, so each show after a hide builds
     * a fresh cancelable dialog. Hiding when no dialog exists does nothing, and repeated shows
     * reuse the same dialog.
     */
    private void setProgressDlgVisibility(boolean isShow) {
        if (progressDialog == null) {
            if (isShow) {
                progressDialog = new Dialog(this, R.style.CustomProgressDialog);
                progressDialog.setContentView(R.layout.progress_dialog);
                progressDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
                progressDialog.setCancelable(true);
            } else {
                return;
            }
        }
        if (isShow) {
            progressDialog.show();
        } else {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Null-checked dismiss for lifecycle callbacks, where the dialog may already have been closed
     * and cleared.
     */
    private void dismissProgressDlg() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        TraceInfo4Debug.printCurrentActivityAndLine(getClass().getSimpleName() + "_onStop");
        // Closes any progress dialog so it is not left open while the activity is stopped.
        dismissProgressDlg();
    }

    @Override
    public void onResume() {
        super.onResume();
        // On return from the share chooser, clears the flag and closes any dialog still showing.
        if (shareActivityDisplay) {
            shareActivityDisplay = false;
            dismissProgressDlg();
        }
    }

    @Override
    public void onPDFDoneCallback(String dialogMsg, String errorMsg, String sharePath) {
        // Posts to the UI thread so the view changes below run there whichever thread PDFHelper
        // calls from. A non-blank errorMsg is shown in place of dialogMsg.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (errorMsg.trim().length() == 0) {
                    CommonUtils.showDialogOnly(mNestScrPDF.getContext(), dialogMsg);
                } else {
                    CommonUtils.showDialogOnly(mNestScrPDF.getContext(), errorMsg);
                }

                // Undoes arrangementAndSavePDF: page-break margins go back to zero, the scroll
                // view returns to full width, the dialog closes, the grid rebinds and the add tile
                // reappears.
                for (int i = 0; i < topMarginImageIdx.size(); i++) {
                    View targetChild = mRecycImage.getChildAt(topMarginImageIdx.get(i));
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) targetChild.getLayoutParams();
                    params.topMargin = 0;
                    targetChild.setLayoutParams(params);
                }
                topMarginImageIdx.clear();
                mNestScrPDF.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                mNestScrPDF.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                mNestScrPDF.requestLayout();
                setProgressDlgVisibility(false);

                //repeat pdf view -> two become one (pdf view add [+] button)
                adapter.notifyDataSetChanged();
                img_add.setVisibility(View.VISIBLE);

                // Only the share button sets this flag, so a plain export stops here. sharePath is
                // the saved file that txvShareFile sends.
                if (shouldShareFile) {
                    shouldShareFile = false;
                    shareFilePath = sharePath;
                    intentShare();
                }
            }
        });
    }

    /**
     * Lays the report out at a fixed page width, adds top margins so image rows start on page
     * boundaries, then saves the scroll view to PDF. The work waits for the next global layout so
     * positions reflect the new width, and the listener removes itself so it runs once per call.
     */
    public void arrangementAndSavePDF() {
        mNestScrPDF.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        mNestScrPDF.getLayoutParams().width = ((int) getResources().getDimension(R.dimen.imageview_width));
        mNestScrPDF.requestLayout();

        // A4 page height for the current width
        int pdfHeight = mNestScrPDF.getLayoutParams().width * 297 / 210;
        mNestScrPDF.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Minus one leaves out the add tile, which is hidden but still a child.
                int totalChild = mRecycImage.getChildCount() - 1;
                cumulativeTopMargin = 0;
                int reportViewWidth = ((GridLayoutManager) mRecycImage.getLayoutManager()).getSpanCount();
                int rowRightItem = reportViewWidth;

                // With span count 2, the first page holds 6 items (3 rows) and each later page
                // holds 8 (4 rows). The page count rounds up: 15 items give (15 - 6 + 8 - 1) / 8 =
                // 2 extra pages.
                int firstPageItem = reportViewWidth * 3;
                int oneRowItem = reportViewWidth * 4;
                if (totalChild > firstPageItem) {
                    int[] mNestScr = new int[2];
                    mNestScrPDF.getLocationOnScreen(mNestScr);
                    int addPageCount = (totalChild - firstPageItem + oneRowItem - 1) / oneRowItem;
                    for (int j = 0; j < addPageCount; j++) {
                        int dy = 0;
                        // Only the first row of each extra page gets a margin; the rows after it
                        // move down with it in the layout.
                        for (int i = 0; i < rowRightItem; i++) {
                            View targetChild = mRecycImage.getChildAt(firstPageItem + i + (j * oneRowItem));
                            // Indexes are recorded even for missing children, and
                            // onPDFDoneCallback later resets the margins at these same indexes.
                            topMarginImageIdx.add(firstPageItem + i + (j * oneRowItem));
                            if (targetChild != null) {
                                int[] imageViewPos = new int[2];
                                targetChild.getLocationOnScreen(imageViewPos);
                                // Screen positions were read before earlier margins took effect,
                                // so cumulativeTopMargin adds the shift from previous pages. The
                                // margin then places the item top at (j+1) page heights.
                                int itemTop = imageViewPos[1] - mNestScr[1] + mNestScrPDF.getScrollY() + cumulativeTopMargin;
                                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) targetChild.getLayoutParams();
                                dy = (j + 1) * pdfHeight - itemTop;
                                params.topMargin = dy;
                                targetChild.setLayoutParams(params);
                            }
                        }
                        // Uses the last dy computed in the row; if no child in the row exists, dy
                        // stays 0.
                        cumulativeTopMargin += dy;
                    }
                    PDFHelper.savePdfFile(ReportActivity.this, mNestScrPDF, exportDir);
                } else {
                    PDFHelper.savePdfFile(ReportActivity.this, mNestScrPDF, exportDir);
                }
                mNestScrPDF.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * Sends the saved PDF through the app's FileProvider authority with read permission granted.
     * If the file does not exist, no chooser is started.
     */
    private void txvShareFile() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("application/pdf");
        Uri uri = null;
        File imageFile = new File(shareFilePath);
        Log.d("LesonoDEBUG", "shareLauncher imageFile.exists:" + imageFile.getAbsolutePath());
        if (imageFile.exists()) {
            uri = FileProvider.getUriForFile(this,
                    this.getPackageName() + ".fileprovider", imageFile);
        }
        if (uri != null) {
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            // Lets onResume close the progress dialog once the user comes back from the chooser.
            shareActivityDisplay = true;
            startActivity(Intent.createChooser(shareIntent, "Share to..."));
        }
    }

    //分享用 斷開HU連接
    private void intentShare() {
        // Both static flags are set before any disconnect, whichever branch runs below.
        GlobalParamInfo.isBreakProbeWiFiConnectforSendDICOM = true;
        MainActivity2.isBreakProbeWiFiConnectforSendDICOM = true;

        if (WifiControl.wifiManager != null) {
            // If the connected SSID contains one of the four configured names, the SSID is saved
            // to AppConstant.Re_SSID and probe native resources are released if a probe exists.
            // Wi-Fi is then disconnected and the chooser waits 5 s behind a progress dialog;
            // otherwise the chooser opens at once.
            if (WifiControl.getConnectedSSID().contains(getString(R.string.ssid_name1)) ||
                    WifiControl.getConnectedSSID().contains(getString(R.string.ssid_name2)) ||
                    WifiControl.getConnectedSSID().contains(getString(R.string.ssid_name3)) ||
                    WifiControl.getConnectedSSID().contains(getString(R.string.ssid_name4))) {

                AppConstant.Re_SSID = WifiControl.getConnectedSSID();
                if (DeviceConnActivity.uniqueProbe != null) {
                    Probe.LelReleaseJniRes();
                }
                WifiControl.wifiDisconnect(this);
                setProgressDlgVisibility(true);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // mHandler already runs on the main looper, so runOnUiThread runs the hide
                        // straight away, before txvShareFile.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setProgressDlgVisibility(false);
                            }
                        });
                        txvShareFile();
                    }
                }, 5000);
            } else {
                txvShareFile();
            }
        } else {
            txvShareFile();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Locks the requested orientation to the current one; any other orientation value leaves the
     * request unchanged.
     */
    private void fixedScreenOrientation() {
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    /**
     * Unlocks orientation when the portrait-default setting is on or absent, and forces landscape
     * otherwise.
     */
    private void restoreScreenOrientation() {
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("SETTINGS_PORTRAIT_MODE_DEFAULT_ON", true)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }
}
