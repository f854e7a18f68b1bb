package mqtt.tester.app.core;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;

import pk.lanvivo.free.mqttstats.MainActivity;

/**
 * Answers the connect that MainActivity.tryConnect starts: on success the screen can publish and
 * the saved subscriptions are sent again; on failure the reason is logged and Connect can be
 * tapped again.
 */
public class ConnectListener implements IMqttActionListener {

    private final MainActivity activity;

    public ConnectListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(IMqttToken asyncActionToken) {
        // Publishing is only enabled once the broker accepts the connect.
        activity.sendButton.setEnabled(true);
        activity.setConnectionButtons(true, true);
        MainActivity.restoreSubscriptions(activity);
    }

    @Override
    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
        // The exception is appended through its toString, so a cause such as a refused connection
        // reaches the log.
        activity.logMessage("Failed to connect: " + exception);
        activity.setConnectionButtons(true, false);
    }
}
