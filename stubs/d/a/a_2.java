// Replaces an obfuscated logging library: hands each call on to android.util.Log.
package d.a;

import android.util.Log;

public final class a_2 {
    private static final String TAG = "EvlaZa";

    private static String format(String message, Object... args) {
        return args.length == 0 ? message : String.format(message, args);
    }

    public static void a(String message, Object... args) {
        Log.d(TAG, format(message, args));
    }

    public static void b(Throwable throwable, String message, Object... args) {
        Log.e(TAG, format(message, args), throwable);
    }

    public static void c(String message, Object... args) {
        Log.w(TAG, format(message, args));
    }
}
