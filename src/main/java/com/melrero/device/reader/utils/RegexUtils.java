/*
 * Accepts only absolute http or https URLs: a host, an optional numeric port, then an optional
 * path, query or fragment, with case ignored; null gives false.
 */
package com.melrero.device.reader.utils;

import java.util.regex.Pattern;

public class RegexUtils {
    private static final Pattern URL = Pattern.compile("^https?://[^\\s/?#:]+(:\\d{1,5})?([/?#]\\S*)?$", Pattern.CASE_INSENSITIVE);

    public static boolean isUrl(String url) {
        return url != null && URL.matcher(url).matches();
    }
}
