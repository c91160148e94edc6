package com.talvatix.mnewsapp.utils;

import java.util.Calendar;
import java.util.Date;

public class MNTamilUtils {
	public static final String TAG = "";
	
	static final String c_iikaaram = "";
	static final String c_uukaaram = "";
	static final String c_ikaram = "";
	static final String c_ukaram = "";
	
	static final String c_pulli = "";
	static final String consos = "";

	/**
	 * Converts Unicode encoded text into Glyph Encoding.
	 *
	 * @param input String containing Unicode Tamil text.
	 * @return String containing Glyph Encoded text.
	 */
	public static String convertFromUnicodeToGlyphEncoding(String input) {
		StringBuilder str = new StringBuilder(input.length());
		char[] chars = new char[3];

		int len = input.length();
		int i = 0;

		while (i < len) {
			chars[0] = input.charAt(i);
			int k = i + 1;
			if (
				(chars[0] >= 0x0b95 && chars[0] <= 0x0bb9) && k < len

			) {
				char ch = input.charAt(k);
				chars[1] = ch;
				chars[2] = '\u0000';

				// Ligature for க்ஷ
				if (chars[0] == 'க' && chars[1] == '்' && k + 1 < len) {
					chars[2] = input.charAt(k + 1);
					if (chars[2] == 'ஷ') {
						chars[0] = 0xef2b;
						k += 2;
						if (k < len) {
							chars[1] = input.charAt(k);
							chars[2] = 0;
						} else {
							k--;
							chars[1] = 0;
							chars[2] = 0;
						}
					} else {
						chars[2] = 0;
					}
				}

				// Ligature for ஸ்ரீ
				if ((chars[0] == 'ஸ' || chars[0] == 'ஶ')
						&& chars[1] == '்' && k + 1 < len) {
					chars[2] = input.charAt(k + 1);
					if (chars[2] == 'ர' && (k + 2) < len) {
						if (input.charAt(k + 2) == 'ீ') {
							chars[0] = 0xef31;
							if (k + 3 < len) {
								chars[1] = input.charAt(k + 3);
								chars[2] = 0;
								k += 3;
							} else {
								k += 2;
								chars[1] = 0;
								chars[2] = 0;
							}
						} else {
							chars[2] = 0;
						}
					} else {
						chars[2] = 0;
					}
				}

				int idx = consos.indexOf(chars[0]);
				if (idx >= 0) {
					switch (chars[1]) {
						case 'ி':
							chars[0] = c_ikaram.charAt(idx);
							chars[1] = '\u0000';
							break;
						case 'ீ':
							chars[0] = c_iikaaram.charAt(idx);
							chars[1] = '\u0000';
							break;
						case 'ு':
							chars[0] = c_ukaram.charAt(idx);
							chars[1] = '\u0000';
							break;
						case 'ூ':
							chars[0] = c_uukaaram.charAt(idx);
							chars[1] = '\u0000';
							break;
						case 'ெ':
						case 'ே':
						case 'ை':
							char glyph = getGlyphVersion(chars[1]);
							chars[1] = chars[0];
							chars[0] = glyph;
							break;
						case '்':
							chars[0] = c_pulli.charAt(idx);
							chars[1] = '\u0000';
							break;
						case 'ொ':
							chars[1] = chars[0];
							chars[0] = 0xef46;
							chars[2] = 'ா';
							break;
						case 'ோ':
							chars[1] = chars[0];
							chars[0] = 0xef47;
							chars[2] = 'ா';
							break;
						case 'ௌ':
							chars[1] = chars[0];
							chars[0] = 'ெ';
							chars[2] = 'ௗ';
							break;
						default:
							if (chars[1] > 0)
								k--;
							chars[1] = '\u0000';
							break;
					}
				} else if (chars[1] > 0) {
					k--;
					chars[1] = '\u0000';

				}

				str.append(chars[0]);
				if (chars[1] > 0) {
					str.append(chars[1]);
				}
				if (chars[2] > 0) {
					str.append(chars[2]);
				}

				i = k + 1;
				continue;
			}
			str.append(chars[0]);
			i++;
		}

		return str.toString();
	}

	/**
	 * Check for presence of any Tamil character in the given string.
	 *
	 * @param string String to be checked.
	 * @return true if a Tamil character is found. False otherwise.
	 */
	public static boolean hasTamil(String string) {
		// In Unicode, it is from 0b83 to 0bfa
		boolean hasTamil = false;
		if (string != null) {
			for (int i = 0; i < string.length(); i++) {
				if (string.charAt(i) >= 0x0b83 && string.charAt(i) <= 0x0bfa) {
					hasTamil = true;
					break;
				}
			}
		}

		return hasTamil;
	}

	/**
	 * Check if the given string starts with an Tamil character
	 *
	 * @param string String to check.
	 * @return true if starts with a Tamil character. False otherwise.
	 */
	public static boolean startsWithTamil(String string) {
		if (string.length() > 0) // not empty string
		{
			return string.charAt(0) >= 0x0b83 && string.charAt(0) <= 0x0bfa;

		}
		return false;
	}

	/**
	 * Converts given Tamil string in Unicode encoding to Latin string.
	 *
	 * @param string Input string to convert, in Unicode Tamil encoding.
	 * @return Latin transliteration of the input.
	 */
	public static String unicodeTamilToLatin(String string) {
		String str = "";
		int length = string.length();

		char c, d, e, f;
		for (int i = 0; i < length; i++) {
			c = string.charAt(i);
			d = 0;
			e = 0;
			f = 0;
			if (length > i + 1)
				d = string.charAt(i + 1);
			if (length > i + 2)
				e = string.charAt(i + 2);
			if (length > i + 3)
				f = string.charAt(i + 3);
			if (c >= 0x0b83 && c <= 0x0bfa) {
				// Index of the last character consumed by this step
				int last = i + 2;
				if (c == 'க' && d == '்' && e == 'ஷ') {
					str += "";
					if (isNonPulliVowelSign(f)) {
						str += latinCharForUnicodeVowelSign(f);
						i = i + 3;
						continue;
					} else if (f == '்') {
						i = i + 3;
						continue;
					} else {
						str += "";
					}
				} else if ((c == 'ஸ' | c == 'ஶ') && d == '்' && e == 'ர'
						&& f == 'ீ') {
					str += "";
					i = i + 3;
					continue;
				} else if (!isConsonant(c)) {
					if (isVowel(c)) {
						str += latinCharForUnicodeVowel(c);
					} else {
						// just copy the character as it is
						str += c;
					}
					continue;
				} else {
					if (c == 'த' && d == '்' && e == 'த') {

						str += "";

					} else if (c == 'ட' && d == '்' && e == 'ட') {

						str += "";

					} else if (c == 'ற' && d == '்' && e == 'ற') {

						str += "";

					} else {
						str += latinCharForUnicodeConsonant(c);
						last = i;
						f = d;
					}

					if (isNonPulliVowelSign(f)) {
						str += latinCharForUnicodeVowelSign(f);
						i = last + 1;
						continue;
					} else if (f == '்') {
						i = last + 1;
						continue;
					} else {
						str += "";
					}
				}

				i = last;
			} else {
				// just copy the character as it is
				str += c;
			}
		}

		return str;
	}

	private static boolean isVowel(char c) {
		final String tamilVowels = "\u0b85\u0b86\u0b87\u0b88\u0b89\u0b8a\u0b8e\u0b8f\u0b90\u0b92\u0b93\u0b94\u0b83";
		return tamilVowels.indexOf(c) >= 0;
	}

	private static boolean isNonPulliVowelSign(char f) {
		final String tamilVowelSigns = "\u0bbe\u0bbf\u0bc0\u0bc1\u0bc2\u0bc6\u0bc7\u0bc8\u0bca\u0bcb\u0bcc";
		return tamilVowelSigns.indexOf(f) >= 0;
	}

	private static boolean isConsonant(char c) {
		final String tamilConsos = "\u0b95\u0b99\u0b9a\u0b9c\u0b9e\u0b9f\u0ba3\u0ba4\u0ba8\u0ba9\u0baa\u0bae\u0baf\u0bb0\u0bb1\u0bb2\u0bb3\u0bb4\u0bb5\u0bb6\u0bb7\u0bb8\u0bb9";
		return tamilConsos.indexOf(c) >= 0;
	}

	private static String latinCharForUnicodeVowel(char c) {
		final String tamilVowels = "\u0b85\u0b86\u0b87\u0b88\u0b89\u0b8a\u0b8e\u0b8f\u0b90\u0b92\u0b93\u0b94\u0b83";
		final String[] latinVowels = {"", "", "",
				"", "", "", "", "", "",
				"", "", "", "",};
		return latinVowels[tamilVowels.indexOf(c)];
	}

	private static String latinCharForUnicodeVowelSign(char f) {
		final String tamilVowelSigns = "\u0bbe\u0bbf\u0bc0\u0bc1\u0bc2\u0bc6\u0bc7\u0bc8\u0bca\u0bcb\u0bcc";
		final String[] latinvowelSigns = {"", "", "",
				"", "", "", "", "", "", "", "",};
		int index = tamilVowelSigns.indexOf(f);
		if (f == 'ி') {
			index = 1;
		}

		return latinvowelSigns[index];
	}

	private static String latinCharForUnicodeConsonant(char c) {
		final String tamilConsos = "\u0b95\u0b99\u0b9a\u0b9c\u0b9e\u0b9f\u0ba3\u0ba4\u0ba8\u0ba9\u0baa\u0bae\u0baf\u0bb0\u0bb1\u0bb2\u0bb3\u0bb4\u0bb5\u0bb6\u0bb7\u0bb8\u0bb9";
		final String[] latinConsosnts = {"", "", "", "", "",
				"", "", "", "", "", "",
				"", "", "", "",
				"", "", "", "",
				"", "", "", "",};
		return latinConsosnts[tamilConsos.indexOf(c)];
	}

	public static String selliyalOTATOUnicode(String sel) {
		int len = sel.length();
		int i = 0;

		char ch, nextCh;
		final String ascii = "";
		final String tamil = "";
		// Letters are converted only inside "(|" ... "|)" blocks
		boolean convertOTA = false;

		StringBuilder s = new StringBuilder();

		while (i < len) {
			ch = sel.charAt(i);
			i++;
			nextCh = '\0';
			if (i < len)
				nextCh = sel.charAt(i);
			if (ch == '(' && nextCh == '|') { // Skip OTA marker
				convertOTA = true;
				i++;
			} else if (ch == '|' && nextCh == ')') {
				convertOTA = false;
				i++;
			} else {
				if (convertOTA && ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z'))) {
					s.append(tamil.charAt(ascii.indexOf(ch)));
				} else {
					s.append(ch);
				}
			}
		}

		String str = s.toString();

		str = str.replace("", "");
		str = str.replace("", "");

		return str;
	}

	public static String fixDateString(String input, Date date) {
		String str = input;
		String day = "";

		if (input.contains("")) {
			str = str.replace("", "");
		}
		if (input.contains("")) {
			str = str.replace("", "");
		}
		if (input.contains("")) {
			str = str.replace("", "");
		}

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		if (hour >= 0 && hour <= 3) {
			day = "";
		} else if (hour > 3 && hour <= 5) {
			day = "";
		} else if (hour > 5 && hour <= 12) {
			day = "";
		} else if (hour > 12 && hour <= 16) {
			day = "";
		} else if (hour > 16 && hour <= 21) {
			day = "";
		} else if (hour > 21 && hour <= 24) {
			day = "";
		}

		str = str.replace("", day);
		str = str.replace("", day);

		return str;
	}

	private static char getGlyphVersion(char c) {
		// Glyph mapping for 'e' kaarams
		switch (c) {
			case 'ெ':
				return 0xef46;

			case 'ே':
				return 0xef47;

			case 'ை':
				return 0xef48;

			default:
				return '\0';
		}
	}

}
