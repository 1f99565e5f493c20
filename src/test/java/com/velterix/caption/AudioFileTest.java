package com.velterix.caption;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velterix.caption.stubs.Microphone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;

/** The rules of the voice note's WAVE file that recording and playback rest on. */
public class AudioFileTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	static WaveStream writeNote(File file, int blocks) {
		WaveStream wave = new WaveStream(file.getPath(), new WaveFormat(17, 1, 8000L, 0L));
		assertTrue(wave.open());
		short[] samples = new short[blocks * 505];
		for (int index = 0; index < samples.length; index++)
			samples[index] = Microphone.sample(index);
		wave.writeShorts(samples, samples.length);
		return wave;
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
		for (int index = 1; index < decoded.length; index++)
			assertEquals(32767, decoded[index]);

		short[] loud = new short[505];
		for (int index = 0; index < loud.length; index++)
			loud[index] = (short) (index < 20 ? -32768 : index < 40 ? 32767 : 0);
		byte[] encoded = new byte[256];
		new AdpcmCodec().encode(loud, 0, encoded, 0, loud.length);
		new AdpcmCodec().decode(encoded, 0, decoded, 0, decoded.length);
		for (int index = 70; index < decoded.length; index++)
			assertEquals(0, decoded[index], 1000);
	}

	@Test
	public void headersAndFormatsReadWhatTheyHold() {
		RiffHeader riff = new RiffHeader();
		assertTrue(riff.parseHeader(new byte[] {'R', 'I', 'F', 'F', 0, 0, 0, (byte) 0x80, 'W', 'A', 'V', 'E'}));
		assertEquals("WAVE", riff.formatId);
		assertEquals(0x80000000L, riff.dataLength);

		WaveFormat stereo = new WaveFormat(1, 2, 8000L, 0L);
		assertEquals(16, stereo.bitsPerSample);
		assertEquals(32000, stereo.byteRate);
		assertEquals(4, stereo.blockAlign);
	}

	@Test
	public void paddingThatCannotBeDoneKeepsTheValue() {
		FixedWidthField field = new FixedWidthField();
		field.put("velterix timecode", "SAMPLE TIMECODE");
		assertFalse(field.padField(20, "velterix timecode", '\n'));
		assertEquals("SAMPLE TIMECODE", field.getValue("velterix timecode"));
	}

	@Test
	public void marksAndCommentsKeepTheirOrderAndLoadBack() {
		WaveStream wave = writeNote(new File(folder.getRoot(), "note.wav"), 3);
		wave.markSample(256, 5, false);
		wave.markSample(512, 6, false);
		wave.markSample(768, 7, false);
		assertEquals(4, wave.getSampleCount());
		for (int index = 0; index < 4; index++)
			assertEquals(256 * index, wave.getSampleTime(index));

		wave.addComment("wind", 100, 0, false);
		wave.addComment("gulls", 300, 0, false);
		wave.addComment("bell", 500, 0, false);
		assertEquals(300, wave.getCommentEnd(0));
		assertEquals(500, wave.getCommentEnd(1));
		assertEquals(0, wave.getCommentEnd(2));

		assertTrue(wave.writeTimecode());
		assertTrue(wave.load());
		assertEquals(3, wave.getCommentCount());
	}
}
