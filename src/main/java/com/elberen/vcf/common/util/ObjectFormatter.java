package com.elberen.vcf.common.util;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Gives the text of message arguments, as it goes into a message's placeholders and its detail.
 */
public final class ObjectFormatter {
    private ObjectFormatter() {
    }

    public static String formatObject(Object value) {
        if (value instanceof Object[] array) {
            return Arrays.deepToString(array);
        }
        return value == null ? null : String.valueOf(value);
    }

    /**
     * Formats every value of the map; a null value stays null.
     */
    public static Map<String, String> formatMap(Map<String, Object> arguments) {
        Map<String, String> formatted = new HashMap<>();
        arguments.forEach((key, value) -> formatted.put(key, formatObject(value)));
        return formatted;
    }
}
