package com.branolio.gain.util;

import java.util.regex.Pattern;

/**
 * Input checks for accounts: mainland mobile numbers, e-mail addresses, the 139.com mailbox that
 * comes with a mobile number, and account names. A null input never matches.
 */
public class RegexUtil {

    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");
    private static final Pattern EMAIL = Pattern
            .compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");
    private static final Pattern EMAIL_139 = Pattern.compile("^1[3-9]\\d{9}@139\\.com$",
            Pattern.CASE_INSENSITIVE);

    /** 11 digits starting with 13 to 19. */
    public static boolean isMobile(String str) {
        return str != null && MOBILE.matcher(str.trim()).matches();
    }

    public static boolean isEmail(String str) {
        return str != null && EMAIL.matcher(str.trim()).matches();
    }

    /** A mobile-number mailbox such as 13800138000@139.com. */
    public static boolean is139Email(String str) {
        return str != null && EMAIL_139.matcher(str.trim()).matches();
    }

    /**
     * An account name of min to max characters: letters, digits and underscores, starting with a
     * letter.
     */
    public static boolean isUsername(String str, int min, int max) {
        if (str == null || min < 1 || max < min) {
            return false;
        }
        return Pattern.matches("^[A-Za-z][A-Za-z0-9_]{" + (min - 1) + "," + (max - 1) + "}$", str);
    }
}
