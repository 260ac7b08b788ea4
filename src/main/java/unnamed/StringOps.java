package unnamed;

public abstract class StringOps extends StringsBase {
	/**
	 * Returns true if this string contains the specified substring.
	 *
	 * @return true if this string contains the specified substring.
	 */
	public static boolean contains(String str, String other, boolean ignoreCase) {
		return indexOf(str, other, 0, ignoreCase) >= 0;
	}

	/**
	 * For the case-sensitive path this is plain String.indexOf. A negative startIndex is treated
	 * as 0.
	 */
	public static final int indexOf(String str, String string, int startIndex, boolean ignoreCase) {
		if (!ignoreCase) {
			return str.indexOf(string, startIndex);
		}
		int length = str.length();
		int i = startIndex < 0 ? 0 : startIndex;
		int length2 = str.length();
		if (length > length2) {
			length = length2;
		}
		int last = new IntRange(i, length, 1).endInclusive;
		if (i > last) {
			return -1;
		}
		while (true) {
			int length3 = string.length();
			// regionMatches returns false when the region would run past the end of str, so late
			// start positions simply fail.
			if (!ignoreCase ? !string.regionMatches(0, str, i, length3) : !string.regionMatches(ignoreCase, 0, str, i, length3)) {
				if (i == last) {
					return -1;
				}
				i++;
			} else {
				return i;
			}
		}
	}

	public static String removePrefix(String str, String prefix) {
		return !str.startsWith(prefix) ? str : str.substring(prefix.length());
	}

	/**
	 * Returns a substring of this char sequence after the last occurrence of char [delimiter].
	 * If the string does not contain the delimiter, returns the whole string.
	 */
	public static String substringAfterLast(String str, char c) {
		// For example, "a/b/c" with '/' gives "c", and a trailing delimiter gives "".
		int lastIndexOf = str.lastIndexOf(c, str.length() - 1);
		if (lastIndexOf == -1) {
			return str;
		}
		return str.substring(lastIndexOf + 1, str.length());
	}

	/**
	 * The count is clamped to the length, so take("abc", 80) is "abc" and take("abcdef", 3) is
	 * "abc". Negative counts throw.
	 */
	public static String take(String str, int i) {
		if (i >= 0) {
			int length = str.length();
			if (i > length) {
				i = length;
			}
			return str.substring(0, i);
		}
		throw new IllegalArgumentException(("Requested character count " + i + " is less than zero.").toString());
	}

	/**
	 * Strips from both ends. Unicode space characters such as no-break space count too, and an
	 * all-blank input gives an empty sequence.
	 */
	public static CharSequence trim(CharSequence charSequence) {
		int length = charSequence.length() - 1;
		int i = 0;
		boolean z = false;
		while (i <= length) {
			char ch = charSequence.charAt(!z ? i : length);
			// z turns true once the front scan stops. From then on, length moves backwards from
			// the end.
			boolean isWhitespace = Character.isWhitespace(ch) || Character.isSpaceChar(ch);
			if (z) {
				if (!isWhitespace) {
					break;
				}
				length--;
			} else if (isWhitespace) {
				i++;
			} else {
				z = true;
			}
		}
		return charSequence.subSequence(i, length + 1);
	}

}
