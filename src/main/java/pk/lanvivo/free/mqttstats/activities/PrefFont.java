/*
 * Lets the user set title, input and button font sizes with three seek bars and stores them as raw
 * pixel integers in PreferenceStore. onCreate reads each size, defaulting to the matching sample
 * view's current text size, then sets the bars and sizes the samples; saveChanges writes the bars'
 * progress back and finishes.
 */
package pk.lanvivo.free.mqttstats.activities;

import androidx.appcompat.app.AppCompatActivity;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import mqtt.tester.app.core.prefs.PreferenceStore;

import pk.lanvivo.free.mqttstats.R;

/**
 * Screen for font sizes of titles, inputs and buttons, kept in PreferenceStore.
 */
public class PrefFont extends AppCompatActivity {
    public EditText editInput;
    public TextView tvTitle;
    public SeekBar seekBarTitle;
    public SeekBar seekBarInput;
    public SeekBar seekBarButton;
    public Button btnSample;
    public PreferenceStore prefStore;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_font);
        prefStore = PreferenceStore.getInstance(this);

        seekBarTitle = (SeekBar)findViewById(R.id.seekBarTitleSize);
        seekBarInput = (SeekBar)findViewById(R.id.seekBarInputSize);
        seekBarButton = (SeekBar)findViewById(R.id.seekBarBtnSize);
        tvTitle = (TextView)findViewById(R.id.tvTitleSize);
        editInput = (EditText)findViewById(R.id.editInputSize);
        btnSample = (Button)findViewById(R.id.btnSample);

        //load values from preferences
        int titleSize = prefStore.prefs.getInt("font_title_size", (int)tvTitle.getTextSize());
        int inputSize = prefStore.prefs.getInt("font_input_size", (int)editInput.getTextSize());
        int buttonSize = prefStore.prefs.getInt("font_button_size", (int)btnSample.getTextSize());
        // setProgress clamps to the bar's range, so a size beyond its maximum shows as the maximum
        // and is saved that way.
        seekBarTitle.setProgress(titleSize);
        seekBarInput.setProgress(inputSize);
        seekBarButton.setProgress(buttonSize);
        // Sizes are raw pixels, the unit getTextSize returns, so they are applied as pixels.
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSize);
        editInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, inputSize);
        btnSample.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonSize);
    }

    public void saveChanges(View v){
        // Only the bars' progress is saved, not the sample views' sizes; each key is committed
        // before the next and before finish().
        prefStore.editor.putInt("font_title_size", seekBarTitle.getProgress());
        prefStore.editor.commit();
        prefStore.editor.putInt("font_input_size", seekBarInput.getProgress());
        prefStore.editor.commit();
        prefStore.editor.putInt("font_button_size", seekBarButton.getProgress());
        prefStore.editor.commit();
        finish();
    }
}
