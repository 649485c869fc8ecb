package com.t4l.io;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.Vector;

// can sort on numbers with decimal points.

// numbers, either floats or decimal points, are greater than letters and words.

/**
 * This comparator tokenizes the input strings into words and numbers
 * and compares the numbers by value rather than lexicographically.
 * 
 * This comparator is also significantly slower than regular lexicographical sorting 
 */
public class NaturalStringComparator implements Comparator {
	/**
	 * Token types: a token is either a word or a number.
	 */
	int TYPE_WORD = 0, TYPE_NUMBER = 1;
	/**
	 * Empty strings sort first. Tokens are compared in pairs: a word sorts before a number in the
	 * same place, words compare with String.compareTo, and numbers compare by exact decimal value.
	 * For example "file2" < "file10", because 2 < 10.
	 */
	public int compare(Object obj1, Object obj2) {
		String s1 = obj1.toString();
		String s2 = obj2.toString();
		// toLowerCase uses the default locale. With case sensitivity on, "B" sorts before "a".
		if (!isCaseSensitive()) {
			s1 = s1.toLowerCase();
			s2 = s2.toLowerCase();
		}
		int l1 = s1.length();
		int l2 = s2.length();
		if (l1 == 0 && l2 == 0) return 0;
		if (l1 == 0) return -1;
		if (l2 == 0) return 1;
		Token[] t1 = parse(s1);
		Token[] t2 = parse(s2);
		int min = t1.length;
		int max = t2.length;
		if (t2.length < min) {
			min = t2.length;
			max = t1.length;
		}
		for (int i = 0; i < min; i++) {
			if (t1[i].type == TYPE_WORD && t2[i].type == TYPE_NUMBER) {
				// t2 will always be greater no matter what
				return -1;
			} else if (t1[i].type == TYPE_NUMBER && t2[i].type == TYPE_WORD) {
				// t1 will always be greater
				return 1;				
			} else {
				if (t1[i].type == TYPE_WORD) {
					int c = t1[i].word.compareTo(t2[i].word);
					if (c != 0) {
						return c;
					}
				} else {
					int f = t1[i].number.compareTo(t2[i].number);
					if (f < 0) {
						return -1;
					} else if (f > 0) {
						return 1;
					}
					// equal numbers: move on to the next token
				}
			}
		}
		// Strings that differ only in their numbers' spelling compare equal, for example "a01" and
		// "a1", which both become [a, 1].
		if (max == min) {
			return 0;
		}
		// When all shared tokens are equal, the string with fewer tokens sorts first.
		if (t1.length < t2.length) {
			return -1;
		} else {
			return 1;
		}
	}
	private String toString(Token[] t) {
		if (t.length == 0) return "[ ]";
		if (t.length == 1) return "[ "+t[0]+" ]";
		StringBuffer sb = new StringBuffer("[ ");
		sb.append(t[0].toString());
		for (int a = 1; a < t.length; a++) {
			sb.append(", ");
			sb.append(t[a].toString());
		}
		sb.append(" ]");
		return sb.toString();
	}
	/**
	 * A parsed chunk of a string: either a word or a number
	 */
	class Token {
		int type;
		BigDecimal number;
		String word;
		public Token(String s) {
			word = s;
			type = TYPE_WORD;
		}
		public Token(BigDecimal f) {
			number = f;
			type = TYPE_NUMBER;
		}
		public String toString() {
			if (type == TYPE_WORD) {
				return "Token[word=\""+word+"\"]";
			} else {
				return "Token[number="+number+"]";
			}
		}
	}
	/**
	 * Takes an input string, and parses it in chunks
	 * @param s the string to parse
	 * @return an array of Token objects
	 */
	private Token[] parse(String s) {
		// Runs of digits become number tokens, and every other character, including spaces, joins
		// a word token. A new token starts whenever the run type changes, for example "file10b"
		// becomes [file, 10, b].
		Vector v = new Vector();
		StringBuffer sb = new StringBuffer();
		int i = 0;
		boolean lastCharWasNumber = false, lastCharWasLetter = false;
		while (i < s.length()) {
			char c = s.charAt(i);
			if (c == '.' && i+1 < s.length()) {
				char c2 = s.charAt(i+1);
				if (Character.isDigit(c2) && !(lastCharWasNumber && sb.toString().indexOf('.') >= 0)) {
					if (lastCharWasLetter && sb.length() > 0) {
						v.add(new Token(sb.toString()));
						sb = new StringBuffer();
					}
					sb.append(c);
					sb.append(c2);
					lastCharWasNumber = true;
					lastCharWasLetter = false;
					i+=2;
				} else {
					if (lastCharWasNumber && sb.length() > 0) {
						v.add(new Token(new BigDecimal(sb.toString())));
						sb = new StringBuffer();
					}
					sb.append(c);
					lastCharWasNumber = false;
					lastCharWasLetter = true;
					i++;
				}
			}
			else if (Character.isDigit(c)) {
				if (lastCharWasLetter && sb.length() > 0) {
					v.add(new Token(sb.toString()));
					sb = new StringBuffer();
				}
				sb.append(c);
				i++;
				lastCharWasLetter = false;
				lastCharWasNumber = true;
			} else {
				if (lastCharWasNumber && sb.length() > 0) {
					v.add(new Token(new BigDecimal(sb.toString())));
					sb = new StringBuffer();
				}
				sb.append(c);
				i++;
				lastCharWasLetter = true;
				lastCharWasNumber = false;
			}
		}
		if (sb.length() > 0) {
			if (lastCharWasLetter) {
				v.add(new Token(sb.toString()));
			} else {
				v.add(new Token(new BigDecimal(sb.toString())));
			}
		}
		return (Token[])v.toArray(new Token[v.size()]);
	}
	/**
	 * Case-sensitive by default.
	 */
	boolean caseSensitive = true;
	public boolean isCaseSensitive() {
		return caseSensitive;
	}
	public void setCaseSensitive(boolean caseSensitive) {
		this.caseSensitive = caseSensitive;
	}
}
