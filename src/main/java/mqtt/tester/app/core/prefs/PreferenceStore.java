package mqtt.tester.app.core.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's one preferences file, read and written by the main screen and every settings screen.
 */
public class PreferenceStore {

    public SharedPreferences prefs;
    public SharedPreferences.Editor editor;

    private PreferenceStore(Context context) {
        // The application context keeps no activity alive; the file name must match the one
        // Robo.prefs writes.
        prefs = context.getApplicationContext().getSharedPreferences("mqtt_settings", Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    public static PreferenceStore getInstance(Context context) {
        // Each call makes a new object, but all of them share one preferences file.
        return new PreferenceStore(context);
    }

    public int readInt(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }
}
