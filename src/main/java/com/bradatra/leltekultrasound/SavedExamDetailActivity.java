package com.bradatra.leltekultrasound;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.signature.ObjectKey;
import com.bradatra.leltekultrasound.adapter.BaseAdapter;
import com.bradatra.leltekultrasound.adapter.BaseViewHolder;
import com.bradatra.leltekultrasound.constants.AppConstant;
import com.bradatra.leltekultrasound.flutter.helpers.UiHelper;
import com.bradatra.leltekultrasound.helper.DeviceSteeringHelper;
import com.bradatra.leltekultrasound.model.GlobalParamInfo;
import com.bradatra.leltekultrasound.model.PatientInfo;
import com.bradatra.leltekultrasound.model.PatientModel;
import com.bradatra.leltekultrasound.model.TraceInfo4Debug;
import com.bradatra.utils.Brightness;
import com.bradatra.utils.CommonUtils;
import com.bradatra.viewer.WifiControl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One saved exam: its images as a grid of thumbnails under a title with the patient's name, MRN
 * and exam date. Started by SavedExamActivity (item tap) and by MainActivity2's "review exam" with
 * the exam's id as the long extra "patientId". From here the exam's own screens are opened: a tap
 * on an image re-edits it in ReviewEditActivity, the report button opens the standard or custom
 * PDF report, and the DICOM button queues the exam's DICOM files for SendDicomServerActivity.
 */
public class SavedExamDetailActivity extends BaseActivity implements View.OnClickListener {

    public static final String PATIENT_ID = "patientId";
    /**
     * SystemSettingActivity stores the chosen report as a list position under its one header row,
     * so 1 is the standard report (the default) and 2 the custom one.
     */
    private static final int PDF_FORMAT_CUSTOM = 2;
    private View imgBack;
    private TextView txvTitle;
    private RecyclerView recycImage;
    private TextView txvReport, txvSendDicom;
    private long patientID;
    private PatientModel pm;
    /**
     * Entries of the exam's imagePath, one per thumbnail; a burst entry holds its frames joined
     * with ';'. Grid position i is image i of the exam, the index every per-image list uses.
     */
    private final ArrayList<String> pathList = new ArrayList<>();
    private BaseAdapter<String> adapter;
    private ObjectKey glideAPPSignature;
    private Handler mHandler = new Handler();
    private Dialog progressDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_saved_exam_detail);
        patientID = getIntent().getLongExtra(PATIENT_ID, -1);
        // The same Glide signature as the report's image picker, so both share cached thumbnails.
        glideAPPSignature = new ObjectKey(AppConstant.glideAPPSignatureValue);
        loadLayout();
        Brightness.setLelBrightnessMax(this);
    }

    private void showToast(String message) {
        CommonUtils.showToast(this, message, Toast.LENGTH_SHORT);
    }

    private void loadLayout() {
        imgBack = findViewById(R.id.saved_exam_detail_imgBack);
        UiHelper.Companion.adaptTopbar(imgBack);
        imgBack.setOnClickListener(this);
        txvTitle = findViewById(R.id.saved_exam_detail_txvTitle);
        txvReport = findViewById(R.id.saved_exam_detail_txvReport);
        txvReport.setOnClickListener(this);
        txvSendDicom = findViewById(R.id.saved_exam_detail_txvSendDicom);
        txvSendDicom.setOnClickListener(this);

        recycImage = findViewById(R.id.saved_exam_detail_recyclerview);
        // Three thumbnails per row, as in the report's image picker.
        recycImage.setLayoutManager(new GridLayoutManager(this, 3));
        adapter = new BaseAdapter<String>(this, pathList, R.layout.item_saved_exam_detail) {
            @Override
            public void doOnBindViewHolder(BaseViewHolder holder, int position) {
                // A burst shows its first frame.
                String path = pathList.get(position).split(";")[0];
                GlideApp.with(SavedExamDetailActivity.this)
                        .load(path)
                        .signature(glideAPPSignature)
                        .centerCrop()
                        .override(640, 484)
                        .dontAnimate()
                        .into((ImageView) holder.findView(R.id.item_saved_exam_detail_iv));
                boolean isCine = pathList.get(position).contains(".mp4") || pathList.get(position).contains(";");
                GlideApp.with(SavedExamDetailActivity.this)
                        .load(isCine ? R.drawable.ic_film_strip : R.drawable.ic_picture)
                        .into((ImageView) holder.findView(R.id.item_saved_exam_detail_mark));
                holder.itemView.setOnClickListener(view -> reEditImage(position));
            }
        };
        recycImage.setAdapter(adapter);
    }

    /**
     * The exam is read again on every resume, so an image saved as new in ReviewEditActivity shows
     * on return.
     */
    private void loadExam() {
        new PatientInfo(getApplicationContext());
        pm = PatientInfo.getPatientInfo(patientID);

        String fullName = pm.get_lastName(false) + " " + pm.get_firstName(false) + " " + pm.get_middleName(false);
        if (fullName.trim().isEmpty()) {
            fullName = getString(R.string.full_name);
        }
        // The exam's own date is the first entry of the date list.
        String examDate = pm.get_date().split(",")[0];
        txvTitle.setText(fullName + "  " + getString(R.string.mrn) + ":" + pm.get_MRN(false) + "  " + examDate);

        pathList.clear();
        // Splitting an empty image path gives one empty entry, which counts as no images.
        if (!pm.get_imagePath().isEmpty()) {
            pathList.addAll(Arrays.asList(pm.get_imagePath().split(",")));
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * ReviewEditActivity reads every per-image list of the model at the given position. Only
     * images with a saved base map can be re-edited: the others (other modes, frozen captures,
     * cines) hold "N" in the re-edit image list.
     */
    private void reEditImage(int position) {
        List<String> reEditImages = Arrays.asList(pm.get_reviewReEditImagePath().split(","));
        if (position >= reEditImages.size() || reEditImages.get(position).isEmpty() || reEditImages.get(position).equals("N")) {
            showToast(getString(R.string.saved_exam_detail_cannot_re_edit));
            return;
        }
        Intent intent = new Intent(this, ReviewEditActivity.class);
        intent.putExtra(ReviewEditActivity.ARGUMENT_POS, position);
        Bundle bundle = new Bundle();
        bundle.putSerializable(ReviewEditActivity.PATIENT, pm);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Opens the report chosen in the system settings: the custom report reads the exam by id, the
     * standard one takes the model.
     */
    private void openReport() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (prefs.getInt(SystemSettingActivity.LEL_SYS_SETTING_PDF_FORMAT, 1) == PDF_FORMAT_CUSTOM) {
            startActivity(ReportCustomActivity.getReportIntent(this, patientID));
        } else {
            startActivity(ReportActivity.getReportIntent(this, pm));
        }
    }

    /**
     * SendDicomServerActivity sends the files queued in the preferences by the DICOM export, so the
     * exam is first exported as DICOM into the local export folder (the sender deletes each file it
     * has sent). Its queue is read only while GlobalParamInfo.isCompleteSendDICOMQue is false. As
     * in SavedExamActivity's export, an exam with more than one DICOM-capable image, or with a
     * burst, is exported with dicomRadio 0, otherwise -1; an exam with none is refused.
     */
    private void sendDicom() {
        if (pathList.isEmpty()) {
            showToast(getString(R.string.no_img_exporte));
            return;
        }
        int pixelSpacingNum = 0;
        boolean hasMultiFrame = false;
        for (String pixelSpacing : pm.get_pixelSpacing().split(",")) {
            if (pixelSpacing.contains(";")) {
                hasMultiFrame = true;
                pixelSpacing = pixelSpacing.split(";")[0];
            }
            if (DeviceConnActivity.uniqueProbe.getDICOMFeatureType(pixelSpacing)) {
                pixelSpacingNum++;
            }
        }
        if (pixelSpacingNum == 0) {
            CommonUtils.showDialogOnly(this, getString(R.string.no_dicom_license));
            return;
        }
        setProgressDlgVisibility(true);
        final int dicomRadio = (pixelSpacingNum > 1 || hasMultiFrame) ? 0 : -1;
        // Posted so the progress dialog is drawn before the export runs on this thread.
        mHandler.post(() -> {
            // The exam time (first entry of the time list) makes the StudyID; an empty one is
            // passed as a single space, as SavedExamActivity does.
            String examTime = pm.get_time().split(",")[0];
            CommonUtils.examTime = examTime.isEmpty() ? " " : examTime;
            CommonUtils.saveImage = false;
            // A custom export path would move the files out of the paths the queue holds.
            CommonUtils.toggleExportCustomPath = false;
            CommonUtils.exportUserFiles(this, DeviceConnActivity.uniqueProbe, pm, 3, false, false, dicomRadio);
            GlobalParamInfo.isCompleteSendDICOMQue = false;
            dropProbeWiFiAndSend();
        });
    }

    /**
     * The DICOM server is not on the probe's network: while on a probe SSID, that SSID is kept in
     * AppConstant.Re_SSID and the Wi-Fi is dropped (with the flags that keep the scan screen from
     * treating it as a probe error), and the sender opens 4 s later, as the worklist download
     * does. The kept SSID travels as the Re_SSID extra.
     */
    private void dropProbeWiFiAndSend() {
        String connectedSSID = WifiControl.getConnectedSSID();
        if (WifiControl.wifiManager != null && (connectedSSID.contains(getString(R.string.ssid_name1)) || connectedSSID.contains(getString(R.string.ssid_name2))
                || connectedSSID.contains(getString(R.string.ssid_name3)) || connectedSSID.contains(getString(R.string.ssid_name4)))) {
            AppConstant.Re_SSID = connectedSSID;
            GlobalParamInfo.isBreakProbeWiFiConnectforSendDICOM = true;
            MainActivity2.isBreakProbeWiFiConnectforSendDICOM = true;
            WifiControl.wifiDisconnect(this);
            mHandler.postDelayed(() -> {
                setProgressDlgVisibility(false);
                intentToSendDicomServer();
            }, 4000);
        } else {
            setProgressDlgVisibility(false);
            intentToSendDicomServer();
        }
    }

    private void intentToSendDicomServer() {
        Intent intent = new Intent(this, SendDicomServerActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("Re_SSID", AppConstant.Re_SSID);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    private void setProgressDlgVisibility(boolean show) {
        if (show) {
            if (progressDialog == null) {
                progressDialog = new Dialog(this, R.style.CustomProgressDialog);
                progressDialog.setContentView(R.layout.progress_dialog);
                progressDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
                progressDialog.setCancelable(false);
            }
            progressDialog.show();
        } else if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.saved_exam_detail_imgBack:
                finish();
                break;
            case R.id.saved_exam_detail_txvReport:
                openReport();
                break;
            case R.id.saved_exam_detail_txvSendDicom:
                sendDicom();
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        DeviceSteeringHelper.updateScreenOrientation(this);
        loadExam();
        TraceInfo4Debug.printCurrentActivityAndLine(getClass().getSimpleName());
    }

    @Override
    protected void onDestroy() {
        setProgressDlgVisibility(false);
        super.onDestroy();
    }
}
