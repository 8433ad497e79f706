/*
 * Static helpers for the container: an IP-literal check, two ways to turn a URL or text into a
 * lookup key, a debuggable flag and a walk from a Context to its page container. The only state is
 * the debuggable flag. It is read once from the context held by BHAGlobal and then reused.
 */
package com.aliyun.sdk.lighter.utils;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.net.Uri;

import com.aliyun.sdk.lighter.context.BHAGlobal;
import com.aliyun.sdk.lighter.runtime.IBHAContainer;
import com.aliyun.sdk.lighter.runtime.IBHAContainerProxy;

import java.security.MessageDigest;
import java.util.regex.Pattern;

public class BHACommonUtils {
    private static final Pattern IPV4 = Pattern.compile("^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");
    /**
     * Boolean rather than boolean so that "not read yet" (null) differs from false.
     */
    private static Boolean sApkDebug;

    /**
     * True for an IPv4 or IPv6 literal (host names hold no ':').
     */
    public static boolean isIP(String host) {
        return host != null && (IPV4.matcher(host).matches() || host.indexOf(':') >= 0);
    }

    /**
     * scheme://authority/path of the page, without query and fragment.
     */
    public static String getUrlKey(Uri uri) {
        if (uri == null) {
            return null;
        }
        return uri.buildUpon().clearQuery().fragment(null).build().toString();
    }

    /**
     * Lower-case hex MD5 of the text.
     */
    public static String getMD5CacheKey(String text) {
        try {
            // A null text is hashed as the empty string. Each of the 16 digest bytes becomes two
            // hex digits, high nibble first, so the byte 0xAB gives "ab".
            byte[] digest = MessageDigest.getInstance("MD5").digest((text == null ? "" : text).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(32);
            for (byte b : digest) {
                sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return sb.toString();
        } catch (Exception e) {
            // If MD5 or UTF-8 is unavailable, the key falls back to the decimal String.hashCode,
            // or "0" for null.
            return String.valueOf(text == null ? 0 : text.hashCode());
        }
    }

    /**
     * Whether the app is debuggable; false while no context is set.
     */
    public static boolean isApkDebug() {
        if (sApkDebug == null) {
            Context context = BHAGlobal.instance().context();
            // Nothing is cached on this path, so a later call made after the context is set still
            // reads the real flag.
            if (context == null) {
                return false;
            }
            sApkDebug = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        }
        return sApkDebug;
    }

    /**
     * The container of the activity behind the context, or null.
     */
    public static IBHAContainer getContainer(Context context) {
        // Follows getBaseContext links until one context implements IBHAContainerProxy. The walk
        // stops at a non-wrapper, or at a wrapper whose base is itself, which would otherwise loop
        // forever.
        while (context != null) {
            if (context instanceof IBHAContainerProxy) {
                return ((IBHAContainerProxy) context).getContainer();
            }
            if (!(context instanceof ContextWrapper)) {
                break;
            }
            Context base = ((ContextWrapper) context).getBaseContext();
            if (base == context) {
                break;
            }
            context = base;
        }
        return null;
    }
}
