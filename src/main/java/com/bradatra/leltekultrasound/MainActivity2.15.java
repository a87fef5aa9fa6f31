package com.bradatra.leltekultrasound;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.widget.SeekBar;
import com.bradatra.leltekultrasound.animation.GestureParamCallback;
import com.bradatra.leltekultrasound.constants.IVCEntity;
import com.bradatra.leltekultrasound.customview.BodyMarkWrapperView;
import com.bradatra.leltekultrasound.customview.MultiSeekBar;
import com.bradatra.leltekultrasound.customview.PopupwindowMeasure;
import com.bradatra.leltekultrasound.manager.MeasureColorManager;
import com.bradatra.utils.Log;
import com.bradatra.viewer.model.Probe;
import java.util.ArrayList;
import java.util.Arrays;

public class MainActivity2 extends BaseActivity implements PopupwindowMeasure.ICallback, Probe.ScanListener, Probe.InfoListener, Probe.UsbListener, MImageView.IPeakCallback, MImageView.CommonCallback, UsImageView.CommonCallback, BodyMarkWrapperView.DegressCallback, UsImageView.ZoomCallback, MultiSeekBar.TGCCallback, GestureParamCallback {
    private SeekBar seekBarLoops, seekBarDualScreenR, seekBarDualScreenL;
    private UsImageView mImageView;
    private UsImageView usBladderImage1;
    private boolean dualStatus;
    private Bitmap captureBladderImage2;

    public String modelPath_BCI, modelPath_IVC, modelPath_MSK;
    int ai_width;
    private boolean EXE_AI_MSK_R, EXE_AI_MSK_L;
    boolean bladderTNotDetected, unitMM;
    private boolean autoCardiacTableOn;
    private boolean displayAIEFTable;
    private boolean canShowBladder;

    /**
     * Runs the native AI model for a mission and draws its measurements. With thread false, no
     * model runs: mission is read as a target view name and CineBitmapBuffer is shown as is.
     */
    private void aiInference(boolean thread, String mission, Bitmap CineBitmapBuffer) {
        if (thread) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Bladder missions size the output from the captured bladder image.
                    // Single-screen modes other than EF/IVC use the loop seek bar's cine frame.
                    // Dual-screen, EF* and IVC* use the right dual-screen bar. contains() matches
                    // EFD/EFS and IVCD/IVCS here too.
                    if (mission.contains("Bladder")) {
                        ai_width = captureBladderImage2.getWidth();
                    } else if ((!dualStatus && (!mission.contains("EF") && !mission.contains("IVC")))) {
                        ai_width = Probe.LelGetCineWidth(seekBarLoops.getProgress());
                    } else {
                        ai_width = Probe.LelGetCineWidth(seekBarDualScreenR.getProgress());
                    }
                    // Both output buffers are ai_width x 512 and take the input's config.
                    // outputBitmap2 is only displayed for EF and IVC.
                    Bitmap outputBitmap = Bitmap.createBitmap(ai_width, 512, CineBitmapBuffer.getConfig());
                    Bitmap outputBitmap2 = Bitmap.createBitmap(ai_width, 512, CineBitmapBuffer.getConfig());
                    // Stays empty if the mission matches none of the branches below.
                    String modelPath = "";
                    String[] coordinatesObject = new String[2];
                    // Reset on every run. Only MSK keeps pixel units; every other mission with a
                    // model path reports in mm.
                    unitMM = false;

                    if (mission.equals("MSK")) modelPath = modelPath_MSK;
                    else if (mission.equals("IMT") || mission.contains("Bladder") || mission.contains("EF")) {
                        modelPath = modelPath_BCI;
                        unitMM = true;
                    } else if (mission.contains("IVC")) {
                        modelPath = modelPath_IVC;
                        unitMM = true;
                    }

                    long startTime = System.currentTimeMillis();
                    // Blocking native call, so it runs off the UI thread. The code below reads at
                    // least ten ints: eight line endpoints, then the diastole and systole cine
                    // indices. coordinatesObject[0] and [1] are filled with "x,x,...;y,y,..."
                    // contour strings.
                    final int[] results = LelJNI.aiInference(mission, modelPath, CineBitmapBuffer, outputBitmap, outputBitmap2, coordinatesObject);
                    long endTime = System.currentTimeMillis();
                    long elapsedTime = endTime - startTime;
                    Log.d("aiInference", "Time in AI: " + elapsedTime + " ms    " + mission);
                    Log.d("aiInference", Arrays.toString(results));

                    // View updates and toasts must run on the UI thread. Every exit path below
                    // hides the progress dialog.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            boolean abnormal_return = false;
                            // Any value beyond +/-1000 is treated as a failed inference. Nothing
                            // is drawn and the displayed image is left unchanged.
                            for (int i : results) {
                                if (i > 1000 || i < -1000) {
                                    abnormal_return = true;
                                }
                            }
                            if (abnormal_return) {
                                showToast("AI: abnormal return");

                                setProgressDlgVisibility(false);
                                return;
                            }

                            // Red is the first line (a to b) and blue the second. -1 in any
                            // coordinate means that line was not found.
                            int red_ax = results[0], red_ay = results[1], red_bx = results[2], red_by = results[3],
                                    blue_ax = results[4], blue_ay = results[5], blue_bx = results[6], blue_by = results[7],
                                    diastoleCineIdx = results[8], systoleCineIdx = results[9];
                            // True if any of the eight coordinates is -1. EF, BladderL and IVC use
                            // this check. The single-view missions below only check the red line.
                            boolean error = !(red_ax != -1 && red_ay != -1 && red_bx != -1 && red_by != -1 && blue_ax != -1 && blue_ay != -1 && blue_bx != -1 && blue_by != -1);
                            int measureIndex = 0;

                            // Left
                            if (error && mission.equals("EF")) {
                                showToast(getString(R.string.ai_measure_not_detected));
                                setProgressDlgVisibility(false);
                                return;
                            } else if (mission.equals("EF")) {
                                // Freezes both panes before the contours are imported into them.
                                DualFreezeUIStatus(true, 31);

                                // Expects exactly one ';' separating x and y lists. With any other
                                // shape both lists stay "", and parsing "" as a float throws.
                                String[] coordinates = coordinatesObject[0].split(";");
                                String x = "", y = "";

                                if (coordinates.length == 2) {
                                    x = coordinates[0];
                                    y = coordinates[1];
                                }

                                // Each list must hold at least one value, because get(0) below is
                                // taken as the polygon's start point.
                                String[] getX = x.split(",");
                                ArrayList<Float> xArray = new ArrayList<>();

                                for (String xp : getX) {
                                    xArray.add(Float.parseFloat(xp));
                                }

                                String[] getY = y.split(",");
                                ArrayList<Float> yArray = new ArrayList<>();

                                for (String yp : getY) {
                                    yArray.add(Float.parseFloat(yp));
                                }

                                PointF leftStart = new PointF(), leftEnd = new PointF();
                                // Diastole goes to the left view (usBladderImage1) with ids 28/29
                                // and color 0. startImportCardiacPolygon fills leftStart/leftEnd,
                                // which then become the endpoints of the linked measure line.
                                usBladderImage1.startImportCardiacPolygon(28, measureIndex, xArray, yArray, xArray.get(0),
                                        yArray.get(0), xArray.get(0), yArray.get(0), 0, MeasureColorManager.getInstance().getColorInt(measureIndex), true, true, leftStart, leftEnd);
                                usBladderImage1.startImportCardiacMeasure(29, measureIndex, (int) leftStart.x, (int) leftStart.y,
                                        (int) leftEnd.x, (int) leftEnd.y, -1, MeasureColorManager.getInstance().getColorInt(measureIndex), true, true);
                                Log.d("LesonoDEBUG", "seekBarDualScreen: diastoleCineIdx" + diastoleCineIdx);
                                // Moves the left cine slider to the frame the model picked as
                                // diastole.
                                seekBarDualScreenL.setProgress(diastoleCineIdx);
                                Log.d("LesonoDEBUG", "EF diastoleX: " + x + ", diastoleY: " + y);

                                // Right
                                measureIndex = 0;

                                coordinates = coordinatesObject[1].split(";");
                                x = ""; y = "";

                                if (coordinates.length == 2) {
                                    x = coordinates[0];
                                    y = coordinates[1];

                                }

                                getX = x.split(",");
                                xArray = new ArrayList<>();

                                for (String xp : getX) {
                                    xArray.add(Float.parseFloat(xp));
                                }

                                getY = y.split(",");
                                yArray = new ArrayList<>();

                                for (String yp : getY) {
                                    yArray.add(Float.parseFloat(yp));
                                }

                                PointF rightStart = new PointF(), rightEnd = new PointF();
                                // Systole goes to the right view (mImageView) with ids 30/31 and
                                // color 1, because measureIndex + 1 = 1.
                                mImageView.startImportCardiacPolygon(30, measureIndex, xArray, yArray, xArray.get(0),
                                        yArray.get(0), xArray.get(0), yArray.get(0), 0, MeasureColorManager.getInstance().getColorInt(measureIndex + 1), true, true, rightStart, rightEnd);
                                mImageView.startImportCardiacMeasure(31, measureIndex, (int) rightStart.x, (int) rightStart.y,
                                        (int) rightEnd.x, (int) rightEnd.y, -1, MeasureColorManager.getInstance().getColorInt(measureIndex + 1), true, true);
                                Log.d("LesonoDEBUG", "seekBarDualScreen: systoleCineIdx" + systoleCineIdx);
                                // Moves the right cine slider to the frame picked as systole.
                                seekBarDualScreenR.setProgress(systoleCineIdx);
                                Log.d("LesonoDEBUG", "EF systoleX: " + x + ", systoleY: " + y);
                            }
                            // EFD EFS
                            else if (mission.equals("EFD")) {
                                if (red_ax == -1 || red_ay == -1 || red_bx == -1 || red_by == -1) {
                                    // The table is refreshed before the toast even when diastole
                                    // is missing.
                                    applyAI_EFD_EFS_CardiacTable();
                                    showToast(getString(R.string.ai_measure_not_detected_diastole));

                                    setProgressDlgVisibility(false);
                                    return;
                                } else {
                                    // Both flags are set only when a contour is found.
                                    autoCardiacTableOn=true;
                                    displayAIEFTable=true;
                                    // EFD reads contour [0] (diastole, left view). EFS below reads
                                    // contour [1] (systole, right view), the same split as EF.
                                    String[] coordinates = coordinatesObject[0].split(";");
                                    String x = "", y = "";

                                    if (coordinates.length == 2) {
                                        x = coordinates[0];
                                        y = coordinates[1];
                                    }

                                    String[] getX = x.split(",");
                                    ArrayList<Float> xArray = new ArrayList<>();

                                    for (String xp : getX) {
                                        xArray.add(Float.parseFloat(xp));
                                    }

                                    String[] getY = y.split(",");
                                    ArrayList<Float> yArray = new ArrayList<>();

                                    for (String yp : getY) {
                                        yArray.add(Float.parseFloat(yp));
                                    }
                                    PointF start = new PointF(), end = new PointF();
                                    usBladderImage1.startImportCardiacPolygon(28, measureIndex, xArray, yArray, xArray.get(0),
                                            yArray.get(0), xArray.get(0), yArray.get(0), 0, MeasureColorManager.getInstance().getColorInt(measureIndex), true, true, start, end);
                                    usBladderImage1.startImportCardiacMeasure(29, measureIndex, (int) start.x, (int) start.y,
                                            (int) end.x, (int) end.y, -1, MeasureColorManager.getInstance().getColorInt(measureIndex), true, true);
                                }
                            } else if (mission.equals("EFS")) {
                                if (red_ax == -1 || red_ay == -1 || red_bx == -1 || red_by == -1) {
                                    applyAI_EFD_EFS_CardiacTable();
                                    showToast(getString(R.string.ai_measure_not_detected_systole));

                                    setProgressDlgVisibility(false);
                                    return;
                                } else {
                                    autoCardiacTableOn=true;
                                    displayAIEFTable=true;
                                    measureIndex = 0;
                                    String[] coordinates = coordinatesObject[1].split(";");
                                    String x = "", y = "";

                                    if (coordinates.length == 2) {
                                        x = coordinates[0];
                                        y = coordinates[1];
                                    }

                                    String[] getX = x.split(",");
                                    ArrayList<Float> xArray = new ArrayList<>();

                                    for (String xp : getX) {
                                        xArray.add(Float.parseFloat(xp));
                                    }

                                    String[] getY = y.split(",");
                                    ArrayList<Float> yArray = new ArrayList<>();

                                    for (String yp : getY) {
                                        yArray.add(Float.parseFloat(yp));
                                    }

                                    PointF start = new PointF(), end = new PointF();
                                    mImageView.startImportCardiacPolygon(30, measureIndex, xArray, yArray, xArray.get(0),
                                            yArray.get(0), xArray.get(0), yArray.get(0), 0, MeasureColorManager.getInstance().getColorInt(measureIndex + 1), true, true, start, end);
                                    mImageView.startImportCardiacMeasure(31, measureIndex, (int) start.x, (int) start.y,
                                            (int) end.x, (int) end.y, -1, MeasureColorManager.getInstance().getColorInt(measureIndex + 1), true, true);
                                }
                            } else if (mission.equals("BladderT")) {
                                if (red_ax == -1 || red_ay == -1 || red_bx == -1 || red_by == -1) {
                                    // No toast here. The flag is reported later by BladderL, so
                                    // BladderT has to run first for that message to be right.
                                    bladderTNotDetected = true;
                                    setProgressDlgVisibility(false);
                                    return;
                                } else {
                                    measureIndex = 0;
                                    usBladderImage1.setVolumeLeftIndex(measureIndex);
                                    usBladderImage1.startImportVolumeLeft(measureIndex, red_ax, red_ay, red_bx, red_by, null, MeasureColorManager.getInstance().getColorInt(measureIndex), true);
                                }
                            } else if (mission.equals("BladderL")) {
                                // With the flag set, the toast names neither plane. Otherwise it
                                // names only the L plane.
                                if (error) {
                                    if (bladderTNotDetected) {
                                        showToast(getString(R.string.ai_measure_not_detected));
                                    } else {
                                        showToast(getString(R.string.ai_measure_not_detected_bladder_l));
                                    }

                                    setProgressDlgVisibility(false);
                                    return;
                                } else {
                                    measureIndex = 0;
                                    // Both lines go to the right view as volume indices 0 and 1,
                                    // using colors 1 and 2.
                                    mImageView.setVolumeRightIndex(measureIndex);
                                    mImageView.startImportVolumeRight(measureIndex, red_ax, red_ay, red_bx, red_by, null, MeasureColorManager.getInstance().getColorInt(measureIndex + 1), true);
                                    measureIndex = 1;
                                    mImageView.setVolumeRightIndex(measureIndex);
                                    mImageView.startImportVolumeRight(measureIndex, blue_ax, blue_ay, blue_bx, blue_by, null, MeasureColorManager.getInstance().getColorInt(measureIndex + 1), true);

                                    // Both planes must succeed before bladder volume is enabled on
                                    // the two views.
                                    if (bladderTNotDetected) {
                                        showToast(getString(R.string.ai_measure_not_detected_bladder_t));
                                    } else {
                                        usBladderImage1.setUsImgType("BLADDER");
                                        canShowBladder = true;
                                        mImageView.toggleBladderVolume(true);
                                        usBladderImage1.toggleBladderVolume(true);
                                    }
                                }
                            } else if (mission.equals("IMT")) {
                                // Read while measureIndex is still 0, so the distance line uses
                                // color 1. Both boundary polylines below use color 0.
                                int color = MeasureColorManager.getInstance().getColorInt(measureIndex + 1);
                                measureIndex = 0;

                                if (red_ax == -1 || red_ay == -1 || red_bx == -1 || red_by == -1) {
                                    showToast(getString(R.string.ai_measure_not_detected));

                                    setProgressDlgVisibility(false);
                                    return;
                                } else {
                                    mImageView.setMeasureIndex(measureIndex);
                                    mImageView.startImportMeasure(measureIndex, red_ax, red_ay, red_bx, red_by, -1, color, true, unitMM, getString(R.string.distance));
                                }

                                String[] coordinates = coordinatesObject[0].split(";");
                                String x = "", y = "";
                                if (coordinates.length == 2) {
                                    x = coordinates[0];
                                    y = coordinates[1];
                                }

                                String[] getX = x.split(",");
                                ArrayList<Float> xArray = new ArrayList<>();

                                for (String xp : getX) {
                                    xArray.add(Float.parseFloat(xp));
                                }

                                String[] getY = y.split(",");
                                ArrayList<Float> yArray = new ArrayList<>();

                                for (String yp : getY) {
                                    yArray.add(Float.parseFloat(yp));
                                }

                                // Both boundary contours, ids 48 and 49, go to the right view.
                                // Unlike EF, neither goes to the left pane.
                                mImageView.startImportIMTLinePolygon(48, measureIndex, xArray, yArray, xArray.get(0),
                                        yArray.get(0), xArray.get(0), yArray.get(0), 0, MeasureColorManager.getInstance().getColorInt(measureIndex), true, true);

                                // Right
                                coordinates = coordinatesObject[1].split(";");
                                x = ""; y = "";

                                if (coordinates.length == 2) {
                                    x = coordinates[0];
                                    y = coordinates[1];
                                }

                                getX = x.split(",");
                                xArray = new ArrayList<>();

                                for (String xp : getX) {
                                    xArray.add(Float.parseFloat(xp));
                                }

                                getY = y.split(",");
                                yArray = new ArrayList<>();

                                for (String yp : getY) {
                                    yArray.add(Float.parseFloat(yp));
                                }

                                mImageView.startImportIMTLinePolygon(49, measureIndex, xArray, yArray, xArray.get(0),
                                        yArray.get(0), xArray.get(0), yArray.get(0), 0, MeasureColorManager.getInstance().getColorInt(measureIndex), true, true);
                            } else if (mission.equals("MSK")) {
                                int color = MeasureColorManager.getInstance().getColorInt(measureIndex);
                                if (EXE_AI_MSK_R) {
                                    // The meaning is inverted here: error is true when at least
                                    // one coordinate was found. MSK counts as not detected only
                                    // when all eight are -1.
                                    error = !(red_ax == -1 && red_ay == -1 && red_bx == -1 && red_by == -1 && blue_ax == -1 && blue_ay == -1 && blue_bx == -1 && blue_by == -1);

                                    if (!error) {
                                        showToast(getString(R.string.ai_measure_not_detected));
                                        setProgressDlgVisibility(false);
                                        return;
                                    } else {
                                        // Partial results are drawn. If only the red (fat) line is
                                        // missing, the blue (muscle) line goes in slot 0, and the
                                        // reverse. If both are found, fat goes in slot 0 and
                                        // muscle in slot 1.
                                        error = red_ax == -1 && red_ay == -1 && red_bx == -1 && red_by == -1;

                                        if (error) {
                                            showToast(getString(R.string.ai_measure_not_detected_fat));
                                            mImageView.setMeasureIndex(0);
                                            mImageView.startImportMeasure(0, blue_ax, blue_ay, blue_bx, blue_by, -1, color, true, unitMM, getString(R.string.ai_measure_muscle));
                                        } else {
                                            error = blue_ax == -1 && blue_ay == -1 && blue_bx == -1 && blue_by == -1;

                                            if (error) {
                                                showToast(getString(R.string.ai_measure_not_detected_muscle));
                                                mImageView.setMeasureIndex(0);
                                                mImageView.startImportMeasure(0, red_ax, red_ay, red_bx, red_by, -1, color, true, unitMM, getString(R.string.ai_measure_fat));
                                            } else {
                                                mImageView.setMeasureIndex(0);
                                                mImageView.startImportMeasure(0, red_ax, red_ay, red_bx, red_by, -1, color, true, unitMM, getString(R.string.ai_measure_fat));
                                                mImageView.setMeasureIndex(1);
                                                mImageView.startImportMeasure(1, blue_ax, blue_ay, blue_bx, blue_by, -1, MeasureColorManager.getInstance().getColorInt(1), true, unitMM, getString(R.string.ai_measure_muscle));
                                            }
                                        }
                                    }
                                }

                                // The left pane reads the same results as the right. With both
                                // flags set, both panes get identical lines.
                                if (EXE_AI_MSK_L) {
                                    error = !(red_ax == -1 && red_ay == -1 && red_bx == -1 && red_by == -1 && blue_ax == -1 && blue_ay == -1 && blue_bx == -1 && blue_by == -1);
                                    // This early return skips the code below that clears the
                                    // EXE_AI_MSK_* flags.
                                    if (!error) {
                                        showToast(getString(R.string.ai_measure_not_detected));
                                        setProgressDlgVisibility(false);
                                        return;
                                    } else {
                                        error = red_ax == -1 && red_ay == -1 && red_bx == -1 && red_by == -1;
                                        if (error) {
                                            showToast(getString(R.string.ai_measure_not_detected_fat));
                                            usBladderImage1.setMeasureIndex(0);
                                            usBladderImage1.startImportMeasure(0, blue_ax, blue_ay, blue_bx, blue_by, -1, color, true, unitMM, getString(R.string.ai_measure_muscle));
                                        } else {
                                            error = blue_ax == -1 && blue_ay == -1 && blue_bx == -1 && blue_by == -1;
                                            if (error) {
                                                showToast(getString(R.string.ai_measure_not_detected_muscle));
                                                usBladderImage1.setMeasureIndex(0);
                                                usBladderImage1.startImportMeasure(0, red_ax, red_ay, red_bx, red_by, -1, color, true, unitMM, getString(R.string.ai_measure_fat));
                                            } else {
                                                usBladderImage1.setMeasureIndex(0);
                                                usBladderImage1.startImportMeasure(0, red_ax, red_ay, red_bx, red_by, -1, color, true, unitMM, getString(R.string.ai_measure_fat));
                                                usBladderImage1.setMeasureIndex(1);
                                                usBladderImage1.startImportMeasure(1, blue_ax, blue_ay, blue_bx, blue_by, -1, MeasureColorManager.getInstance().getColorInt(1), true, unitMM, getString(R.string.ai_measure_muscle));
                                            }
                                        }
                                    }
                                }
                            }

                            else if (mission.equals("IVC")) {
                                int color = MeasureColorManager.getInstance().getColorInt(measureIndex);

                                // A failed IVC run clears both diameters so no stale value is
                                // shown.
                                if (error) {
                                    showToast(getString(R.string.ai_measure_not_detected));

                                    setProgressDlgVisibility(false);
                                    IVCEntity.Dmax = -1;
                                    IVCEntity.Dmin = -1;

                                    usBladderImage1.stopIVC();
                                    return;
                                } else {

                                    usBladderImage1.setMeasureIndex(0);
                                    // Expiration (red, id 53) goes to the left view. Inspiration
                                    // (blue, id 54, color 1) goes to the right view. Each slider
                                    // jumps to its cine frame.
                                    usBladderImage1.startImportIVCMeasure(53, 0, red_ax,
                                            red_ay, red_bx, red_by, -1, color, true, unitMM);

                                    seekBarDualScreenL.setProgress(diastoleCineIdx);

                                    mImageView.setMeasureIndex(0);
                                    mImageView.startImportIVCMeasure(54, 0, blue_ax,
                                            blue_ay, blue_bx, blue_by, -1, MeasureColorManager.getInstance().getColorInt(1), true, unitMM);

                                    seekBarDualScreenR.setProgress(systoleCineIdx);
                                }
                            } else if (mission.equals("IVCD")) {
                                int color = MeasureColorManager.getInstance().getColorInt(measureIndex);

                                // IVCD only clears Dmax and IVCS only clears Dmin.
                                // setDisplayIVCValue then refreshes with the other phase's value
                                // kept.
                                if (red_ax == -1 || red_ay == -1 || red_bx == -1 || red_by == -1) {
                                    showToast(getString(R.string.ai_measure_not_detected_expiration));

                                    setProgressDlgVisibility(false);
                                    IVCEntity.Dmax = -1;

                                    usBladderImage1.setDisplayIVCValue();
                                    return;
                                } else {

                                    usBladderImage1.setMeasureIndex(0);
                                    usBladderImage1.startImportIVCMeasure(53, 0, red_ax,
                                            red_ay, red_bx, red_by, -1, color, true, unitMM);

                                }
                            } else if (mission.equals("IVCS")) {
                                if (red_ax == -1 || red_ay == -1 || red_bx == -1 || red_by == -1) {
                                    showToast(getString(R.string.ai_measure_not_detected_inspiration));
                                    setProgressDlgVisibility(false);
                                    IVCEntity.Dmin = -1;
                                    usBladderImage1.setDisplayIVCValue();
                                    return;
                                } else {

                                    mImageView.setMeasureIndex(0);
                                    mImageView.startImportIVCMeasure(54, 0, red_ax,
                                            red_ay, red_bx, red_by, -1, MeasureColorManager.getInstance().getColorInt(1), true, unitMM);
                                }
                            }
                            // The scaling keeps the same size, ai_width x 512. The result is
                            // forced to ARGB_8888 so the views get a mutable 32-bit image.
                            Bitmap bitmap = Bitmap.createScaledBitmap(outputBitmap, ai_width, 512, false);

                            if (bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
                                bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                            }

                            // Routing follows the import views above. EF/IVC update both panes.
                            // BladderT/EFD/IVCD update only the left pane. IMT, BladderL, EFS and
                            // IVCS fall through to the right pane.
                            if (mission.equals("EF") || mission.equals("IVC")) {
                                Bitmap bitmap2 = Bitmap.createScaledBitmap(outputBitmap2, ai_width, 512, false);

                                if (bitmap2.getConfig() != Bitmap.Config.ARGB_8888) {
                                    bitmap2 = bitmap2.copy(Bitmap.Config.ARGB_8888, true);
                                }
                                usBladderImage1.setImageBitmap(bitmap);
                                mImageView.setImageBitmap(bitmap2);
                            } else if (mission.equals("BladderT") || mission.equals("EFD") || mission.equals("IVCD")) {
                                usBladderImage1.setImageBitmap(bitmap);
                            } else {
                                // Each MSK flag is cleared once its pane is updated, so the next
                                // MSK run needs fresh flags.
                                if (mission.equals("MSK")) {
                                    if (EXE_AI_MSK_R) {
                                        mImageView.setImageBitmap(bitmap);
                                        EXE_AI_MSK_R = false;
                                    }

                                    if (EXE_AI_MSK_L) {
                                        usBladderImage1.setImageBitmap(bitmap);
                                        EXE_AI_MSK_L = false;
                                    }

                                } else {
                                    mImageView.setImageBitmap(bitmap);
                                }
                            }

                            setProgressDlgVisibility(false);
                        }
                    });
                }
            }).start();
        } else {
            // Only the exact name "usBladderImage1" targets the left view. Any other string shows
            // the frame on the right view.
            if ("usBladderImage1".equals(mission)) usBladderImage1.setImageBitmap(CineBitmapBuffer);
            else mImageView.setImageBitmap(CineBitmapBuffer);

            // Clears any pending MSK pane selection when a raw frame is shown.
            EXE_AI_MSK_R = EXE_AI_MSK_L = false;
        }
    }

}
