package com.bradatra.leltekultrasound.ScreenRecorder;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

/**
 * Settings of the video track ScreenRecorder encodes.
 */
public class VideoEncodeConfig {
    public final int width;
    public final int height;
    /**
     * Bits per second.
     */
    public final int bitrate;
    public final int framerate;
    /**
     * Seconds between key frames.
     */
    public final int iframeInterval;
    /**
     * The encoder to use by name; null takes the first encoder for mimeType.
     */
    public final String codecName;
    public final String mimeType;
    /**
     * Profile and level for the encoder; null leaves the encoder's default.
     */
    public final MediaCodecInfo.CodecProfileLevel codecProfileLevel;

    public VideoEncodeConfig(int width, int height, int bitrate, int framerate, int iframeInterval,
                             String codecName, String mimeType, MediaCodecInfo.CodecProfileLevel codecProfileLevel) {
        this.width = width;
        this.height = height;
        this.bitrate = bitrate;
        this.framerate = framerate;
        this.iframeInterval = iframeInterval;
        this.codecName = codecName;
        this.mimeType = mimeType;
        this.codecProfileLevel = codecProfileLevel;
    }

    /**
     * The encoder format for frames drawn onto its input surface.
     */
    MediaFormat toFormat() {
        MediaFormat format = MediaFormat.createVideoFormat(mimeType, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, framerate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iframeInterval);
        if (codecProfileLevel != null && codecProfileLevel.profile != 0 && codecProfileLevel.level != 0) {
            format.setInteger(MediaFormat.KEY_PROFILE, codecProfileLevel.profile);
            format.setInteger(MediaFormat.KEY_LEVEL, codecProfileLevel.level);
        }
        return format;
    }
}
