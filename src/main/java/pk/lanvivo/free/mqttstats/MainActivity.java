/*
 * Runs a one-screen MQTT test client. It restores saved topics, QoS choices and the subscription
 * list from PreferenceStore, and builds an MqttAndroidClient from stored settings on each connect.
 * Button handlers then publish, subscribe and unsubscribe. Edits to the inputs, spinners and list
 * are written back through saveSettings, with the subscription list kept as Gson JSON under
 * "sub_items". The shared mqttClient field is checked for null and a live connection by publish,
 * subscribe, unsubscribe and disconnect before use. Broker events reach mqttCallback, which
 * updates the connect button and appends to the log view.
 */
package pk.lanvivo.free.mqttstats;

import androidx.appcompat.app.AppCompatActivity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

import mqtt.tester.app.core.ConnectListener;
import mqtt.tester.app.core.Defaults;
import mqtt.tester.app.core.Protocols;
import mqtt.tester.app.core.adapter.SubscriptionAdapter;
import mqtt.tester.app.core.model.Subscription;
import mqtt.tester.app.core.prefs.PreferenceStore;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.Date;
import java.util.List;

import pk.lanvivo.free.mqttstats.prefs.AppPreferencesActivity;

public class MainActivity extends AppCompatActivity {

    public Button connectButton;
    public EditText topicInput;
    public EditText subTopicInput;
    public EditText payloadInput;
    public Button sendButton;
    public View publishTable;
    public View subscribeTable;
    public ListView subscribeList;
    public AdView adView;

    public Spinner pubQosSpinner;
    public Spinner subQosSpinner;
    public Switch retainSwitch;
    public TextView logText;
    public ScrollView logScroll;

    /**
     * Null until the first tryConnect, then replaced by a new client on every connect attempt.
     */
    public MqttAndroidClient mqttClient;
    public MqttCallbackExtended mqttCallback;
    public PreferenceStore preferences;

    public InterstitialAd interstitialAd;

    /**
     * The last subscription requested by subscribe; onAdClosed adds it to the adapter again and
     * clears it.
     */
    public Subscription pendingSubscription;

    /**
     * Handles message 200 by showing the interstitial if one has finished loading; subscribe sends
     * that message.
     */
    public Handler handler;

    /**
     * Counts subscribe calls made while connected and is reset to 0 when it reaches 10.
     */
    public int subscribeCount;
    public SubscriptionAdapter subscriptionAdapter;

    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Reads go through preferences.prefs and writes through preferences.editor, which
        // saveSettings commits.
        preferences = PreferenceStore.getInstance(this);

        String app_id = getResources().getString(R.string.appid);

        MobileAds.initialize(this, app_id);

        adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequestAds = new AdRequest.Builder().build();
        adView.loadAd(adRequestAds);


        topicInput = (EditText) findViewById(R.id.editTopic);
        payloadInput = (EditText) findViewById(R.id.editPayload);
        subTopicInput = (EditText) findViewById(R.id.editSubTopic);
        retainSwitch = (Switch) findViewById(R.id.retainMainSwitch);
        pubQosSpinner = (Spinner) findViewById(R.id.spinnerQOS);
        subQosSpinner = (Spinner) findViewById(R.id.spinnerQOS2);
        // Stored values are put back before the text watchers are attached at the lines below.
        // Restoring therefore does not call saveSettings, which reads subscriptionAdapter before
        // that adapter exists.
        topicInput.setText(preferences.prefs.getString("pub_topic", ""));
        subTopicInput.setText(preferences.prefs.getString("sub_topic", ""));
        retainSwitch.setChecked(preferences.prefs.getBoolean("pub_retain", false));

        // The stored spinner positions are the QoS levels themselves, so position 0 restores QoS
        // 0.
        pubQosSpinner.setSelection(preferences.prefs.getInt("pub_qos", 0));
        subQosSpinner.setSelection(preferences.prefs.getInt("sub_qos", 0));

        final AdapterView.OnItemSelectedListener spinnerListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                saveSettings();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        };

        pubQosSpinner.setOnItemSelectedListener(spinnerListener);
        subQosSpinner.setOnItemSelectedListener(spinnerListener);

        // Every keystroke in any of the three inputs saves all settings. The payload itself is not
        // among the saved keys.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                saveSettings();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        topicInput.addTextChangedListener(textWatcher);
        subTopicInput.addTextChangedListener(textWatcher);
        payloadInput.addTextChangedListener(textWatcher);

        subscribeTable = findViewById(R.id.tableSub);
        publishTable = findViewById(R.id.tablePub);
        subscribeList = (ListView) findViewById(R.id.listviewSub);
        connectButton = (Button) findViewById(R.id.btnConnect);
        sendButton = (Button) findViewById(R.id.btnSend);
        // Publishing starts disabled; disconnect and a failed connect attempt set it back to
        // disabled.
        sendButton.setEnabled(false);
        logText = (TextView) findViewById(R.id.subText);
        logText.setSelected(true);
        logScroll = (ScrollView) findViewById(R.id.scrollMain);
        logScroll.fullScroll(ScrollView.FOCUS_DOWN);

        subscriptionAdapter = new SubscriptionAdapter(MainActivity.this);


        // The TypeToken gives Gson the generic List<Subscription> type, matching the JSON that
        // saveSettings writes from the adapter's items. An empty string means nothing was saved,
        // so the list starts empty.
        Type saveType = new TypeToken<List<Subscription>>() {}.getType();
        String gsonString = preferences.prefs.getString("sub_items", "");
        subscribeList.setAdapter(subscriptionAdapter);

        if (!gsonString.isEmpty()) {
            Gson gson = new Gson();
            List<Subscription> items = gson.fromJson(gsonString, saveType);
            boolean anyItems = false;
            for (Subscription loadedItem: items) {
                subscriptionAdapter.addItem(loadedItem);
                anyItems = true;
            }
            // The list view is refreshed once after loading, and only if at least one item was
            // added.
            if (anyItems)
                subscriptionAdapter.notifyDataSetChanged();
        }


        // A tap copies the item's topic and QoS into the subscribe inputs without subscribing
        // again.
        subscribeList.setOnItemClickListener((parent, view, position, id) -> {
            Subscription item = subscriptionAdapter.items.get(position);
            subTopicInput.setText(item.topic);
            subQosSpinner.setSelection(item.qos);
        });

        // The item is removed from the list before unsubscribe runs. Its topic must be in
        // subTopicInput first, because unsubscribe reads the topic from that field. When
        // connected, unsubscribe's saveSettings also persists the shorter list.
        subscribeList.setOnItemLongClickListener((parent, view, position, id) -> {
            Subscription item = subscriptionAdapter.items.get(position);
            subscriptionAdapter.removeItem(position);
            subscriptionAdapter.notifyDataSetChanged();
            subTopicInput.setText(item.topic);
            subQosSpinner.setSelection(item.qos);
            unsubscribe(null);
            return false;
        });

        logText.setMovementMethod(new ScrollingMovementMethod());
        // A long press on the log clears all logged lines.
        logText.setOnLongClickListener(v -> {
            logText.setText("");
            return false;
        });


        mqttCallback = new MqttCallbackExtended() {
            @Override
            public void connectComplete(boolean reconnect, String serverURI) {
                // Enabled and labelled "Disconnect"; this also runs after each automatic
                // reconnect.
                setConnectionButtons(true, true);
                logMessage("Connected..");
            }

            @Override
            public void connectionLost(Throwable cause) {
                logMessage("Connection Lost: " + new Date());
                setConnectionButtons(true, false);
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) {
                // Only the payload is logged, decoded with the platform default charset; the topic
                // is not shown.
                logMessage(new String(message.getPayload()));
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
                logMessage("Delivered");
            }
        };

        handler = new Handler(msg -> {
            if (msg.what == 200 && interstitialAd.isLoaded()) {
                interstitialAd.show();
            }
            return false;
        });

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.interid));

        AdRequest adRequest =  new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);

        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {

                // A new ad is requested right after one closes, so one is ready when the next
                // tenth subscription triggers the handler.
                AdRequest adRequest =  new AdRequest.Builder().build();
                interstitialAd.loadAd(adRequest);

                // The last subscription is already listed by subscribe, so addItem adds nothing
                // here; the list is not refreshed or saved at this point.
                if (pendingSubscription != null && subscriptionAdapter != null) {
                    subscriptionAdapter.addItem(pendingSubscription);
                    pendingSubscription = null;
                }

            }
            @Override
            public void onAdFailedToLoad(int i) {}
            @Override
            public void onAdLoaded() {}
        });
    }



    /**
     * Subscribes to the topic and QoS in the subscribe inputs, but only when connected. The result
     * is reported both as a centred toast and as a log line.
     */
    public void subscribe(View view) {

        String logTxt;

        try {
            if (mqttClient != null && mqttClient.isConnected()) {
                String subscriptionTopic = subTopicInput.getText().toString();
                int qos = subQosSpinner.getSelectedItemPosition();
                pendingSubscription = new Subscription(subscriptionTopic, qos);
                // The count cycles 1..10; on the tenth call the interstitial is requested, and the
                // subscription goes on like any other.
                subscribeCount++;
                if (subscribeCount == 10) {

                    handler.sendEmptyMessage(200);

                    if (subscribeCount % 2 != 0) {
                        AdRequest adRequest =  new AdRequest.Builder().build();
                        adView.loadAd(adRequest);
                    }

                    subscribeCount = 0;
                }

                // Counting up from 0, the ninth call shows this warning and the tenth sends
                // message 200, so the ad follows one call after the toast.
                if (subscribeCount == 9) {
                    Toast toast = Toast.makeText(
                            getApplicationContext(),
                            "Ad on the next subscription",
                            Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }

                // The broker subscription is sent only when addItem reports the entry as new;
                // otherwise nothing is sent. The list is saved before mqttClient.subscribe, so a
                // throwing subscribe still leaves the entry listed and saved.
                if (subscriptionAdapter.addItem(pendingSubscription)) {
                    subscriptionAdapter.notifyDataSetChanged();
                    saveSettings();
                    logTxt = "subscribed to: "+ subscriptionTopic;
                    mqttClient.subscribe(subscriptionTopic, qos);
                } else {
                    logTxt = "All ready subscribed to: "+ subscriptionTopic;
                }
            } else {
                logTxt = "Cannot subscribe please connect";
            }
        }
        catch (MqttException e) {
            e.printStackTrace();
            logTxt = "subscribe Failed";
        }

        Toast toast = Toast.makeText(
                getApplicationContext(),
                logTxt,
                Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();

        logMessage(logTxt);
    }

    /**
     * Each put is followed by a synchronous commit, so every value is on disk as soon as it is
     * set. The QoS values stored are spinner positions, the same form onCreate restores.
     */
    public final void saveSettings() {
        preferences.editor.putString("pub_topic", topicInput.getText().toString());
        preferences.editor.commit();
        preferences.editor.putString("sub_topic", subTopicInput.getText().toString());
        preferences.editor.commit();
        preferences.editor.putInt("pub_qos", pubQosSpinner.getSelectedItemPosition());
        preferences.editor.commit();
        preferences.editor.putInt("sub_qos", subQosSpinner.getSelectedItemPosition());
        preferences.editor.commit();
        preferences.editor.putBoolean("pub_retain", retainSwitch.isChecked());
        preferences.editor.commit();

        List<Subscription> items = subscriptionAdapter.items;
        // Stores the adapter's whole list as one JSON array string, which onCreate reads back with
        // the matching TypeToken.
        preferences.editor.putString("sub_items", new Gson().toJson(items));
        preferences.editor.commit();
    }

    /**
     * Shows either the subscribe table and list or the log and publish table, never both. The
     * switch's checked state selects the subscribe side.
     */
    public void toggleSubscriptionView(View view) {
        Switch switchView = (Switch) view;
        boolean enableSubscribe = switchView.isChecked();
        int subscribeVis = enableSubscribe ? View.VISIBLE : View.GONE;
        int publishVis = !enableSubscribe ? View.VISIBLE : View.GONE;

        // "firstTimeSub" defaults to true, so the help dialog appears on the first switch to
        // subscribe. It is then set to false so it never shows again.
        if (subscribeVis == View.VISIBLE && preferences.prefs.getBoolean("firstTimeSub", true)) {
            new AlertDialog.Builder(this)
                    .setTitle("Help")
                    .setMessage("It appears this is your first time using Subscribe view.\n\nOnce you add a topic " +
                            "you an un-subscribe by holding down on the item in the list")

                    .show();

            preferences.editor.putBoolean("firstTimeSub", false);
            preferences.editor.commit();
        }

        subscribeTable.setVisibility(subscribeVis);
        subscribeList.setVisibility(subscribeVis);

        logScroll.setVisibility(publishVis);
        publishTable.setVisibility(publishVis);
    }

    /**
     * Acts as a toggle: when connected it disconnects, otherwise it builds the broker URI and
     * options from stored preferences and starts a new connection. Settings are read fresh on each
     * call, so edits made in AppPreferencesActivity apply from the next connect.
     */
    public void tryConnect(View view) {
        if (mqttClient != null && mqttClient.isConnected()) {
            disconnect();
        } else {
            int protocolIndex = preferences.prefs.getInt("protocol", Defaults.protocol);
            String ip = preferences.prefs.getString("url", "127.0.0.1");
            String port = preferences.prefs.getString("port", "1883");

            String uri = String.format("%s%s:%s", Protocols.prefixes[protocolIndex], ip, port);

            logMessage("Trying to connect to: " + uri);
            // The button stays disabled until a callback re-enables it: connectComplete or the
            // ConnectListener on success, the ConnectListener on failure, or the catch below on an
            // immediate failure.
            setConnectionButtons(false, false);

            MqttConnectOptions options = new MqttConnectOptions();

            String username = preferences.prefs.getString("username", "");
            String password = preferences.prefs.getString("password", "");

            // Credentials are sent only when both username and password are non-empty; one without
            // the other sends neither.
            if (!username.isEmpty() && !password.isEmpty()) {
                options.setUserName(username);
                options.setPassword(password.toCharArray());
            }

            // These three settings are stored as strings and parsed here. A non-numeric value
            // throws NumberFormatException, which the MqttException catch below does not handle.
            options.setKeepAliveInterval(Integer.parseInt(preferences.prefs.getString("keepalive", "60")));
            options.setMaxInflight(Integer.parseInt(preferences.prefs.getString("maxinflight", "30")));
            options.setConnectionTimeout(Integer.parseInt(preferences.prefs.getString("conntimeout", "30")));
            options.setCleanSession(preferences.prefs.getBoolean("cleansession", false));
            options.setAutomaticReconnect(preferences.prefs.getBoolean("reconnect", true));
            //  Last Will and Testament
            String lastWillTopic = preferences.prefs.getString("lastwilltopic", "MQTTTester");
            String lastWillMessage = preferences.prefs.getString("lastwillmsg", "I am no longer alive");
            byte[] msg = lastWillMessage.getBytes();
            int lastWillQos = preferences.prefs.getInt("lastwillqos", 0);
            boolean lastWillRetain = preferences.prefs.getBoolean("lastwillretain", false);
            options.setWill(lastWillTopic, msg, lastWillQos, lastWillRetain);

            // "mqttversion" holds the version spinner's position: 3.1 is 0 and 3.1.1 is 1, so
            // adding MQTT_VERSION_3_1 gives MQTT_VERSION_3_1 or MQTT_VERSION_3_1_1.
            int version = preferences.readInt("mqttversion", 1) + MqttConnectOptions.MQTT_VERSION_3_1;
            options.setMqttVersion(version);

            if (mqttClient != null && mqttClient.isConnected()) {
                disconnect();
            }

            // Without a stored "client_id" the current time in milliseconds is used, so each such
            // connect presents a different client ID.
            String clientID = preferences.prefs.getString("client_id", String.valueOf(System.currentTimeMillis()));
            // The previous client is closed and its service binding released, so it does not go on
            // reconnecting beside the new one.
            if (mqttClient != null) {
                mqttClient.close();
                mqttClient.unregisterResources();
            }
            mqttClient = new MqttAndroidClient(getApplicationContext(), uri, clientID);
            mqttClient.setCallback(mqttCallback);

            try {
                // The outcome of the connect attempt is reported to ConnectListener, which is
                // given this activity.
                mqttClient.connect(options).setActionCallback(new ConnectListener(this));
            }
            catch (MqttException e) {
                e.printStackTrace();
                logMessage(e.toString());
                sendButton.setEnabled(false);
                setConnectionButtons(true, false);
            }
        }
    }

    /**
     * Requests a disconnect only when connected. The connect button resets only after the call
     * returns without error, while the send button is disabled in every case.
     */
    public final void disconnect() {
        try {
            if (mqttClient != null && mqttClient.isConnected()) {
                mqttClient.disconnect();
                setConnectionButtons(true, false);
                logMessage("Disconnected");
            }
        }
        catch (MqttException e) {
            e.printStackTrace();
            logMessage("Error Disconnecting:" + e.toString());
        }

        sendButton.setEnabled(false);
    }

    /**
     * Publishes the payload as UTF-8 bytes, using the publish spinner's position as the QoS and
     * the switch as the retain flag. "Sending:" is logged when the request is made, and
     * "Delivered" comes later from deliveryComplete.
     */
    public void publishMessage(View view) {
        String pubTopic = topicInput.getText().toString();
        String message = payloadInput.getText().toString();
        try {
            String logMessage;
            if (mqttClient != null && mqttClient.isConnected()) {
                // An empty topic or payload logs a hint and returns without sending or logging
                // anything else.
                if (pubTopic.isEmpty() || message.isEmpty()) {
                    logMessage("Topic and payload need to have data to publish");
                    return;
                }
                mqttClient.publish(pubTopic, message.getBytes("UTF-8"), pubQosSpinner.getSelectedItemPosition(),
                        retainSwitch.isChecked());
                logMessage = "Sending: " + message;
            } else {
                logMessage = "Please connect to publish";
            }

            logMessage(logMessage);

        } catch (UnsupportedEncodingException | MqttException e) {
            e.printStackTrace();
            logMessage("Error publishing message: " + e);
        }

    }

    /**
     * Unsubscribes from whatever topic is currently in the subscribe input and does not change the
     * list itself. The long-click handler removes the entry and fills in the topic before calling
     * this.
     */
    public void unsubscribe(View view) {
        String logTxt;
        try {
            if (mqttClient != null && mqttClient.isConnected()) {
                mqttClient.unsubscribe(subTopicInput.getText().toString());
                logTxt = "Unsubscribed Success";
                saveSettings();
            } else {
                logTxt = "Unsubscribed Failed";
            }

        } catch (MqttException e) {
            e.printStackTrace();
            logTxt = "Error Unsubscribing";
        }

        logMessage(logTxt);
    }

    /**
     * The label follows connected and the clickability follows enabled. For example, (false,
     * false) while connecting shows a greyed "Connect".
     */
    public final void setConnectionButtons(boolean enabled, boolean connected) {
        String buttonText = connected ? "Disconnect" : "Connect";
        connectButton.setText(buttonText);
        connectButton.setEnabled(enabled);
    }

    /**
     * Appends one line, then posts the scroll so it runs after layout and getBottom includes the
     * new text.
     */
    public final void logMessage(String message) {
        logText.setSelected(true);
        logText.append(message + "\n");

        logScroll.post(() -> logScroll.smoothScrollTo(0, logText.getBottom()));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Only the settings item is handled here; every other item falls through to the
        // superclass.
        switch (id) {
            case R.id.config_settings:
                startActivity(new Intent(this, AppPreferencesActivity.class));
                return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Subscribes the client again to every topic in the list with its saved QoS. A failure on one
     * topic is printed and the loop goes on to the next. It needs context.mqttClient to be
     * non-null when called.
     */
    @SuppressWarnings("ConstantConditions")
    public static void restoreSubscriptions(MainActivity context) {

        List<Subscription> items = context.subscriptionAdapter.getItems();

        if (items != null) {
            for(Subscription subscription : items) {
                try {
                    context.mqttClient.subscribe(subscription.topic, subscription.qos);
                } catch (MqttException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
