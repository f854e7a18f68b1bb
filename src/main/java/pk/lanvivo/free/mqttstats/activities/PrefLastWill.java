package pk.lanvivo.free.mqttstats.activities;

import a.b.k.l;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import app.mqtt.client.config.prefs.PrefStore;

import pk.lanvivo.free.mqttstats.R;

/**
 * Screen for the last-will topic, message, QoS and retain flag, kept in PrefStore.
 */
public class PrefLastWill extends l {

    public EditText editTopic;
    public EditText editMsg;
    public Spinner spinnerQos;
    public Switch switchRetain;

    public PrefStore prefStore;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lastwill);
        prefStore = PrefStore.getInstance(this);

        editTopic = (EditText)findViewById(R.id.editLWTopic);
        editMsg = (EditText)findViewById(R.id.editLWMsg);
        switchRetain = (Switch)findViewById(R.id.lwSwitchRetain);
        spinnerQos = (Spinner)findViewById(R.id.spinnerQOSLW);
        //load values from preferences
        editTopic.setText(prefStore.preferences.getString("lastwilltopic", "MQTTTester"));
        editMsg.setText(prefStore.preferences.getString("lastwillmsg", "I am no longer alive"));
        // QoS is stored as the spinner position, so the entry order must follow QoS levels 0, 1, 2
        // for the saved value to match.
        spinnerQos.setSelection(prefStore.preferences.getInt("lastwillqos", 0));
        switchRetain.setChecked(prefStore.preferences.getBoolean("lastwillretain", false));
    }

    /**
     * Empty topic or message text is saved as is; each key is committed separately before the
     * screen closes.
     */
    public void saveChanges(View v){
        prefStore.editor.putString("lastwilltopic", editTopic.getText().toString());
        prefStore.editor.commit();
        prefStore.editor.putString("lastwillmsg", editMsg.getText().toString());
        prefStore.editor.commit();
        prefStore.editor.putBoolean("lastwillretain", switchRetain.isChecked());
        prefStore.editor.commit();
        prefStore.editor.putInt("lastwillqos", spinnerQos.getSelectedItemPosition());
        prefStore.editor.commit();
        finish();
    }
}
