/*
 * Manages one current TimecodeTrack, recording into it or playing it back and reporting file and
 * button changes to a StateListener. Recording runs an AudioRecorder on its own thread, which is
 * stopped by clearing its recording flag and joining the thread; playback uses an AudioPlayer.
 * Both share levelMeter, from which getLevelPercent derives a percentage. New files get the first
 * free name in external storage, while openFile swaps in a track built by TrackFactory.
 * createNewFile and discardFile return false until recording and playback have stopped.
 */
package com.velterix.caption;

import android.app.NotificationManager;
import android.media.MediaRecorder;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.text.DateFormat;

public class RecordEngine {

    private String storageDir = Environment.getExternalStorageDirectory().toString();
    private AudioRecorder recorder;
    private AudioPlayer player;
    private Thread recordThread;
    /**
     * Shared by recorder and player; seekTo also fills it with about a fifth of a second of
     * samples.
     */
    private SampleBuffer levelMeter = new SampleBuffer(20000);
    /**
     * Format handed to WaveStream when createNewFile makes a new track.
     */
    private WaveFormat audioConfig = new WaveFormat(17, 1, 8000L, 0L);
    private StateListener listener;
    private boolean needsRefresh = false;
    private DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG);

    // Notification service.
    private NotificationManager notificationManager = null;
    private int notificationId = 1337;

    public static final String TAG = "x";
    public TimecodeTrack track;
	private int sourceType = MediaRecorder.AudioSource.MIC;

    public RecordEngine(StateListener listener) 
	{
        this.listener = listener;
    }

    /**
     * Tries prefix + "rec." + extension first, then rec_1 up to rec_999; with rec.wav and
     * rec_1.wav present it returns storageDir/rec_2.wav.
     */
    private String nextFilePath(String prefix, String extension, boolean create) {
        String path;

        // Find unique filename that doesn't already exist.
        path = storageDir + File.separator + prefix + "rec." + extension;
        if (!fileExists(path)) {
            return path;
        }

        for (int i = 1; i < 1000; i++) {
            path = storageDir + File.separator + prefix + "rec_" + i + "." + extension;
            if (!fileExists(path)) {
                 return path;
            }
        }
        // Reached only when all 1000 candidate names already exist.
        return null;
    }

    private boolean fileExists(String path) {
        File file = new File(path);
        return file.exists();
    }

    private void notifyRecordingStarted() {
        if (listener != null) {
            listener.onStateChanged(StateListener.State.FILE_STATE);
            listener.onStateChanged(StateListener.State.BUTTON_STATE);
        }
    }

    private void cancelNotification() {
        if (notificationManager != null) {
            notificationManager.cancel(notificationId);
        }
        if (listener != null) {
            listener.onStateChanged(StateListener.State.BUTTON_STATE);
        }
    }

    public void setInputLevel(int level) {
        AudioRecorder.setThreshold(level);
    }

    public boolean startRecording() {

        // Already recording counts as success and starts no second thread.
        if (isRecording()) {
            return true;
        }

        // Create new file if none is open.
        if (track == null) {
            createNewFile();
            // createNewFile can leave track null, so this is checked again.
            if (track == null) {
                return false;
            }

            if (listener != null) {
                listener.onStateChanged(StateListener.State.FILE_STATE);
            }
        }
        if (!track.isOpen()) {
            track.open();
        }

        // A fresh recorder is made for every start; stopRecording clears the previous one.
        recorder = new AudioRecorder(track, listener, sourceType, levelMeter);
        recorder.setRecording(true);

        // The thread runs the recorder until setRecording(false) is called.
        recordThread = new Thread(recorder);
        recordThread.start();

        notifyRecordingStarted();

        return true;
    }

    public boolean seekTo(long pos) {
        if (track == null) {
            return false;
        }

        if (!track.isOpen()) {
            track.open();
        }

        boolean playing = isPlaying();
        if (playing) {
            // stopRecording also stops the player, so it serves for playback too.
            stopRecording();
        }

        boolean recording = isRecording();
        if (recording) {
            stopRecording();
        }

        // After seeking, whichever of playback or recording was active before is started again.
        track.seek(pos);
        if (playing) {
            startPlayback();
        } else if (recording) {
            startRecording();
        } else if (needsRefresh) {

            // Refresh the level meter at the new position.
            int read = track.readShorts(levelMeter.getSamples(), track.getSampleRate() / 5);
            levelMeter.setLengthAndPeak(read);

            // Seek back to the requested position.
            track.seek(pos);
        }
        return true;
    }

    public boolean openFile(String path) {

        if (path == null) {
            return false;
        }
        if (track != null) {
            // The previous track is closed before it is replaced.
            track.close();
        }
        // The path decides which track type TrackFactory builds.
        track = TrackFactory.create(path);
        boolean retval = track.open();
        // FILE_STATE is reported even if open failed; the caller gets open's result.
        if (listener != null) {
            listener.onStateChanged(StateListener.State.FILE_STATE);
        }
        return retval;
    }

    public WaveFormat getAudioConfig() {
        return audioConfig;
    }

    public boolean isRecording() {
        if (recorder == null) {
            return false;
        }
        return recorder.isRecording();
    }

    public void stopRecording() {

        if (isRecording()) {
            // Clearing the flag lets the recorder's loop end, and join waits for it, so the track
            // is closed only after the thread has finished writing.
            recorder.setRecording(false);
            try {
                recordThread.join();
            } catch (InterruptedException e) {
                Log.d(TAG, "EXCEPTION RecEngine stop " + e.getMessage() + e.toString());
            }

            recorder = null;
            recordThread = null;

            track.supportsSeek();
            track.close();
        }

        // Stop playing, just in case...
        if (isPlaying()) {
            player.stop();
            player = null;
        }

        cancelNotification();
    }

    public long getPosition() {
        // No track, or a closed one, reports position 0.
        if (track == null) {
            return 0;
        }
        if (!track.isOpen()) {
            return 0;
        }
        return track.getPosition();
    }

    public boolean startPlayback() 
	{
        if (track == null) {
            // With no track, playback creates a WaveStream at the next free file name.
            String path = nextFilePath("", "wav", true);
            track = new WaveStream(path);
        }

        if (!track.isOpen()) {
            track.open();
        }
        // At the end of the track, playback rewinds to 0 so play starts over.
        if (track.getPosition() == track.getSize()) {
            track.seek(0);
        }
        player = new AudioPlayer(track, listener, levelMeter);
        player.play();
        notifyButtonState();
        return true;
    }

    public boolean isPlaying() {
        if (player == null) {
            return false;
        }
        return player.isPlaying();
    }

    private void notifyButtonState() {
        if (listener != null) {
            listener.onStateChanged(StateListener.State.BUTTON_STATE);
        }
    }

    public boolean discardFile() {
        // Refuses while busy; with no track there is nothing to discard, which counts as success.
        if (isPlaying()) {
            return false;
        }
        if (isRecording()) {
            return false;
        }
        if (track == null) {
            return true;
        }

        track.close();
        // The track is closed before its file is deleted.
        track.delete();
        track = null;
        if (listener != null) {
            listener.onStateChanged(StateListener.State.FILE_STATE);
        }
        return true;
    }

    public boolean createNewFile() 
	{
        if (isPlaying()) {
            return false;
        }
        if (isRecording()) {
            return false;
        }
        // The old track is closed but its file is kept.
        if (track != null) {
            track.close();
            track = null;
        }

        String path = nextFilePath("", "wav", true);
        WaveFormat format = getAudioConfig();

		track = new WaveStream(path, format);
        track.open();
        if (listener != null) {
            listener.onStateChanged(StateListener.State.FILE_STATE);
        }
        // Reports whether the new track actually opened.
        return track.isOpen();
    }

    public int getLevelPercent() {
        // Integer percentage of the peak against the largest short; a peak of 16384 gives 1638400
        // / 32767 = 50.
        return levelMeter.getPeak() * 100 / Short.MAX_VALUE;
    }
}
