/*
 * Opens the private app_prefs file through the App instance, so App.onCreate must have run.
 */
package base.lib.app.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.evlaza.sdk.App;

public class AppPrefs {
    public static SharedPreferences get() {
        return App.getInstance().getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
    }
}
