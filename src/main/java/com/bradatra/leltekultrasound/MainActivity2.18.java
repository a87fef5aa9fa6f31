package com.bradatra.leltekultrasound;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.bradatra.leltekultrasound.animation.GestureParamCallback;
import com.bradatra.leltekultrasound.customview.BodyMarkDiaplayView;
import com.bradatra.leltekultrasound.customview.BodyMarkWrapperView;
import com.bradatra.leltekultrasound.customview.MovableEditText;
import com.bradatra.leltekultrasound.customview.MultiSeekBar;
import com.bradatra.leltekultrasound.customview.PopupwindowMeasure;
import com.bradatra.leltekultrasound.helper.Utils;
import com.bradatra.leltekultrasound.manager.MeasureColorManager;
import com.bradatra.viewer.model.Probe;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MainActivity2 extends BaseActivity
        implements PopupwindowMeasure.ICallback, Probe.ScanListener, Probe.InfoListener, Probe.UsbListener
        , MImageView.IPeakCallback, MImageView.CommonCallback, UsImageView.CommonCallback, BodyMarkWrapperView.DegressCallback,
        UsImageView.ZoomCallback, MultiSeekBar.TGCCallback, GestureParamCallback {

    private UsImageView mImageView;
    private MImageView imgMMode;
    private MImageView imgPWMode;
    private UsImageView usBladderImage1;

    private RelativeLayout activityBmode;
    private boolean clearBodyMark = true;
    private boolean fullscreenOn = false;

    /***************** OB *********************/
    private TextView txvOBBovineBPDVal;
    private TextView txvOBBovineBPDAge;
    private TextView txvOBBovineBPDEDD;
    private TextView txvOBBovineCRLVal;
    private TextView txvOBBovineCRLAge;
    private TextView txvOBBovineCRLEDD;
    private TextView txvOBEquineEODVal;
    private TextView txvOBEquineEODAge;
    private TextView txvOBEquineEODEDD;
    private TextView txvOBEquineCDVal;
    private TextView txvOBEquineCDAge;
    private TextView txvOBEquineCDEDD;
    private TextView txvOBOvineCRLVal;
    private TextView txvOBOvineCRLAge;
    private TextView txvOBOvineCRLEDD;
    private TextView txvOBOvineBPDVal;
    private TextView txvOBOvineBPDAge;
    private TextView txvOBOvineBPDEDD;
    private TextView txvOBPorcineCRLVal;
    private TextView txvOBPorcineCRLAge;
    private TextView txvOBPorcineCRLEDD;
    private TextView txvOBPorcineBPDVal;
    private TextView txvOBPorcineBPDAge;
    private TextView txvOBPorcineBPDEDD;
    private TextView txvOBGAAUA;
    private ArrayList<String> ageArrayList;

    /**************** BodyMark ******************/
    //BodyMark Diaplay
    private BodyMarkDiaplayView mBodymarkDiaplayView;
    private ImageView clickBody;
    private boolean clickBodyMark;
    private boolean keepBodyMarkStatus;
    private AlertDialog dialogBodyMark;
    private FrameLayout frmBodyMarkWrapperView;
    private BodyMarkWrapperView mBodyMarkWrapperView;
    private View mBodyMarkWrapperPanel;
    private ImageView imgBodyMarkPortrait;

    private void setLivestockFetalAge() {
        if(!Probe.mUIFeature.isOBLivestock()) return;

        String[] fetalAgeData = mImageView.getLivestockFetalAge();

        // Expects at least five entries: [0] measurement code, [1] age text, [2] age used for the
        // average, [3] measured value, [4] EDD. A code other than "---" must be an integer.
        // Unknown codes update no label, but the average below is still recomputed.
        if (!fetalAgeData[0].equals("---")) {
            switch (Integer.parseInt(fetalAgeData[0])) {
                case 80: //bovin bmode BPD
                    txvOBBovineBPDAge.setText(fetalAgeData[1]);
                    // Slot 0 holds the BPD or crown-rump age and slot 1 the CRL or eye-orbit age,
                    // so ageArrayList needs at least two entries or set throws.
                    ageArrayList.set(0, fetalAgeData[2]);
                    txvOBBovineBPDVal.setText(setTableValueColor(fetalAgeData[3], " cm", MeasureColorManager.getInstance().getColorInt(0)));
                    txvOBBovineBPDEDD.setText(fetalAgeData[4]);
                    break;
                case 81: //bovin bmode CRL
                    txvOBBovineCRLAge.setText(fetalAgeData[1]);
                    ageArrayList.set(1, fetalAgeData[2]);
                    txvOBBovineCRLVal.setText(setTableValueColor(fetalAgeData[3], " cm", MeasureColorManager.getInstance().getColorInt(0)));
                    txvOBBovineCRLEDD.setText(fetalAgeData[4]);
                    break;
                case 82: //ovine bmode BPD
                    txvOBOvineBPDAge.setText(fetalAgeData[1]);
                    ageArrayList.set(0, fetalAgeData[2]);
                    txvOBOvineBPDVal.setText(setTableValueColor(fetalAgeData[3], " cm", MeasureColorManager.getInstance().getColorInt(0)));
                    txvOBOvineBPDEDD.setText(fetalAgeData[4]);
                    break;
                case 83: //ovine bmode CRL
                    txvOBOvineCRLAge.setText(fetalAgeData[1]);
                    ageArrayList.set(1, fetalAgeData[2]);
                    txvOBOvineCRLVal.setText(setTableValueColor(fetalAgeData[3], " cm", MeasureColorManager.getInstance().getColorInt(0)));
                    txvOBOvineCRLEDD.setText(fetalAgeData[4]);
                    break;
                case 84: //porcine bmode BPD
                    txvOBPorcineBPDAge.setText(fetalAgeData[1]);
                    ageArrayList.set(0, fetalAgeData[2]);
                    txvOBPorcineBPDVal.setText(setTableValueColor(fetalAgeData[3], " cm", MeasureColorManager.getInstance().getColorInt(0)));
                    txvOBPorcineBPDEDD.setText(fetalAgeData[4]);
                    break;
                case 85: //porcine bmode CRL
                    txvOBPorcineCRLAge.setText(fetalAgeData[1]);
                    ageArrayList.set(1, fetalAgeData[2]);
                    txvOBPorcineCRLVal.setText(setTableValueColor(fetalAgeData[3], " cm", MeasureColorManager.getInstance().getColorInt(0)));
                    txvOBPorcineCRLEDD.setText(fetalAgeData[4]);
                    break;
                case 86: //equine bmode crown dump
                    txvOBEquineCDAge.setText(fetalAgeData[1]);
                    ageArrayList.set(0, fetalAgeData[2]);
                    txvOBEquineCDVal.setText(setTableValueColor(fetalAgeData[3], " cm", MeasureColorManager.getInstance().getColorInt(0)));
                    txvOBEquineCDEDD.setText(fetalAgeData[4]);
                    break;
                case 87: //equine bmode eye outof diameter
                    txvOBEquineEODAge.setText(fetalAgeData[1]);
                    ageArrayList.set(1, fetalAgeData[2]);
                    txvOBEquineEODVal.setText(setTableValueColor(fetalAgeData[3], " cm", MeasureColorManager.getInstance().getColorInt(0)));
                    txvOBEquineEODEDD.setText(fetalAgeData[4]);
                    break;
                default:
                    break;
            }
        }

        // Averages only the slots that hold an age. The same "---" placeholder marks an empty
        // slot, and any other entry must parse as a double.
        int size = 0;
        double sum = 0;
        for (int k = 0; k < ageArrayList.size(); k++)
            if (!ageArrayList.get(k).equals("---")) {
                size++;
                sum = sum + Double.parseDouble(ageArrayList.get(k));
            }

        // With no measured ages, size is 0 and sum / size is NaN, which Math.round turns into 0,
        // so the label reads "0W 0D". Example: ages 100 and 113 days give 106.5, rounded to 107,
        // shown as "15W 2D".
        int gaaua_days = (int) Math.round(sum / size);
        int gaaua_weeks = gaaua_days / 7;
        gaaua_days = gaaua_days % 7;
        txvOBGAAUA.setText(gaaua_weeks + "W " + gaaua_days + "D");
    }

    /**
     * Reads ac, bpd, fl and hc from indices 0 to 3 even when the formula uses fewer, so the list
     * needs four entries. Each result is 10 raised to a polynomial. A type not listed leaves E at
     * -1, and a null type throws from the string switch.
     */
    private double calculateEFW(String type, ArrayList<Double> arrayList) {
        double E = -1;
        double ac = arrayList.get(0);
        double bpd = arrayList.get(1);
        double fl = arrayList.get(2);
        double hc = arrayList.get(3);
        switch (type) {
            case "AF":
                // 0.05281ac + 1.304 + 0.1938fl – ac*0.004*fl
                E = Math.pow(10, (0.05281 * ac + 1.304 + 0.1938 * fl - ac * 0.004 * fl));
                break;
            case "AH":
                // 0.0273hc + 1.182 + 0.07057ac – 0.00063ac2 – hc*0.0002184*ac
                E = Math.pow(10, (0.0273 * hc + 1.182 + 0.07057 * ac - 0.00063 * ac * ac - hc * 0.0002184 * ac));
                break;
            case "AB":
                // 0.05845ac + 1.1134 – 0.000604ac2 – 0.007365bpd2 + 0.000595bpd*ac + bpd*0.1694
                E = Math.pow(10, (0.05845 * ac + 1.1134 - 0.000604 * ac * ac - 0.007365 * bpd * bpd + 0.000595 * bpd * ac + bpd * 0.1694));
                break;
            case "ABH":
                // (0.05845ac + 1.1134 – 0.000604ac2 – 0.007365bpd2 + 0.000595bpd*ac + bpd*0.1694+ 0.0273hc + 1.182 + 0.07057ac – 0.00063ac2 – hc*0.0002184*ac)*0.5
                E = (Math.pow(10, (0.05845 * ac + 1.1134 - 0.000604 * ac * ac - 0.007365 * bpd * bpd + 0.000595 * bpd * ac + bpd * 0.1694)) +
                        Math.pow(10, (0.0273 * hc + 1.182 + 0.07057 * ac - 0.00063 * ac * ac - hc * 0.0002184 * ac))) * 0.5;
                break;
            case "AFH":
                // 1.326 – 0.00326ac*fl + 0.0107hc + 0.0438ac + 0.158fl
                E = Math.pow(10, (1.326 - 0.00326 * ac * fl + hc * 0.0107 + ac * 0.0438 + fl * 0.158));
                break;
            case "ABF":
                // 1.335 – 0.0034ac*fl + 0.0316bpd + 0.0457ac + 0.1623fl
                E = Math.pow(10, (1.335 - 0.0034 * ac * fl + bpd * 0.0316 + ac * 0.0457 + fl * 0.1623));
                break;
            case "ABFH":
                // 1.3596 – 0.00386ac*fl + 0.0064hc + 0.00061bpd*ac + 0.0424ac + 0.174fl
                E = Math.pow(10, (1.3596 - 0.00386 * ac * fl + hc * 0.0064 + bpd * 0.00061 * ac + ac * 0.0424 + fl * 0.174));
                break;
        }
        return E;
    }

    private SpannableString setTableValueColor(String Val, String unit, int color){
        String measureVal = Val + unit;
        SpannableString spannableString = new SpannableString(measureVal);
        spannableString.setSpan(new ForegroundColorSpan(color), 0, Val.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The second span starts one character after the value, so the first character of the unit
        // (the space in " cm") stays uncoloured. Example: "3.2" + " cm" colours 0..3 and 4..6. An
        // empty unit puts the start past the end, and setSpan throws.
        spannableString.setSpan(new ForegroundColorSpan(color), Val.length()+1, measureVal.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return  spannableString;
    }


    /*************** BodyMark *******************/
    private void showBodyMarkPic(List<Bitmap> drawables, List<String> bodyMarkPicStringList, String bodyPartName) {
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_body_mark, null, false);
        TextView mTitle = dialogView.findViewById(R.id.dialog_bodymark_tvTitle);
        View mBtnclear = dialogView.findViewById(R.id.dialog_bodymark_btnclear);
        mBtnclear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                keepBodyMarkStatus = false;
                clearBodyMark(true);
            }
        });
        mTitle.setText(String.format(Locale.ENGLISH, "%s%s", getString(R.string.current_bodypart), bodyPartName));
        RecyclerView recyclerView = dialogView.findViewById(R.id.dialog_bodymark_recyclerview);
        // The body-mark pictures are laid out five per row.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 5));
        recyclerView.setAdapter(new MyAdapter(drawables, bodyMarkPicStringList));
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        dialogBodyMark = builder.setView(dialogView).create();
        // Nulling the field on dismiss lets clearBodyMark tell whether a dialog is still open.
        dialogBodyMark.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                imgBodyMarkPortrait.setImageResource(R.drawable.icon_body_mark_btn);
                dialogBodyMark = null;
            }
        });
        dialogBodyMark.show();
    }

    /**
     * Outside a press of the clear button in BB mode, only clickBodyMark changes: false while the
     * probe is live, true when frozen. The views stay as they are.
     */
    private void clearBodyMark(boolean isPressClear) {
        if (!isPressClear && isBBmode()) {
            if (DeviceConnActivity.uniqueProbe.isLive()) {
                clickBodyMark = false;
            } else {
                clickBodyMark = true;
            }
        } else {
            // The dialog's dismiss listener also resets the icon and nulls dialogBodyMark.
            if (dialogBodyMark != null) {
                dialogBodyMark.dismiss();
                imgBodyMarkPortrait.setImageResource(R.drawable.icon_body_mark_btn);
            }
            clearBodyMark = true;
            // The display views are hidden only once the wrapper has been inflated.
            if (mBodyMarkWrapperView != null) {
                if (mBodymarkDiaplayView.getVisibility() != View.GONE) {
                    mBodymarkDiaplayView.setVisibility(View.GONE);
                }
                if (clickBody.getVisibility() != View.GONE) {
                    clickBody.setVisibility(View.GONE);
                }
            }
        }
    }

    private void displayBodyMarkFrame() {
        // Acts only on GONE, so a view that is INVISIBLE stays hidden.
        if (mBodymarkDiaplayView.getVisibility() == View.GONE) {
            mBodymarkDiaplayView.setVisibility(View.VISIBLE);
            clickBody.setVisibility(View.VISIBLE);
            clickBodyMark = true;
        }
    }

    private int bodyMarkDegree;
    private float bodyMarkStart_x, bodyMarkStart_y, bodyMarkEnd_x, bodyMarkEnd_y, bodyMarkCir_x, bodyMarkCir_y, bodyMarkR;

    @Override
    public void onDegressChanged(int degress) {
        // The degree argument is ignored. The value is read from the wrapper view and copied to
        // the display view.
        bodyMarkDegree = mBodyMarkWrapperView.mBodyMarkView.getDegress();
        mBodymarkDiaplayView.mBodyMarkView.setDegress(bodyMarkDegree);
    }

    @Override
    public void onPositionChanged(float startX, float startY, float endX, float endY, float circleX, float circleY, float circleR) {
        // The callback arguments are ignored. Points and radius are read back from the wrapper's
        // own view.
        PointF mPointStart = mBodyMarkWrapperView.mBodyMarkView.getStartPoint();
        PointF mPointEnd = mBodyMarkWrapperView.mBodyMarkView.getEndPoint();
        // Maps coordinates from the editing wrapper onto the smaller display view. The float cast
        // keeps the division from truncating. Example: ratio 60 / 240 = 0.25 moves a start point
        // at (100, 200) to (25, 50).
        float ratio = (float) mBodymarkDiaplayView.dp / BodyMarkWrapperView.dp;
        bodyMarkStart_x = mPointStart.x;
        bodyMarkStart_y = mPointStart.y;
        bodyMarkEnd_x = mPointEnd.x;
        bodyMarkEnd_y = mPointEnd.y;
        mBodymarkDiaplayView.mBodyMarkView.setStartPoint(bodyMarkStart_x * ratio, bodyMarkStart_y * ratio);
        mBodymarkDiaplayView.mBodyMarkView.setEndPoint(bodyMarkEnd_x * ratio, bodyMarkEnd_y * ratio);

        PointF mPointCiecle = mBodyMarkWrapperView.mBodyMarkView.getCircleCenter();
        bodyMarkR = mBodyMarkWrapperView.mBodyMarkView.getCircleRadius();
        bodyMarkCir_x = mPointCiecle.x;
        bodyMarkCir_y = mPointCiecle.y;
        mBodymarkDiaplayView.mBodyMarkView.setCircleCenter(bodyMarkCir_x * ratio, bodyMarkCir_y * ratio);
        mBodymarkDiaplayView.mBodyMarkView.setCircleRadius(bodyMarkR * ratio);
    }

    private void keepScreenOn() {
        // Keeps the display awake while this window is visible, until releaseScreenOn clears the
        // flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void releaseScreenOn() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    //Annotate Edit
    private MovableEditText edtAnnotate;
    /**
     * -1 means no annotation is being edited.
     */
    private int mAnnotateIndex = -1;
    private boolean isAnnotateEmpty = false;

    /**
     * The editor is hidden before the index check, so it closes even when no annotation is being
     * edited.
     */
    private void onAnnotateEditExit(String imageViewId) {
        edtAnnotate.setFocusable(false);
        edtAnnotate.setVisibility(View.GONE);
        // This early return also skips restoring fullscreen and resetting keyboardOn.
        if (mAnnotateIndex < 0) {
            return;
        }
        if (mAnnotateIndex >= 0) {
            // In M and PW modes "DOWN_IMG" picks the lower mode image. In other modes "LEFT_IMG"
            // picks the first bladder image. Any other id goes to the main image.
            if (Probe.getMode() == Probe.EnumMode.MODE_M) {
                if (imageViewId == "DOWN_IMG") {
                    imgMMode.setAnnotate(mAnnotateIndex, edtAnnotate.getText().toString());
                } else {
                    mImageView.setAnnotate(mAnnotateIndex, edtAnnotate.getText().toString());
                }
            } else if (Probe.getMode() == Probe.EnumMode.MODE_PW) {
                if (imageViewId == "DOWN_IMG") {
                    imgPWMode.setAnnotate(mAnnotateIndex, edtAnnotate.getText().toString());
                } else {
                    mImageView.setAnnotate(mAnnotateIndex, edtAnnotate.getText().toString());
                }
            } else{
                if (imageViewId == "LEFT_IMG") {
                    usBladderImage1.setAnnotate(mAnnotateIndex, edtAnnotate.getText().toString());
                } else {
                    mImageView.setAnnotate(mAnnotateIndex, edtAnnotate.getText().toString());
                }
            }

            if (edtAnnotate.getText().toString().length() == 0) {
                isAnnotateEmpty = true;
            } else {
                isAnnotateEmpty = false;
            }
        }
        // Resetting to -1 makes a repeated exit call only hide the editor.
        mAnnotateIndex = -1;
        if (fullscreenOn) {
            Utils.setFullScreen(this, true);
        }
        mImageView.keyboardOn = false;
    }

    /**
     * The wrapper is inflated the first time it is shown. Hiding it before that does nothing.
     */
    private void showBodyMarkWrapperView(boolean isVisible) {
        if (isVisible) {
            if (frmBodyMarkWrapperView == null) {
                initBodyMarkWrapperView();
                frmBodyMarkWrapperView.setVisibility(View.VISIBLE);
            } else {
                frmBodyMarkWrapperView.setVisibility(View.VISIBLE);
            }
        } else {
            if (frmBodyMarkWrapperView != null) {
                if (frmBodyMarkWrapperView != null) {
                    frmBodyMarkWrapperView.setVisibility(View.GONE);
                }
            }
        }
    }

    private void initBodyMarkWrapperView() {
        // With attachToRoot set to true, inflate returns activityBmode rather than the new layout,
        // so both lookups search the whole activity layout. Calling this twice would add a second
        // copy, which the null check in showBodyMarkWrapperView prevents.
        mBodyMarkWrapperPanel = getLayoutInflater().inflate(R.layout.body_mark_wrapper_view, activityBmode, true);
        frmBodyMarkWrapperView = mBodyMarkWrapperPanel.findViewById(R.id.frmBodyMarkWrapperView);
        mBodyMarkWrapperView = mBodyMarkWrapperPanel.findViewById(R.id.layout_centerview_bodymarkview);
        // Tapping the wrapper frame hides it again.
        frmBodyMarkWrapperView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBodyMarkWrapperView(false);
            }
        });
    }
}
