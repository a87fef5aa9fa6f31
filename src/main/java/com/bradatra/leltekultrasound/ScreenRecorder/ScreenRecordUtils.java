/*
 * Captures the screen through a MediaProjection, either as an H.264 mp4 written by ScreenRecorder
 * into a VirtualDisplay, or as a timed burst of Bitmaps read from an ImageReader. The public start
 * methods first record the request. If a projection is already held they go straight on; otherwise
 * they ask the host for one through requestMediaProjection and resume in mediaProjectionCallback,
 * where isCapturingImages decides which path continues. In a burst, a self-reposting runnable on a
 * HandlerThread grabs frames and feeds a bounded queue, which a separate save thread drains into
 * screenCaptureBitmap. Stopping only clears isCapturingImages; the save thread then empties the
 * queue, tears down the burst resources and reports the outcome.
 */
package com.bradatra.leltekultrasound.ScreenRecorder;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Range;
import android.widget.Toast;

import com.bradatra.leltekultrasound.CaptureScreenService;
import com.bradatra.leltekultrasound.R;
import com.bradatra.leltekultrasound.model.CurrentPatientInfo;
import com.bradatra.leltekultrasound.model.PatientInfo;
import com.bradatra.leltekultrasound.model.PatientModel;
import com.bradatra.utils.CommonUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 1. 截图附偏移量，Bitmap 为 defWidth×defHeight 完整尺寸，由调用方按 offset 裁切
 * 2. 录制/截图尺寸由 defWidth/defHeight 决定，可通过 setWidthAndHeight 设置
 * 3. 实现多执行绪截取、存取功能
 *
 * 使用方法：
 *   startImageCapturing(dir,fps,sec)  连拍，回调 screenCaptureBitmap(bitmap, offset)
 *   startRecordScreen(dir)     录制 mp4
 */
public class ScreenRecordUtils {
    /**
     * Public request codes for the host; this class never reads them itself.
     */
    public static final int REQUEST_PERMISSIONS = 1024;
    public static final int REQUEST_MEDIA_PROJECTION = 1025;
    /**
     * Set by SupportEncoder to the first H.264 encoder whose name lacks "google"; stays null when
     * none qualifies and is passed as-is into VideoEncodeConfig.
     */
    public String encoderName = null;
    /**
     * Set by startRecordScreen from the storage-permission check and replayed when the projection
     * result arrives; true routes startCapturing through generalAndroidRecord, which checks the
     * permission again.
     */
    private boolean general = true;
    /**
     * Counts every frame converted in a burst, including the first one, which is used only for
     * offset detection.
     */
    public int mCapturedCount;
    /**
     * Equals fps × seconds + 1, so 15 fps for 4 s gives 61: one offset frame plus 60 frames
     * delivered to the callback.
     */
    private int mTotalCaptureCount;
    public boolean isRecording = false;
    public boolean isCapturingImages = false;
    /**
     * Capture and encode size; SupportEncoder may lower defHeight to the largest height the
     * encoder accepts for defWidth.
     */
    private int defWidth = 1920;
    private int defHeight = 1080;
    private int mFramePerSecond = 15;

    // 画面偏移量（由首帧检测颜色标记得到）
    private Point offset = new Point(0, 0);

    private MediaProjectionManager mMediaProjectionManager;
    private MediaProjection mMediaProjection;
    private VirtualDisplay mVirtualDisplay;
    private VirtualDisplay mImageVirtualDisplay;
    private MediaProjection.Callback mMediaProjectionCallback;
    private ImageReader mImageReader;
    private HandlerThread mImageHandlerThread;
    private Handler mImageHandler;
    private long mStartTimestamp = 0;      // 连拍开始的时间戳（纳秒）
    private int  mFrameIndex    = 0;       // 当前帧序号，用于计算累积截出时间
    /**
     * Bounded hand-off between the capture thread and the save thread; a new queue is made for
     * each burst.
     */
    private BlockingQueue<Bitmap> mBitmapQueue;
    private Thread mSaveThread;
    /**
     * Runs on mImageHandler's thread and reposts itself after each attempt, so a burst is one
     * self-scheduling chain that ends once isCapturingImages turns false.
     */
    private final Runnable imageCaptureRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isCapturingImages) {
                return;
            }

            // Reaching the target count ends the burst here; stopImageCapturing only clears the
            // flag, and the finally block then declines to repost.
            if (mCapturedCount >= mTotalCaptureCount) {
                stopImageCapturing();
                return;
            }

            boolean needNextFrame = false;

            try {
                Image image = null;
                try {
                    // acquireLatestImage drops older pending images, so a late tick takes the
                    // newest frame rather than a backlog.
                    image = mImageReader.acquireLatestImage();
                    if (image != null) {
                        Bitmap bitmap = imageToBitmap(image);
                        // The image is closed right after copying so the reader, which holds at
                        // most three images, keeps receiving frames.
                        image.close();

                        if (bitmap != null) {
                            // The first converted frame also sets the time base used to pace every
                            // later frame.
                            if (mCapturedCount == 0) {
                                // 首帧只用于检测画面偏移，不送入队列
                                mStartTimestamp = System.nanoTime();
                                mFrameIndex     = 0;
                                offset = detectViewOffset(bitmap);
                                // Tells the host the marker frame has been consumed once the
                                // offset is known.
                                screenRecordUtilCallback.boundaryMarkerStop();
                            } else {
                                // put blocks while the queue holds 15 bitmaps, so a slow consumer
                                // stalls capture instead of dropping frames.
                                mBitmapQueue.put(bitmap);
                            }
                            mCapturedCount++;
                            // Only a converted frame advances pacing; a null image or failed
                            // conversion leads to a 2 ms retry.
                            needNextFrame = true;
                        }
                    }
                } catch (Exception e) {
                    if (image != null) {
                        image.close();
                    }
                    e.printStackTrace();
                }
            } finally {
                if (isCapturingImages) {
                    if (needNextFrame) {
                        // 每帧 Handler 发到时间戳对齐：i帧应在 start + i*interval 截取
                        long frameTarget = mStartTimestamp + (mFrameIndex + 1L) * (1000_000_000L / mFramePerSecond);
                        // At 15 fps the interval is 66,666,666 ns, so frame index 3 targets start
                        // plus about 266.7 ms; the delay is that target minus now, in whole
                        // milliseconds.
                        long delayMs = (frameTarget - System.nanoTime()) / 1_000_000L;
                        // A late frame is taken after 2 ms, and the schedule stays anchored to the
                        // start time, so later frames can catch up.
                        if (delayMs < 0) delayMs = 2;
                        mFrameIndex++;
                        mImageHandler.postDelayed(this, delayMs);
                    } else {
                        mImageHandler.postDelayed(this, 2);
                    }
                }
            }
        }
    };
    /**
     * Shared by every projection request; its two entry points differ only in where the
     * MediaProjection comes from.
     */
    private RequestMediaProjectionCallback mediaProjectionCallback;
    private ScreenRecorder screenRecorder;
    private String dirName;
    private Context mContext;
    private RequestScreenRecordUtilCallback screenRecordUtilCallback;


    /**
     * The Context must supply the media-projection service, and startCapturing later casts it to
     * Activity for runOnUiThread, so recording needs an Activity.
     */
    public ScreenRecordUtils(Context context, RequestScreenRecordUtilCallback callback) {
        mediaProjectionCallback = new RequestMediaProjectionCallback() {

            @Override
            public void result(int resultCode, Intent data) {
                // Builds the projection from the consent result, then resumes whichever start
                // request was pending, judged by isCapturingImages.
                mMediaProjection = mMediaProjectionManager.getMediaProjection(resultCode, data);
                if (isCapturingImages) {
                    startImageCapturingInternal();
                } else {
                    startCapturing(general);
                }
            }

            @Override
            public void resultQ(int resultCode, Intent data) {
                // Takes the projection already held by CaptureScreenService instead of building
                // one from the result.
                mMediaProjection = CaptureScreenService.mMediaProjection;
                if (isCapturingImages) {
                    startImageCapturingInternal();
                } else {
                    startCapturing(general);
                }
            }
        };

        mContext = context;
        mMediaProjectionManager = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        screenRecordUtilCallback = callback;

        encoderName = null;
        SupportEncoder();
    }


    /**
     * Walks the codec list and keeps the first encoder that supports video/avc and has no "google"
     * in its name; the encoderName == null loop condition keeps later matches from overwriting it.
     */
    private void SupportEncoder() {
        MediaCodecInfo[] codecInfos = (new MediaCodecList(1)).getCodecInfos();

        for (MediaCodecInfo mediaCodecInfo : codecInfos) {
            if (mediaCodecInfo.isEncoder()) {
                String[] arrayOfString = mediaCodecInfo.getSupportedTypes();
                for (int i = 0; i < arrayOfString.length && encoderName == null; i++) {
                    String str = arrayOfString[i];
                    if (str.equalsIgnoreCase("video/avc")) {
                        MediaCodecInfo.CodecCapabilities codecCapabilities = mediaCodecInfo.getCapabilitiesForType("video/avc");
                        // 跳过名称含 google 的软件编码器
                        if (mediaCodecInfo.getName().indexOf("google") == -1) {
                            encoderName = mediaCodecInfo.getName();
                            // If the default 1080 is outside the heights the encoder accepts at
                            // width 1920, defHeight drops to the largest accepted height.
                            Range<Integer> range = codecCapabilities.getVideoCapabilities().getSupportedHeightsFor(defWidth);
                            if (!range.contains(defHeight)) {
                                defHeight = ((Integer) range.getUpper()).intValue();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Takes effect for displays and readers created or resized afterwards; SupportEncoder ran only
     * in the constructor, so these values are not checked against the encoder.
     */
    public void setWidthAndHeight(int width, int height) {
        defWidth = width;
        defHeight = height;
    }

    /**
     * Acts as a toggle: while a recorder exists, the call stops and saves it instead of starting
     * another.
     */
    public void startRecordScreen(String s) {
        dirName = s;
        if (screenRecorder != null) {
            stopRecordAndSave();
        } else {
            // Both branches request a projection when none is held; they differ only in the
            // general flag that startCapturing later uses.
            if (hasScreenRecordPermissions(mContext)) {
                general = true;
                isCapturingImages = false;
                if (mMediaProjection == null) {
                    screenRecordUtilCallback.requestMediaProjection(
                            mMediaProjectionManager.createScreenCaptureIntent(), mediaProjectionCallback);
                } else {
                    startCapturing(general);
                }
            } else {
                general = false;
                isCapturingImages = false;
                if (mMediaProjection == null) {
                    screenRecordUtilCallback.requestMediaProjection(
                            mMediaProjectionManager.createScreenCaptureIntent(), mediaProjectionCallback);
                } else {
                    startCapturing(general);
                }
            }
        }
    }

    /**
     * Also a toggle: a running burst or recording is stopped instead of starting a new burst.
     */
    public void startImageCapturing(String dirName, int framePerSecond, int durationSeconds) {
        this.dirName = dirName;
        this.mFramePerSecond = framePerSecond;

        if (isCapturingImages || screenRecorder != null) {
            stopRecordAndSave();
        } else {
            if (hasScreenRecordPermissions(mContext)) {
                isCapturingImages = true;
                mTotalCaptureCount = framePerSecond * durationSeconds + 1;
                mCapturedCount = 0;

                if (mMediaProjection == null) {
                    screenRecordUtilCallback.requestMediaProjection(
                            mMediaProjectionManager.createScreenCaptureIntent(), mediaProjectionCallback);
                } else {
                    startImageCapturingInternal();
                }
            } else {
                isCapturingImages = true;
                mTotalCaptureCount = framePerSecond * durationSeconds + 1;
                mCapturedCount = 0;

                if (mMediaProjection == null) {
                    screenRecordUtilCallback.requestMediaProjection(
                            mMediaProjectionManager.createScreenCaptureIntent(), mediaProjectionCallback);
                } else {
                    startImageCapturingInternal();
                }
            }
        }
    }

    /**
     * Prepares and starts a burst; mMediaProjection must already be set.
     */
    private void startImageCapturingInternal() {
        if (mImageReader == null) {
            // RGBA_8888 matches the ARGB_8888 Bitmap that imageToBitmap copies into; up to three
            // images may be held at once.
            mImageReader = ImageReader.newInstance(defWidth, defHeight, PixelFormat.RGBA_8888, 3
            );
        }

        // Each burst gets a new HandlerThread; any previous one is asked to quit after its pending
        // messages.
        if (mImageHandlerThread != null) {
            mImageHandlerThread.quitSafely();
        }
        mImageHandlerThread = new HandlerThread("ImageCaptureThread");
        mImageHandlerThread.start();
        mImageHandler = new Handler(mImageHandlerThread.getLooper());

        // A capacity of 15 is one second of frames at the default 15 fps.
        mBitmapQueue = new ArrayBlockingQueue<>(15);

        if (mImageVirtualDisplay == null) {
            // Registers the projection stop callback before the first virtual display, so an
            // external stop releases these resources.
            registerMediaProjectionCallback();
            mImageVirtualDisplay = mMediaProjection.createVirtualDisplay(
                    "ScreenCaptureVirtualDisplay", defWidth, defHeight, 1,
                    1, mImageReader.getSurface(), null, null
            );
        } else {
            Point size = new Point();
            mImageVirtualDisplay.getDisplay().getSize(size);
            // A display kept from an earlier burst is reused and resized only when defWidth or
            // defHeight changed.
            if (size.x != defWidth || size.y != defHeight) {
                mImageVirtualDisplay.resize(defWidth, defHeight, 1);
            }
        }

        // The save thread starts before the first tick, so it is already polling when frames
        // arrive.
        startSaveThread();

        // 初次延迟 150ms，之后每帧用相对延迟追 mFramePerSecond
        int startDelayMs = 150;
        // The first tick comes after 150 ms, and its frame only feeds offset detection.
        mImageHandler.postDelayed(imageCaptureRunnable, startDelayMs);
    }

    /**
     * 在影像左上角 200×200 区域内偵測顏色標記（B>200、R<50、G<50 連續 10 點），
     * 找出畫面的左上角 offset。
     * @param bitmap 要掃描的圖像
     */
    private Point detectViewOffset(Bitmap bitmap) {
        if (bitmap == null) return new Point(0, 0);

        // Only the top-left corner, at most 200×200, is scanned; a marker outside it is never
        // found, and that axis stays 0.
        int w = Math.min(200, bitmap.getWidth());
        int h = Math.min(200, bitmap.getHeight());

        int[] pixels = new int[w * h];
        // getPixels yields packed ARGB ints with stride w, so index y*w+x addresses the copied
        // block, and the shifts below pull out red, green and blue.
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);

        int topY = 0;
        // First pass: topY becomes the first row holding 10 consecutive marker pixels; a blue
        // strip at x 30–45 on row 12 gives topY 12, and with no such row topY stays 0.
        for (int y = 0; y < h; y++) {
            int markerRun = 0;
            for (int x = 0; x < w; x++) {
                int idx = y * w + x;
                int red   = (pixels[idx] >> 16) & 0xff;
                int green = (pixels[idx] >> 8)  & 0xff;
                int blue  = pixels[idx] & 0xff;
                if (blue > 200 && red < 50 && green < 50) {
                    markerRun++;
                } else {
                    markerRun = 0;
                }
                if (markerRun >= 10) {
                    topY = y;
                    // Setting y to h ends the outer row loop as well as this one.
                    y = h;
                    break;
                }
            }
        }

        int leftX = 0;
        outer:
        for (int x = 0; x < w; x++) {
            int markerRun = 0;
            for (int y = topY; y < h; y++) {
                int idx = y * w + x;
                int red   = (pixels[idx] >> 16) & 0xff;
                int green = (pixels[idx] >> 8)  & 0xff;
                int blue  = pixels[idx] & 0xff;
                if (blue > 200 && red < 50 && green < 50) {
                    markerRun++;
                } else {
                    markerRun = 0;
                }
                if (markerRun >= 10) {
                    leftX = x;
                    break outer;
                }
            }
        }

        return new Point(leftX, topY);
    }

    /**
     * Copies plane 0 into a Bitmap wide enough to include the row padding, then crops it to
     * defWidth×defHeight. It assumes the image has the size the reader was created with.
     */
    private Bitmap imageToBitmap(Image image) {
        if (image == null) return null;

        Image.Plane[] planes = image.getPlanes();
        if (planes.length <= 0) {
            return null;
        }

        ByteBuffer buffer = planes[0].getBuffer();
        int pixelStride = planes[0].getPixelStride();
        int rowStride = planes[0].getRowStride();

        // Example: rowStride 7744, pixelStride 4 and width 1920 give 64 padding bytes, so the
        // temporary Bitmap is 1936 pixels wide and copyPixelsFromBuffer fills it row for row.
        int rowPadding = rowStride - pixelStride * defWidth;

        Bitmap bitmap = Bitmap.createBitmap(defWidth + rowPadding / pixelStride, defHeight, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(buffer);

        Bitmap croppedBitmap = Bitmap.createBitmap(bitmap, 0, 0, defWidth, defHeight);
        // The padded bitmap is recycled; only the cropped copy leaves this method.
        bitmap.recycle();

        return croppedBitmap;
    }

    /**
     * Consumer loop for a burst; it keeps running after the flag clears until the queue is empty,
     * so no queued frame is lost.
     */
    private void startSaveThread() {
        mSaveThread = new Thread(() -> {
            try {
                while (isCapturingImages || !mBitmapQueue.isEmpty()) {
                    // The 200 ms timeout lets the loop notice the cleared flag when no frames are
                    // arriving.
                    Bitmap bitmap = mBitmapQueue.poll(200, TimeUnit.MILLISECONDS);
                    if (bitmap != null) {
                        screenRecordUtilCallback.screenCaptureBitmap(bitmap, offset);
                        // The bitmap is recycled as soon as the callback returns, so a callback
                        // that needs it later must copy it first.
                        bitmap.recycle();
                    }
                }
                // Runs on this save thread, which is what releaseImageResources checks for.
                releaseImageResources();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        });
        mSaveThread.start();
    }

    // 将截图存为 JPG（目前无调用点）
    private void saveBitmapToJpg(Bitmap bitmap) {
        try {
            Date now = Calendar.getInstance().getTime();
            // The millisecond timestamp gives each file its own name unless two saves fall in the
            // same millisecond; files go into the app's files directory at JPEG quality 100.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.ENGLISH);
            String fileName = simpleDateFormat.format(now).replace(" ", "_");

            File directory = mContext.getFilesDir();

            File file = new File(directory, fileName + ".jpg");
            FileOutputStream stream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            stream.flush();
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only clears the flag: the capture runnable stops reposting, and the save thread drains the
     * queue and releases resources. recordStop fires only when a burst was actually running.
     */
    public void stopImageCapturing() {
        if (isCapturingImages) {
            screenRecordUtilCallback.recordStop();
        }
        isCapturingImages = false;
    }

    /**
     * Called by the save thread at the end of a burst; tears down the handler thread and queue and
     * reports completion, while the virtual display and reader stay for reuse.
     */
    private void releaseImageResources() {
        // A save thread from an earlier run leaves the resources of a newer run alone.
        if (Thread.currentThread() != mSaveThread) {
            return;
        }
        if (mImageHandlerThread != null) {
            mImageHandlerThread.quitSafely();
            mImageHandlerThread = null;
            mImageHandler = null;
        }

        // Here mSaveThread is the current thread, so interrupt only sets its own interrupt flag
        // before it finishes.
        if (mSaveThread != null && mSaveThread.isAlive()) {
            mSaveThread.interrupt();
            mSaveThread = null;
        }

        mBitmapQueue.clear();
        // shouldShowToast is true when the burst ended early: with 61 expected and 30 taken it is
        // true, and with 61 taken it is false.
        boolean isCompleted = mCapturedCount >= mTotalCaptureCount;
        screenRecordUtilCallback.screenCaptureStatusChanged(false, null, !isCompleted);
        mCapturedCount = 0;

        // 重置偏移量，下次连拍的首帧会重新检测
        offset = new Point(0, 0);
    }

    /**
     * Registers one stop callback per projection. When the projection stops from outside, it ends
     * any burst, releases both displays and the reader, and forgets the projection so the next
     * start asks for a new one.
     */
    private void registerMediaProjectionCallback() {
        if (mMediaProjection != null && mMediaProjectionCallback == null) {
            mMediaProjectionCallback = new MediaProjection.Callback() {
                @Override
                public void onStop() {
                    super.onStop();
                    stopImageCapturing();
                    if (mVirtualDisplay != null) {
                        mVirtualDisplay.release();
                        mVirtualDisplay = null;
                    }
                    if (mImageVirtualDisplay != null) {
                        mImageVirtualDisplay.release();
                        mImageVirtualDisplay = null;
                    }
                    if (mImageReader != null) {
                        mImageReader.close();
                        mImageReader = null;
                    }
                    mMediaProjection.unregisterCallback(this);
                    mMediaProjection = null;
                    mMediaProjectionCallback = null;
                }
            };
            mMediaProjection.registerCallback(mMediaProjectionCallback, null);
        }
    }

    /**
     * Returns null without a projection; otherwise it creates the recording display once, with no
     * surface, or resizes the existing one to the encoder size.
     */
    private VirtualDisplay getVirtualDisplay(VideoEncodeConfig videoEncodeConfig) {
        if (mMediaProjection == null) return null;
        if (mVirtualDisplay == null) {
            registerMediaProjectionCallback();
            mVirtualDisplay = mMediaProjection.createVirtualDisplay(
                    "ScreenRecorder-display0", videoEncodeConfig.width, videoEncodeConfig.height, 1,
                    1, null, null, null);
        } else {
            Point size = new Point();
            mVirtualDisplay.getDisplay().getSize(size);
            if (size.x != videoEncodeConfig.width || size.y != videoEncodeConfig.height) {
                mVirtualDisplay.resize(videoEncodeConfig.width, videoEncodeConfig.height, 1);
            }
        }
        return mVirtualDisplay;
    }

    /**
     * Set in onStart and read in onRecording to measure elapsed recording time.
     */
    Date startTime = new Date();

    /**
     * Builds the encoder config at 8.5 Mbit/s and 30 fps, names the output after the current
     * patient, and wires the recorder callbacks before starting.
     */
    private void startCapturing(boolean general) {
        VideoEncodeConfig videoEncodeConfig = new VideoEncodeConfig(defWidth, defHeight, 8500000, 30, 1,
                encoderName, "video/avc", null);
        PatientInfo patientInfo = new PatientInfo(mContext.getApplicationContext());
        PatientModel patientModel = patientInfo.getPatientInfo(CurrentPatientInfo.getPatientId());
        // mkdir creates only this one level, inside the app's files directory.
        File outPath = new File(mContext.getFilesDir(), "video");
        if (!outPath.exists()) {
            outPath.mkdir();
        }
        String fullName = patientModel.get_lastName(false) + "_" +
                patientModel.get_firstName(false) + "_" + patientModel.get_middleName(false);
        // Falls back to a localized placeholder when the joined name is one character or shorter.
        if (fullName.length() <= 1) {
            fullName = mContext.getString(R.string.full_name);
        }

        Date d = Calendar.getInstance().getTime();
        String datetime = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(d);
        String finalFullName = fullName;
        // The file name takes the form MRN_last_first_middle_yyyyMMdd_HHmmss, with every space
        // turned into an underscore.
        String outputFile = (patientModel.get_MRN(false) + "_" +
                finalFullName + "_" + datetime).replace(" ", "_");

        final String testPath = outPath.getPath() + "/" + outputFile + ".mp4";
        final File file = new File(testPath);
        screenRecorder = new ScreenRecorder(videoEncodeConfig, null,
                getVirtualDisplay(videoEncodeConfig), testPath);
        screenRecorder.setCallback(new ScreenRecorder.Callback() {

            @Override
            public void onStop(Throwable error) {
                ((Activity) mContext).runOnUiThread(() -> {
                    // The recorder is dropped first, so a later startRecordScreen starts fresh
                    // rather than toggling off.
                    stopRecord();
                    String finalPath = null;
                    if (error != null) {
                        // On error the partial file is deleted and the host receives a null path.
                        file.delete();
                        error.printStackTrace();
                    } else {
                        finalPath = file.getAbsolutePath();
                        CommonUtils.showToast(mContext, mContext.getString(R.string.video_saved),
                                Toast.LENGTH_SHORT);
                    }
                    isRecording = false;
                    screenRecordUtilCallback.screenRecordStatusChanged(isRecording, finalPath);
                });
            }

            @Override
            public void onStart() {
                ((Activity) mContext).runOnUiThread(() -> {
                });
                // These steps run on the thread that calls onStart, not on the UI thread; the
                // posted runnable is empty.
                String finalPath = file.getAbsolutePath();
                isRecording = true;
                screenRecordUtilCallback.screenRecordStatusChanged(isRecording, finalPath);
                startTime = new Date();
            }

            @Override
            public void onRecording(long presentationTimeUs) {
                isRecording = true;
                Date nowTime = new Date();
                // Elapsed time in whole seconds; when it equals 180 the recording stops and saves,
                // capping a video at three minutes.
                int time = (int) (nowTime.getTime() - startTime.getTime()) / 1000;
                if (time == 180) {
                    stopRecordAndSave();
                }
            }
        });

        // The general path rechecks the storage permission and cancels if it is gone; otherwise
        // recording starts directly.
        if (general) {
            generalAndroidRecord();
        } else {
            nonGeneralAndroidRecord();
        }
    }

    private void generalAndroidRecord() {
        if (hasScreenRecordPermissions(mContext)) {
            startRecord();
        } else {
            cancelRecord();
        }
    }

    private void nonGeneralAndroidRecord() {
        startRecord();
    }

    private void startRecord() {
        if (screenRecorder == null) return;
        screenRecorder.start();
    }

    private void stopRecord() {
        if (screenRecorder != null) {
            screenRecorder.quit();
            screenRecorder = null;
        }
    }

    /**
     * deleteOnExit only schedules deletion for when the VM exits; the recorder is then quit and
     * dropped.
     */
    private void cancelRecord() {
        if (screenRecorder == null) return;
        CommonUtils.showToast(mContext, "Permission denied! Screen recorder is cancel", Toast.LENGTH_SHORT);
        File file = new File(screenRecorder.getSavedPath());
        file.deleteOnExit();
        stopRecord();
    }

    /**
     * Stops whichever mode is running; each half does nothing for a mode that is idle.
     */
    public void stopRecordAndSave() {
        stopRecord();
        stopImageCapturing();
    }

    /**
     * Checks WRITE_EXTERNAL_STORAGE; a result of 0 is PackageManager.PERMISSION_GRANTED.
     */
    public static boolean hasScreenRecordPermissions(Context context) {
        PackageManager packageManager = context.getPackageManager();
        return packageManager.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, context.getPackageName()) == 0;
    }

    /**
     * Releases everything held for the projection; the stop callback is unregistered before stop,
     * so its onStop handler does not repeat this cleanup.
     */
    public void releaseMediaProjection() {
        if (mVirtualDisplay != null) {
            mVirtualDisplay.release();
            mVirtualDisplay = null;
        }
        if (mImageVirtualDisplay != null) {
            mImageVirtualDisplay.release();
            mImageVirtualDisplay = null;
        }
        if (mImageReader != null) {
            mImageReader.close();
            mImageReader = null;
        }
        if (mMediaProjection != null) {
            mMediaProjection.unregisterCallback(mMediaProjectionCallback);
            mMediaProjection.stop();
        }
        mMediaProjection = null;
        mMediaProjectionCallback = null;
    }

    /**
     * Handed to the host along with the consent intent; the host answers through one of these
     * methods.
     */
    public interface RequestMediaProjectionCallback {
        void result(int resultCode, Intent data);

        void resultQ(int resultCode, Intent data);
    }

    public interface RequestScreenRecordUtilCallback {

        boolean shouldShowRequestPermissionRationale(String permission);

        void requestPermissions(String[] permissions, int requestCode,
                                Intent data, RequestMediaProjectionCallback requestMediaProjectionCallback);

        /**
         * The host shows the consent intent and reports back through the given callback.
         */
        void requestMediaProjection(Intent data, RequestMediaProjectionCallback requestMediaProjectionCallback);

        /** 截屏回调，bitmap 为完整截取尺寸，offset 为检测到的画面左上角坐标，按此 offset 裁切即可 */
        void screenCaptureBitmap(Bitmap bitmap, Point offset);

        void screenRecordStatusChanged(boolean isRecording, String finalPath);

        /**
         * This class always passes a null finalPath; shouldShowToast marks a burst that stopped
         * early.
         */
        void screenCaptureStatusChanged(boolean isCapturing, String finalPath, boolean shouldShowToast);

        void boundaryMarkerStop();

        void recordStop();
    }
}
