/*
 * Lets the user pick which images of one exam go into a report and returns the picked images' data
 * to the caller. onCreate gets a PatientModel, either passed in or read by exam id, and
 * setRecyclerView splits its comma-joined fields into parallel per-image lists. Paths containing
 * ".mp4" or ";" are dropped, and the rest are shown in a three-column grid with a selection mark
 * on each cell. selectList and chooseNum track the picks and must change together. confirm joins
 * the picked entries back into comma-terminated strings and returns them as the activity result,
 * while a full-size preview overlay opens on long press or Detail and closes on back, the close
 * icon or the background.
 */
package com.bradatra.leltekultrasound;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.bumptech.glide.signature.ObjectKey;
import com.bradatra.leltekultrasound.adapter.BaseAdapter;
import com.bradatra.leltekultrasound.adapter.BaseViewHolder;
import com.bradatra.leltekultrasound.animation.IAnimationDecorate;
import com.bradatra.leltekultrasound.animation.PicEdtAnimImpl;
import com.bradatra.leltekultrasound.constants.AppConstant;
import com.bradatra.leltekultrasound.flutter.helpers.UiHelper;
import com.bradatra.leltekultrasound.model.PatientInfo;
import com.bradatra.leltekultrasound.model.PatientModel;
import com.bradatra.leltekultrasound.model.TraceInfo4Debug;
import com.bradatra.utils.Brightness;
import com.bradatra.utils.CommonUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class ReportSelectImgActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Keys for the incoming intent extras (ARGUMENT_POS, PATIENT, PATIENT_EXAM_ID) and for the
     * extras of the result intent that confirm builds (the IMG_* keys).
     */
    public static final String ARGUMENT_POS = "Position";
    public static final String PATIENT = "Patient";
    public static final String PATIENT_EXAM_ID = "Patient_Exam_ID";
    public static final String IMG_STR = "imgs";
    public static final String IMG_MEASURE_DATA_STR = "measure";
    public static final String IMG_AREA_DATA_STR = "area";
    //for Polygon Area type
    public static final String IMG_AREA2_DATA_STR = "area2";
    public static final String IMG_BLADDERL_DATA_STR = "bladderL";
    public static final String IMG_BLADDERR_DATA_STR = "bladderR";
    public static final String IMG_BLADDERVOL_DATA_STR = "bladderVol";
    public static final String IMG_M_VERTICAL_MEASURE_DATA_STR = "M Measure Length";
    public static final String PATIENT_ID = "patientId";
    //toolbar top
    private View mImgBack;
    private TextView mTxvTitle;
    //pic recyclerview
    private RecyclerView mRecycPic;
    //pic edit bar
    private LinearLayout mLinearBar, mLinearDetail, mLinearDelete, mLinearCheckAll, mLinearConfirm;
    private TextView mTxvCheckAll;
    //photoframe
    private FrameLayout mFrameBGD, mFrameCover, mFramePhoto;
    private ImageView mImgCover, mImgClose;
    private long patientID;
    private Toast mToast = null;
    private String mFilesPath;
    private IAnimationDecorate animationDecorate;
    private BaseAdapter<String> adapter;
    /**
     * Number of true entries in selectList. Only the item click handler and checkAll change it,
     * and both update selectList at the same time.
     */
    private int chooseNum = 0;
    private int mPosition;
    private PatientModel pm;
    /**
     * Kept image paths in grid order. Each per-image list below holds the entry for
     * pathList.get(i) at index i, but only for as far as its source string had entries, so a list
     * may be shorter than pathList.
     */
    private ArrayList<String> pathList;
    private ArrayList<String> imgDateList;
    private ArrayList<String> imgTimeList;
    private ArrayList<String> measureDataList;
    private ArrayList<String> ellipseDataList;
    private ArrayList<String> polygonDataList;
    private ArrayList<String> bladderLeftDataList;
    private ArrayList<String> bladderRightDataList;
    private ArrayList<String> bladderVolumeDataList;
    private ArrayList<String> MVerticalMeasureDataList;
    /**
     * One flag per pathList entry. It is built at the same size as pathList, so every grid
     * position can be read and toggled.
     */
    private ArrayList<Boolean> selectList;
    /**
     * The first token of the date and time strings is held apart here, and the remaining tokens
     * line up with the image paths.
     */
    private String imgDateListFull;
    private String imgTimeListFull;
    private long intentPatientExamID;
    private ObjectKey glideAPPSignature;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here: loadLayout must run before PicEdtAnimImpl is built from the bars,
        // and pm must be set before setRecyclerView reads it.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_report_select);

        loadLayout();
        Intent intent = getIntent();
        mPosition = intent.getIntExtra(ARGUMENT_POS, 0);
        Bundle b = intent.getExtras();
        // The standard report hands over its PatientModel under PATIENT; the custom report hands
        // over the exam's id under PATIENT_EXAM_ID, and the exam is read from the database.
        pm = (PatientModel) b.getSerializable(PATIENT);
        if (pm == null) {
            intentPatientExamID = intent.getLongExtra(PATIENT_EXAM_ID, 0);
            pm = PatientInfo.getPatientInfo(intentPatientExamID);
        }
        patientID = pm.get_patientId();
        mFilesPath = pm.get_imagePath();

        animationDecorate = new PicEdtAnimImpl(this, mLinearBar, mLinearDetail, mLinearDelete, mLinearCheckAll);
        animationDecorate.animateReport();

        // Every Glide load below passes this signature, so cached images are keyed by this value
        // as well as the path.
        glideAPPSignature = new ObjectKey(AppConstant.glideAPPSignatureValue);


        setRecyclerView();

        Brightness.setLelBrightnessMax(this);
    }

    private void showToast(String message) {
        CommonUtils.showToast(this, message, Toast.LENGTH_SHORT);
    }

    private void loadLayout() {
        //toolbar top
        mImgBack = findViewById(R.id.report_selected_imgBack);
        UiHelper.Companion.adaptTopbar(mImgBack);
        mImgBack.setOnClickListener(this);
        mTxvTitle = (TextView) findViewById(R.id.report_selected);
        // chooseNum is still 0 at this point, so the title starts as "0" followed by the
        // selected-one string.
        mTxvTitle.setText(chooseNum + " " + getString(R.string.selected_one));
        //pic recyclerview
        mRecycPic = (RecyclerView) findViewById(R.id.report_picedt_recyclerview);
        //pic edit bar
        mLinearBar = (LinearLayout) findViewById(R.id.report_picedt_ll_bar);
        mLinearDetail = (LinearLayout) findViewById(R.id.report_picedt_ll_detail);
        mLinearDetail.setOnClickListener(this);
        mLinearDelete = (LinearLayout) findViewById(R.id.report_picedt_ll_delete);
        mLinearDelete.setOnClickListener(this);
        mLinearCheckAll = (LinearLayout) findViewById(R.id.report_picedt_ll_checkall);
        mLinearCheckAll.setOnClickListener(this);
        mTxvCheckAll = (TextView) findViewById(R.id.report_picedt_txv_checkall);

        mLinearConfirm = (LinearLayout) findViewById(R.id.report_picedt_ll_confirm);
        mLinearConfirm.setOnClickListener(this);

        //photoframe
        mFrameBGD = (FrameLayout) findViewById(R.id.report_picedt_fl_background);
        mFrameBGD.setOnClickListener(this);
        mFrameCover = (FrameLayout) findViewById(R.id.report_picedt_fl_cover);
        mFramePhoto = (FrameLayout) findViewById(R.id.report_picedt_fl_photoframe);
        mFramePhoto.setOnClickListener(this);
        mImgCover = (ImageView) findViewById(R.id.report_picedt_iv_cover);
        mImgClose = (ImageView) findViewById(R.id.report_picedt_iv_close);
        mImgClose.setOnClickListener(this);
    }

    private void setRecyclerView() {
        pathList = new ArrayList<>();
        imgDateList = new ArrayList<>();
        imgTimeList = new ArrayList<>();
        measureDataList = new ArrayList<>();
        ellipseDataList = new ArrayList<>();
        polygonDataList = new ArrayList<>();
        bladderLeftDataList = new ArrayList<>();
        bladderRightDataList = new ArrayList<>();
        bladderVolumeDataList = new ArrayList<>();
        MVerticalMeasureDataList = new ArrayList<>();


        // String.split drops trailing empty strings, so "a,b," gives [a, b].
        ArrayList<String> arraylist_path = new ArrayList<>(Arrays.asList(pm.get_imagePath().split(",")));
        ArrayList<String> arraylist_date = new ArrayList<>(Arrays.asList(pm.get_date().split(",")));
        // Dropping token 0 shifts the rest down, so date i goes with path i. For example, date
        // "d0,d1,d2" with paths "p1,p2" gives imgDateListFull d0, p1 gets d1 and p2 gets d2.
        imgDateListFull = arraylist_date.get(0);
        arraylist_date.remove(0);
        ArrayList<String> arraylist_time = new ArrayList<>(Arrays.asList(pm.get_time().split(",")));
        imgTimeListFull = arraylist_time.get(0);
        arraylist_time.remove(0);
        ArrayList<String> arraylist_measure = new ArrayList<>(Arrays.asList(pm.get_measureData().split(",")));
        ArrayList<String> arraylist_ellipse = new ArrayList<>(Arrays.asList(pm.get_ellipseData().split(",")));
        ArrayList<String> arraylist_polygon = new ArrayList<>(Arrays.asList(pm.get_polygonData().split(",")));
        ArrayList<String> arraylist_bladder_left = new ArrayList<>(Arrays.asList(pm.get_bladderLeftData().split(",")));
        ArrayList<String> arraylist_bladder_right = new ArrayList<>(Arrays.asList(pm.get_bladderRightData().split(",")));
        ArrayList<String> arraylist_bladder_volume = new ArrayList<>(Arrays.asList(pm.get_bladderVolumeData().split(",")));
        ArrayList<String> arraylist_MVerticalMeasureData = new ArrayList<>(Arrays.asList(pm.get_MVerticalMeasureData().split(",")));
        ArrayList<String> arraylist_pixelSpacing = new ArrayList<>(Arrays.asList(pm.get_pixelSpacing().split(",")));

        //filter out cine paths and drop their pixel spacing entries
        int newIndex = 0;
        // A kept path takes the entry at the same original index i from each data list that is
        // long enough. A dropped path takes nothing, which keeps the new lists aligned with
        // pathList.
        for (int i = 0; i < arraylist_path.size(); i++) {
            if (!arraylist_path.get(i).contains(".mp4") && !arraylist_path.get(i).contains(";")) {
                pathList.add(arraylist_path.get(i));
                if (arraylist_date.size() > i)
                    imgDateList.add(arraylist_date.get(i));
                if (arraylist_time.size() > i)
                    imgTimeList.add(arraylist_time.get(i));
                if (arraylist_measure.size() > i)
                    measureDataList.add(arraylist_measure.get(i));
                if (arraylist_ellipse.size() > i)
                    ellipseDataList.add(arraylist_ellipse.get(i));
                if (arraylist_polygon.size() > i)
                    polygonDataList.add(arraylist_polygon.get(i));
                if (arraylist_bladder_left.size() > i)
                    bladderLeftDataList.add(arraylist_bladder_left.get(i));
                if (arraylist_bladder_right.size() > i)
                    bladderRightDataList.add(arraylist_bladder_right.get(i));
                if (arraylist_bladder_volume.size() > i)
                    bladderVolumeDataList.add(arraylist_bladder_volume.get(i));
                if (arraylist_MVerticalMeasureData.size() > i)
                    MVerticalMeasureDataList.add(arraylist_MVerticalMeasureData.get(i));
            } else {
                // arraylist_pixelSpacing shrinks as entries are removed, and newIndex counts
                // removals as negative numbers so that i + newIndex points at original entry i.
                // For paths "a,b.mp4,c.mp4,d": i=1 removes index 1, then i=2 removes index 2-1=1,
                // which leaves the spacings for a and d at grid positions 0 and 1.
                arraylist_pixelSpacing.remove(i + newIndex);
                newIndex--;
            }
        }

        // Every image starts unselected, which matches chooseNum starting at 0.
        selectList = new ArrayList<>();
        for (int i = 0; i < pathList.size(); i++) {
            selectList.add(false);
        }
        Objects.requireNonNull(mRecycPic.getItemAnimator()).setChangeDuration(0);
        mRecycPic.setHasFixedSize(true);
        DefaultItemAnimator defaultItemAnimator = new DefaultItemAnimator();
        // Cell removals animate in 100 ms.
        defaultItemAnimator.setRemoveDuration(100);
        mRecycPic.setItemAnimator(defaultItemAnimator);
        mRecycPic.setLayoutManager(new GridLayoutManager(this, 3));
        adapter = new BaseAdapter<String>(this, pathList, R.layout.item_picedt) {
            @Override
            public void doOnBindViewHolder(BaseViewHolder holder, int position) {
                // Thumbnails are center-cropped and decoded at 640x484 with no Glide fade, so a
                // rebind on toggle does not flash.
                GlideApp.with(ReportSelectImgActivity.this)
                        .load(pathList.get(position))
                        .signature(glideAPPSignature)
                        .centerCrop()
                        .override(640, 484)
                        .dontAnimate()
                        .into((ImageView) holder.findView(R.id.item_picedt_iv));
                String iconPath = pathList.get(position);
                if (iconPath.contains(".mp4")) {
                    GlideApp.with(ReportSelectImgActivity.this)
                            .load(R.drawable.ic_film_strip)
                            .into((ImageView) holder.findView(R.id.item_mark));
                } else {
                    GlideApp.with(ReportSelectImgActivity.this)
                            .load(R.drawable.ic_picture)
                            .into((ImageView) holder.findView(R.id.item_mark));
                }
                // selected and lastSelected belong to BaseAdapter. Only the cell just tapped plays
                // the select animation before its mark is drawn, and every other cell gets its
                // mark loaded directly.
                if (selected == position) {
                    ((PicEdtAnimImpl)animationDecorate).animateSelect(holder.findView(R.id.item_picedt_ivselect), () -> {
                        // Glide refuses to start a load for a destroyed activity, and the
                        // animation callback can fire after the screen closes, so each mark load
                        // checks isDestroyed first.
                        if(!ReportSelectImgActivity.this.isDestroyed()) {
                            GlideApp.with(ReportSelectImgActivity.this)
                                    .load((selectList.get(position)) ? R.drawable.selected : R.drawable.not_selected)
                                    .dontAnimate()
                                    .override(128, 128)
                                    .into((ImageView) holder.findView(R.id.item_picedt_ivselect));
                        }
                    });
                } else {
                    if(!ReportSelectImgActivity.this.isDestroyed()) {
                        GlideApp.with(ReportSelectImgActivity.this)
                                .load((selectList.get(position)) ? R.drawable.selected : R.drawable.not_selected)
                                .dontAnimate()
                                .override(128, 128)
                                .into((ImageView) holder.findView(R.id.item_picedt_ivselect));
                    }
                }
                //show the .dcm mark for DICOM entries
                if(!ReportSelectImgActivity.this.isDestroyed()) {
                    // The filtered pixel-spacing list lines up with pathList, so position picks
                    // this image's entry. The .dcm badge shows or hides according to the probe's
                    // answer for that entry.
                    String dicomString = arraylist_pixelSpacing.get(position);
                    boolean isDicom = DeviceConnActivity.uniqueProbe.getDICOMFeatureType(dicomString);
                    if (!isDicom) {
                        holder.findView(R.id.item_dicom_dcm).setVisibility(View.GONE);
                    } else {
                        holder.findView(R.id.item_dicom_dcm).setVisibility(View.VISIBLE);
                    }
                }
                // A tap flips this cell's flag and moves chooseNum by one in the same direction.
                // The check-all icon takes the theme color only when every image is selected.
                // notifyItemChanged rebinds just this cell, and because selected equals position,
                // the select animation plays.
                holder.itemView.setOnClickListener(view -> {
                    selected = position;
                    selectList.set(position, !selectList.get(position));
                    chooseNum = (selectList.get(position)) ? chooseNum + 1 : chooseNum - 1;
                    mTxvTitle.setText(chooseNum + " " + getString(R.string.selected_one));
                    setVectorColor(R.drawable.checkall, (chooseNum == pathList.size()) ? R.color.text_theme : R.color.alert_color, mTxvCheckAll);
                    notifyItemChanged(position);
                    lastSelected = selected;
                });
                // Returning true consumes the long press, so the tap handler does not also toggle
                // the selection.
                holder.itemView.setOnLongClickListener(view -> {
                    // The background and cover are made visible before the enter animation starts.
                    mFrameBGD.setVisibility(View.VISIBLE);
                    mFrameCover.setVisibility(View.VISIBLE);
                    GlideApp.with(ReportSelectImgActivity.this)
                            .load(pathList.get(position))
                            .signature(glideAPPSignature)
                            .fitCenter()
                            .into(mImgCover);
                    ((PicEdtAnimImpl)animationDecorate).animatePhotoFrameEnter(mFrameBGD, mImgCover, mFramePhoto);
                    return true;
                });
            }
        };
        mRecycPic.setAdapter(adapter);
        // Scrolls to the top 300 ms after the adapter is attached, on the main thread's Handler.
        new Handler().postDelayed(() -> mRecycPic.smoothScrollToPosition(0), 300);
    }

    @Override
    public void onClick(View v) {
        // Tapping the dark background and tapping the close icon both dismiss the preview through
        // close.
        switch (v.getId()) {
            case R.id.report_selected_imgBack:
                finish();
                break;
            case R.id.report_picedt_ll_detail:
                detail();
                break;
            case R.id.report_picedt_ll_checkall:
                checkAll();
                break;
            case R.id.report_picedt_ll_confirm:
                confirm();
                break;
            case R.id.report_picedt_fl_background:
                close();
                break;
            case R.id.report_picedt_iv_close:
                close();
                break;
        }
    }

    public void close() {
        ((PicEdtAnimImpl)animationDecorate).animatePhotoFrameExit(mFrameBGD, mImgCover, mFramePhoto, ()->{
                                mFrameBGD.setVisibility(View.GONE);
                                mFrameCover.setVisibility(View.GONE);
        });
    }

    public void detail() {
        // A preview needs exactly one pick. For example, with two images selected only the toast
        // shows.
        if (chooseNum != 1) {
            showToast(getString(R.string.only_one_pic_can_review));
            return;
        }
        mFrameBGD.setVisibility(View.VISIBLE);
        mFrameCover.setVisibility(View.VISIBLE);
        // With chooseNum equal to 1, indexOf(true) finds the single selected position.
        GlideApp.with(ReportSelectImgActivity.this)
                .load(pathList.get(selectList.indexOf(true)))
                .signature(glideAPPSignature)
                .into(mImgCover);

        // animation
        ((PicEdtAnimImpl)animationDecorate).animatePhotoFrameEnter(mFrameBGD, mImgCover, mFramePhoto);
    }

    public void checkAll() {
        // Returning early on an empty list also keeps selectList.get(0) below from being called on
        // an empty list.
        if (pathList.size() == 0)
            return;
        // When every image is selected, this clears them all. Otherwise it selects them all, so a
        // tap on Check All works as a toggle.
        if (chooseNum == pathList.size() && selectList.get(0)) {
            for (int i = 0; i < pathList.size(); i++)
                selectList.set(i, false);
            chooseNum = 0;
            adapter.setLastItem(-1);
            adapter.notifyDataSetChanged();
            mTxvTitle.setText(chooseNum + " " + getString(R.string.selected_one));
            setVectorColor(R.drawable.checkall, R.color.alert_color, mTxvCheckAll);
        } else {
            for (int i = 0; i < pathList.size(); i++) {
                if (!selectList.get(i)) {
                    selectList.set(i, true);
                }
            }
            // After the loop every flag is true, so the count is the list size, which equals
            // pathList.size().
            chooseNum = selectList.size();
            adapter.setLastItem(-1);
            adapter.notifyDataSetChanged();
            mTxvTitle.setText(chooseNum + " " + getString(R.string.selected_one));
            setVectorColor(R.drawable.checkall, R.color.text_theme, mTxvCheckAll);
        }
    }

    /**
     * Builds one comma-terminated string per data kind from the selected positions, in grid order.
     * Selecting positions 0 and 2 of paths [a,b,c] gives IMG_STR "a,c,". A data list too short for
     * a selected position adds nothing for it, and selecting nothing gives empty strings.
     */
    public void confirm() {
        Intent intent = new Intent(this, ReportActivity.class);
        ArrayList<String> pathList_tmp = new ArrayList<>(pathList);
        StringBuilder newImg = new StringBuilder();
        StringBuilder newMeasure = new StringBuilder();
        StringBuilder newArea = new StringBuilder();
        StringBuilder newArea2 = new StringBuilder();
        StringBuilder newBladderL = new StringBuilder();
        StringBuilder newBladderR = new StringBuilder();
        StringBuilder newBladderVol = new StringBuilder();
        StringBuilder newMVerticalMeasure = new StringBuilder();
        for (int i = 0; i < selectList.size(); i++) {
            if (selectList.get(i)) {
                newImg.append(pathList_tmp.get(i)).append(",");
                if (measureDataList.size() > i)
                    newMeasure.append(measureDataList.get(i)).append(",");
                if (ellipseDataList.size() > i)
                    newArea.append(ellipseDataList.get(i)).append(",");
                if (polygonDataList.size() > i)
                    newArea2.append(polygonDataList.get(i)).append(",");
                if (bladderLeftDataList.size() > i)
                    newBladderL.append(bladderLeftDataList.get(i)).append(",");
                if (bladderRightDataList.size() > i)
                    newBladderR.append(bladderRightDataList.get(i)).append(",");
                if (bladderVolumeDataList.size() > i)
                    newBladderVol.append(bladderVolumeDataList.get(i)).append(",");
                if (MVerticalMeasureDataList.size() > i)
                    newMVerticalMeasure.append(MVerticalMeasureDataList.get(i)).append(",");
            }
        }
        intent.putExtra(IMG_STR, newImg.toString());
        intent.putExtra(IMG_MEASURE_DATA_STR, newMeasure.toString());
        intent.putExtra(IMG_AREA_DATA_STR, newArea.toString());
        intent.putExtra(IMG_AREA2_DATA_STR, newArea2.toString());
        intent.putExtra(IMG_BLADDERL_DATA_STR, newBladderL.toString());
        intent.putExtra(IMG_BLADDERR_DATA_STR, newBladderR.toString());
        intent.putExtra(IMG_BLADDERVOL_DATA_STR, newBladderVol.toString());
        intent.putExtra(IMG_M_VERTICAL_MEASURE_DATA_STR, newMVerticalMeasure.toString());
        // The result goes to whichever activity started this one, and finish returns control to it
        // straight away.
        ReportSelectImgActivity.this.setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // pathList is null if setRecyclerView never ran. Otherwise the check-all icon is set back
        // to the alert color.
        if (pathList != null) {
            setVectorColor(R.drawable.checkall, R.color.alert_color, mTxvCheckAll);
        }
    }

    @Override
    public void onBackPressed() {
        // While the preview overlay is showing, back closes the preview instead of leaving the
        // screen.
        if (mFrameBGD.getVisibility() == View.VISIBLE) {
            close();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        TraceInfo4Debug.printCurrentActivityAndLine(this.getClass().getSimpleName());
    }

    /**
     * Decodes each path into a Bitmap. A path that is not a regular file gets a null placeholder,
     * so result index i always matches data index i. decodeStream also yields null for content it
     * cannot decode. An IOException stops the loop, and the list decoded so far is returned.
     */
    public ArrayList<Bitmap> setSelectedImage(List<String> data) {
        BufferedInputStream bis = null;
        ArrayList<Bitmap> selectedBitmaps = new ArrayList<>();
        try {
            for (int i = 0; i < data.size(); i++) {
                if (new File(data.get(i)).isFile()) {
                    bis = new BufferedInputStream(new FileInputStream(data.get(i)));
                    selectedBitmaps.add(BitmapFactory.decodeStream(bis));
                    bis.close();
                } else {
                    selectedBitmaps.add(null);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return selectedBitmaps;
    }

    /**
     * Tints a vector drawable with a color resource and sets it as the text view's top drawable.
     * setCompoundDrawables draws nothing without bounds, so the drawable's intrinsic minimum size
     * is set first. With a null text view, only the tinted drawable is made.
     */
    public void setVectorColor(int drawableId, int colorId, TextView textView) {
        VectorDrawableCompat compat = VectorDrawableCompat.create(getResources(), drawableId, this.getTheme());
        compat.setTint(getResources().getColor(colorId));
        if (textView != null) {
            compat.setBounds(0, 0, compat.getMinimumWidth(), compat.getMinimumHeight());
            textView.setCompoundDrawables(null, compat, null, null);
        }
    }
}
