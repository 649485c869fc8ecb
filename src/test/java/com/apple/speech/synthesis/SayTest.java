/*
 * Runs Say in a separate JVM with the jdirect.speech.wavdir property pointing at a fresh temporary
 * directory, then checks the exit code and which WAV files were left there.
 */
package com.apple.speech.synthesis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** Say run as its own program, speaking to a WAV file (no sound device needed). */
public class SayTest {

	private static int say(File wavDir, String... args) throws Exception {
		// Six fixed slots hold the java launcher, the two -D settings, -cp with this JVM's class
		// path and the main class; the caller's arguments are copied in after them.
		String[] cmd = new String[6 + args.length];
		cmd[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
		cmd[1] = "-Djava.library.path=" + System.getProperty("java.library.path");
		cmd[2] = "-Djdirect.speech.wavdir=" + wavDir.getPath();
		cmd[3] = "-cp";
		cmd[4] = System.getProperty("java.class.path");
		cmd[5] = Say.class.getName();
		System.arraycopy(args, 0, cmd, 6, args.length);
		Process p = new ProcessBuilder(cmd).inheritIO().start();
		// waitFor returns false if the child is still running after 60 seconds, and the assertion
		// then fails before exitValue is called, since exitValue throws on a live process.
		assertTrue("Say did not exit", p.waitFor(60, TimeUnit.SECONDS));
		return p.exitValue();
	}

	@Test
	public void speaksThePhraseWithTheVoiceAndExits() throws Exception {
		File dir = Files.createTempDirectory("say").toFile();
		assertEquals(0, say(dir, "-voice", "Fred", "-phrase", "Hello from the command line"));
		File[] wavs = dir.listFiles();
		assertEquals(1, wavs.length);
		byte[] head = new byte[4];
		FileInputStream in = new FileInputStream(wavs[0]);
		in.read(head);
		in.close();
		assertEquals("RIFF", new String(head, "ISO-8859-1"));
		assertTrue(wavs[0].length() > 10000);
	}

	@Test
	public void aVoiceWithoutPhraseIsAUsageError() throws Exception {
		File dir = Files.createTempDirectory("say").toFile();
		// A voice with no phrase must end with exit code 255 and leave the directory empty.
		assertEquals(255, say(dir, "-voice", "Fred"));
		assertEquals(0, dir.listFiles().length);
	}
}
