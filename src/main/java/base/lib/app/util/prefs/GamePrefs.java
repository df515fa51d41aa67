/*
 * Opens the private game_prefs file through the App instance, which App.onCreate sets.
 */
package base.lib.app.util.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.evlaza.sdk.App;

public class GamePrefs {
    public static SharedPreferences get() {
        return App.getInstance().getSharedPreferences("game_prefs", Context.MODE_PRIVATE);
    }
}
