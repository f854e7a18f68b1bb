package pk.lanvivo.free.mqttstats;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import org.eclipse.paho.android.service.MqttService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/**
 * Plays Android's part for the tests: binds MqttService, which Robolectric does not create, and
 * runs the main looper while Paho's threads post their results to it.
 */
final class Robo {

    /**
     * mosquitto must listen here for BrokerTest to pass.
     */
    static final String BROKER = "tcp://127.0.0.1:1883";

    static void bindMqttService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, MqttService.class);
        // Creates the service and hands its binder to Robolectric, so the app's bindService
        // receives it.
        IBinder binder = Robolectric.buildService(MqttService.class, intent).create().get().onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MqttService.class), binder);
    }

    /** Settings as the settings screens save them, in the app's one preferences file. */
    static android.content.SharedPreferences.Editor prefs() {
        // Mode 0 is MODE_PRIVATE; the name must match PreferenceStore's file.
        return RuntimeEnvironment.getApplication().getSharedPreferences("mqtt_settings", 0).edit();
    }

    static void waitFor(Supplier<String> what, BooleanSupplier condition) throws InterruptedException {
        // Waits at most ten seconds, idling every 20 ms.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            // Runs queued main-thread work, where Paho's results are posted.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One more idle after the deadline, so a result posted during the last sleep still counts.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("waited for " + what.get(), condition.getAsBoolean());
    }

    static void waitForLog(MainActivity activity, String text) throws InterruptedException {
        waitFor(() -> "log line " + text + " in:\n" + activity.logText.getText(),
                () -> activity.logText.getText().toString().contains(text));
    }

    /** Opens the main screen with its own client id and connects it to the broker. */
    static MainActivity connectedMain(String clientId) throws InterruptedException {
        bindMqttService();
        // A unique id per run keeps the broker from dropping an older connection with the same id.
        prefs().putString("client_id", clientId + System.nanoTime()).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.connectButton.performClick();
        waitForLog(activity, "Connected..");
        return activity;
    }
}
