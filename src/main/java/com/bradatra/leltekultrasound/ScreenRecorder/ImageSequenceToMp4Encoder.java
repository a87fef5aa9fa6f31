/*
 * Encodes a list of image files into an MP4 file on a background thread. encode copies the list
 * and starts the thread. encodeFrames then picks an encoder and colour format with selectEncoder
 * and selectColorFormat, and configures the codec. Its loop feeds one decoded, scaled and
 * YUV-converted image per input buffer through loadFrame and fillBuffer, and drains encoded output
 * into a MediaMuxer. Progress, completion and failure reach the caller only through
 * ProgressCallback, on the encoding thread.
 */
package com.bradatra.leltekultrasound.ScreenRecorder;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Turns a sequence of still images (the cine frames MainActivity2 saves as JPG) into an H.264 MP4
 * file, one image per frame at a fixed frame rate.
 */
public class ImageSequenceToMp4Encoder {
    private static final String MIME_TYPE = MediaFormat.MIMETYPE_VIDEO_AVC;
    /**
     * Each dequeue waits at most 10 ms, so the loop keeps switching between feeding input and
     * draining output instead of blocking on either.
     */
    private static final long TIMEOUT_US = 10000;
    /**
     * Asks for a key frame every second of video.
     */
    private static final int I_FRAME_INTERVAL = 1;

    public interface ProgressCallback {
        /**
         * frame images of total are in the encoder.
         */
        void onProgress(int frame, int total);

        void onCompleted();

        void onError(Exception error);
    }

    /**
     * Encodes on a thread of its own and reports through callback from there. Each image is scaled
     * to width x height. A failed encode leaves no file behind.
     *
     * @param frameRate frames per second
     * @param bitRate   bits per second
     */
    public static void encode(final List<String> imagePaths, final String outputPath, final int width, final int height,
                              final int frameRate, final int bitRate, final ProgressCallback callback) {
        // Copied so that later changes to the caller's list do not reach the encoding thread.
        final List<String> paths = new ArrayList<>(imagePaths);
        new Thread(() -> {
            try {
                encodeFrames(paths, outputPath, width, height, frameRate, bitRate, callback);
                callback.onCompleted();
            } catch (Exception e) {
                // Removes a partly written file; if the muxer was never created there is nothing
                // to delete and the call just returns false.
                new File(outputPath).delete();
                callback.onError(e);
            }
        }, "ImageSequenceToMp4Encoder").start();
    }

    private static void encodeFrames(List<String> paths, String outputPath, int width, int height,
                                     int frameRate, int bitRate, ProgressCallback callback) throws IOException {
        // An empty list fails before any codec is created, so the caller gets onError and no file.
        if (paths.isEmpty()) {
            throw new IllegalArgumentException("no images to encode");
        }
        // frameRate is the divisor of every presentation time below, so zero or a negative rate is
        // refused.
        if (frameRate <= 0) {
            throw new IllegalArgumentException("frame rate " + frameRate);
        }
        MediaCodecInfo codecInfo = selectEncoder();
        int colorFormat = selectColorFormat(codecInfo);
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL);

        // Created by name so that the codec is exactly the one whose colour format was checked.
        MediaCodec encoder = MediaCodec.createByCodecName(codecInfo.getName());
        MediaMuxer muxer = null;
        boolean muxerStarted = false;
        try {
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();
            muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

            int total = paths.size();
            // The encoder may pad rows and planes; it says so in its input format.
            MediaFormat input = encoder.getInputFormat();
            int stride = input.containsKey(MediaFormat.KEY_STRIDE) ? input.getInteger(MediaFormat.KEY_STRIDE) : width;
            int sliceHeight = input.containsKey(MediaFormat.KEY_SLICE_HEIGHT)
                    ? input.getInteger(MediaFormat.KEY_SLICE_HEIGHT) : height;
            // Size of one padded YUV 4:2:0 frame. For 640x484 with no stride keys: 640 * 484 =
            // 309760 luma bytes plus half that in chroma, 464640 in all.
            int frameSize = stride * sliceHeight * 3 / 2;
            int track = -1;
            int frame = 0;
            boolean inputDone = false;
            boolean outputDone = false;
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

            while (!outputDone) {
                if (!inputDone) {
                    int inIndex = encoder.dequeueInputBuffer(TIMEOUT_US);
                    if (inIndex >= 0) {
                        // Long arithmetic avoids int overflow. At 30 fps, frame 3 gets 3 * 1000000
                        // / 30 = 100000 µs.
                        long ptsUs = frame * 1000000L / frameRate;
                        // One extra input buffer carries only the end-of-stream flag, with the
                        // time stamp that follows the last frame.
                        if (frame == total) {
                            encoder.queueInputBuffer(inIndex, 0, 0, ptsUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            ByteBuffer buffer = encoder.getInputBuffer(inIndex);
                            fillBuffer(buffer, colorFormat, stride, sliceHeight,
                                    loadFrame(paths.get(frame), width, height), width, height);
                            encoder.queueInputBuffer(inIndex, 0, frameSize, ptsUs, 0);
                            frame++;
                            // Reported after queueing, so frame runs from 1 up to total.
                            callback.onProgress(frame, total);
                        }
                    }
                }

                // Output is drained on every pass even while input is still being fed, so the
                // encoder never stalls with full output buffers.
                int outIndex = encoder.dequeueOutputBuffer(info, TIMEOUT_US);
                // The muxer needs the track format before it starts. Data that arrives before this
                // is dropped by the muxerStarted check below.
                if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    track = muxer.addTrack(encoder.getOutputFormat());
                    muxer.start();
                    muxerStarted = true;
                } else if (outIndex >= 0) {
                    ByteBuffer encoded = encoder.getOutputBuffer(outIndex);
                    // Codec-config data holds the stream parameters that were already given to
                    // addTrack with the output format.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        // Already part of the track format.
                        info.size = 0;
                    }
                    if (info.size > 0 && muxerStarted && encoded != null) {
                        encoded.position(info.offset);
                        encoded.limit(info.offset + info.size);
                        muxer.writeSampleData(track, encoded, info);
                    }
                    // Every output buffer goes back to the encoder, whether it was written or not;
                    // otherwise the encoder runs out of buffers.
                    encoder.releaseOutputBuffer(outIndex, false);
                    // Output end-of-stream can only follow the end-of-stream input queued above,
                    // so the loop ends after the last frame.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        outputDone = true;
                    }
                }
            }
            // With no format change the muxer never started; throwing makes encode delete the
            // empty file and report an error.
            if (!muxerStarted) {
                throw new IllegalStateException("the encoder gave no video");
            }
        } finally {
            try {
                // stop throws if configure or start failed; release must still run.
                encoder.stop();
            } catch (Exception ignored) {
                // Never started.
            }
            encoder.release();
            if (muxer != null) {
                // MediaMuxer.stop is only valid on a started muxer.
                if (muxerStarted) {
                    muxer.stop();
                }
                muxer.release();
            }
        }
    }

    private static Bitmap loadFrame(String path, int width, int height) {
        // Decoded at full size, then scaled only when its size differs; the unscaled bitmap is
        // recycled at once.
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            throw new IllegalArgumentException("cannot read image " + path);
        }
        if (bitmap.getWidth() != width || bitmap.getHeight() != height) {
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
            bitmap.recycle();
            bitmap = scaled;
        }
        return bitmap;
    }

    /**
     * The first AVC encoder of the device that takes YUV 4:2:0 in one of the byte layouts written
     * by fillBuffer.
     */
    private static MediaCodecInfo selectEncoder() {
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            // A non-zero colour format means fillBuffer can write this encoder's input.
            if (info.isEncoder() && Arrays.asList(info.getSupportedTypes()).contains(MIME_TYPE)
                    && selectColorFormat(info) != 0) {
                return info;
            }
        }
        throw new IllegalStateException("no " + MIME_TYPE + " encoder takes YUV 4:2:0 buffers");
    }

    /**
     * The encoder's planar (I420) or semi-planar (NV12) colour format, or 0 if it has neither.
     */
    private static int selectColorFormat(MediaCodecInfo info) {
        // Returns the first matching format in the order the encoder lists them.
        for (int colorFormat : info.getCapabilitiesForType(MIME_TYPE).colorFormats) {
            if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar
                    || colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
                return colorFormat;
            }
        }
        return 0;
    }

    /**
     * Writes the bitmap into the encoder's input buffer as YUV 4:2:0 (BT.601, video range): the Y
     * plane, then U and V planes (planar) or interleaved U/V (semi-planar), rows stride bytes
     * apart and planes sliceHeight rows apart. U and V take the top-left pixel of each 2x2 block.
     */
    private static void fillBuffer(ByteBuffer buffer, int colorFormat, int stride, int sliceHeight,
                                   Bitmap bitmap, int width, int height) {
        int[] argb = new int[width * height];
        // Row stride width gives a row-major array: pixel (x, y) sits at y * width + x.
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        // Recycled here, so each bitmap from loadFrame is used only once.
        bitmap.recycle();

        boolean semiPlanar = colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
        int chromaStart = stride * sliceHeight;
        int uStart = chromaStart;
        // Semi-planar V is the byte after U in each pair. Planar V follows a U plane of (stride /
        // 2) * (sliceHeight / 2) bytes: for stride 640 and sliceHeight 484, vStart = 309760 + 320
        // * 242 = 387200.
        int vStart = semiPlanar ? chromaStart + 1 : chromaStart + (stride / 2) * (sliceHeight / 2);
        int chromaRow = semiPlanar ? stride : stride / 2;
        int chromaPixel = semiPlanar ? 2 : 1;
        // Only absolute puts follow, so the position stays 0; queueInputBuffer gets offset 0 and
        // frameSize.
        buffer.clear();

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = argb[y * width + x];
                int r = (c >> 16) & 0xff;
                int g = (c >> 8) & 0xff;
                int b = c & 0xff;
                // White (255, 255, 255) gives ((220 * 255 + 128) >> 8) + 16 = 235, and both chroma
                // values come out at 128.
                int yValue = ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16;
                buffer.put(y * stride + x, (byte) yValue);
                // Chroma is written only for even x and even y, one sample per 2x2 block.
                if ((y & 1) == 0 && (x & 1) == 0) {
                    int uValue = ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
                    int vValue = ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;
                    // Semi-planar example at x = 3, y = 5, stride 640: 2 * 640 + 1 * 2 = 1282
                    // bytes past the start of the chroma.
                    int chroma = (y / 2) * chromaRow + (x / 2) * chromaPixel;
                    buffer.put(uStart + chroma, (byte) uValue);
                    buffer.put(vStart + chroma, (byte) vValue);
                }
            }
        }
    }
}
