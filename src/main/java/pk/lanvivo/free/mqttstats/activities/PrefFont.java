package pk.lanvivo.free.mqttstats.activities;

import a.b.k.l;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import app.mqtt.client.config.prefs.PrefStore;

import pk.lanvivo.free.mqttstats.R;

/**
 * Screen for font sizes of titles, inputs and buttons, kept in PrefStore.
 */
public class PrefFont extends l {
    public EditText editInput;
    public TextView tvTitle;
    public SeekBar seekBarTitle;
    public SeekBar seekBarInput;
    public SeekBar seekBarButton;
    public Button btnSample;
    public PrefStore prefStore;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_font);
        prefStore = PrefStore.getInstance(this);

        seekBarTitle = (SeekBar)findViewById(R.id.seekBarTitleSize);
        seekBarInput = (SeekBar)findViewById(R.id.seekBarInputSize);
        seekBarButton = (SeekBar)findViewById(R.id.seekBarBtnSize);
        tvTitle = (TextView)findViewById(R.id.tvTitleSize);
        editInput = (EditText)findViewById(R.id.editInputSize);
        btnSample = (Button)findViewById(R.id.btnSample);

        //load values from preferences
        int titleSize = prefStore.preferences.getInt("font_title_size", (int)tvTitle.getTextSize());
        // Missing sizes fall back to the widget's current size in pixels, truncated to int.
        int inputSize = prefStore.preferences.getInt("font_input_size", (int)editInput.getTextSize());
        int buttonSize = prefStore.preferences.getInt("font_button_size", (int)btnSample.getTextSize());
        seekBarTitle.setProgress(titleSize);
        seekBarInput.setProgress(inputSize);
        seekBarButton.setProgress(buttonSize);
        // All three sample widgets take the title size here; the stored input and button sizes
        // only set their seek bars.
        tvTitle.setTextSize(titleSize);
        // setTextSize(int) treats the number as scaled pixels, while getTextSize returns raw
        // pixels, so on densities other than 1 the shown size differs from the saved one.
        editInput.setTextSize(titleSize);
        btnSample.setTextSize(titleSize);
    }

    public void saveChanges(View v){
        // Sizes are read back from the widgets, not the seek bars, so moving a bar has no effect
        // on what is saved.
        prefStore.editor.putInt("font_title_size", (int)tvTitle.getTextSize());
        prefStore.editor.commit();
        prefStore.editor.putInt("font_input_size", (int)editInput.getTextSize());
        prefStore.editor.commit();
        prefStore.editor.putInt("font_button_size", (int)btnSample.getTextSize());
        prefStore.editor.commit();
        finish();
    }
}
