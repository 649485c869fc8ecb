/*
 * Part of the stand-in for the Mac OS speech host reached through JDirect (not served): the
 * Speech Synthesis Manager calls of com.apple.speech.synthesis (speech channels, voices, info
 * selectors and callbacks). Speech goes through the espeak-ng program where it is installed:
 * to the audio device, or to WAV files in the directory named by the system property
 * jdirect.speech.wavdir (for machines without sound); without espeak-ng the speech is only timed.
 */
package com.apple.mrj.jdirect;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

final class SpeechHost {
	// OSType selectors of GetSpeechInfo/SetSpeechInfo
	static final int soCurrentVoice = 0x63766f78; // cvox
	static final int soVolume = 0x766f6c6d; // volm
	static final int soPitchMod = 0x706d6f64; // pmod
	static final int soRate = 0x72617465; // rate
	static final int soPitchBase = 0x70626173; // pbas
	static final int soRefCon = 0x72656663; // refc
	static final int soSpeechDoneCallBack = 0x73646362; // sdcb
	static final int soSyncCallBack = 0x73796362; // sycb
	static final int soWordCallBack = 0x77646362; // wdcb
	static final int soErrorCallBack = 0x65726362; // ercb
	static final int soPhonemeCallBack = 0x70686362; // phcb

	// Speech Synthesis Manager status codes
	static final int noErr = 0;
	static final int paramErr = -50;
	static final int siUnknownInfoType = -231;
	static final int synthOpenFailed = -241;
	static final int voiceNotFound = -244;

	/** Creator of the VoiceSpecs of this host ('espk'). */
	static final int kVoiceCreator = 0x6573706b;

	/** Name, espeak-ng voice, gender (0 neuter, 1 male, 2 female), age; voice 1 is the first. */
	private static final Object[][] VOICES = {
		{ "Agnes", "en-us+f2", new Integer(2), new Integer(35) },
		{ "Albert", "en-us+m7", new Integer(1), new Integer(30) },
		{ "Bruce", "en-us+m1", new Integer(1), new Integer(30) },
		{ "Fred", "en-us+m3", new Integer(1), new Integer(30) },
		{ "Junior", "en-us+m4", new Integer(1), new Integer(8) },
		{ "Kathy", "en-us+f3", new Integer(2), new Integer(30) },
		{ "Princess", "en-us+f4", new Integer(2), new Integer(8) },
		{ "Ralph", "en-us+m6", new Integer(1), new Integer(50) },
		{ "Vicki", "en-us+f5", new Integer(2), new Integer(35) },
		{ "Victoria", "en-us+f1", new Integer(2), new Integer(35) },
		{ "Whisper", "en-us+whisper", new Integer(0), new Integer(30) },
		{ "Zarvox", "en-us+klatt", new Integer(0), new Integer(1) } };

	/** Defaults: 175 words per minute (espeak-ng's own), pitch and volume as espeak-ng's 50 and 100. */
	static final int kDefaultRate = 175 << 16;
	static final int kDefaultPitch = 2525253; // 50 * 5,000,000 / 99
	static final int kDefaultVolume = 0x10000;
	static final int kDefaultPitchMod = 35 << 16;

	private static final Hashtable channels = new Hashtable(); // Integer -> Channel
	private static int nextChannel = 0x00200000;
	private static Boolean espeakPresent;
	private static int wavCount = 0;

	private SpeechHost() {
	}

	/* ------------------------------ voices ------------------------------ */

	static int countVoices() {
		// This stub always has the same twelve voices; the real manager counts the voices
		// installed on the system.
		return VOICES.length;
	}

	/** Fills the 8-byte VoiceSpec at spec with voice index (1-based). */
	static int getIndVoice(int index, int spec) {
		if (index < 1 || index > VOICES.length)
			return voiceNotFound;
		Heap.writeInt(spec, kVoiceCreator);
		Heap.writeInt(spec + 4, index);
		return noErr;
	}

	/** The 1-based voice index of the VoiceSpec at spec, or 0 if it is none of ours. */
	static int voiceOf(int spec) {
		if (Heap.readInt(spec) != kVoiceCreator)
			return 0;
		int id = Heap.readInt(spec + 4);
		return (id >= 1 && id <= VOICES.length) ? id : 0;
	}

	/** Fills a VoiceDescription (362 bytes, or fewer when size is smaller). */
	static int getVoiceDescription(int spec, int desc, int size) {
		int v = voiceOf(spec);
		if (v == 0)
			return voiceNotFound;
		Object[] voice = VOICES[v - 1];
		byte[] d = new byte[362];
		putInt(d, 0, 362);
		putInt(d, 4, kVoiceCreator);
		putInt(d, 8, v);
		putInt(d, 12, 1); // version
		putPString(d, 16, (String) voice[0], 63);
		putPString(d, 80, voice[0] + " (espeak-ng voice " + voice[1] + ")", 255);
		putShort(d, 336, ((Integer) voice[2]).intValue());
		putShort(d, 338, ((Integer) voice[3]).intValue());
		// script 0 (Roman), language 0 (English), region 0 (US) at 340..345
		Heap.write(desc, d, 0, Math.min(size, d.length));
		return noErr;
	}

	/* ------------------------------ channels ------------------------------ */

	static int newChannel(int spec, int[] out) {
		// A spec of 0 gives the first voice of the list here; the real manager uses the system's
		// default voice.
		int voice = 1;
		if (spec != 0) {
			voice = voiceOf(spec);
			if (voice == 0)
				return voiceNotFound;
		}
		synchronized (channels) {
			Channel c = new Channel(nextChannel++, voice);
			channels.put(new Integer(c.id), c);
			out[0] = c.id;
		}
		return noErr;
	}

	static Channel channel(int chan) {
		return (Channel) channels.get(new Integer(chan));
	}

	/** Speaks len bytes of text (a trailing NUL is dropped) in the background. */
	static int speakText(int chan, byte[] text, int len) {
		Channel c = channel(chan);
		if (c == null || text == null || len < 0 || len > text.length)
			return paramErr;
		while (len > 0 && text[len - 1] == 0)
			len--;
		// The text is copied here, so the caller may reuse its buffer at once; the real SpeakText
		// keeps reading the caller's buffer until speech is done.
		c.speak(new String(text, 0, len, java.nio.charset.StandardCharsets.ISO_8859_1));
		return noErr;
	}

	static int stopSpeechAt(int chan, int where) {
		Channel c = channel(chan);
		if (c == null || where < 0 || where > 2)
			return paramErr;
		Utterance u = c.current();
		if (u != null)
			u.stop(where);
		return noErr;
	}

	static int pauseSpeechAt(int chan, int where) {
		Channel c = channel(chan);
		if (c == null || where < 0 || where > 2)
			return paramErr;
		Utterance u = c.current();
		if (u != null)
			u.pause(where);
		return noErr;
	}

	static int continueSpeech(int chan) {
		Channel c = channel(chan);
		if (c == null)
			return paramErr;
		Utterance u = c.current();
		if (u != null)
			u.resume();
		return noErr;
	}

	/**
	 * cvox takes a VoiceSpec address, volm/pmod/rate/pbas the address of a Fixed, refc a plain
	 * value, the callback selectors a MethodClosure proc (0 removes the callback).
	 */
	static int setSpeechInfo(int chan, int selector, int value) {
		Channel c = channel(chan);
		if (c == null)
			return paramErr;
		synchronized (c) {
			switch (selector) {
			case soCurrentVoice:
				int v = voiceOf(value);
				if (v == 0)
					return voiceNotFound;
				c.voice = v;
				break;
			case soVolume:
				c.volume = Heap.readInt(value);
				break;
			case soPitchMod:
				c.pitchMod = Heap.readInt(value);
				break;
			case soRate:
				c.rate = Heap.readInt(value);
				break;
			case soPitchBase:
				c.pitch = Heap.readInt(value);
				break;
			case soRefCon:
				c.refcon = value;
				break;
			case soSpeechDoneCallBack:
			case soSyncCallBack:
			case soWordCallBack:
			case soErrorCallBack:
			// A phoneme callback is stored but never called in this stub; the real manager calls
			// it for each phoneme spoken.
			case soPhonemeCallBack:
				if (value == 0)
					c.callbacks.remove(new Integer(selector));
				else
					c.callbacks.put(new Integer(selector), new Integer(value));
				c.notifyAll();
				break;
			default:
				return siUnknownInfoType;
			}
		}
		return noErr;
	}

	/** volm, pmod, rate, pbas and refc; the value goes to out[0]. */
	static int getSpeechInfo(int chan, int selector, int[] out) {
		Channel c = channel(chan);
		if (c == null)
			return paramErr;
		synchronized (c) {
			switch (selector) {
			case soVolume:
				out[0] = c.volume;
				break;
			case soPitchMod:
				out[0] = c.pitchMod;
				break;
			case soRate:
				out[0] = c.rate;
				break;
			case soPitchBase:
				out[0] = c.pitch;
				break;
			case soRefCon:
				out[0] = c.refcon;
				break;
			// Every other selector gives siUnknownInfoType here, soStatus among them, which the
			// real manager answers with the channel's speech status.
			default:
				return siUnknownInfoType;
			}
		}
		return noErr;
	}

	static int setRate(int chan, int rate) {
		Channel c = channel(chan);
		if (c == null)
			return paramErr;
		synchronized (c) {
			c.rate = rate;
		}
		return noErr;
	}

	static int getRate(int chan, int[] out) {
		Channel c = channel(chan);
		if (c == null)
			return paramErr;
		synchronized (c) {
			out[0] = c.rate;
		}
		return noErr;
	}

	static int setPitch(int chan, int pitch) {
		Channel c = channel(chan);
		if (c == null)
			return paramErr;
		synchronized (c) {
			c.pitch = pitch;
		}
		return noErr;
	}

	static int getPitch(int chan, int[] out) {
		Channel c = channel(chan);
		if (c == null)
			return paramErr;
		synchronized (c) {
			out[0] = c.pitch;
		}
		return noErr;
	}

	/* ------------------------------ espeak-ng ------------------------------ */

	static String espeakCommand() {
		return System.getProperty("jdirect.speech.espeak", "espeak-ng");
	}

	static synchronized boolean espeakPresent() {
		if (espeakPresent == null) {
			boolean ok = false;
			try {
				Process p = new ProcessBuilder(new String[] { espeakCommand(), "--version" })
						.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
				ok = p.waitFor() == 0;
			} catch (IOException e) {
			} catch (InterruptedException e) {
			}
			espeakPresent = Boolean.valueOf(ok);
		}
		return espeakPresent.booleanValue();
	}

	/** The next WAV file to write, or null to play to the audio device. */
	static synchronized File nextWavFile(int chan) {
		String dir = System.getProperty("jdirect.speech.wavdir");
		if (dir == null || dir.length() == 0)
			return null;
		File d = new File(dir);
		d.mkdirs();
		return new File(d, "speech-" + Integer.toHexString(chan) + "-" + (++wavCount) + ".wav");
	}

	static int clamp(long v, int min, int max) {
		return (int) Math.max(min, Math.min(max, v));
	}

	private static void putInt(byte[] b, int off, int v) {
		b[off] = (byte) (v >> 24);
		b[off + 1] = (byte) (v >> 16);
		b[off + 2] = (byte) (v >> 8);
		b[off + 3] = (byte) v;
	}

	private static void putShort(byte[] b, int off, int v) {
		b[off] = (byte) (v >> 8);
		b[off + 1] = (byte) v;
	}

	/** A Pascal string: length byte, then at most max chars. */
	private static void putPString(byte[] b, int off, String s, int max) {
		int n = Math.min(s.length(), max);
		b[off] = (byte) n;
		for (int i = 0; i < n; i++)
			b[off + 1 + i] = (byte) s.charAt(i);
	}

	/* ------------------------------ a speech channel ------------------------------ */

	static final class Channel {
		final int id;
		int voice; // 1-based
		int rate = kDefaultRate;
		int pitch = kDefaultPitch;
		int volume = kDefaultVolume;
		int pitchMod = kDefaultPitchMod;
		int refcon = 0;
		final Hashtable callbacks = new Hashtable(); // Integer selector -> Integer proc
		private Utterance fCurrent;

		Channel(int id, int voice) {
			this.id = id;
			this.voice = voice;
		}

		/** Speaking new text stops what the channel was saying, without a done callback. */
		void speak(String text) {
			Utterance old;
			Utterance u;
			synchronized (this) {
				old = fCurrent;
				u = new Utterance(this, text);
				fCurrent = u;
			}
			if (old != null)
				old.stop(0);
			Thread t = new Thread(u, "speech channel " + Integer.toHexString(id));
			// not a daemon: a program that waits for its done callback (Say) stays alive for it
			t.setDaemon(false);
			t.start();
		}

		synchronized Utterance current() {
			return fCurrent;
		}

		synchronized void finished(Utterance u) {
			if (fCurrent == u)
				fCurrent = null;
		}

		/** The proc registered for a callback selector, waiting up to ms for one; 0 if none. */
		synchronized int callback(int selector, long ms) {
			long end = System.currentTimeMillis() + ms;
			Integer proc;
			while ((proc = (Integer) callbacks.get(new Integer(selector))) == null) {
				long left = end - System.currentTimeMillis();
				if (left <= 0)
					return 0;
				try {
					wait(left);
				} catch (InterruptedException e) {
					return 0;
				}
			}
			return proc.intValue();
		}

		/** Calls the callback of selector, if any, with (channel, refcon, args...). */
		void fire(int selector, int[] args, long waitMs) {
			int proc = callback(selector, waitMs);
			if (proc == 0)
				return;
			int[] a = new int[2 + args.length];
			synchronized (this) {
				a[0] = id;
				a[1] = refcon;
			}
			System.arraycopy(args, 0, a, 2, args.length);
			try {
				MethodClosure.invoke(proc, a);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	/* ------------------------------ one text being spoken ------------------------------ */

	static final class Utterance implements Runnable {
		private final Channel fChannel;
		private final String fText;
		private final Vector fWords = new Vector(); // int[] {pos, len}
		private final Vector fSyncs = new Vector(); // int[] {pos, message}
		private final String fSpoken;
		private Process fProcess;
		private boolean fStopped;
		private boolean fPaused;
		private int fStopAt; // 0 none, 1 end of word, 2 end of sentence
		private int fPauseAt;

		Utterance(Channel channel, String text) {
			fChannel = channel;
			fText = text;
			fSpoken = parse(text);
		}

		/**
		 * Drops the embedded commands "[[...]]" from the text, noting the sync commands
		 * ("[[sync 0x...]]") and the words, by their place in the original text.
		 */
		private String parse(String text) {
			StringBuffer spoken = new StringBuffer();
			int i = 0;
			int n = text.length();
			while (i < n) {
				if (text.startsWith("[[", i)) {
					int end = text.indexOf("]]", i + 2);
					if (end < 0)
						end = n;
					String[] cmds = text.substring(i + 2, end).split(";");
					for (int k = 0; k < cmds.length; k++) {
						String[] w = cmds[k].trim().split("\\s+");
						if (w.length == 2 && w[0].equals("sync"))
							fSyncs.addElement(new int[] { i, parseNumber(w[1]) });
					}
					spoken.append(' ');
					i = Math.min(n, end + 2);
				} else if (Character.isWhitespace(text.charAt(i))) {
					spoken.append(' ');
					i++;
				} else {
					int start = i;
					while (i < n && !Character.isWhitespace(text.charAt(i)) && !text.startsWith("[[", i))
						i++;
					fWords.addElement(new int[] { start, i - start });
					spoken.append(text, start, i);
				}
			}
			return spoken.toString().trim();
		}

		private static int parseNumber(String s) {
			try {
				if (s.startsWith("0x") || s.startsWith("$"))
					return (int) Long.parseLong(s.substring(s.startsWith("$") ? 1 : 2), 16);
				if (s.length() == 4 && !Character.isDigit(s.charAt(0)))
					return (s.charAt(0) << 24) | (s.charAt(1) << 16) | (s.charAt(2) << 8) | s.charAt(3);
				return Integer.parseInt(s);
			} catch (NumberFormatException e) {
				return 0;
			}
		}

		public void run() {
			try {
				speak();
			} finally {
				fChannel.finished(this);
			}
		}

		private void speak() {
			int rate;
			int pitch;
			int volume;
			int voice;
			synchronized (fChannel) {
				rate = fChannel.rate;
				pitch = fChannel.pitch;
				volume = fChannel.volume;
				voice = fChannel.voice;
			}
			int wpm = clamp(rate >> 16, 80, 450);
			long wordMs = 60000L / Math.max(1, rate >> 16);
			if (espeakPresent() && fSpoken.length() > 0) {
				Vector cmd = new Vector();
				cmd.addElement(espeakCommand());
				cmd.addElement("-v");
				cmd.addElement(VOICES[voice - 1][1]);
				cmd.addElement("-s");
				cmd.addElement(String.valueOf(wpm));
				cmd.addElement("-p");
				cmd.addElement(String.valueOf(clamp((long) pitch * 99 / 5000000, 0, 99)));
				cmd.addElement("-a");
				cmd.addElement(String.valueOf(clamp((long) volume * 100 / 65536, 0, 200)));
				File wav = nextWavFile(fChannel.id);
				if (wav != null) {
					cmd.addElement("-w");
					cmd.addElement(wav.getPath());
				}
				cmd.addElement("--stdin");
				try {
					synchronized (this) {
						if (fStopped)
							return;
						fProcess = new ProcessBuilder(cmd).redirectOutput(ProcessBuilder.Redirect.DISCARD)
								.redirectError(ProcessBuilder.Redirect.DISCARD).start();
					}
					OutputStream out = fProcess.getOutputStream();
					out.write(fSpoken.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
					out.close();
				} catch (IOException e) {
					fChannel.fire(soErrorCallBack, new int[] { synthOpenFailed, 0 }, 0);
				}
			}
			int sync = 0;
			for (int w = 0; w < fWords.size(); w++) {
				int[] word = (int[]) fWords.elementAt(w);
				while (sync < fSyncs.size() && ((int[]) fSyncs.elementAt(sync))[0] < word[0])
					fChannel.fire(soSyncCallBack, new int[] { ((int[]) fSyncs.elementAt(sync++))[1] }, 0);
				if (atBoundary(w > 0 && endsSentence((int[]) fWords.elementAt(w - 1))))
					return;
				fChannel.fire(soWordCallBack, word, 0);
				waitWord(wordMs);
			}
			while (sync < fSyncs.size())
				fChannel.fire(soSyncCallBack, new int[] { ((int[]) fSyncs.elementAt(sync++))[1] }, 0);
			int status = 0;
			if (fProcess != null) {
				try {
					status = fProcess.waitFor();
				} catch (InterruptedException e) {
					return;
				}
			}
			synchronized (this) {
				if (fStopped)
					return;
			}
			if (status != 0)
				fChannel.fire(soErrorCallBack, new int[] { synthOpenFailed, 0 }, 0);
			// SpeakText returns before a caller can add its done listener (Say does so), so the
			// done callback may arrive a moment late
			fChannel.fire(soSpeechDoneCallBack, new int[0], 1000);
		}

		private boolean endsSentence(int[] word) {
			char c = fText.charAt(word[0] + word[1] - 1);
			return c == '.' || c == '!' || c == '?';
		}

		/**
		 * At a word boundary: carries out a stop or pause asked for at the end of a word (or of a
		 * sentence when sentenceEnd), then waits while paused. True if speech is stopped.
		 */
		private synchronized boolean atBoundary(boolean sentenceEnd) {
			if (fStopAt == 1 || (fStopAt == 2 && sentenceEnd))
				stopNow();
			if (fPauseAt == 1 || (fPauseAt == 2 && sentenceEnd))
				pauseNow();
			waitWhilePaused();
			return fStopped;
		}

		private synchronized void waitWhilePaused() {
			while (fPaused && !fStopped) {
				try {
					wait();
				} catch (InterruptedException e) {
					fStopped = true;
				}
			}
		}

		/** The time of one word: until espeak-ng is done with it, or as timed without it. */
		private void waitWord(long ms) {
			waitWhilePaused();
			try {
				if (fProcess != null)
					fProcess.waitFor(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
				else if (!espeakPresent())
					Thread.sleep(ms);
			} catch (InterruptedException e) {
			}
		}

		synchronized void stop(int where) {
			if (where == 0)
				stopNow();
			else
				fStopAt = where;
		}

		synchronized void pause(int where) {
			if (where == 0)
				pauseNow();
			else
				fPauseAt = where;
		}

		synchronized void resume() {
			fPauseAt = 0;
			if (fPaused) {
				fPaused = false;
				signal("-CONT");
			}
			notifyAll();
		}

		private void stopNow() {
			fStopped = true;
			if (fProcess != null)
				fProcess.destroyForcibly();
			notifyAll();
		}

		private void pauseNow() {
			fPauseAt = 0;
			if (!fPaused && !fStopped) {
				fPaused = true;
				signal("-STOP");
			}
		}

		private void signal(String sig) {
			if (fProcess == null || !fProcess.isAlive())
				return;
			try {
				new ProcessBuilder(new String[] { "kill", sig, String.valueOf(fProcess.pid()) }).start().waitFor();
			} catch (IOException e) {
			} catch (InterruptedException e) {
			}
		}
	}
}
