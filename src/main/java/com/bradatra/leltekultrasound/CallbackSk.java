package com.bradatra.leltekultrasound;

import com.bradatra.leltekultrasound.pwaudio.AudioTrackManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

/**
 * Plays the PW Doppler sound.
 * <p>
 * Probe.setAudioBuffer hands getByteBuffer() to the probe library (LelJNI.setDirectBuffer). The
 * library writes the Doppler audio into it as a ring of RING_FRAMES frames of 16-bit stereo PCM in
 * native byte order (left: flow towards the probe, right: flow away from it). After each PW image
 * Probe.PWAudio0211 passes the library's write position in that ring, in frames, and the PW PRF in
 * Hz, which is the audio sample rate. The frames written since the previous call are played.
 */
public class CallbackSk {
    public static final int RING_FRAMES = 16384;
    private static final int BYTES_PER_FRAME = 4;

    private final ByteBuffer buffer;
    private AudioTrackManager audioTrackManager;
    private int readFrame = 0;
    private int sampleRate = 0;

    public CallbackSk() {
        buffer = ByteBuffer.allocateDirect(RING_FRAMES * BYTES_PER_FRAME).order(ByteOrder.nativeOrder());
    }

    public ByteBuffer getByteBuffer() {
        return buffer;
    }

    /**
     * @param frameIndex the library's write position in the ring; below 0 when the PW buffer
     *                   could not be read, and then nothing is played
     * @param prf        the PW pulse repetition frequency in Hz
     */
    public void getPwVoice(int frameIndex, float prf) {
        if (frameIndex < 0) {
            return;
        }
        int writeFrame = frameIndex % RING_FRAMES;
        int count = (writeFrame - readFrame + RING_FRAMES) % RING_FRAMES;
        if (count == 0) {
            return;
        }

        // The track is made on the first sound, so a probe that never enters PW opens no audio
        // output.
        if (audioTrackManager == null) {
            audioTrackManager = new AudioTrackManager();
            sampleRate = 0;
        }
        int rate = Math.round(prf);
        if (rate > 0 && rate != sampleRate && audioTrackManager.setPlaybackRate(rate)) {
            sampleRate = rate;
        }

        ShortBuffer samples = buffer.asShortBuffer();
        short[] pcm = new short[count * 2];
        for (int i = 0; i < count; i++) {
            int frame = (readFrame + i) % RING_FRAMES;
            pcm[i * 2] = samples.get(frame * 2);
            pcm[i * 2 + 1] = samples.get(frame * 2 + 1);
        }
        readFrame = writeFrame;

        audioTrackManager.play();
        audioTrackManager.write(pcm);
    }
}
