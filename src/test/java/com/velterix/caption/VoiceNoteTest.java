/*
 * Tests voice notes in two ways: through the running app, and by calling the audio classes
 * directly. The app tests first record through the menu. The Microphone stub feeds a 440 Hz tone
 * in real time, so the recording writes one .wav into the cache directory and embeds it in the
 * shown photo. The tests then play, seek, share or delete that note. The direct tests cover
 * WaveStream, AdpcmCodec, RiffHeader, WaveFormat, RecordEngine, AudioPlayer, FixedWidthField and
 * JpegAudioAttachment. Helpers go in order: recordNote comes before showPhotoAgain, seek or the
 * photo checks, which expect a note in the photo.
 */
package com.velterix.caption;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import com.velterix.caption.stubs.Microphone;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;

public class VoiceNoteTest extends RunningApp {

	/**
	 * Records for about millis milliseconds and returns the only .wav left in the cache directory.
	 * During recording the record bar must be visible, with a nonzero level and a non-empty size
	 * text.
	 */
	private File recordNote(long millis) throws Exception {
		shadowOf(activity).clickMenuItem(R.id.menu_record);
		// The stub microphone sleeps as long as a real 8 kHz source would, so the wall-clock wait
		// decides how many samples get recorded.
		Thread.sleep(millis);
		idle();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.recordBar).getVisibility());
		assertTrue(((ProgressBar) activity.findViewById(R.id.level)).getProgress() > 0);
		assertNotEquals("", text(R.id.recordSize));
		shadowOf(activity).clickMenuItem(R.id.menu_stop_record);
		idle();
		// Exactly one .wav must exist, so an earlier test's note must not linger there.
		File[] notes = activity.getCacheDir().listFiles((dir, name) -> name.endsWith(".wav"));
		assertEquals(1, notes.length);
		return notes[0];
	}

	/**
	 * Reads a little-endian 32-bit int. A value of 2^31 or more comes back negative because the
	 * top byte is shifted into the sign bit.
	 */
	private static int intAt(byte[] bytes, int offset) {
		return (bytes[offset] & 0xff) | (bytes[offset + 1] & 0xff) << 8 | (bytes[offset + 2] & 0xff) << 16 | (bytes[offset + 3] & 0xff) << 24;
	}

	/**
	 * Moves to page 1 and back to page 0, so the first photo is shown anew with its embedded note.
	 * The pager needs at least two photos for this.
	 */
	private void showPhotoAgain() {
		ViewPager pager = activity.findViewById(R.id.picture);
		pager.setCurrentItem(1);
		pager.setCurrentItem(0);
		idle();
	}

	private void seek(int progress) {
		SeekBar bar = activity.findViewById(R.id.position);
		// Setting progress from code does not call the touch-tracking callbacks, so the fragment's
		// onStopTrackingTouch is called directly to act as if the user had let go.
		bar.setProgress(progress);
		((CaptionFragment) activity.getSupportFragmentManager().findFragmentByTag("caption")).onStopTrackingTouch(bar);
	}

	private WaveStream writeNote(File file, int blocks) {
		WaveStream wave = new WaveStream(file.getPath(), new WaveFormat(17, 1, 8000L, 0L));
		assertTrue(wave.open());
		// One mono IMA ADPCM block of 256 bytes holds 505 samples: one sample in the 4-byte header
		// plus 252 bytes of two 4-bit codes each, 1 + 504. So blocks * 505 samples fill exactly
		// blocks blocks.
		short[] samples = new short[blocks * 505];
		for (int index = 0; index < samples.length; index++)
			samples[index] = Microphone.sample(index);
		wave.writeShorts(samples, samples.length);
		return wave;
	}

	@Test
	public void recordingWritesAnAdpcmWaveAndStopEmbedsItInThePhoto() throws Exception {
		File note = recordNote(1200);
		byte[] wave = Files.readAllBytes(note.toPath());
		assertEquals("RIFF", new String(wave, 0, 4));
		// The RIFF size counts everything after its own 8 bytes of id and size.
		assertEquals(wave.length - 8, intAt(wave, 4));
		assertEquals("fmt ", new String(wave, 12, 4));
		// A 20-byte fmt chunk, starting at 20 and ending before 40, so the next chunk id sits at
		// 40.
		assertEquals(20, intAt(wave, 16));
		assertEquals(17, wave[20] | wave[21] << 8);
		assertEquals(8000, intAt(wave, 24));
		assertEquals("DISP", new String(wave, 40, 4));
		// Data id = 48 (DISP payload start) + payload size + 1 pad byte. So this expects an odd
		// DISP size, padded to even as RIFF requires.
		int data = 48 + intAt(wave, 44) + 1;
		assertEquals("data", new String(wave, data, 4));
		assertEquals(wave.length - data - 8, intAt(wave, data + 4));
		// At least 4 blocks (2020 samples, about 0.25 s at 8 kHz), and only whole 256-byte blocks.
		assertTrue(intAt(wave, data + 4) >= 4 * 256);
		assertEquals(0, intAt(wave, data + 4) % 256);
		assertTrue(new JpegAudioAttachment(shownPhoto().getPath()).hasEmbeddedAudio());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.playbackBar).getVisibility());
		assertEquals("Harbour at dawn", new JpegAudioAttachment(shownPhoto().getPath()).getCaption());
	}

	@Test
	public void theEmbeddedNoteDecodesToTheRecordedTone() throws Exception {
		recordNote(800);
		File note = new JpegAudioAttachment(shownPhoto().getPath()).extractAudio(folder.newFolder());
		TimecodeTrack track = TrackFactory.create(note.getPath());
		assertTrue(track.open());
		assertEquals(8000, track.getSampleRate());
		short[] samples = new short[4 * 505];
		int count = track.readShorts(samples, samples.length);
		assertTrue(count >= 2 * 505);
		int peak = 0;
		// The first 200 samples are skipped while the decoder's step size adapts. After that, each
		// sample must stay within 1200 of the tone, which matches only if recording started at the
		// tone's sample 0.
		for (int index = 200; index < count; index++) {
			peak = Math.max(peak, Math.abs(samples[index]));
			assertEquals(Microphone.sample(index), samples[index], 1200);
		}
		// The peak must pass 7200, so the tone is not damped.
		assertTrue(peak > Microphone.AMPLITUDE * 0.9);
	}

	@Test
	public void playDecodesTheNoteToTheEndAndRewinds() throws Exception {
		recordNote(800);
		showPhotoAgain();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		seek(500);
		activity.findViewById(R.id.play).performClick();
		idle();
		// Waits up to 50 x 100 ms for playback to reach the end and show the play button again.
		for (int wait = 0; wait < 50 && activity.findViewById(R.id.play).getVisibility() != View.VISIBLE; wait++) {
			Thread.sleep(100);
			idle();
		}
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.stop).getVisibility());
		assertEquals(0, ((SeekBar) activity.findViewById(R.id.position)).getProgress());
		assertEquals("00:00", text(R.id.audioPositionText));
	}

	@Test
	public void movingThePositionBarSeeksInTheNote() throws Exception {
		recordNote(2600);
		showPhotoAgain();
		assertEquals("00:02", text(R.id.audioDurationText));
		seek(600);
		assertEquals("00:01", text(R.id.audioPositionText));
	}

	@Test
	public void shareNoteSendsTheExtractedWaveAndDeleteRemovesTheNote() throws Exception {
		recordNote(500);
		showPhotoAgain();
		shadowOf(activity).clickMenuItem(R.id.menu_share_audio);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		// The started intent is a chooser that wraps the ACTION_SEND intent in EXTRA_INTENT. The
		// stream URI's path is read as a plain file path.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		File shared = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertTrue(shared.getName().endsWith(".wav"));
		assertEquals("RIFF", new String(Files.readAllBytes(shared.toPath()), 0, 4));

		showPhotoAgain();
		activity.findViewById(R.id.deleteAudio).performClick();
		// Deleting asks first; only the positive button removes the note.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(new JpegAudioAttachment(shownPhoto().getPath()).hasEmbeddedAudio());
		assertEquals("Harbour at dawn", new JpegAudioAttachment(shownPhoto().getPath()).getCaption());
	}

	@Test
	public void aWaveWrittenThenReopenedKeepsItsFormatAndDataLength() throws Exception {
		File file = new File(folder.getRoot(), "note.wav");
		assertTrue(writeNote(file, 3).close());
		WaveStream reopened = new WaveStream(file.getPath());
		assertTrue(reopened.open());
		assertEquals(8000, reopened.getSampleRate());
		assertEquals(505, reopened.getSamplesPerBlock());
		// getSize is the data length in bytes: 3 blocks x 256.
		assertEquals(3 * 256, reopened.getSize());
	}

	@Test
	public void adpcmBlockRoundTripFollowsTheSignal() {
		AdpcmCodec codec = new AdpcmCodec();
		short[] samples = new short[2 * 505], decoded = new short[2 * 505];
		for (int index = 0; index < samples.length; index++)
			samples[index] = Microphone.sample(index);
		byte[] encoded = new byte[2 * 256];
		assertEquals(2 * 256, codec.encode(samples, 0, encoded, 0, samples.length));
		assertEquals(2 * 505, new AdpcmCodec().decode(encoded, 0, decoded, 0, decoded.length));
		// Sample 505 opens the second block and is stored verbatim as that block's header
		// predictor, so it must decode exactly.
		assertEquals(samples[505], decoded[505]);
		for (int index = 100; index < samples.length; index++)
			assertEquals(samples[index], decoded[index], 1200);
	}

	/**
	 * Counts live threads with any stack frame in AudioPlayer or a class whose name begins with
	 * it, such as its nested classes.
	 */
	private static long playerThreads() {
		return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
				.anyMatch(frame -> frame.getClassName().startsWith(AudioPlayer.class.getName()))).count();
	}

	@Test
	public void theEngineSeeksAndAPlayerStoppedAtTheEndEndsItsThread() throws Exception {
		File file = new File(folder.getRoot(), "note.wav");
		writeNote(file, 3).close();
		RecordEngine engine = new RecordEngine(null);
		assertTrue(engine.openFile(file.getPath()));
		assertTrue(engine.seekTo(512));
		assertEquals(512, engine.getPosition());
		AudioPlayer player = new AudioPlayer(engine.track, null, new SampleBuffer(20000));
		player.play();
		// Starting at sample 512 of 1515, the rest (about 0.13 s at 8 kHz) should end playback
		// well within the 5 s wait.
		for (int wait = 0; wait < 50 && player.isPlaying(); wait++)
			Thread.sleep(100);
		assertFalse(player.isPlaying());
		// Stop is called after playback has already ended on its own, and must still let the
		// thread finish within 2 s.
		player.stop();
		for (int wait = 0; wait < 20 && playerThreads() > 0; wait++)
			Thread.sleep(100);
		assertEquals(0, playerThreads());
	}

	@Test
	public void aNoteTooLongForTheExifFailsWithoutDamagingThePhoto() throws Exception {
		File photo = shownPhoto();
		byte[] before = Files.readAllBytes(photo.toPath());
		File note = folder.newFile("long.wav");
		try (RandomAccessFile out = new RandomAccessFile(note, "rw")) {
			// 70000 bytes cannot fit in one JPEG segment, whose 16-bit length caps it at 65535
			// bytes. Embedding must fail and leave every byte of the photo unchanged.
			out.setLength(70000);
		}
		assertFalse(new JpegAudioAttachment(photo.getPath()).embedAudio(note));
		assertTrue(Arrays.equals(before, Files.readAllBytes(photo.toPath())));
	}

	@Test
	public void adpcmClipsLoudAudioInsteadOfWrapping() {
		byte[] block = new byte[256];
		block[1] = 0x7D; // predictor 32000
		block[2] = 88; // largest step
		for (int index = 4; index < block.length; index++)
			block[index] = 0x77; // largest rise
		short[] decoded = new short[505];
		new AdpcmCodec().decode(block, 0, decoded, 0, decoded.length);
		// Each +7 code adds close to twice the largest step on top of 32000, so every later sample
		// must clamp at 32767; sample 0 is the predictor itself.
		for (int index = 1; index < decoded.length; index++)
			assertEquals(32767, decoded[index]);

		short[] loud = new short[505];
		for (int index = 0; index < loud.length; index++)
			loud[index] = (short) (index < 20 ? -32768 : index < 40 ? 32767 : 0);
		byte[] encoded = new byte[256];
		new AdpcmCodec().encode(loud, 0, encoded, 0, loud.length);
		new AdpcmCodec().decode(encoded, 0, decoded, 0, decoded.length);
		// After full-scale swings of both signs, the encoder must settle back to silence within
		// 1000 from sample 70 on, rather than wrap and stay off.
		for (int index = 70; index < decoded.length; index++)
			assertEquals(0, decoded[index], 1000);
	}

	@Test
	public void headersAndFormatsReadWhatTheyHold() {
		RiffHeader riff = new RiffHeader();
		assertTrue(riff.parseHeader(new byte[] {'R', 'I', 'F', 'F', 0, 0, 0, (byte) 0x80, 'W', 'A', 'V', 'E'}));
		assertEquals("WAVE", riff.formatId);
		// Bytes 4-7 hold 0x80000000, which must come back as the unsigned 2147483648, not
		// negative.
		assertEquals(0x80000000L, riff.dataLength);

		WaveFormat stereo = new WaveFormat(1, 2, 8000L, 0L);
		assertEquals(16, stereo.bitsPerSample);
		// byteRate = 8000 Hz x 2 channels x 2 bytes = 32000; blockAlign = 2 x 2 = 4; bitsPerSample
		// defaults to 16 here.
		assertEquals(32000, stereo.byteRate);
		assertEquals(4, stereo.blockAlign);
	}

	@Test
	public void paddingThatCannotBeDoneKeepsTheValue() {
		FixedWidthField field = new FixedWidthField();
		field.put("velterix timecode", "SAMPLE TIMECODE");
		// When padField returns false, the stored value must stay as it was.
		assertFalse(field.padField(20, "velterix timecode", '\n'));
		assertEquals("SAMPLE TIMECODE", field.getValue("velterix timecode"));
	}

	@Test
	public void marksAndCommentsKeepTheirOrder() {
		WaveStream wave = writeNote(new File(folder.getRoot(), "note.wav"), 3);
		wave.markSample(256, 5, false);
		wave.markSample(512, 6, false);
		wave.markSample(768, 7, false);
		// Four entries at times 0, 256, 512 and 768: the list holds an entry at time 0 besides the
		// three marks added here.
		assertEquals(4, wave.getSampleCount());
		for (int index = 0; index < 4; index++)
			assertEquals(256 * index, wave.getSampleTime(index));

		wave.addComment("wind", 100, 0, false);
		wave.addComment("gulls", 300, 0, false);
		wave.addComment("bell", 500, 0, false);
		// A comment ends where the next one starts (100 ends at 300, 300 at 500); the last has no
		// successor and gives 0.
		assertEquals(300, wave.getCommentEnd(0));
		assertEquals(500, wave.getCommentEnd(1));
		assertEquals(0, wave.getCommentEnd(2));
	}
}
