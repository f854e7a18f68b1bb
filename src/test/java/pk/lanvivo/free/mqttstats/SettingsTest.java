/*
 * Opens each settings screen the way the settings menu does, saves values, reopens the screen to
 * see them shown again, and checks their effect. For connection and last-will settings, a local
 * server socket plays the broker. It accepts the main screen's connect, parses the CONNECT packet
 * and closes, so the connect fails but the packet shows what was sent. Font settings are checked
 * through the sample views' text sizes.
 */
package pk.lanvivo.free.mqttstats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import pk.lanvivo.free.mqttstats.activities.PrefConnection;
import pk.lanvivo.free.mqttstats.activities.PrefFont;
import pk.lanvivo.free.mqttstats.activities.PrefLastWill;
import pk.lanvivo.free.mqttstats.prefs.AppPreferencesActivity;

/** The settings screens, as opened from the settings menu, and what the next connect takes from them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** Opens the screen that the settings menu's button starts. */
    private <T extends Activity> T openFromMenu(int buttonId, Class<T> screen) {
        // The recorded intent from the menu's click builds the target screen, so the screen gets
        // exactly what the menu sends.
        AppPreferencesActivity menu = Robolectric.buildActivity(AppPreferencesActivity.class).setup().get();
        menu.findViewById(buttonId).performClick();
        Intent started = shadowOf(menu).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        T activity = Robolectric.buildActivity(screen, started).setup().get();
        // Idling runs work the screen posted during setup, such as spinner selection callbacks,
        // before the test reads its fields.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** A CONNECT packet (MQTT 3.1 and 3.1.1) as the broker reads it. */
    private static final class Connect {
        String protocol, clientId, willTopic, willMessage, username, password;
        int level, flags, keepAlive;

        /**
         * Reads an MQTT CONNECT packet. Each string field is a two-byte length followed by its
         * bytes, which readUTF reads correctly for the plain ASCII these tests send.
         */
        static Connect read(Socket socket) throws Exception {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            Connect connect = new Connect();
            // Skips the fixed header's packet type byte.
            in.readUnsignedByte();
            // The remaining length is a variable-length number whose bytes have the top bit set
            // while more follow, so the loop stops after its last byte.
            while ((in.readUnsignedByte() & 0x80) != 0) {
                // remaining length, not needed
            }
            connect.protocol = in.readUTF();
            connect.level = in.readUnsignedByte();
            // The connect flags are 0x80 user name, 0x40 password, 0x20 will retain, bits 3 and 4
            // the will QoS, 0x04 will present and 0x02 clean session.
            connect.flags = in.readUnsignedByte();
            connect.keepAlive = in.readUnsignedShort();
            connect.clientId = in.readUTF();
            // Will topic and message come right after the client id, and only when the will flag
            // is set; user name and password follow in that order.
            if ((connect.flags & 0x04) != 0) {
                connect.willTopic = in.readUTF();
                connect.willMessage = in.readUTF();
            }
            connect.username = (connect.flags & 0x80) != 0 ? in.readUTF() : null;
            connect.password = (connect.flags & 0x40) != 0 ? in.readUTF() : null;
            return connect;
        }
    }

    /**
     * Connects from the main screen to a broker on a free port that reads the CONNECT and hangs
     * up, so the connect fails.
     */
    private Connect connectFromMain(ServerSocket broker) throws Exception {
        // accept blocks, so the broker side runs on another thread while the main screen connects
        // on this one.
        CompletableFuture<Connect> seen = CompletableFuture.supplyAsync(() -> {
            try (Socket socket = broker.accept()) {
                return Connect.read(socket);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        Robo.bindMqttService();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.connectButton.performClick();
        assertTrue(main.logText.getText().toString().contains(
                "Trying to connect to: tcp://localhost:" + broker.getLocalPort()));
        // The server closes the socket only after reading, so a failed connect comes after the
        // packet was read.
        Robo.waitForLog(main, "Failed to connect: ");
        return seen.get(5, TimeUnit.SECONDS);
    }

    @Test
    public void settingsMenuOpensEachScreen() {
        assertFalse(openFromMenu(R.id.btnConnection, PrefConnection.class).isFinishing());
        assertFalse(openFromMenu(R.id.btnLastWill, PrefLastWill.class).isFinishing());
        assertFalse(openFromMenu(R.id.btnFont, PrefFont.class).isFinishing());
    }

    @Test
    public void connectionSettingsAreSavedShownAgainAndUsedByTheNextConnect() throws Exception {
        try (ServerSocket broker = new ServerSocket(0, 1, InetAddress.getByName("localhost"))) {
            String port = String.valueOf(broker.getLocalPort());
            PrefConnection screen = openFromMenu(R.id.btnConnection, PrefConnection.class);
            // Choosing a protocol fills in its default port, 8883 for position 1 and 1883 for
            // position 0, once the posted selection callback has run.
            screen.spinnerType.setSelection(1);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("8883", screen.editTextPort.getText().toString());
            screen.spinnerType.setSelection(0);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("1883", screen.editTextPort.getText().toString());

            screen.editTextUrl.setText("localhost");
            screen.editTextPort.setText(port);
            screen.editTextClientId.setText("settings-client");
            screen.editTextUsername.setText("user");
            screen.editTextPassword.setText("secret");
            screen.editTextKeepAlive.setText("17");
            screen.editTextMaxInFlight.setText("5");
            screen.editTextConnTimeout.setText("1");
            screen.switchCleanSession.setChecked(true);
            screen.switchReconnect.setChecked(false);
            screen.spinnerMqttVersions.setSelection(0);
            screen.saveChanges(null);
            assertTrue(screen.isFinishing());

            PrefConnection again = openFromMenu(R.id.btnConnection, PrefConnection.class);
            assertEquals("localhost", again.editTextUrl.getText().toString());
            assertEquals(port, again.editTextPort.getText().toString());
            assertEquals("settings-client", again.editTextClientId.getText().toString());
            assertEquals("user", again.editTextUsername.getText().toString());
            assertEquals("secret", again.editTextPassword.getText().toString());
            assertEquals("17", again.editTextKeepAlive.getText().toString());
            assertEquals("5", again.editTextMaxInFlight.getText().toString());
            assertEquals("1", again.editTextConnTimeout.getText().toString());
            assertTrue(again.switchCleanSession.isChecked());
            assertFalse(again.switchReconnect.isChecked());
            assertEquals(0, again.spinnerType.getSelectedItemPosition());
            assertEquals(0, again.spinnerMqttVersions.getSelectedItemPosition());

            Connect connect = connectFromMain(broker);
            // MQTT version position 0 gives protocol name MQIsdp at level 3, which is MQTT 3.1.
            assertEquals("MQIsdp", connect.protocol);
            assertEquals(3, connect.level);
            assertEquals("settings-client", connect.clientId);
            assertEquals("user", connect.username);
            assertEquals("secret", connect.password);
            // The keep-alive goes into the packet as entered, in seconds.
            assertEquals(17, connect.keepAlive);
            // Clean session is the 0x02 flag, set because the switch was on.
            assertEquals(0x02, connect.flags & 0x02);
        }
    }

    @Test
    public void lastWillIsSavedShownAgainAndUsedByTheNextConnect() throws Exception {
        try (ServerSocket broker = new ServerSocket(0, 1, InetAddress.getByName("localhost"))) {
            // URL and port are written directly so the connect reaches this server; mqttversion 1
            // selects MQTT 3.1.1.
            Robo.prefs().putString("url", "localhost").putString("port", String.valueOf(broker.getLocalPort()))
                    .putInt("mqttversion", 1).commit();
            PrefLastWill screen = openFromMenu(R.id.btnLastWill, PrefLastWill.class);
            screen.editTopic.setText("will/topic");
            screen.editMsg.setText("gone away");
            screen.spinnerQos.setSelection(2);
            screen.switchRetain.setChecked(true);
            screen.saveChanges(null);
            assertTrue(screen.isFinishing());

            PrefLastWill again = openFromMenu(R.id.btnLastWill, PrefLastWill.class);
            assertEquals("will/topic", again.editTopic.getText().toString());
            assertEquals("gone away", again.editMsg.getText().toString());
            assertEquals(2, again.spinnerQos.getSelectedItemPosition());
            assertTrue(again.switchRetain.isChecked());

            Connect connect = connectFromMain(broker);
            // The name MQTT at level 4 is MQTT 3.1.1.
            assertEquals("MQTT", connect.protocol);
            assertEquals(4, connect.level);
            assertEquals("will/topic", connect.willTopic);
            assertEquals("gone away", connect.willMessage);
            // Will QoS sits in bits 3 and 4, here 2 from spinner position 2, and 0x20 is will
            // retain from the switch.
            assertEquals(2, (connect.flags >> 3) & 0x03);
            assertEquals(0x20, connect.flags & 0x20);
        }
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void fontSizesFollowTheBarsAndComeBack() {
        PrefFont screen = openFromMenu(R.id.btnFont, PrefFont.class);
        // At xhdpi the density is 2, so a size set in sp would read back doubled. The pixel size
        // equals the bar's progress, 30 giving 30 px, which shows the bars set sizes in pixels.
        assertEquals(screen.seekBarTitle.getProgress(), screen.tvTitle.getTextSize(), 0.5f);
        screen.seekBarTitle.setProgress(30);
        screen.seekBarInput.setProgress(20);
        screen.seekBarButton.setProgress(25);
        screen.saveChanges(null);
        assertTrue(screen.isFinishing());

        PrefFont again = openFromMenu(R.id.btnFont, PrefFont.class);
        // The saved positions come back on the bars, and the sample views take the same sizes.
        assertEquals(30, again.seekBarTitle.getProgress());
        assertEquals(20, again.seekBarInput.getProgress());
        assertEquals(25, again.seekBarButton.getProgress());
        assertEquals(30f, again.tvTitle.getTextSize(), 0.5f);
        assertEquals(20f, again.editInput.getTextSize(), 0.5f);
        assertEquals(25f, again.btnSample.getTextSize(), 0.5f);
    }
}
