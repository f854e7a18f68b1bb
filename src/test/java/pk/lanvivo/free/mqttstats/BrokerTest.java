/*
 * Drives the main screen against a broker on the local machine the way a user would, and checks
 * both the app's log and what a second client sees. Every test but the failed-connect one opens a
 * connected activity through Robo.connectedMain. The peer client connects before each test and
 * disconnects after it. Topic and client-id suffixes from System.nanoTime keep runs from seeing
 * each other's messages.
 */
package pk.lanvivo.free.mqttstats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/** What the main screen does against mosquitto on 127.0.0.1:1883, as a user drives it. */
@RunWith(RobolectricTestRunner.class)
public class BrokerTest {

    /** Another client of the broker, that publishes to the app and sees what it publishes. */
    private MqttClient peer;

    @Before
    public void connectPeer() throws Exception {
        // The suffix keeps the peer's id unique, since a broker drops an existing connection when
        // another client connects with the same id.
        peer = new MqttClient(Robo.BROKER, "peer" + System.nanoTime(), new MemoryPersistence());
        peer.connect();
    }

    @After
    public void disconnectPeer() throws Exception {
        peer.disconnect();
    }

    /**
     * Fills the subscribe fields and then calls the subscribe button's handler directly. The QoS
     * is used as the spinner position, so position 2 means QoS 2.
     */
    private void subscribeTo(MainActivity activity, String topic, int qos) {
        activity.subTopicInput.setText(topic);
        activity.subQosSpinner.setSelection(qos);
        activity.subscribe(null);
    }

    @Test
    public void connectsAndDisconnects() throws Exception {
        MainActivity activity = Robo.connectedMain("connect");

        assertEquals("Disconnect", activity.connectButton.getText().toString());
        assertTrue(activity.connectButton.isEnabled());
        assertTrue(activity.sendButton.isEnabled());

        // The log line and button label change at once on the click, while Connection Lost arrives
        // later, so it is awaited before the client is checked.
        activity.connectButton.performClick();
        assertTrue(activity.logText.getText().toString().endsWith("Disconnected\n"));
        assertEquals("Connect", activity.connectButton.getText().toString());
        assertFalse(activity.sendButton.isEnabled());
        Robo.waitForLog(activity, "Connection Lost");
        assertFalse(activity.mqttClient.isConnected());

        activity.connectButton.performClick();
        Robo.waitFor(() -> "connect again", () -> activity.connectButton.getText().toString().equals("Disconnect"));
        // Connecting again must reuse the one service binding rather than add a second.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
    }

    @Test
    public void failedConnectSaysWhyAndCanBeTriedAgain() throws Exception {
        Robo.bindMqttService();
        int closedPort;
        // A server socket on port 0 gets a free port and is closed at once, so nothing listens
        // there and the connect is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        Robo.prefs().putString("port", String.valueOf(closedPort)).putString("client_id", "fail" + System.nanoTime()).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        activity.connectButton.performClick();
        // The button stays disabled while the connect is pending.
        assertFalse(activity.connectButton.isEnabled());
        Robo.waitForLog(activity, "Failed to connect: ");
        assertTrue(activity.logText.getText().toString().contains("Connection refused"));
        assertEquals("Connect", activity.connectButton.getText().toString());
        assertTrue(activity.connectButton.isEnabled());

        Robo.prefs().putString("port", "1883").commit();
        activity.connectButton.performClick();
        Robo.waitForLog(activity, "Connected..");
        assertEquals("Disconnect", activity.connectButton.getText().toString());
    }

    @Test
    public void publishesTopicPayloadQosAndRetainAndRefusesEmptyOnes() throws Exception {
        MainActivity activity = Robo.connectedMain("publish");
        String topic = "publish/" + System.nanoTime();

        activity.topicInput.setText(topic);
        activity.payloadInput.setText("");
        activity.sendButton.performClick();
        Robo.waitForLog(activity, "Topic and payload need to have data to publish");

        // A non-ASCII payload shows that the text goes out as UTF-8, the charset the peer decodes
        // it with.
        activity.payloadInput.setText("héllo");
        activity.pubQosSpinner.setSelection(1);
        activity.retainSwitch.setChecked(true);
        activity.sendButton.performClick();
        Robo.waitForLog(activity, "Delivered");
        assertTrue(activity.logText.getText().toString().contains("Sending: héllo"));

        // Retained, so a subscriber that comes later still gets it, with its QoS.
        BlockingQueue<MqttMessage> received = new ArrayBlockingQueue<>(1);
        // The peer subscribes only after delivery, so it can only receive the broker's retained
        // copy. Because it subscribes at QoS 2, the QoS it receives is the one published with, 1.
        peer.subscribe(topic, 2, (t, message) -> received.add(message));
        // poll gives null after five seconds, and the next line then fails.
        MqttMessage message = received.poll(5, TimeUnit.SECONDS);
        assertEquals("héllo", new String(message.getPayload(), "UTF-8"));
        assertEquals(1, message.getQos());
        assertTrue(message.isRetained());
        // An empty retained payload makes the broker delete this topic's retained message.
        peer.publish(topic, new byte[0], 0, true);
    }

    @Test
    public void subscribesOnceAndLogsWhatArrives() throws Exception {
        MainActivity activity = Robo.connectedMain("subscribe");
        String topic = "subscribe/" + System.nanoTime();

        subscribeTo(activity, topic, 1);
        Robo.waitForLog(activity, "subscribed to: " + topic);
        assertEquals(1, activity.subscriptionAdapter.getCount());
        assertTrue(activity.preferences.prefs.getString("sub_items", "").contains(topic));

        subscribeTo(activity, topic, 1);
        Robo.waitForLog(activity, "All ready subscribed to: " + topic);
        assertEquals(1, activity.subscriptionAdapter.getCount());

        // The pause lets the subscription take effect at the broker, since a message published
        // before that would not be delivered.
        Thread.sleep(500);
        peer.publish(topic, "arrived".getBytes(), 1, false);
        Robo.waitForLog(activity, "arrived");
    }

    @Test
    public void ninthSubscriptionWarnsAndTenthShowsAdAndReachesBroker() throws Exception {
        MainActivity activity = Robo.connectedMain("tenth");
        String prefix = "tenth/" + System.nanoTime() + "/";

        for (int i = 1; i <= 9; i++) {
            subscribeTo(activity, prefix + i, 0);
        }
        assertTrue(ShadowToast.showedToast("Ad on the next subscription"));
        subscribeTo(activity, prefix + 10, 0);
        // InterstitialAd.show calls onAdClosed at once, so pendingSubscription clears quickly. The
        // message below proves the tenth topic still reached the broker after the ad.
        Robo.waitFor(() -> "the interstitial to close", () -> activity.pendingSubscription == null);

        assertEquals(10, activity.subscriptionAdapter.getCount());
        Thread.sleep(500);
        peer.publish(prefix + 10, "tenth arrived".getBytes(), 1, false);
        Robo.waitForLog(activity, "tenth arrived");
    }

    @Test
    public void unsubscribesByButtonAndByLongPress() throws Exception {
        MainActivity activity = Robo.connectedMain("unsubscribe");
        String prefix = "unsubscribe/" + System.nanoTime() + "/";
        subscribeTo(activity, prefix + "button", 0);
        subscribeTo(activity, prefix + "press", 0);
        subscribeTo(activity, prefix + "kept", 0);

        activity.subTopicInput.setText(prefix + "button");
        activity.unsubscribe(null);
        // The count of 2 after two unsubscribes shows that the button unsubscribe leaves its row.
        // Position 1 is therefore still the press topic, and the long press removes its row and
        // its saved entry.
        activity.subscribeList.getOnItemLongClickListener().onItemLongClick(activity.subscribeList, null, 1, 1);
        Robo.waitForLog(activity, "Unsubscribed Success\nUnsubscribed Success");

        assertEquals(2, activity.subscriptionAdapter.getCount());
        assertFalse(activity.preferences.prefs.getString("sub_items", "").contains(prefix + "press"));
        Thread.sleep(500);
        peer.publish(prefix + "button", "not wanted 1".getBytes(), 1, false);
        peer.publish(prefix + "press", "not wanted 2".getBytes(), 1, false);
        peer.publish(prefix + "kept", "still wanted".getBytes(), 1, false);
        Robo.waitForLog(activity, "still wanted");
        assertFalse(activity.logText.getText().toString().contains("not wanted"));
    }

    @Test
    public void savedSubscriptionsAreSubscribedAgainOnConnect() throws Exception {
        String topic = "restore/" + System.nanoTime();
        // sub_items holds the saved list as a JSON array of topic and qos objects, and
        // ConnectListener.onSuccess subscribes to them again.
        Robo.prefs().putString("sub_items", "[{\"topic\":\"" + topic + "\",\"qos\":1}]").commit();

        MainActivity activity = Robo.connectedMain("restore");
        Thread.sleep(500);
        peer.publish(topic, "restored".getBytes(), 1, false);

        Robo.waitForLog(activity, "restored");
    }
}
