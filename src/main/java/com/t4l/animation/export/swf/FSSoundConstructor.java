package com.t4l.animation.export.swf;

import com.flagstone.transform.FSDefineSound;
import com.flagstone.transform.FSSoundStreamBlock;
import com.flagstone.transform.FSSoundStreamHead2;

import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Makes the Flash sound objects of a sound file: an event sound (defineSound) or a sound
 * streamed in blocks with the frames (streamHeader, streamBlock).
 * <p>
 * WAV, AIFF and AU files become 16-bit little-endian PCM (Flash format 3) at the nearest rate
 * Flash plays (5512, 11025, 22050 or 44100 Hz); MP3 files are kept as MP3 (format 2), which can
 * be defined but not streamed here.
 */
public class FSSoundConstructor {
	static final int FORMAT_MP3 = 2;
	static final int FORMAT_PCM = 3;
	/**
	 * Ordered from low to high; readPCM picks the entry nearest the source rate.
	 */
	static final int[] RATES = { 5512, 11025, 22050, 44100 };

	int format;
	int sampleRate;
	int channels;
	int samplesPerChannel;
	/** The sound data: PCM frames, or the MP3 frames. */
	byte[] data;

	public FSSoundConstructor(String path) throws Exception {
		File file = new File(path);
		// Only a ".mp3" ending, in any case, takes the MP3 path. Everything else goes through
		// AudioSystem.
		if (path.toLowerCase().endsWith(".mp3"))
			readMP3(file);
		else
			readPCM(file);
	}

	private void readPCM(File file) throws Exception {
		AudioInputStream in = AudioSystem.getAudioInputStream(file);
		AudioFormat src = in.getFormat();
		channels = src.getChannels();
		if (channels < 1 || channels > 2)
			throw new IOException("Flash plays only mono or stereo sound: \"" + file.getName() + "\" has " + channels + " channels.");
		sampleRate = RATES[0];
		// Only a strictly closer rate replaces the current one, so ties keep the lower rate. 48000
		// Hz gives 44100, and 16000 Hz gives 11025.
		for (int i = 1; i < RATES.length; i++) {
			if (Math.abs(RATES[i] - src.getSampleRate()) < Math.abs(sampleRate - src.getSampleRate()))
				sampleRate = RATES[i];
		}
		// The encoding changes first (16-bit signed little-endian, at the source rate), then the
		// rate, each as a separate conversion stream.
		AudioFormat pcm = new AudioFormat(src.getSampleRate(), 16, channels, true, false);
		if (!src.matches(pcm))
			in = AudioSystem.getAudioInputStream(pcm, in);
		// Rates within 1 Hz are left alone, so a 44100.0 Hz source is not resampled.
		if (Math.abs(sampleRate - src.getSampleRate()) > 1)
			in = AudioSystem.getAudioInputStream(new AudioFormat(sampleRate, 16, channels, true, false), in);
		// The whole decoded sound is held in memory.
		data = in.readAllBytes();
		in.close();
		format = FORMAT_PCM;
		// Two bytes per sample and channel: 88200 bytes of stereo give 22050 samples per channel.
		samplesPerChannel = data.length / (2 * channels);
	}

	private static final int[] MP3_RATES = { 44100, 48000, 32000 };

	/** Keeps the MPEG frames (after any ID3v2 tag) and counts their samples. */
	private void readMP3(File file) throws IOException {
		byte[] b = java.nio.file.Files.readAllBytes(file.toPath());
		int start = 0;
		// An ID3v2 size is four 7-bit bytes after the 10-byte header: bytes 0, 0, 2, 1 give 10 +
		// 257 = 267.
		if (b.length > 10 && b[0] == 'I' && b[1] == 'D' && b[2] == '3')
			start = 10 + (((b[6] & 0x7f) << 21) | ((b[7] & 0x7f) << 14) | ((b[8] & 0x7f) << 7) | (b[9] & 0x7f));
		// Scans to the first frame sync, 0xff followed by a byte with its top three bits set, with
		// at least 4 header bytes left.
		while (start + 4 <= b.length && ((b[start] & 0xff) != 0xff || (b[start + 1] & 0xe0) != 0xe0))
			start++;
		if (start + 4 > b.length)
			throw new IOException("\"" + file.getName() + "\" holds no MP3 frames.");
		// Version bits: 3 is MPEG 1, 2 is MPEG 2, 0 is MPEG 2.5, 1 is reserved. Rate index 3 is
		// reserved.
		int version = (b[start + 1] >> 3) & 3;
		int rateIndex = (b[start + 2] >> 2) & 3;
		if (rateIndex == 3 || version == 1)
			throw new IOException("\"" + file.getName() + "\" is not a valid MP3 file.");
		// MPEG 2 halves the base rate and MPEG 2.5 quarters it: index 0 gives 44100, 22050 or
		// 11025.
		sampleRate = MP3_RATES[rateIndex] >> (version == 3 ? 0 : version == 2 ? 1 : 2);
		// Channel mode 3 is single channel; the other modes are stereo.
		channels = ((b[start + 3] >> 6) & 3) == 3 ? 1 : 2;
		double seconds = com.t4l.audio.AudioUtilities.getDuration(file);
		// Counted from the duration, not from the frames: 2.5 s at 44100 Hz gives 110250.
		samplesPerChannel = (int) Math.round(seconds * sampleRate);
		// an MP3 sound starts with its seek samples (0), then the frames
		data = new byte[b.length - start + 2];
		// Offset 2 leaves the first two bytes as the zero the new array starts with.
		System.arraycopy(b, start, data, 2, b.length - start);
		format = FORMAT_MP3;
	}

	public int getSampleRate() {
		return sampleRate;
	}

	public int getSamplesPerChannel() {
		return samplesPerChannel;
	}

	/** The whole sound as an event sound. */
	public FSDefineSound defineSound(int identifier) {
		return new FSDefineSound(identifier, format, sampleRate, channels, 2, samplesPerChannel, data);
	}

	/** The header of the sound streamed in blocks of samplesPerBlock samples (PCM only). */
	public FSSoundStreamHead2 streamHeader(int samplesPerBlock) {
		checkStreamable();
		return new FSSoundStreamHead2(format, sampleRate, channels, 2, sampleRate, channels, 2, samplesPerBlock);
	}

	/**
	 * Block number <code>block</code> of the streamed sound: samplesPerBlock samples from
	 * block * samplesPerBlock on (fewer at the end, none past it).
	 */
	public FSSoundStreamBlock streamBlock(int block, int samplesPerBlock) {
		checkStreamable();
		int frameSize = 2 * channels;
		// Offsets are clamped to the data length, so a block past the end is empty. In stereo,
		// block 3 of 1000 samples starts at 3 * 1000 * 4 = 12000.
		int from = Math.min(data.length, block * samplesPerBlock * frameSize);
		int to = Math.min(data.length, from + samplesPerBlock * frameSize);
		byte[] b = new byte[to - from];
		System.arraycopy(data, from, b, 0, b.length);
		return new FSSoundStreamBlock(b);
	}

	private void checkStreamable() {
		if (format != FORMAT_PCM)
			throw new UnsupportedOperationException("Only PCM sound can be streamed.");
	}
}
