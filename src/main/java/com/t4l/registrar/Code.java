package com.t4l.registrar;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/**
 * Registration codes.
 * <p>
 * A code is written in the base-32 alphabet <code>0-9 A-V</code> (dashes and spaces are
 * ignored, letters may be typed in either case). Its first 12 characters are its head:
 * <ul>
 * <li>0-1: the product (the first two capitals of its name: "WB" for WebBlender),</li>
 * <li>2: the version of the product it registers (its ordinal in the alphabet),</li>
 * <li>3: its kind: <code>F</code> for a full code, <code>U</code> for an upgrade code,</li>
 * <li>4-11: its serial number.</li>
 * </ul>
 * The rest is the publisher's signature of the head. A code is valid only if that signature
 * verifies with the publisher's public key below; codes are made with the private key,
 * which is not part of the program.
 */
public class Code {
	/** The digits of codes, in order. */
	public static final String ALPHABET = "0123456789ABCDEFGHIJKLMNOPQRSTUV";

	/** The length of the head of a code. */
	public static final int HEAD_LENGTH = 12;

	/** The kind of a full code. */
	public static final char FULL = 'F';

	/** The kind of an upgrade code. */
	public static final char UPGRADE = 'U';

	/** The publisher's public key (Ed25519, X.509 encoding). */
	private static final String PUBLIC_KEY = "MCowBQYDK2VwAyEAC6TjSMseC1Rbe/n7iY8wrjmPp80I/G889fnthx09318=";

	/**
	 * Made from PUBLIC_KEY on first use by getPublicKey(), then kept; it is read and written only
	 * there, under the class lock.
	 */
	private static PublicKey publicKey;

	/**
	 * Returns the value of a character of a code (its place in the alphabet), or -1 if the
	 * text is empty or its first character is not in the alphabet.
	 */
	public static int ordinal(String s) {
		if (s == null || s.length() == 0)
			return -1;
		// Only the first character counts, and lower case gives the same value: "a" and "A" both
		// give 10.
		return ALPHABET.indexOf(Character.toUpperCase(s.charAt(0)));
	}

	/** Returns the code in upper case without dashes and white space, or null. */
	public static String normalize(String code) {
		if (code == null)
			return null;
		StringBuffer sb = new StringBuffer();
		for (int a = 0; a < code.length(); a++) {
			char c = code.charAt(a);
			// Dashes and white space are dropped wherever they are, so "wbf1-23 45" and "WBF12345"
			// normalize alike.
			if (c == '-' || Character.isWhitespace(c))
				continue;
			sb.append(Character.toUpperCase(c));
		}
		return sb.toString();
	}

	/** Returns the two characters that name a product in its codes ("WB" for "WebBlender"). */
	public static String getProductCode(String applicationName) {
		StringBuffer sb = new StringBuffer();
		// First pass: up to two capitals, in the order they occur, so "AbcDef" gives "AD".
		for (int a = 0; a < applicationName.length() && sb.length() < 2; a++) {
			char c = applicationName.charAt(a);
			if (Character.isUpperCase(c))
				sb.append(c);
		}
		String s = applicationName.toUpperCase();
		// Second pass: if fewer than two capitals were found, letters of the upper-cased name not
		// taken yet are added, so "Abc" gives "AB". A name with fewer than two distinct letters
		// gives a shorter result.
		for (int a = 0; a < s.length() && sb.length() < 2; a++) {
			if (Character.isLetter(s.charAt(a)) && sb.indexOf(String.valueOf(s.charAt(a))) == -1)
				sb.append(s.charAt(a));
		}
		return sb.toString();
	}

	/** Tells whether the code has the form of a code (not whether it is valid). */
	public static boolean isWellFormed(String code) {
		String s = normalize(code);
		// At least one digit must follow the head, so a bare 12-digit head is not well formed.
		// This test also guards the charAt(3) below.
		if (s == null || s.length() <= HEAD_LENGTH)
			return false;
		for (int a = 0; a < s.length(); a++) {
			// The text is already upper case here, so typed lower-case digits pass. W to Z and all
			// other characters fail.
			if (ALPHABET.indexOf(s.charAt(a)) == -1)
				return false;
		}
		char kind = s.charAt(3);
		return kind == FULL || kind == UPGRADE;
	}

	/** Tells whether the code has the form of an upgrade code (not whether it is valid). */
	public static boolean isUpgradeCode(String code) {
		return isWellFormed(code) && normalize(code).charAt(3) == UPGRADE;
	}

	/** Returns the version a well-formed code registers, or -1. */
	public static int getVersion(String code) {
		if (!isWellFormed(code))
			return -1;
		// The third character is the version: "A" registers version 10.
		return ordinal(normalize(code).substring(2, 3));
	}

	/**
	 * Tells whether a code is a valid code of an older product: its signature verifies, and
	 * the version it registers is below the given one.
	 */
	public static boolean isOldCode(String code, int belowVersion) {
		int v = getVersion(code);
		// The signature is verified only after the cheap version checks pass.
		return v != -1 && v < belowVersion && isSigned(code);
	}

	/**
	 * Tells whether a code is valid for the given product and version: it names them, and
	 * its signature verifies.
	 */
	public static boolean isValid(String code, String applicationName, int version) {
		if (!isWellFormed(code) || applicationName == null)
			return false;
		String s = normalize(code);
		// The head must begin with the characters getProductCode() gives for the name.
		if (!s.startsWith(getProductCode(applicationName)))
			return false;
		if (ordinal(s.substring(2, 3)) != version)
			return false;
		return isSigned(s);
	}

	/** Tells whether the tail of a well-formed code is the publisher's signature of its head. */
	static boolean isSigned(String code) {
		if (!isWellFormed(code))
			return false;
		String s = normalize(code);
		// At 5 bits a digit, a 64-byte Ed25519 signature takes 103 digits: 515 bits, which is 64
		// bytes with 3 spare bits.
		byte[] signature = decode(s.substring(HEAD_LENGTH));
		if (signature == null)
			return false;
		try {
			Signature verifier = Signature.getInstance("Ed25519");
			verifier.initVerify(getPublicKey());
			// The signed message is the normalized head as ASCII bytes, so the case and dashes of
			// the typed code do not matter.
			verifier.update(s.substring(0, HEAD_LENGTH).getBytes(StandardCharsets.US_ASCII));
			return verifier.verify(signature);
		} catch (GeneralSecurityException e) {
			return false;
		} catch (RuntimeException e) {
			return false;
		}
	}

	/**
	 * Synchronized, so the key is built only once even when several threads check codes at the
	 * same time.
	 */
	private static synchronized PublicKey getPublicKey() throws GeneralSecurityException {
		if (publicKey == null) {
			KeyFactory f = KeyFactory.getInstance("Ed25519");
			publicKey = f.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(PUBLIC_KEY)));
		}
		return publicKey;
	}

	/** Decodes base-32 digits, 5 bits each, into whole bytes; null if they do not fit. */
	private static byte[] decode(String s) {
		// Only whole bytes are kept: 13 digits carry 65 bits, which make 8 bytes with 1 bit left
		// over.
		int bits = s.length() * 5;
		int n = bits / 8;
		if (n == 0)
			return null;
		byte[] b = new byte[n];
		long buffer = 0;
		int count = 0;
		int k = 0;
		for (int a = 0; a < s.length(); a++) {
			buffer = (buffer << 5) | ALPHABET.indexOf(s.charAt(a));
			count += 5;
			if (count >= 8) {
				count -= 8;
				if (k < n)
					b[k++] = (byte) (buffer >> count);
				// Keeps only the bits not yet written. The buffer then never holds more than 12
				// bits, so the long cannot overflow whatever the length of the tail.
				buffer &= (1L << count) - 1;
			}
		}
		// Leftover bits must be zero, so each byte string has only one spelling as digits.
		if (buffer != 0)
			return null;
		return b;
	}
}
