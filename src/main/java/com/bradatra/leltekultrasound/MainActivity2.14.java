package com.bradatra.leltekultrasound;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import com.bradatra.leltekultrasound.animation.GestureParamCallback;
import com.bradatra.leltekultrasound.constants.CardiacEntity;
import com.bradatra.leltekultrasound.customview.BodyMarkWrapperView;
import com.bradatra.leltekultrasound.customview.MultiSeekBar;
import com.bradatra.leltekultrasound.customview.PopupwindowMeasure;
import com.bradatra.utils.Log;
import com.bradatra.viewer.model.Probe;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;

public class MainActivity2 extends BaseActivity implements
        PopupwindowMeasure.ICallback,
        Probe.ScanListener,
        Probe.InfoListener,
        Probe.UsbListener,
        MImageView.IPeakCallback,
        MImageView.CommonCallback,
        UsImageView.CommonCallback,
        BodyMarkWrapperView.DegressCallback, UsImageView.ZoomCallback, MultiSeekBar.TGCCallback, GestureParamCallback {

    private FrameLayout capturedArea;

    private Button mToggleScan;
    private PopupwindowMeasure popupwindowMeasure;

    private UsImageView mImageView;
    private Bitmap CineBitmapBuffer = null;
    private Bitmap captureBladderImage1;
    private Bitmap captureBladderImage2;

    private ImageView imgAIMeasurePortrait;
    private ImageView seekBarLoopsLeft;
    private ImageView seekBarLoopsRight;
    private ImageView imgRightImportUpdate;
    private ImageView imgLeftImport;
    private ImageView imgRightExport;
    private boolean clearBodyMark = true;
    private boolean dualStatus;
    private int normalDualScreen_Step;
    private boolean mIsNormalDualScreen;
    private Button mBtnB_freeze_timer;
    private TextView txvAIMeasure;
    private TextView txvAIMeasure_Space;
    private TextView txvMainImageViewLabel;
    private TextView txvSubImageViewLabel;

    private UsImageView usBladderImage1;
    private SeekBar seekBarDualScreenL;

    private TextView txvSaveImage;
    private ImageView imgBtnDual_B;
    private ImageView imgHideDual;
    private ImageView imgScreenShot;


    private boolean AI_status;
    private boolean AI_MSK_status;
    private boolean AI_MSK_L_status;
    private boolean AI_IMT_status;
    private boolean AI_Bladder_status;
    private boolean AI_EF_status;
    private boolean AI_IVC_status;
    private boolean AI_IVC_isVentilated;
    private int lastClickedIVCButton;

    /**
     * Right side stops 20 to 25 but only pauses 34 to 37, so those four can resume later. Left
     * side stops 65 to 79 and also zeroes OBFetalAgeOthers.
     */
    private void clearOBMeasure(boolean isRight) {
        if (isRight) {
            mImageView.stopOB(20);
            mImageView.stopOB(21);
            mImageView.stopOB(22);
            mImageView.stopOB(23);
            mImageView.pauseOB(34);
            mImageView.pauseOB(35);
            mImageView.pauseOB(36);
            mImageView.pauseOB(37);
            mImageView.stopOB(24);
            mImageView.stopOB(25);
        } else {
            // clear Obstetric
            mImageView.stopOB(65);
            mImageView.stopOB(66);
            mImageView.stopOB(67);
            mImageView.stopOB(68);
            mImageView.stopOB(69);
            mImageView.stopOB(70);
            mImageView.stopOB(71);
            mImageView.stopOB(72);
            mImageView.stopOB(73);
            mImageView.stopOB(74);
            mImageView.stopOB(75);
            mImageView.stopOB(76);
            mImageView.stopOB(77);
            mImageView.stopOB(78);
            mImageView.stopOB(79);
            mImageView.OBFetalAgeOthers = 0;
        }
    }

    /**
     * Restores the single-screen layout. The view is refitted and its canvas resized to
     * capturedArea's current width.
     */
    private void closeDualModeUI() {
        imgBtnDual_B.setImageResource(R.drawable.ic_icon_dual);
        isSpecificUI(false);
        setNormalDualScreen(mIsNormalDualScreen);
        mImageView.fitScreen();
        mImageView.setCanvasWandHForSizeChange(capturedArea.getWidth());
        // Body marks are cleared only while the probe is live; a frozen image keeps them.
        if (DeviceConnActivity.uniqueProbe.isLive()) {
            clearBodyMark(true);
        }
        resetDualLeft();
        mImageView.setAngleViewTextX(false);
        usBladderImage1.setAngleViewTextX(false);
        // Mirror and up/down controls come back only while the freeze timer button is showing.
        if (mBtnB_freeze_timer.getVisibility() == View.VISIBLE) {
            setMirrorUpDownVisible();
        }
    }

    /**
     * The portrait AI button is shown only while scanning is off.
     */
    private void displayAIMeasure() {
        AIMeasureUI(AI_status);
        txvAIMeasure.setVisibility(View.VISIBLE);
        txvAIMeasure_Space.setVisibility(View.VISIBLE);
        if (!mImageView.scanOn) {
            imgAIMeasurePortrait.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The parameter shadows the AI_status field; only the passed value decides the layout.
     */
    private void AIMeasureUI(boolean AI_status) {
        TextView textView = findViewById(R.id.txvAIMeasure);
        Drawable img;
        if (AI_status) {
            img = ContextCompat.getDrawable(this, R.drawable.ic_baseline_auto_graph_24);
            textView.setText(this.getString(R.string.ai_measure_on));

            //AI measure ON, landscape
            imgAIMeasurePortrait.setImageResource(R.drawable.icon_ai_meaure_btn_press);
            seekBarLoopsLeft.setVisibility(View.INVISIBLE);
            seekBarLoopsRight.setVisibility(View.INVISIBLE);
            //AI measure on, Verticle
            imgRightImportUpdate.setVisibility(View.GONE); // update
            imgLeftImport.setVisibility(View.GONE); // import left
            imgRightExport.setVisibility(View.GONE); // export right
        } else {

            img = ContextCompat.getDrawable(this, R.drawable.ic_baseline_auto_graph_off_24);
            textView.setText(this.getString(R.string.ai_measure_off));

            //AI measure OFF, landscape
            imgAIMeasurePortrait.setImageResource(R.drawable.icon_ai_meaure_btn);
            seekBarLoopsLeft.setVisibility(View.VISIBLE);
            seekBarLoopsRight.setVisibility(View.VISIBLE);
            //AI measure OFF, Verticle
            if (normalDualScreen_Step == 2) {
                imgRightImportUpdate.setVisibility(View.VISIBLE); // update
                imgLeftImport.setVisibility(View.VISIBLE); // import left
                imgRightExport.setVisibility(View.VISIBLE); // export right
            } else if (normalDualScreen_Step == 1) {
                imgLeftImport.setVisibility(View.VISIBLE); // import left
                if (!mImageView.scanOn) {
                    imgRightImportUpdate.setVisibility(View.VISIBLE); // update
                    imgRightExport.setVisibility(View.VISIBLE); // export right
                }
            }
        }
        textView.setCompoundDrawablesWithIntrinsicBounds(null, img, null, null);

        textView.requestLayout();
    }

    /**
     * Each clickAIInference_* call flips its flag, so calling one for every active mode turns it
     * off. Nothing happens when popupwindowMeasure is null. EF and IVC are not covered here.
     */
    private void closeAIMeasure() {
        if (popupwindowMeasure != null) {
            if (AI_MSK_status) {
                clickAIInference_Fat(CineBitmapBuffer);
            }
            if (AI_MSK_L_status) {
                clickAIInference_Fat_L(captureBladderImage1);
            }
            if (AI_IMT_status) {
                clickAIInference_IMT(CineBitmapBuffer);
            }
            if (AI_Bladder_status) {
                clickAIInference_Bladder(captureBladderImage1, captureBladderImage2);
            }
        }
    }

    /**
     * Toggles MSK on the main image. AI_status stays true on switch-off while the left-image MSK
     * (AI_MSK_L_status) is still on.
     */
    private void clickAIInference_Fat(Bitmap CineBitmapBuffer) {

        AI_MSK_status = !AI_MSK_status;
        if (AI_MSK_status) {    // on
            setProgressDlgVisibility(true);
            aiInference(true, "MSK", CineBitmapBuffer);
            AI_status = true;
        } else {    //off
            aiInference(false, "NA", CineBitmapBuffer);

            if (!AI_MSK_L_status) {
                AI_status = false;
            }
        }
        AIMeasureUI(AI_status);
    }

    /**
     * Left-image counterpart of clickAIInference_Fat. AI_status is cleared only when the
     * main-image MSK is also off.
     */
    private void clickAIInference_Fat_L(Bitmap CineBitmapBuffer) {

        AI_MSK_L_status = !AI_MSK_L_status;
        if (AI_MSK_L_status) {    // on
            setProgressDlgVisibility(true);
            aiInference(true, "MSK", CineBitmapBuffer);
            AI_status = true;
        } else {    //off
            aiInference(false, "usBladderImage1", CineBitmapBuffer);

            if (!AI_MSK_status) {
                AI_status = false;
            }
        }
        AIMeasureUI(AI_status);
    }

    /**
     * Unlike the MSK toggles, switching IMT off clears AI_status no matter what else is on.
     */
    private void clickAIInference_IMT(Bitmap CineBitmapBuffer) {

        AI_IMT_status = !AI_IMT_status;
        if (AI_IMT_status) {    // on
            setProgressDlgVisibility(true);
            aiInference(true, "IMT", CineBitmapBuffer);
            AI_status = true;
        } else {    //off
            aiInference(false, "NA", CineBitmapBuffer);
            AI_status = false;
        }
        AIMeasureUI(AI_status);
    }

    boolean bladderTNotDetected;

    private void clickAIInference_Bladder(Bitmap bitmapT, Bitmap bitmapL) {

        AI_Bladder_status = !AI_Bladder_status;
        // Reset on every toggle, both on and off.
        bladderTNotDetected = false;
        // On runs two inferences, one on each captured bladder image.
        if (AI_Bladder_status) {    // on
            setProgressDlgVisibility(true);
            aiInference(true, "BladderT", bitmapT);
            aiInference(true, "BladderL", bitmapL);
            AI_status = true;
        } else {    //off
            aiInference(false, "usBladderImage1", bitmapT);
            aiInference(false, "NA", bitmapL);
            AI_status = false;
        }
        AIMeasureUI(AI_status);
    }

    /**
     * "EFD" and "EFS" infer on a single image. "EF" also opens dual mode and sets its labels and
     * seek bar. Any other mode still sets AI_status when switching on.
     */
    private void clickAIInference_EF(String mode, Bitmap DdImg, Bitmap SdImg) {
        AI_EF_status = !AI_EF_status;
        Log.d("LesonoDEBUG", "clickAIInference_EF AI_EF_status:" + AI_EF_status);
        if (AI_EF_status) {    // on
            setProgressDlgVisibility(true);
            if (mode.equals("EFD")) {
                aiInference(true, "EFD", DdImg);
            } else if (mode.equals("EFS")) {
                aiInference(true, "EFS", SdImg);
            } else if (mode.equals("EF")) {
                // Cleared before the simulated click so the dual button's handler opens dual mode
                // rather than closing it.
                dualStatus = false;
                imgBtnDual_B.performClick();    // open dual mode
                imgRightImportUpdate.performClick();
                imgHideDual.setVisibility(View.GONE);    //adjust button
                imgLeftImport.setVisibility(View.GONE);
                imgRightImportUpdate.setVisibility(View.GONE);
                imgRightExport.setVisibility(View.GONE);
                seekBarDualScreenL.setVisibility(View.VISIBLE);//adjust bar of main btn
                // Seek bar spans 0..size-1 and starts at the newest frame; a buffer of 100 frames
                // gives max 99, progress 99.
                int CineBufferSize = DeviceConnActivity.uniqueProbe.getCineBufferSize();
                seekBarDualScreenL.setMax(CineBufferSize - 1);
                seekBarDualScreenL.setProgress(CineBufferSize - 1);//seekbar to end
                txvMainImageViewLabel.setVisibility(View.VISIBLE);
                txvSubImageViewLabel.setVisibility(View.VISIBLE);
                txvMainImageViewLabel.setText("Systole");
                txvSubImageViewLabel.setText("Diastole");
                imgBtnDual_B.setVisibility(View.INVISIBLE);

                aiInference(true, "EF", DdImg);
            }
            AI_status = true;
        } else {    //off

            // "Dual" mode leaves dual mode as it is; every other mode closes it.
            if (!mode.equals("Dual")) {
                dualStatus = false;
                closeDualModeUI();
            }

            imgBtnDual_B.setVisibility(View.VISIBLE);    //adjust button

            seekBarDualScreenL.setVisibility(View.GONE);//adjust bar of main btn

            txvMainImageViewLabel.setVisibility(View.GONE);
            txvSubImageViewLabel.setVisibility(View.GONE);

            aiInference(false, "usBladderImage1", DdImg);
            aiInference(false, "NA", SdImg);

            AI_status = false;
        }

        AIMeasureUI(AI_status);
    }

    /**
     * When all four ED/ES values are zero there is nothing to apply, so the table UI is left
     * untouched.
     */
    private void applyAI_EFD_EFS_CardiacTable() {
        if (CardiacEntity.EDLength == 0 && CardiacEntity.EDArea == 0 && CardiacEntity.ESLength == 0 && CardiacEntity.ESArea == 0) {
            return;
        }
        DualFreezeUIStatus(true, 31);
    }

    /**
     * Same flow as clickAIInference_EF, with IVC modes and inspiration/expiration labels.
     * Switching off also resets the ventilation flag and the last clicked IVC button to 0.
     */
    private void clickAIInference_IVC(String mode, Bitmap DdBitmap, Bitmap SdBitmap) {
        AI_IVC_status = !AI_IVC_status;
        Log.d("LesonoDEBUG", "clickAIInference_IVC AI_IVC_status:" + AI_IVC_status);
        if (AI_IVC_status) {    // on
            setProgressDlgVisibility(true);
            if (mode.equals("IVCD")) {
                aiInference(true, "IVCD", DdBitmap);
            } else if (mode.equals("IVCS")) {
                aiInference(true, "IVCS", SdBitmap);
            } else if (mode.equals("IVC")) {
                dualStatus = false;
                imgBtnDual_B.performClick();    // open dual mode
                imgRightImportUpdate.performClick();
                imgHideDual.setVisibility(View.GONE);    //adjust button
                imgLeftImport.setVisibility(View.GONE);
                imgRightImportUpdate.setVisibility(View.GONE);
                imgRightExport.setVisibility(View.GONE);
                seekBarDualScreenL.setVisibility(View.VISIBLE);//adjust bar of main btn
                int CineBufferSize = DeviceConnActivity.uniqueProbe.getCineBufferSize();
                seekBarDualScreenL.setMax(CineBufferSize - 1);
                seekBarDualScreenL.setProgress(CineBufferSize - 1);//seekbar to end
                txvMainImageViewLabel.setVisibility(View.VISIBLE);
                txvSubImageViewLabel.setVisibility(View.VISIBLE);
                txvMainImageViewLabel.setText("Inspiration");
                txvSubImageViewLabel.setText("Expiration");
                imgBtnDual_B.setVisibility(View.INVISIBLE);
                aiInference(true, "IVC", DdBitmap);
            }
            AI_status = true;
        } else {    //off

            if (!mode.equals("Dual")) {
                dualStatus = false;
                closeDualModeUI();
            }

            imgBtnDual_B.setVisibility(View.VISIBLE);    //adjust button

            seekBarDualScreenL.setVisibility(View.GONE);//adjust bar of main btn

            txvMainImageViewLabel.setVisibility(View.GONE);
            txvSubImageViewLabel.setVisibility(View.GONE);

            aiInference(false, "usBladderImage1", DdBitmap);
            aiInference(false, "NA", SdBitmap);

            AI_status = false;
            AI_IVC_isVentilated = false;
            lastClickedIVCButton = 0;
        }

        AIMeasureUI(AI_status);
    }

    /**
     * Always resamples to 512x512 first, so the result is [512][512][channelType].
     */
    public float[][][] bitmapToFloatArray(Bitmap bitmap, int channelType) {
        // Read image data
        bitmap = Bitmap.createScaledBitmap(bitmap, 512, 512, true);
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        float[][][] floatValues = new float[h][w][channelType];

        // For a channelType other than 1 or 3 no pixels are read, and the returned array stays all
        // zeros.
        int[] values = new int[0];
        if (channelType == 1) {
            values = new int[w * h];
            bitmap.getPixels(values, 0, w, 0, 0, w, h);
        } else if (channelType == 3) {
            values = new int[w * h];
            bitmap.getPixels(values, 0, w, 0, 0, w, h);
        }

        if (channelType == 1) {
            // weighted grayscale, normalized to 0..1
            for (int i = 0; i < h; ++i) {
                for (int j = 0; j < w; ++j) {
                    final int val = values[i * w + j];
                    float r = ((val >> 16) & 0xFF) * 0.21f;
                    float g = ((val >> 8) & 0xFF) * 0.72f;
                    float b = (val & 0xFF) * 0.07f;
                    floatValues[i][j][0] = (r + g + b) / 255.0f;
                }
            }
        } else if (channelType == 3) {
            for (int i = 0; i < h; ++i) {
                for (int j = 0; j < w; ++j) {
                    final int val = values[i * w + j];
                    floatValues[i][j][0] = ((val >> 16) & 0xFF);
                    floatValues[i][j][1] = ((val >> 8) & 0xFF);
                    floatValues[i][j][2] = (val & 0xFF);
                }
            }
        }
        return floatValues;
    }

    /**
     * Converts nested JSON arrays to a 4-level float array. Inner lengths may differ, so the
     * result can be ragged. A non-array element or a non-numeric leaf throws JSONException.
     */
    public float[][][][] jsonArrayToFloatArray(JSONArray jsonArray) throws JSONException {
        int layerCount = jsonArray.length();
        float[][][][] floatArray = new float[layerCount][][][];

        for (int i = 0; i < layerCount; i++) {
            JSONArray rowArray = jsonArray.getJSONArray(i);
            int rowCount = rowArray.length();
            floatArray[i] = new float[rowCount][][];

            for (int j = 0; j < rowCount; j++) {
                JSONArray colArray = rowArray.getJSONArray(j);
                int colCount = colArray.length();
                floatArray[i][j] = new float[colCount][];

                for (int k = 0; k < colCount; k++) {
                    JSONArray channelArray = colArray.getJSONArray(k);
                    int channelCount = channelArray.length();
                    floatArray[i][j][k] = new float[channelCount];

                    for (int l = 0; l < channelCount; l++) {
                        floatArray[i][j][k][l] = (float) channelArray.getDouble(l);
                    }
                }
            }
        }

        return floatArray;
    }

    /**
     * Edit distance keeping only two rows of length m+1. "freese" vs "freeze" gives 1; "live" vs
     * "freeze" gives 4. With an empty str2 the result is m.
     */
    public int levenshteinDistance(CharSequence str1, CharSequence str2) {
        int m = str1.length();
        int n = str2.length();

        int[] costs = new int[m + 1];
        int[] newCosts = new int[m + 1];

        for (int i = 0; i <= m; i++) {
            costs[i] = i;
        }

        for (int j = 1; j <= n; j++) {
            newCosts[0] = j;

            for (int i = 1; i <= m; i++) {
                int a = costs[i - 1] + (str1.charAt(i - 1) == str2.charAt(j - 1) ? 0 : 1);
                int b = costs[i] + 1;
                int c = newCosts[i - 1] + 1;

                newCosts[i] = Math.min(Math.min(a, b), c);
            }

            // Swap the cost arrays
            int[] t = costs;
            costs = newCosts;
            newCosts = t;
        }

        return costs[m];
    }

    /**
     * Maps only by the first character. Any other first letter returns "", and an empty string
     * makes charAt(0) throw.
     */
    public String matchFirst(String result) {
        switch (result.charAt(0)) {
            case 'k':
                return "capture image";
            case 'l':
            case 'r':
                return "live";
            case 'f':
            case 'v':
                return "freeze";
            case 'c':
                return "capture image";
        }
        return "";
    }

    /**
     * new Handler() binds to the calling thread's Looper, so this must run on a thread that has
     * one, such as the UI thread.
     */
    public SpeechRecognizer iniVoiceControl(Intent speechRecognizerIntent) {
        SpeechRecognizer speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
        Handler handler = new Handler();
        Runnable restartSpeech = new Runnable() {
            @Override
            public void run() {
                // Each restart gets a fresh copy of the caller's intent.
                speechRecognizer.startListening(new Intent(speechRecognizerIntent));
            }
        };
        String[] customResult = {"freeze", "live", "capture image"};

        speechRecognizer.setRecognitionListener(new RecognitionListener() {
            @Override
            public void onReadyForSpeech(Bundle params) {
                // If speech does not begin within 1000 ms of becoming ready, listening restarts.
                handler.postDelayed(restartSpeech, 1000);
            }

            @Override
            public void onBeginningOfSpeech() {
                // Cancels the pending restart once the user starts speaking.
                handler.removeCallbacks(restartSpeech);
            }

            @Override
            public void onRmsChanged(float rmsdB) {
            }

            @Override
            public void onBufferReceived(byte[] buffer) {
            }

            @Override
            public void onEndOfSpeech() {
            }

            @Override
            public void onError(int error) {
                switch (error) {
                    // Busy does not restart, since a session is already running. No match restarts
                    // at once; other errors end listening until something else starts it.
                    case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                        break;
                    case SpeechRecognizer.ERROR_NO_MATCH:
                        speechRecognizer.startListening(new Intent(speechRecognizerIntent));
                        break;
                    default:
                        break;
                }
            }

            public String getErrorText(int errorCode) {
                return switch (errorCode) {
                    case SpeechRecognizer.ERROR_AUDIO -> "Audio recording error";
                    case SpeechRecognizer.ERROR_CLIENT -> "Client side error";
                    case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "Insufficient permissions";
                    case SpeechRecognizer.ERROR_NETWORK -> "Network error";
                    case SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> "Network timeout";
                    case SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> "RecognitionService busy";
                    case SpeechRecognizer.ERROR_SERVER -> "error from server";
                    default -> "Didn't understand, please try again.";
                };
            }

            @Override
            public void onResults(Bundle results) {
                ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                if (matches != null && !matches.isEmpty()) {
                    // Only the top hypothesis is used. Lowercasing with Locale.ENGLISH keeps
                    // matching independent of the device locale.
                    String result = matches.get(0).toLowerCase(Locale.ENGLISH);
                    String closestMatch = "unknown";
                    int minDistance = Integer.MAX_VALUE;

                    // Strict < means a tie goes to the command listed first in customResult. Since
                    // customResult is non-empty, closestMatch always ends up as one of its
                    // entries.
                    for (String command : customResult) {
                        int distance = levenshteinDistance(result, command);
                        if (distance < minDistance) {
                            minDistance = distance;
                            closestMatch = command;
                        }
                    }

                    switch (Objects.requireNonNull(closestMatch)) {
                        case "capture image":
                            // Capturing while live takes a screenshot; while frozen it saves the
                            // image.
                            if (DeviceConnActivity.uniqueProbe.isLive()) {
                                imgScreenShot.performClick();
                            } else {
                                txvSaveImage.performClick();
                            }
                            break;
                        case "live":
                            // Live and freeze both press the scan toggle, so each checks the
                            // current state first to avoid flipping it the wrong way.
                            if (!DeviceConnActivity.uniqueProbe.isLive()) {
                                mToggleScan.performClick();
                            }
                            break;
                        case "freeze":
                            if (DeviceConnActivity.uniqueProbe.isLive()) {
                                mToggleScan.performClick();
                            }
                            break;
                        case "capture video":
                            break;
                    }
                }
                // Listening restarts after every result, including null or empty ones.
                speechRecognizer.startListening(new Intent(speechRecognizerIntent));
            }


            @Override
            public void onPartialResults(Bundle partialResults) {
            }

            @Override
            public void onEvent(int eventType, Bundle params) {
            }
        });
        return speechRecognizer;
    }
}
