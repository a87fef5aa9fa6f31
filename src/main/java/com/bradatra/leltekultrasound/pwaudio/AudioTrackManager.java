/*
 * Wraps one shared AudioTrack for 16-bit stereo PCM output at twice RATE, with play, write, flush,
 * stop and release calls plus per-side volume. The track lives in a static field, so every
 * instance drives the same player: the first constructor builds it, and release clears it so the
 * next constructor builds a new one. Volume and channel are kept per instance and applied together
 * through setStereoVolume.
 */
package com.bradatra.leltekultrasound.pwaudio;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.bradatra.utils.Log;

public class AudioTrackManager {

    /**
     * Shared by all instances; null until a constructor runs and again after release. The write,
     * play, flush, stop, release and setChannel methods check it for null first.
     */
    public static AudioTrack audioTrack;
    /**
     * Half the output sample rate: the track is built and run at RATE*2, 8000 Hz.
     */
    public static final int RATE = 4000;

    public static final int LEFT = 1;

    public static final int RIGHT = 2;

    public static final int DOUBLE = 3;

    public static final float MAXVOLUME = 100.0f;//最大音量值

    int channel;
    float volume;
    int length;
    int Hz;
    int waveLen;

    /**
     * 类的构造函数
     */
    public AudioTrackManager() {

        // Smallest buffer the platform allows for 8000 Hz stereo 16-bit output, used as the
        // track's buffer size below.
        int audioBuffSize = AudioTrack.getMinBufferSize(RATE*2, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        // Only the first constructor, or the first after release, builds the track; later ones
        // reuse it and only reset its rate.
        if (audioTrack == null) {
            audioTrack = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setLegacyStreamType(AudioManager.STREAM_SYSTEM)
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build())
                    .setAudioFormat(new AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(RATE*2)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                            .build())
                    .setBufferSizeInBytes(audioBuffSize)
                    .build();

        }
        audioTrack.setPlaybackRate(RATE*2);
        audioTrack.getPlayState();



    }

    public int getPlaybackRate(){
        return audioTrack.getPlaybackRate();
    }

    /**
     * Tries the rate up to three times, retrying on any nonzero result. It logs a bad value or an
     * invalid operation and returns true only when the last attempt succeeded.
     */
    public boolean setPlaybackRate(int rate){
        int retVal = audioTrack.setPlaybackRate(rate);
        if(retVal !=0)
            retVal = audioTrack.setPlaybackRate(rate);
        if(retVal !=0)
            retVal = audioTrack.setPlaybackRate(rate);
        if(retVal == AudioTrack.ERROR_BAD_VALUE)
            Log.d("AudioDev","设置了一个错误的频率:"+rate);
        else if(retVal == AudioTrack.ERROR_INVALID_OPERATION)
            Log.d("AudioDev", "due to the improper use of a method");
        return (retVal==AudioTrack.SUCCESS);
    }

    /**
     * 往audioTrack中写数据
     * @param audioData 需要播放 的数据
     */
    public void write(short[] audioData) {
        if(audioTrack!=null) {
            audioTrack.write(audioData, 0, audioData.length);
            audioTrack.flush();
        }

    }

    /**
     * The second argument is used as the number of bytes to write from offset 0, not as a rate.
     */
    public void write(byte[] audioData, int sampleRate) {

        if(audioTrack!=null) {
            audioTrack.write(audioData, 0, sampleRate);
            audioTrack.flush();
        }
    }

    /**
     * 启动播放
     */
    public void play() {
        // Skips play() when the track is already playing.
        if(audioTrack!=null && audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                audioTrack.play();
            }
    }

    public void flush() {
        if(audioTrack!=null){
            audioTrack.flush();
        }
    }

    /**
     * 停止 播放
     */
    public void stop() {
        if(audioTrack!=null) {
            audioTrack.stop();
        }

    }

    /**
     * 释放AudioTrack
     */
    public void release() {
        if(audioTrack!=null) {
            audioTrack.release();
            // Clearing the shared field makes the next constructor build a fresh track, and turns
            // the null-checked methods into no-ops until then.
            audioTrack = null;
        }

    }

    /**
     * 设置音量
     * @param volume 音量值
     */
    public void setVolume(float volume) {
        this.volume = volume;
        // Reapplies the current channel so the new level takes effect at once. Before any
        // setChannel call, channel is 0, which matches no case and leaves the gains unchanged.
        setChannel(this.channel);
    }

    public void setChannel(int channel) {
        this.channel = channel;

        if(audioTrack!=null) {
            // Volume is on a 0..100 scale and divided by 100 to get the gain; for example, volume
            // 50 with LEFT gives left 0.5 and right 0.
            switch(channel) {
                case LEFT: {
                    audioTrack.setStereoVolume(volume/100, 0);
                    break;
                }
                case RIGHT: {
                    audioTrack.setStereoVolume(0, volume/100);
                    break;
                }
                case DOUBLE:{
                    audioTrack.setStereoVolume(volume/100,volume/100);
                    break;
                }
            }
        }
    }


}
