package com.aliyun.sdk.lighter.utils;

import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * Compiled patterns, kept per expression.
 */
public class BHAH5PatternHelper {
    private static final ConcurrentHashMap<String, Pattern> sPatterns = new ConcurrentHashMap<>();

    /**
     * The compiled pattern, or null for a null or bad expression.
     */
    public static Pattern compile(String regex) {
        if (regex == null) {
            return null;
        }
        Pattern pattern = sPatterns.get(regex);
        if (pattern == null) {
            try {
                pattern = Pattern.compile(regex);
            } catch (Exception e) {
                return null;
            }
            sPatterns.put(regex, pattern);
        }
        return pattern;
    }
}
