/*
 * Checks the main screen with no service bound and no broker: how it fills itself from saved
 * settings, how it answers actions while offline, and how its list, view switch, log and menu
 * respond. Each test writes its settings through Robo.prefs before opening the activity, since the
 * screen reads them while it is built.
 */
package pk.lanvivo.free.mqttstats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import pk.lanvivo.free.mqttstats.prefs.AppPreferencesActivity;

/** What the main screen does without a broker. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Saved subscriptions in the sub_items format: a JSON array of objects with topic and qos, in
     * list order.
     */
    private static final String SAVED_ITEMS = "[{\"topic\":\"home/a\",\"qos\":0},{\"topic\":\"home/b\",\"qos\":2}]";

    private MainActivity open() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void opensWithWhatWasSaved() {
        Robo.prefs().putString("pub_topic", "out/t").putString("sub_topic", "in/t").putInt("pub_qos", 2)
                .putInt("sub_qos", 1).putBoolean("pub_retain", true).putString("sub_items", SAVED_ITEMS).commit();

        MainActivity activity = open();

        assertEquals("out/t", activity.topicInput.getText().toString());
        assertEquals("in/t", activity.subTopicInput.getText().toString());
        // The spinner positions equal the saved QoS values.
        assertEquals(2, activity.pubQosSpinner.getSelectedItemPosition());
        assertEquals(1, activity.subQosSpinner.getSelectedItemPosition());
        assertTrue(activity.retainSwitch.isChecked());
        assertEquals(2, activity.subscribeList.getAdapter().getCount());
        assertEquals("home/b", activity.subscriptionAdapter.items.get(1).topic);
        assertEquals(2, activity.subscriptionAdapter.items.get(1).qos);
        assertEquals("Connect", activity.connectButton.getText().toString());
        // Publishing stays off until a connect succeeds.
        assertFalse(activity.sendButton.isEnabled());
    }

    @Test
    public void refusesToSendWhileOffline() {
        MainActivity activity = open();
        activity.topicInput.setText("t");
        activity.payloadInput.setText("p");

        activity.sendButton.performClick();
        activity.subscribe(null);
        activity.unsubscribe(null);

        // Each refusal adds one newline-terminated line to the log, and an offline subscribe adds
        // nothing to the list.
        assertEquals("Please connect to publish\nCannot subscribe please connect\nUnsubscribed Failed\n",
                activity.logText.getText().toString());
        assertEquals(0, activity.subscriptionAdapter.getCount());
    }

    @Test
    public void tapOnListItemFillsSubscribeFields() {
        Robo.prefs().putString("sub_items", SAVED_ITEMS).commit();
        MainActivity activity = open();

        // Clicking the second row copies its topic and its QoS, 2, into the subscribe fields.
        activity.subscribeList.performItemClick(null, 1, 1);

        assertEquals("home/b", activity.subTopicInput.getText().toString());
        assertEquals(2, activity.subQosSpinner.getSelectedItemPosition());
    }

    @Test
    public void switchesViewsWithHelpTheFirstTimeOnly() {
        MainActivity activity = open();
        Switch viewSwitch = activity.findViewById(R.id.switchSubscribeView);
        // The screen opens on the publish view, with the subscribe table hidden.
        assertEquals(View.GONE, activity.subscribeTable.getVisibility());

        viewSwitch.performClick();
        assertEquals(View.VISIBLE, activity.subscribeTable.getVisibility());
        assertEquals(View.VISIBLE, activity.subscribeList.getVisibility());
        assertEquals(View.GONE, activity.publishTable.getVisibility());
        assertEquals(View.GONE, activity.logScroll.getVisibility());
        // The help dialog appears on the first switch to the subscribe view.
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        viewSwitch.performClick();
        assertEquals(View.VISIBLE, activity.publishTable.getVisibility());
        assertEquals(View.VISIBLE, activity.logScroll.getVisibility());
        assertEquals(View.GONE, activity.subscribeTable.getVisibility());

        viewSwitch.performClick();
        assertEquals(View.VISIBLE, activity.subscribeTable.getVisibility());
        // There is still one dialog after the second switch to the subscribe view, so the help
        // shows only once.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void longPressClearsTheLog() {
        MainActivity activity = open();
        activity.logMessage("something");

        // A long press on the log empties it.
        activity.logText.performLongClick();

        assertEquals("", activity.logText.getText().toString());
    }

    @Test
    public void menuItemOpensSettings() {
        MainActivity activity = open();
        RoboMenu menu = new RoboMenu(activity);
        // The menu is built by hand into a RoboMenu to check that the settings item is present
        // before it is clicked.
        activity.onCreateOptionsMenu(menu);
        assertNotNull(menu.findItem(R.id.config_settings));

        shadowOf(activity).clickMenuItem(R.id.config_settings);

        // Clicking the item starts the settings menu screen; Robolectric records the intent rather
        // than launching it.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppPreferencesActivity.class.getName(), started.getComponent().getClassName());
    }
}
