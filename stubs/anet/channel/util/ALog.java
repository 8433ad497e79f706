// Replacement for the anet library's log: hands on to android.util.Log.
package anet.channel.util;

import android.util.Log;

public class ALog {
    public static void e(String tag, String msg, String seq, Object... kvs) {
        Log.e(tag, msg + (seq == null ? "" : " " + seq));
    }
}
