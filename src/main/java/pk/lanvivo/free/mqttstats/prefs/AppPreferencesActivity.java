/*
 * Shows the settings menu layout and wires each of its three buttons to start its own settings
 * screen with an explicit intent. This screen reads and saves nothing itself.
 */
package pk.lanvivo.free.mqttstats.prefs;

import androidx.appcompat.app.AppCompatActivity;

import android.content.Intent;
import android.os.Bundle;

import pk.lanvivo.free.mqttstats.R;
import pk.lanvivo.free.mqttstats.activities.PrefConnection;
import pk.lanvivo.free.mqttstats.activities.PrefFont;
import pk.lanvivo.free.mqttstats.activities.PrefLastWill;

/**
 * The settings menu: one button for each settings screen.
 */
public class AppPreferencesActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preferences);

        findViewById(R.id.btnConnection).setOnClickListener(v -> startActivity(new Intent(this, PrefConnection.class)));
        findViewById(R.id.btnLastWill).setOnClickListener(v -> startActivity(new Intent(this, PrefLastWill.class)));
        findViewById(R.id.btnFont).setOnClickListener(v -> startActivity(new Intent(this, PrefFont.class)));
    }
}
