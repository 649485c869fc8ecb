package com.t4l.spell;

import com.t4l.prefs.PreferenceManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Properties;
import java.util.Vector;

/**
 * Checks the spelling of words against a word list.
 * <p>
 * The list is the resource <code>com/t4l/spell/words.txt</code> (one lower-case word a
 * line), plus the words the user added (kept in the roaming preferences). A word is also
 * accepted when it is a listed word with a common ending: "s", "es", "ed", "ing", "er",
 * "est", "ly" (with the usual changes of a final "e" or "y"), or "'s".
 * <p>
 * The user's preferences (the <code>SPELL_IGNORE...</code> keys) tell which words are not
 * checked at all: words in capitals, words in mixed case, internet addresses, words with
 * digits, and whether a sentence must start with a capital.
 */
public class SpellCheck {
	public static final String SPELL_IGNOREUPPERCASE = "spell.ignoreUpperCase";

	public static final String SPELL_IGNOREMIXEDCASE = "spell.ignoreMixedCase";

	public static final String SPELL_IGNOREINTERNETADDRESSES = "spell.ignoreInternetAddresses";

	public static final String SPELL_IGNOREDIGITWORDS = "spell.ignoreDigitWords";

	public static final String SPELL_IGNORESENTENCECAPITALIZATION = "spell.ignoreSentenceCapitalization";

	/** The family, in the roaming preferences, of the words the user added. */
	public static final String USER_WORDS = "spell.userWords";

	/** The resource that holds the word list. */
	public static final String WORD_LIST = "words.txt";

	/**
	 * Null until initialize() has run. After that it is set once and for all, even to an empty set
	 * when the list could not be read.
	 */
	private static HashSet words;

	/**
	 * Filled by initialize() from the preferences and by addWord(); it holds lower case only.
	 */
	private static final HashSet userWords = new HashSet();

	/** Loads the word list and the user's words, if not loaded yet. */
	public static synchronized void initialize() {
		// Runs only once: a missing or unreadable list is not tried again.
		if (words != null)
			return;
		HashSet set = new HashSet();
		InputStream in = SpellCheck.class.getResourceAsStream(WORD_LIST);
		if (in == null) {
			System.err.println("SpellCheck: the word list \"" + WORD_LIST + "\" is missing.");
		} else {
			try {
				BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
				String s;
				while ((s = r.readLine()) != null) {
					// Lines are trimmed and lower-cased; empty lines and lines starting with "#"
					// are skipped.
					s = s.trim().toLowerCase();
					if (s.length() > 0 && !s.startsWith("#"))
						set.add(s);
				}
				r.close();
			} catch (IOException e) {
				System.err.println("SpellCheck: the word list could not be read: " + e);
			}
		}
		words = set;
		Properties p = PreferenceManager.roaming.getFamily(USER_WORDS);
		// Each user word is stored as both key and value; only the values are read.
		for (Enumeration e = p.elements(); e.hasMoreElements();)
			userWords.add(((String) e.nextElement()).toLowerCase());
	}

	/** Adds a word to the user's words, so it is accepted from now on. */
	public static synchronized void addWord(String word) {
		initialize();
		String w = word.toLowerCase();
		// Only a word not yet among the user's words is written to the preferences. Nothing here
		// saves them.
		if (userWords.add(w))
			PreferenceManager.roaming.setString(USER_WORDS + "." + w, w);
	}

	/** Tells whether a word is in the lists, as it is or with a common ending. */
	public static synchronized boolean isKnown(String word) {
		initialize();
		String w = word.toLowerCase();
		// A possessive with either apostrophe is stripped before the endings are tried: "cat's" is
		// checked as "cat".
		if (w.endsWith("'s") || w.endsWith("\u2019s"))
			w = w.substring(0, w.length() - 2);
		if (has(w))
			return true;
		String[][] endings = { { "s", "" }, { "es", "" }, { "ies", "y" }, { "ed", "" }, { "ed", "e" },
			{ "ied", "y" }, { "ing", "" }, { "ing", "e" }, { "er", "" }, { "er", "e" }, { "ier", "y" },
			{ "est", "" }, { "est", "e" }, { "iest", "y" }, { "ly", "" }, { "ily", "y" } };
		for (int a = 0; a < endings.length; a++) {
			String end = endings[a][0];
			// The root must keep at least two letters, so "bed" is not tried as "b" plus "ed".
			if (w.length() > end.length() + 1 && w.endsWith(end)) {
				String root = w.substring(0, w.length() - end.length()) + endings[a][1];
				if (has(root))
					return true;
				// a doubled final consonant: "stopped", "running"
				int n = root.length();
				// Only for endings that add nothing back, and roots of three letters or more:
				// "stopped" gives "stopp", then "stop".
				if (endings[a][1].length() == 0 && n > 2 && root.charAt(n - 1) == root.charAt(n - 2)
					&& has(root.substring(0, n - 1)))
					return true;
			}
		}
		return false;
	}

	private static boolean has(String w) {
		return words.contains(w) || userWords.contains(w);
	}

	/**
	 * Tells whether a word is spelled right, or is of a kind the user does not want checked.
	 */
	public static boolean isCorrect(String word) {
		if (word == null || word.length() == 0)
			return true;
		PreferenceManager p = PreferenceManager.roaming;
		if (isInternetAddress(word)) {
			// By default internet addresses and words in capitals or mixed case are not checked,
			// and words with digits are.
			if (p.getBoolean(SPELL_IGNOREINTERNETADDRESSES, true))
				return true;
			// each run of letters of the address must be a known word ("www", "com", ...)
			String[] parts = word.split("[^A-Za-z]+");
			for (int a = 0; a < parts.length; a++) {
				// Single letters between the separators are let through.
				if (parts[a].length() > 1 && !isKnown(parts[a]))
					return false;
			}
			return true;
		}
		boolean digits = false, letters = false, upper = false, lowerAfterFirst = false, upperAfterFirst = false;
		for (int a = 0; a < word.length(); a++) {
			char c = word.charAt(a);
			if (Character.isDigit(c))
				digits = true;
			if (Character.isLetter(c)) {
				letters = true;
				if (Character.isUpperCase(c)) {
					upper = true;
					if (a > 0)
						upperAfterFirst = true;
				} else if (a > 0) {
					lowerAfterFirst = true;
				}
			}
		}
		// A token with no letters, such as a number, is never wrong.
		if (!letters)
			return true;
		if (digits)
			return p.getBoolean(SPELL_IGNOREDIGITWORDS, false) || isKnown(word);
		// All capitals means no lower-case letter anywhere. A one-letter word such as "I" is
		// looked up instead.
		boolean allUpper = upper && !lowerAfterFirst && !Character.isLowerCase(word.charAt(0));
		if (allUpper && word.length() > 1 && p.getBoolean(SPELL_IGNOREUPPERCASE, true))
			return true;
		// Mixed case needs a capital and a lower-case letter after the first character, so "Paris"
		// is not mixed case but "aBcd" is.
		if (upperAfterFirst && lowerAfterFirst && p.getBoolean(SPELL_IGNOREMIXEDCASE, true))
			return true;
		return isKnown(word);
	}

	/** Tells whether the text looks like a web or e-mail address. */
	public static boolean isInternetAddress(String s) {
		String l = s.toLowerCase();
		return l.startsWith("http:") || l.startsWith("https:") || l.startsWith("ftp:") || l.startsWith("www.")
			|| l.startsWith("mailto:") || (l.indexOf('@') > 0 && l.indexOf('.', l.indexOf('@')) > 0);
	}

	/**
	 * Finds the words of a text that are misspelled, and, unless the user chose to ignore
	 * it, the first words of sentences that do not start with a capital.
	 *
	 * @return the ranges of the words, each as {start, end} (end excluded), in order
	 */
	public static int[][] check(String text) {
		Vector ranges = new Vector();
		boolean checkCapitals = !PreferenceManager.roaming.getBoolean(SPELL_IGNORESENTENCECAPITALIZATION, false);
		boolean sentenceStart = true;
		int i = 0;
		int n = text.length();
		while (i < n) {
			char c = text.charAt(i);
			if (Character.isWhitespace(c)) {
				i++;
				continue;
			}
			int start = i;
			while (i < n && !Character.isWhitespace(text.charAt(i)))
				i++;
			String token = text.substring(start, i);
			boolean address = isInternetAddress(token);
			// the word is the token without the punctuation around it
			int s = 0, e = token.length();
			// Addresses keep their punctuation, since dots and slashes belong to them.
			if (!address) {
				while (s < e && !Character.isLetterOrDigit(token.charAt(s)))
					s++;
				while (e > s && !Character.isLetterOrDigit(token.charAt(e - 1)))
					e--;
			}
			if (s < e) {
				String word = token.substring(s, e);
				boolean bad = !isCorrect(word);
				// A correct word is still marked when it starts a sentence in lower case;
				// addresses are exempt.
				if (!bad && checkCapitals && sentenceStart && !address && Character.isLowerCase(word.charAt(0)))
					bad = true;
				if (bad)
					ranges.add(new int[] { start + s, start + e });
				// Only a token holding a letter or digit uses up the sentence start; lone
				// punctuation such as "--" leaves it pending.
				sentenceStart = false;
			}
			char last = token.charAt(token.length() - 1);
			// A closing quote or bracket is looked through, so a token ending in a period and a
			// closing quote still ends a sentence.
			if (last == '"' || last == '\'' || last == ')' || last == '\u201d')
				last = token.length() > 1 ? token.charAt(token.length() - 2) : last;
			// A token with no word in it, such as "...", also starts a new sentence.
			if (!address && (last == '.' || last == '!' || last == '?'))
				sentenceStart = true;
		}
		return (int[][]) ranges.toArray(new int[ranges.size()][]);
	}

	/**
	 * Returns listed words that differ from the given one by one letter (left out, added,
	 * changed, or swapped with the next), in alphabetical order, with the case of the
	 * given word's first letter.
	 */
	public static String[] getSuggestions(String word, int max) {
		initialize();
		String w = word.toLowerCase();
		java.util.TreeSet found = new java.util.TreeSet();
		String letters = "abcdefghijklmnopqrstuvwxyz";
		// a runs up to w.length() so that a letter can also be added at the end.
		for (int a = 0; a <= w.length(); a++) {
			if (a < w.length())
				add(found, w.substring(0, a) + w.substring(a + 1));
			if (a < w.length() - 1)
				add(found, w.substring(0, a) + w.charAt(a + 1) + w.charAt(a) + w.substring(a + 2));
			for (int b = 0; b < letters.length(); b++) {
				char c = letters.charAt(b);
				add(found, w.substring(0, a) + c + w.substring(a));
				if (a < w.length())
					add(found, w.substring(0, a) + c + w.substring(a + 1));
			}
		}
		// Replacing a letter with itself gives the word back, so it is removed.
		found.remove(w);
		Vector v = new Vector();
		// The TreeSet keeps the candidates in alphabetical order; only the first max are taken.
		for (java.util.Iterator it = found.iterator(); it.hasNext() && v.size() < max;) {
			String s = (String) it.next();
			if (Character.isUpperCase(word.charAt(0)))
				s = Character.toUpperCase(s.charAt(0)) + s.substring(1);
			v.add(s);
		}
		return (String[]) v.toArray(new String[v.size()]);
	}

	private static void add(java.util.TreeSet found, String s) {
		// Deleting the only letter of a one-letter word gives "", which is left out.
		if (s.length() > 0 && has(s))
			found.add(s);
	}
}
