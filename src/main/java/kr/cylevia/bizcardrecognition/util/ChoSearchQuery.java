package kr.cylevia.bizcardrecognition.util;

import android.text.TextUtils;

/**
 * Search condition over documents.content for the typed text. A Hangul initial consonant (ㄱ to ㅎ)
 * matches itself and any syllable that begins with it, a Latin letter matches either case, and any
 * other character matches itself. The typed sequence may stand anywhere in the content.
 * <p/>
 * The condition is one GLOB with a bound value: makeQuery gives the SQL with its "?" placeholder,
 * makeArgs the selection arguments for it. For "ㄱa*" the value is "*[ㄱ가-깋][aA][*]*".
 */
public class ChoSearchQuery {
    /** The 19 initial consonants in the order of the Hangul syllable block. */
    public static final String INITIALS = "ㄱㄲㄴㄷㄸㄹㅁㅂㅃㅅㅆㅇㅈㅉㅊㅋㅌㅍㅎ";
    public static final char FIRST_SYLLABLE = 0xAC00;
    /** Syllables per initial consonant: 21 vowels times 28 finals (none included). */
    public static final int SYLLABLES_PER_INITIAL = 21 * 28;

    public static String makeQuery(String query) {
        return "content GLOB ?";
    }

    /**
     * The values for makeQuery's placeholders, in order, or null for an empty query.
     */
    public static String[] makeArgs(String query) {
        if (TextUtils.isEmpty(query)) {
            return null;
        }
        StringBuilder pattern = new StringBuilder("*");
        for (int i = 0; i < query.length(); i++) {
            char c = query.charAt(i);
            int initial = INITIALS.indexOf(c);
            if (initial >= 0) {
                char first = (char) (FIRST_SYLLABLE + initial * SYLLABLES_PER_INITIAL);
                char last = (char) (first + SYLLABLES_PER_INITIAL - 1);
                pattern.append('[').append(c).append(first).append('-').append(last).append(']');
            } else if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
                // A Latin letter matches either case.
                pattern.append('[').append(Character.toLowerCase(c)).append(Character.toUpperCase(c)).append(']');
            } else if (c == '*' || c == '?' || c == '[') {
                // GLOB's own special characters are matched literally inside a class.
                pattern.append('[').append(c).append(']');
            } else {
                pattern.append(c);
            }
        }
        return new String[]{pattern.append('*').toString()};
    }
}
