/*
 * Streams 16-bit mono PCM from a TimecodeTrack to an Android AudioTrack on a background thread.
 * play() sets the playing flag and starts a thread that, under the object's lock, builds a fresh
 * track with configureTrack() and starts it. The thread then reads chunkSize samples at a time
 * into the shared SampleBuffer, writes them to the track and notifies the StateListener. stop()
 * releases the track under the same lock, which ends the loop, and the thread calls stop() itself
 * and rewinds the source once the source is exhausted.
 */
package com.velterix.caption;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

public class AudioPlayer {

    /**
     * Replaced by each configureTrack() call and nulled by stop(); the playback thread compares it
     * with its own track to know when to end.
     */
    private AudioTrack track;
    private int prebufferPackets = 0;
    private boolean playing = false;
    private int sampleRate = 8000;
    private String logTag = "RecAll";
    private TimecodeTrack source;
    private StateListener listener;
    /**
     * Samples asked of the source per read; configureTrack() sets it before the first read.
     */
    private int chunkSize = 0;
    private SampleBuffer packetBuffer;

    public AudioPlayer(TimecodeTrack timecodeTrack, StateListener stateListener, SampleBuffer buffer) {
        source = timecodeTrack;
        packetBuffer = buffer;
        listener = stateListener;
    }

    /**
     * play() calls this under the object's lock, so replacing track cannot race stop(). A source
     * rate of 0 falls back to 8000 Hz.
     */
    private boolean configureTrack() {
        int minStSize, minNativeSize, minNativeStSize, minSize, minSize8;
        int nativeRate;
        int rate;

        rate = source.getSampleRate();
        if (rate == 0) rate = 8000;
        minStSize = AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_CONFIGURATION_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        Log.d(logTag, "minStSize=" + minStSize);
        nativeRate = AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_MUSIC);
        Log.d(logTag, "native rate=" + nativeRate);
        minNativeSize = AudioTrack.getMinBufferSize(nativeRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
        Log.d(logTag, "minNativeSize=" + minNativeSize);
        minNativeStSize = AudioTrack.getMinBufferSize(nativeRate, AudioFormat.CHANNEL_CONFIGURATION_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        Log.d(logTag, "minNativeStSize=" + minNativeStSize);
        // Half the byte minimum of a mono 16-bit stream, that is a count of samples, plus 20; the
        // track gets twice this in bytes, so a 1280-byte minimum gives minSize 660 and a 1320-byte
        // buffer.
        minSize = (AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT) / 2) + 20;
        Log.d(logTag, "minSize=" + minSize);
        minSize8 = AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_8BIT);
        Log.d(logTag, "minSize8=" + minSize8);
        track = new AudioTrack(AudioManager.STREAM_MUSIC, rate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, minSize * 2, AudioTrack.MODE_STREAM);
        chunkSize = minSize;
        // Rounds up to a multiple of the source's channel count, e.g. 661 samples with 2 channels
        // becomes 662.
        chunkSize += source.getChannels() - (chunkSize % source.getChannels());
        // Clamped at zero: with minSize 660 the formula gives 82 - 100 = -18, so 0.
        prebufferPackets = ((minSize * 1000) / sampleRate) - 100;
        if (prebufferPackets < 0) prebufferPackets = 0;

        return true;
    }

    public boolean isPlaying() {
        return playing;
    }

    /**
     * Each call starts a thread with its own track. The thread ends once stop() has released that
     * track, or at once if stop() came before it began.
     */
    public void play() {
        playing = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                int buffersize = 0;
                AudioTrack own;
                synchronized (AudioPlayer.this) {
                    if (!isPlaying()) return;
                    configureTrack();
                    own = track;
                    own.play();
                }
                // Ends as soon as track no longer refers to this thread's own track.
                while (track == own) {
                    if (isPlaying()) {
                        buffersize = source.readShorts(packetBuffer.getSamples(), chunkSize);
                        packetBuffer.setLengthAndPeak(buffersize);
                        // stop() releases and nulls track under the same lock, so no write reaches a released track.
                        synchronized (AudioPlayer.this) {
                            if (track == own) track.write(packetBuffer.getSamples(), 0, buffersize);
                        }
                        // The source counts as exhausted when its position reaches its size or a
                        // read returns no samples; stop() then ends the loop and the source is
                        // rewound to 0 for the next play().
                        if (source.getPosition() == source.getSize() || buffersize == 0) {
                            AudioPlayer.this.stop();
                            source.seek(0);
                            if (listener != null) {
                                listener.onStateChanged(StateListener.State.BUTTON_STATE);
                                listener.onStateChanged(StateListener.State.PACKET_STATE);
                            }
                        }
                        // Fires after every chunk, so on the last chunk listeners get PACKET_STATE
                        // twice.
                        if (listener != null) listener.onStateChanged(StateListener.State.PACKET_STATE);
                    } else {
                        // Polls every 100 ms while playing is false but track still refers to this
                        // thread's track.
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            Log.d(logTag, "EXCEPTION player runnable " + e.getMessage() + e.toString());
                        }
                    }
                }

            }
        }).start();
    }

    /**
     * Calling it twice, or before the thread has configured a track, only clears playing.
     */
    public synchronized void stop() {
        playing = false;
        if (track == null) return;
        track.stop();
        track.release();
        track = null;
    }
}
