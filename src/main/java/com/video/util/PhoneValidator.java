/*
 * isMobileNumber needs the whole string to match: "13800138000" passes, while the 10-digit
 * "1380013800" and null fail.
 */
package com.video.util;

import java.util.regex.Pattern;

public class PhoneValidator {

    /** Mainland China mobile numbers: 11 digits, starting 13 to 19. */
    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");

    public static boolean isMobileNumber(String phone) {
        return phone != null && MOBILE.matcher(phone).matches();
    }
}
