/*
 * Captures the List<CrossInstallApp> type so Gson can parse a JSON array into it.
 */
package base.lib.app.sdk.ad.listener;

import com.evlaza.sdk.model.CrossInstallApp;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public class CrossInstallAppListToken extends TypeToken<List<CrossInstallApp>> {
}
