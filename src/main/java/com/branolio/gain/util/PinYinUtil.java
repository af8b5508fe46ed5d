package com.branolio.gain.util;

import java.nio.charset.Charset;

/**
 * Pinyin initial of a name, for the A–Z grouping of contacts.
 * <p>
 * The level-1 Chinese characters of GB2312 (0xB0A1–0xD7F9) are ordered by pinyin, so the initial
 * of such a character follows from the range its GB2312 code falls in. Level-2 characters are
 * ordered by radical, so only the common surnames among them are listed; other characters
 * (digits, symbols, rarer level-2 characters) give "#".
 */
public class PinYinUtil {

    private static final Charset GB2312 = Charset.forName("GB2312");

    /** First GB2312 code of each initial; I, U and V start no syllable. */
    private static final int[] STARTS = { 0xB0A1, 0xB0C5, 0xB2C1, 0xB4EE, 0xB6EA, 0xB7A2, 0xB8C1,
            0xB9FE, 0xBBF7, 0xBFA6, 0xC0AC, 0xC2E8, 0xC4C3, 0xC5B6, 0xC5BE, 0xC6DA, 0xC8BB, 0xC8F6,
            0xCBFA, 0xCDDA, 0xCEF4, 0xD1B9, 0xD4D1 };
    private static final char[] LETTERS = "ABCDEFGHJKLMNOPQRSTWXYZ".toCharArray();
    private static final int LEVEL1_END = 0xD7F9;
    /** Common surnames outside level 1, each followed by its initial. */
    private static final String EXTRA = "闫Y郗X蔺L逯L濮P缪M阚K邝K佘S亓Q谌C瞿Q嵇J琚J臧Z覃Q滕T晏Y邬W宓M荀X郦L仉Z訾Z芮R";

    /**
     * The upper-case initial ("A"–"Z") of the first character of name: a Latin letter is kept,
     * a Chinese character gives its pinyin initial, anything else (or an empty name) "#".
     */
    public static String getFirstSpell(String name) {
        if (name == null) {
            return "#";
        }
        String trimmed = name.trim();
        if (trimmed.length() == 0) {
            return "#";
        }
        char c = trimmed.charAt(0);
        if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
            return String.valueOf(Character.toUpperCase(c));
        }
        int extra = EXTRA.indexOf(c);
        if (extra >= 0 && extra % 2 == 0) {
            return String.valueOf(EXTRA.charAt(extra + 1));
        }
        byte[] b = String.valueOf(c).getBytes(GB2312);
        if (b.length != 2) {
            return "#";
        }
        int code = ((b[0] & 0xff) << 8) | (b[1] & 0xff);
        if (code < STARTS[0] || code > LEVEL1_END) {
            return "#";
        }
        for (int i = STARTS.length - 1; i >= 0; i--) {
            if (code >= STARTS[i]) {
                return String.valueOf(LETTERS[i]);
            }
        }
        return "#";
    }
}
