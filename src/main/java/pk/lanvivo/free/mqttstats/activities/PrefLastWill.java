/*
 * Edits the last-will settings: onCreate loads topic, message, QoS and retain from PreferenceStore
 * with fixed defaults, and saveChanges writes all four back under the same keys, then closes the
 * screen.
 */
package pk.lanvivo.free.mqttstats.activities;

import androidx.appcompat.app.AppCompatActivity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import mqtt.tester.app.core.prefs.PreferenceStore;

import pk.lanvivo.free.mqttstats.R;

/**
 * Screen for the last-will topic, message, QoS and retain flag, kept in PreferenceStore.
 */
public class PrefLastWill extends AppCompatActivity {

    public EditText editTopic;
    public EditText editMsg;
    public Spinner spinnerQos;
    public Switch switchRetain;

    public PreferenceStore prefStore;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lastwill);
        prefStore = PreferenceStore.getInstance(this);

        editTopic = (EditText)findViewById(R.id.editLWTopic);
        editMsg = (EditText)findViewById(R.id.editLWMsg);
        switchRetain = (Switch)findViewById(R.id.lwSwitchRetain);
        spinnerQos = (Spinner)findViewById(R.id.spinnerQOSLW);
        //load values from preferences
        editTopic.setText(prefStore.prefs.getString("lastwilltopic", "MQTTTester"));
        editMsg.setText(prefStore.prefs.getString("lastwillmsg", "I am no longer alive"));
        // QoS is kept as the spinner's position with default 0, so it equals the QoS level only if
        // the entries are listed in order starting at 0.
        spinnerQos.setSelection(prefStore.prefs.getInt("lastwillqos", 0));
        switchRetain.setChecked(prefStore.prefs.getBoolean("lastwillretain", false));
    }

    public void saveChanges(View v){
        // Topic and message are stored as typed, empty text included; each put is committed right
        // away, so all four keys are written before finish().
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
