package com.bradatra.leltekultrasound.ScreenRecorder;

import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Records what a VirtualDisplay shows into an MP4 file: the display draws onto the input surface
 * of a video encoder, whose output goes into a MediaMuxer. The work runs on a thread of its own;
 * the Callback hears of it from there.
 * <p>
 * The recording has no sound. The display stays its owner's: at the end it is only detached from
 * the encoder.
 */
public class ScreenRecorder {
    private final VideoEncodeConfig mVideoConfig;
    private final VirtualDisplay mVirtualDisplay;
    private final String mDstPath;
    private Callback mCallback;

    private HandlerThread mWorker;
    private Handler mHandler;
    private MediaCodec mEncoder;
    private Surface mSurface;
    private MediaMuxer mMuxer;
    private int mVideoTrack = -1;
    private boolean mMuxerStarted = false;
    private boolean mStopped = false;

    public interface Callback {
        /**
         * The recording ended; error is null when the file was written completely.
         */
        void onStop(Throwable error);

        /**
         * The first frame reached the file.
         */
        void onStart();

        /**
         * A frame with this presentation time was written.
         */
        void onRecording(long presentationTimeUs);
    }

    /**
     * @param video   the video track's settings
     * @param noAudio no audio track is recorded, so this is always null
     * @param display the display to record; it must already exist
     * @param dstPath the MP4 file to write
     */
    public ScreenRecorder(VideoEncodeConfig video, Void noAudio, VirtualDisplay display, String dstPath) {
        mVideoConfig = video;
        mVirtualDisplay = display;
        mDstPath = dstPath;
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    public String getSavedPath() {
        return mDstPath;
    }

    public void start() {
        mWorker = new HandlerThread("ScreenRecorder");
        mWorker.start();
        mHandler = new Handler(mWorker.getLooper());
        mHandler.post(() -> {
            try {
                prepare();
            } catch (Exception e) {
                finish(e);
            }
        });
    }

    /**
     * Ends the recording: the encoder is told the input is over, and the file is closed once its
     * last frame is out. Calling it again does nothing.
     */
    public void quit() {
        if (mHandler == null) {
            return;
        }
        mHandler.post(() -> {
            if (mStopped) {
                return;
            }
            if (mEncoder == null) {
                finish(null);
                return;
            }
            try {
                mEncoder.signalEndOfInputStream();
            } catch (Exception e) {
                finish(e);
            }
        });
    }

    private void prepare() throws IOException {
        if (mVirtualDisplay == null) {
            throw new IllegalStateException("no display to record");
        }
        MediaFormat format = mVideoConfig.toFormat();
        mEncoder = mVideoConfig.codecName != null
                ? MediaCodec.createByCodecName(mVideoConfig.codecName)
                : MediaCodec.createEncoderByType(mVideoConfig.mimeType);
        mEncoder.setCallback(new MediaCodec.Callback() {
            @Override
            public void onInputBufferAvailable(@NonNull MediaCodec codec, int index) {
                // Input comes through the surface.
            }

            @Override
            public void onOutputBufferAvailable(@NonNull MediaCodec codec, int index, @NonNull MediaCodec.BufferInfo info) {
                try {
                    writeSample(index, info);
                } catch (Exception e) {
                    stopLater(e);
                }
            }

            @Override
            public void onError(@NonNull MediaCodec codec, @NonNull MediaCodec.CodecException e) {
                stopLater(e);
            }

            @Override
            public void onOutputFormatChanged(@NonNull MediaCodec codec, @NonNull MediaFormat format) {
                if (mMuxerStarted) {
                    return;
                }
                mVideoTrack = mMuxer.addTrack(format);
                mMuxer.start();
                mMuxerStarted = true;
                if (mCallback != null) {
                    mCallback.onStart();
                }
            }
        }, mHandler);
        mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mSurface = mEncoder.createInputSurface();
        mMuxer = new MediaMuxer(mDstPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        mEncoder.start();
        mVirtualDisplay.setSurface(mSurface);
    }

    private void writeSample(int index, MediaCodec.BufferInfo info) {
        if (mStopped) {
            return;
        }
        ByteBuffer encoded = mEncoder.getOutputBuffer(index);
        // Codec config data went into the track format already.
        if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            info.size = 0;
        }
        boolean eos = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
        if (info.size > 0 && mMuxerStarted && encoded != null) {
            encoded.position(info.offset);
            encoded.limit(info.offset + info.size);
            mMuxer.writeSampleData(mVideoTrack, encoded, info);
            if (mCallback != null) {
                mCallback.onRecording(info.presentationTimeUs);
            }
        }
        mEncoder.releaseOutputBuffer(index, false);
        if (eos) {
            stopLater(mMuxerStarted ? null : new IllegalStateException("no frame was recorded"));
        }
    }

    /**
     * The encoder is not stopped from inside its own callback, so the end is posted behind it.
     */
    private void stopLater(Throwable error) {
        mHandler.post(() -> finish(error));
    }

    /**
     * Runs once, on the worker thread: releases everything and reports the end.
     */
    private void finish(Throwable error) {
        if (mStopped) {
            return;
        }
        mStopped = true;
        if (mVirtualDisplay != null) {
            mVirtualDisplay.setSurface(null);
        }
        if (mEncoder != null) {
            try {
                mEncoder.stop();
            } catch (Exception ignored) {
                // Already stopped by a codec error.
            }
            mEncoder.release();
            mEncoder = null;
        }
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
        if (mMuxer != null) {
            if (mMuxerStarted) {
                try {
                    mMuxer.stop();
                } catch (Exception e) {
                    if (error == null) {
                        error = e;
                    }
                }
            }
            mMuxer.release();
            mMuxer = null;
        }
        if (mCallback != null) {
            mCallback.onStop(error);
        }
        mWorker.quitSafely();
    }
}
