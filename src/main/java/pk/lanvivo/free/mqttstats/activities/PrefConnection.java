/*
 * Shows the broker connection settings and persists them: onCreate fills each input from
 * PreferenceStore's prefs, falling back to a default per key, and saveChanges copies every input
 * back through PreferenceStore's editor before closing with finish(). The two methods must use
 * identical key strings, or a saved value is never read back and the screen reverts to the
 * default. A protocol spinner listener keeps the port field in step with the chosen protocol,
 * using selectedProtocol to tell a real change from a repeat of the current position.
 */
package pk.lanvivo.free.mqttstats.activities;

import androidx.appcompat.app.AppCompatActivity;

import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import mqtt.tester.app.core.Defaults;
import mqtt.tester.app.core.Protocols;
import mqtt.tester.app.core.prefs.PreferenceStore;

import pk.lanvivo.free.mqttstats.R;

/**
 * Screen for broker connection settings; every field is read from and written back to the shared
 * PreferenceStore under fixed keys.
 */
public class PrefConnection extends AppCompatActivity {

    public EditText editTextUrl;
    public EditText editTextPort;
    public EditText editTextClientId;
    public EditText editTextUsername;
    public EditText editTextPassword;
    public EditText editTextKeepAlive;
    public EditText editTextMaxInFlight;
    public EditText editTextConnTimeout;
    public Spinner spinnerType;
    public Spinner spinnerMqttVersions;
    public Switch switchCleanSession;
    public Switch switchReconnect;
    /**
     * Position of the protocol last applied; starts at 0 and is compared in the listener so that
     * only a different position rewrites the port. Example: saved protocol 2 with port "9001": the
     * spinner reports 2, 2 equals selectedProtocol, and "9001" stays.
     */
    public int selectedProtocol;

    public PreferenceStore prefStore;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connection);
        prefStore = PreferenceStore.getInstance(this);

        editTextUrl = (EditText)findViewById(R.id.editIP);
        editTextPort = (EditText)findViewById(R.id.editPort);
        editTextClientId = (EditText)findViewById(R.id.editClientID);
        editTextUsername = (EditText)findViewById(R.id.editUsername);
        editTextPassword = (EditText)findViewById(R.id.editPassword);
        editTextKeepAlive = (EditText)findViewById(R.id.editKeepAlive);
        editTextMaxInFlight = (EditText)findViewById(R.id.editMaxInFlight);
        editTextConnTimeout = (EditText)findViewById(R.id.editConnTimeout);
        switchCleanSession = (Switch)findViewById(R.id.cleanSessionSwitch);
        switchReconnect = (Switch)findViewById(R.id.autoConnectSwitch);
        spinnerType = (Spinner)findViewById(R.id.spinnerType);
        spinnerType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Picking another protocol overwrites whatever port the user typed; the spinner's
                // position must index a matching entry in Protocols.ports, or this throws.
                if (position != selectedProtocol)
                    editTextPort.setText(Protocols.ports[position]);
                selectedProtocol = position;
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        spinnerMqttVersions = (Spinner)findViewById(R.id.spinnerVersions);

        //load values from preferences
        editTextUrl.setText(prefStore.prefs.getString("url", "127.0.0.1"));
        editTextPort.setText(prefStore.prefs.getString("port", "1883"));
        editTextUsername.setText(prefStore.prefs.getString("username", ""));
        editTextPassword.setText(prefStore.prefs.getString("password", ""));
        switchCleanSession.setChecked(prefStore.prefs.getBoolean("cleansession", true));
        switchReconnect.setChecked(prefStore.prefs.getBoolean("reconnect", true));
        // Numeric settings are kept as strings, defaults included (60, 30 and 10 become "60", "30"
        // and "10"), and are neither parsed nor checked here.
        editTextKeepAlive.setText(prefStore.prefs.getString("keepalive", String.valueOf(60)));
        editTextConnTimeout.setText(prefStore.prefs.getString("conntimeout", String.valueOf(30)));
        editTextMaxInFlight.setText(prefStore.prefs.getString("maxinflight", String.valueOf(10)));
        // With no saved client_id, the default is the device's ANDROID_ID from Settings.Secure, so
        // each device starts with its own ID until one is saved.
        editTextClientId.setText(prefStore.prefs.getString("client_id", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID)));
        // The spinner reports this selection to the listener, which keeps the saved port.
        selectedProtocol = prefStore.prefs.getInt("protocol", Defaults.protocol);
        spinnerType.setSelection(selectedProtocol);
        // Protocol and MQTT version are stored as spinner positions, not values, so reordering
        // either spinner's entries changes what the saved numbers mean; the version defaults to
        // position 1.
        spinnerMqttVersions.setSelection(prefStore.prefs.getInt("mqttversion", 1));
    }

    public void saveChanges(View v){
        // Each put is committed at once, so every key reaches storage synchronously before the
        // next, and all of them are written before finish() closes the screen. Text is saved
        // exactly as typed, an empty field included.
        prefStore.editor.putString("url", editTextUrl.getText().toString());
        prefStore.editor.commit();
        prefStore.editor.putString("port", editTextPort.getText().toString());
        prefStore.editor.commit();
        prefStore.editor.putString("client_id", editTextClientId.getText().toString());
        prefStore.editor.commit();
        prefStore.editor.putString("username", editTextUsername.getText().toString());
        prefStore.editor.commit();
        prefStore.editor.putString("password", editTextPassword.getText().toString());
        prefStore.editor.commit();
        prefStore.editor.putString("keepalive", editTextKeepAlive.getText().toString());
        prefStore.editor.commit();
        prefStore.editor.putString("conntimeout", editTextConnTimeout.getText().toString());
        prefStore.editor.commit();
        prefStore.editor.putString("maxinflight", editTextMaxInFlight.getText().toString());
        prefStore.editor.commit();
        prefStore.editor.putBoolean("cleansession", switchCleanSession.isChecked());
        prefStore.editor.commit();
        prefStore.editor.putBoolean("reconnect", switchReconnect.isChecked());
        prefStore.editor.commit();
        // getSelectedItemPosition gives the same kind of index that onCreate passes to
        // setSelection, so the round trip restores the same entry.
        prefStore.editor.putInt("protocol", spinnerType.getSelectedItemPosition());
        prefStore.editor.commit();
        prefStore.editor.putInt("mqttversion", spinnerMqttVersions.getSelectedItemPosition());
        prefStore.editor.commit();
        finish();
    }
}
