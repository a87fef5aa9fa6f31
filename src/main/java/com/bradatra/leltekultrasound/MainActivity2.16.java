package com.bradatra.leltekultrasound;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import com.bradatra.leltekultrasound.animation.GestureParamCallback;
import com.bradatra.leltekultrasound.customview.BodyMarkWrapperView;
import com.bradatra.leltekultrasound.customview.MultiSeekBar;
import com.bradatra.leltekultrasound.customview.PopupwindowMeasure;
import com.bradatra.leltekultrasound.helper.PrefrenceData;
import com.bradatra.leltekultrasound.helper.Utils;
import com.bradatra.leltekultrasound.model.CurrentPatientInfo;
import com.bradatra.leltekultrasound.model.PatientInfo;
import com.bradatra.leltekultrasound.model.PatientModel;
import com.bradatra.utils.CommonId;
import com.bradatra.utils.CommonUtils;
import com.bradatra.utils.NetworkUtils;
import com.bradatra.viewer.WifiControl;
import com.bradatra.viewer.model.Probe;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class MainActivity2 extends BaseActivity implements
        PopupwindowMeasure.ICallback,
        Probe.ScanListener,
        Probe.InfoListener,
        Probe.UsbListener,
        MImageView.IPeakCallback,
        MImageView.CommonCallback,
        UsImageView.CommonCallback,
        BodyMarkWrapperView.DegressCallback,
        UsImageView.ZoomCallback,
        MultiSeekBar.TGCCallback,
        GestureParamCallback {

    private UsImageView mImageView;
    private UsImageView usBladderImage1;
    private FrameLayout frmBladderImage1;
    private MImageView imgMMode;
    private ImageView imgMeasureInfoPortrait;
    private LinearLayout lytMenu;
    public Button mBtnVideoCancel;
    private LinearLayout mFrmVideoMaking;
    private SharedPreferences prefs;
    private RelativeLayout relativeInfo;

    private LinearLayout capturedArea1;

    private String saveImageFileTime;

    int saveImage_areaW, saveImage_areaH, saveImage_offset, saveImage_rightoffset;
    private Bitmap CurrBitmapBuffer = null;
    private Bitmap CineBitmapBuffer = null;
    private String shareFilePath;
    private String shareMRN;
    private String shareName;
    private String shareGender;
    private String shareBirthday;
    private boolean shouldShareFile;
    private void saveImage(boolean bFullScreen) {

        Date currentTime = Calendar.getInstance().getTime();
        SimpleDateFormat format1 = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH);
        String image_date1 = format1.format(currentTime);

        // The file timestamp only has one-second resolution, so a second save within the same
        // second returns here and never overwrites the first file. saveImageFileTime must be
        // non-null before the first call, because equals is called on it.
        if (saveImageFileTime.equals(image_date1)) {
            return;
        }
        saveImageFileTime = image_date1;

        setMidLateFetalAge();
        setEarlyFetalAge();
        setCanineFetalAge();
        setFelineFetalAge();
        setLivestockFetalAge();

        // Runs the video cancel handler whenever the video-making frame exists, before any sizes
        // are read.
        if (mFrmVideoMaking != null) mBtnVideoCancel.performClick();

        saveImage_areaW = capturedArea1.getWidth();
        saveImage_areaH = capturedArea1.getHeight();
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

            // Landscape: the left offset is the menu width unless saving full screen, and the
            // right offset is the info panel width. Portrait uses no offsets.
            saveImage_offset = bFullScreen ? 0 : lytMenu.getWidth();
            saveImage_rightoffset = relativeInfo.getWidth();

        } else {
            saveImage_offset = 0;
            saveImage_rightoffset = 0;
        }
        // With the second bladder image visible the screen holds two images side by side. Each
        // view draws at double width scale and takes half of the combined side offsets. Example:
        // offsets 200 and 100 give 150 per view.
        if (frmBladderImage1.getVisibility() == View.VISIBLE) {
            mImageView.canvasWidthScale = 2;
            mImageView.menuWidth = (saveImage_offset + saveImage_rightoffset) / 2;
        } else {
            mImageView.canvasWidthScale = 1;
            mImageView.menuWidth = saveImage_offset + saveImage_rightoffset;
        }

        // The bladder view always uses half scale during capture, whether or not its frame is
        // visible.
        usBladderImage1.canvasWidthScale = 2;
        usBladderImage1.menuWidth = (saveImage_offset + saveImage_rightoffset) / 2;
        PatientInfo mData = new PatientInfo(getApplicationContext());
        long id = CurrentPatientInfo.getPatientId();
        PatientModel pm = PatientInfo.getPatientInfo(id);
        Bitmap cap;
        // The source bitmap is chosen now, at save time, and is used later inside the completion
        // callback.
        if (mImageView.scanOn) {

            cap = CurrBitmapBuffer;
        } else {
            cap = CineBitmapBuffer;
        }

        // The crop starts after the left offset and runs to the right edge of the area, so the
        // right panel is not cut off here. Example: width 2000 with a 200 menu gives an 1800-wide
        // crop.
        Utils.saveImageWithInfo(this, pm, capturedArea1, this, saveImage_offset, 0,
                saveImage_areaW - saveImage_offset, saveImage_areaH, saveImageFileTime, savedImagePath -> {
                        Log.d("LesonoDEBUG", "儲存完成路徑: " + savedImagePath);

                        // Each Utils.saveX call writes a value that the following getNewX call
                        // reads back from PrefrenceData. Every save must therefore stay before its
                        // matching read. The path here comes from PrefrenceData, not from
                        // savedImagePath.
                        String tempPath = PrefrenceData.getInstance().getNewImage();

                        pm.addImage(tempPath);
                        shareFilePath = tempPath;
                        shareMRN = pm.get_MRN(false);
                        shareName = pm.get_firstName(false) + "," + pm.get_middleName(false) + "," + pm.get_lastName(false);
                        shareGender = pm.get_sex();
                        shareBirthday = pm.get_birthday(false);

                        // Scale and menu width were only set up for the capture, so they go back
                        // to their defaults once it is done.
                        mImageView.menuWidth = 0;
                        usBladderImage1.menuWidth = 0;
                        mImageView.canvasWidthScale = 1;
                        usBladderImage1.canvasWidthScale = 1;

                        Utils.saveImageTimeDate(System.currentTimeMillis());

                        String newTime = PrefrenceData.getInstance().getNewTime();
                        String newDate = PrefrenceData.getInstance().getNewDate();

                        pm.addImageTime(newTime);
                        pm.addImageDate(newDate);


                        // In split-screen or BB mode all seven report fields are stored as "N".
                        if (Probe.mUIFeature.isSplitScreen() || isBBmode()) {

                            Utils.saveReportData("N", "N", "N", "N", "N", "N", "N");
                        } else {

                            Utils.saveReportData(mImageView.getReportMeasure(), mImageView.getReportEllipse(),
                                    mImageView.getReportPolygon(), usBladderImage1.getReportVolumeLeft(),
                                    mImageView.getReportVolumeRight(), usBladderImage1.getReportBladderVol(),
                                    imgMMode.getReportMVerticalMeasure());
                        }
                        String newMeasureData = PrefrenceData.getInstance().getNewMeasureData();
                        String newEllipseData = PrefrenceData.getInstance().getNewEllipseData();
                        String newPolygonData = PrefrenceData.getInstance().getNewPolygonData();
                        String newBladderLeftData = PrefrenceData.getInstance().getNewBladderLeftData();
                        String newBladderRightData = PrefrenceData.getInstance().getNewBladderRightData();
                        String newBladderVolumeData = PrefrenceData.getInstance().getNewBladderVolumeData();
                        String newMVerticalMeasureData = PrefrenceData.getInstance().getNewMVerticalMeasureData();

                        pm.addMeasureData(newMeasureData);
                        pm.addEllipseData(newEllipseData);
                        pm.addPolygonData(newPolygonData);
                        pm.addBladderLeftData(newBladderLeftData);
                        pm.addBladderRightData(newBladderRightData);
                        pm.addBladderVolumeData(newBladderVolumeData);
                        pm.addMVerticalMeasureData(newMVerticalMeasureData);

                        int h = saveImage_areaH;
                        int w = saveImage_areaW;

                        // M and PW modes split the screen vertically, so only half of the height is the image
                        if (Probe.getMode() == Probe.EnumMode.MODE_M || Probe.getMode() == Probe.EnumMode.MODE_PW) {
                            h = h / 2;
                            // This overwrites the field with the halved height. The next save
                            // reads it from capturedArea1 again before using it.
                            saveImage_areaH = h;
                        }

                        // Pixel-spacing width leaves out both side offsets and is halved when the
                        // second image is shown. Example: areaW 2000, offsets 200 and 300 gives
                        // 1500; in dual view that becomes 750. The compound assignment truncates
                        // the float result back to int.
                        w = w - saveImage_offset - saveImage_rightoffset;
                        if (frmBladderImage1.getVisibility() == View.VISIBLE) {
                            w *= 0.5f;
                        }


                        Utils.savePixelSpacing(DeviceConnActivity.uniqueProbe.LelGetDicomPixelSpacing(Probe.getDepth(), Probe.getImageWidthPx(), Probe.getImageHeightPx(), w, h));

                        String newPixelSpacing = PrefrenceData.getInstance().getNewPixelSpacing();

                        pm.addPixelSpacing(newPixelSpacing);

                        // Columns match the crop width passed to saveImageWithInfo (areaW minus
                        // the left offset), not the w used for pixel spacing. Rows use h, which is
                        // already halved in M and PW modes.
                        Utils.saveRowAndColumn(h+"",saveImage_areaW - saveImage_offset+"");

                        String newRowsNum = PrefrenceData.getInstance().getNewRowsNum();
                        String newColumnsNum = PrefrenceData.getInstance().getNewColumnsNum();

                        pm.addRowsNum(newRowsNum);
                        pm.addColumnsNum(newColumnsNum);

                        // In USB mode this is the probe unique ID. Otherwise quotes are stripped
                        // and the name is split on '-'. If retrySSID has fewer than three parts,
                        // the second part of the connected SSID is used, so that name needs at
                        // least one '-' or indexing throws.
                        String mSSid = DeviceConnActivity.usbMode ?
                                DeviceConnActivity.uniqueProbe.LelGetProbeUniqueID() :
                                Probe.retrySSID.replaceAll("\"", "").split("-").length < 3 ?
                                        WifiControl.getConnectedSSID().replaceAll("\"", "").split("-")[1] :
                                        Probe.retrySSID.replaceAll("\"", "").split("-")[2];

                        // The probe type is written as lowercase hex followed by a dot. Example:
                        // type 26 with ID abc is saved as "1a.abc".
                        String mProbeInfo = String.format("%x", Probe.getRealProbeType()) + ".";

                        Utils.saveSSID(mProbeInfo + mSSid);

                        DecimalFormat df = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
                        // Stores milliseconds per frame with two decimals and a '.' separator in
                        // every locale. PW, C and PD use the C-mode rate, and all other modes use
                        // the B-mode rate. Example: 25 fps gives 40.00. A zero rate gives an
                        // infinite float, not an exception.
                        Utils.saveFrameTime(df.format(1.0f / (Probe.getMode() == Probe.EnumMode.MODE_PW ||
                                Probe.getMode() == Probe.EnumMode.MODE_C ||
                                Probe.getMode() == Probe.EnumMode.MODE_PD ?
                                Probe.getFrameRateCmode() : Probe.getFrameRateBmode()) * 1000.0f));

                        String newSSID = PrefrenceData.getInstance().getNewSSID();
                        String newFrameTime = PrefrenceData.getInstance().getNewFrameTime();

                        pm.addSSID(newSSID);
                        pm.addFrameTime(newFrameTime);

                        // Series number by mode is B=1, M=2, C=3, PW=4, PD=5. Any other mode stays
                        // 0.
                        int idx = 0;
                        switch (Probe.getMode()) {
                            case MODE_B:
                                idx = 1;
                                break;
                            case MODE_M:
                                idx = 2;
                                break;
                            case MODE_C:
                                idx = 3;
                                break;
                            case MODE_PW:
                                idx = 4;
                                break;
                            case MODE_PD:
                                idx = 5;
                                break;
                        }

                        Utils.saveSeries(idx + "");

                        String newSeries = PrefrenceData.getInstance().getNewSeries();

                        pm.addSeries(newSeries);

                        Utils.savePWInfo(Probe.getMode(), tempPath, getPWInfo());

                        String newPWInfo = PrefrenceData.getInstance().getNewPWInfo();

                        pm.addPWInfo(newPWInfo);


                        // The same condition marks both the re-edit image and the re-edit info as
                        // non-editable, so the two checks must stay identical.
                        if (imgMeasureInfoPortrait.getVisibility() == View.VISIBLE ||
                                frmBladderImage1.getVisibility() == View.VISIBLE ||
                                mImageView.isNonReEditPresetMeasure() || AI_status) {
                            Utils.saveReviewReEditImage(Probe.getMode(), tempPath, cap, true);
                        } else {
                            Utils.saveReviewReEditImage(Probe.getMode(), tempPath, cap, false);
                        }

                        String newReviewReEditImage = PrefrenceData.getInstance().getNewReviewReEditImage();
                        pm.addReviewReEditImage(newReviewReEditImage);

                        if (imgMeasureInfoPortrait.getVisibility() == View.VISIBLE ||
                                frmBladderImage1.getVisibility() == View.VISIBLE ||
                                mImageView.isNonReEditPresetMeasure() || AI_status) {
                            Utils.saveReviewReEditInfo(Probe.getMode(), tempPath, getDualParametersJsonArrayList(), true);
                        } else {
                            Utils.saveReviewReEditInfo(Probe.getMode(), tempPath, getDualParametersJsonArrayList(), false);
                        }

                        String newReviewReEditInfo = PrefrenceData.getInstance().getNewReviewReEditInfo();
                        pm.addReviewReEditInfo(newReviewReEditInfo);


                        // All of pm's additions have to come before this update, or they are not
                        // persisted.
                        PatientInfo.updatePatientInfo(id, pm);

                        // When custom processing is on, a single-image PatientModel is built from
                        // pm plus the values just stored, then exported and uploaded.
                        boolean bCustomPatient = prefs.getBoolean("SETTINGS_CUSTOM_PATIENT_INFO_PROCESSING", false);
                        if (bCustomPatient) {
                            PatientModel editPM = new PatientModel();

                            CommonUtils.loadSelectedImagePatientInfoPM(pm, editPM);
                            editPM.set_imagePath(tempPath);
                            editPM.set_date(newDate);
                            editPM.set_time(newTime);

                            editPM.set_measureData(newMeasureData);
                            editPM.set_ellipseData(newEllipseData);
                            editPM.set_polygonData(newPolygonData);
                            editPM.set_bladderLeftData(newBladderLeftData);
                            editPM.set_bladderRightData(newBladderRightData);
                            editPM.set_bladderVolumeData(newBladderVolumeData);
                            editPM.set_MVerticalMeasureData(newMVerticalMeasureData);


                            editPM.set_pixelSpacing(newPixelSpacing);
                            editPM.set_rowsNum(newRowsNum);
                            editPM.set_columnsNum(newColumnsNum);


                            editPM.set_ssid(newSSID);
                            editPM.set_frameTime(newFrameTime);
                            editPM.set_series(newSeries);


                            editPM.set_pwInfoPath(newPWInfo);


                            editPM.set_reviewReEditImagePath(newReviewReEditImage);

                            editPM.set_reviewReEditInfoPath(newReviewReEditInfo);
                            // Exam time is the first entry of pm's comma-separated time list.
                            ArrayList<String> alTime = new ArrayList<>(Arrays.asList(pm.get_time().split(",")));
                            CommonUtils.initCallback(null);
                            CommonUtils.examTime = alTime.get(0);
                            CommonUtils.saveImage = true;


                            CommonUtils.exportUserFiles(MainActivity2.this, DeviceConnActivity.uniqueProbe, editPM, 3, false, false, 0);
                            // This switches requests to mobile data. The upload thread's finally
                            // block switches back, even when the upload fails.
                            NetworkUtils.forceUseMobileDataForRequest(MainActivity2.this);
                            String url = "https://records.example/prod-api/lan/palmarUltrasound";

// 在子線程中執行上傳操作
                            new Thread(() -> postToHttpServer(url, tempPath)).start();
                        }
                        // The flag is cleared before sharing, so one request shares exactly once.
                        if (shouldShareFile) {
                            shouldShareFile = false;
                            txvShareFile();
                        }
                });



    }
    private boolean AI_status;
    /**
     * Runs on a worker thread. Sends a multipart POST with a "remark" field, then one text part
     * per DICOM tag dictionary entry (key as field name, value from the probe), then the image
     * file. The result or error is shown in an alert.
     */
    private void postToHttpServer(String url, String imageFile) {
        HttpURLConnection urlConnection = null;
        try {
            URL uploadUrl = new URL(url);
            urlConnection = (HttpURLConnection) uploadUrl.openConnection();
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setUseCaches(false);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Connection", "Keep-Alive");
            urlConnection.setRequestProperty("ENCTYPE", "multipart/form-data");
            // Every delimiter written below must use this same boundary string.
            urlConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + "*****");

            DataOutputStream outputStream = new DataOutputStream(urlConnection.getOutputStream());

            // 添加一个非文件字段
            outputStream.writeBytes("--" + "*****" + "\r\n");
            outputStream.writeBytes("Content-Disposition: form-data; name=\"remark\"" + "\r\n");
            outputStream.writeBytes("\r\n");
            outputStream.writeBytes("123");
            outputStream.writeBytes("\r\n");

            Set<Map.Entry<String, String>> set = CommonId.dicomTagDictionary.entrySet();
            for (Map.Entry<String, String> entry : set) {
                String name = entry.getKey();
                String id = entry.getValue();
                String outputValue = DeviceConnActivity.uniqueProbe.LelGetOutputDICOMTagInfo(id);

                outputStream.writeBytes("--" + "*****" + "\r\n");
                outputStream.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"" + "\r\n");
                outputStream.writeBytes("Content-Type: text/plain; charset=" + "UTF-8" + "\r\n");
                outputStream.writeBytes("\r\n");
                outputStream.writeBytes(outputValue);
                outputStream.writeBytes("\r\n");
            }

            // 上传本地文件
            File file = new File(imageFile);
            FileInputStream fileInputStream = new FileInputStream(file);

            // 文件的表头
            outputStream.writeBytes("--" + "*****" + "\r\n");
            outputStream.writeBytes("Content-Disposition: form-data; name=\"file\";filename=\"" + file.getName() + "\"" + "\r\n");
            outputStream.writeBytes("Content-Type: " + HttpURLConnection.guessContentTypeFromName(file.getName()) + "\r\n");
            outputStream.writeBytes("Content-Transfer-Encoding: binary" + "\r\n");
            outputStream.writeBytes("\r\n");

            // 写文件内容
            int bytesAvailable = fileInputStream.available();
            int maxBufferSize = 1048576; // 1 MB
            int bufferSize = Math.min(bytesAvailable, maxBufferSize);
            byte[] buffer = new byte[bufferSize];
            int bytesRead = fileInputStream.read(buffer, 0, bufferSize);
            while (bytesRead > 0) {
                outputStream.write(buffer, 0, bufferSize);
                bytesAvailable = fileInputStream.available();
                bufferSize = Math.min(bytesAvailable, maxBufferSize);
                bytesRead = fileInputStream.read(buffer, 0, bufferSize);
            }
            outputStream.writeBytes("\r\n");

            // 文件结尾的分隔符
            outputStream.writeBytes("--" + "*****" + "--" + "\r\n");

            // 清理输入输出流
            fileInputStream.close();
            outputStream.flush();
            outputStream.close();

            // 获取响应
            final InputStream is;
            // Non-200 replies are read from the error stream, which can be null, hence the check
            // below.
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                is = urlConnection.getInputStream();
            } else {
                is = urlConnection.getErrorStream();
            }
            final StringBuilder response = new StringBuilder();
            if (is != null) {
                int ch;
                while ((ch = is.read()) != -1) {
                    response.append((char) ch);
                }
                is.close();
            }

            // The alert touches the UI, so it is posted to the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showAllert("Server Response: " + response);
                    Log.d("LesonoDEBUG", "Server Response: " + response.toString());
                }
            });

        } catch (final IOException e) {
            e.printStackTrace();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showAllert("e.getMessage(): " + e.getMessage());
                }
            });
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            // Runs on success and failure alike, to undo the network switch made before the thread
            // started.
            NetworkUtils.revertToDefaultNetwork(MainActivity2.this); // 恢復默認網絡連接
        }
    }

}
