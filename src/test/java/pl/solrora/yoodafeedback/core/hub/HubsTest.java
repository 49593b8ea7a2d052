/*
 * Robolectric tests for the hub screens: binding a hub from the hub list through a Wi-Fi name and
 * password, refusing blank input, the demo-mode refusal, and renaming or deleting a hub on
 * EditHubActivity. The tests and the screens share state through the AdapterSDK singleton, and
 * each test reads its host list to check the outcome. Screens are opened either by hand-built
 * intents or by following the intent the previous screen started. Toolbar actions are found by
 * their ActionType tag. Queued DialogShadows answers stand in for the user's replies to dialogs.
 */
package pl.solrora.yoodafeedback.core.hub;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.solmeno.data.HostBox;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import pl.solrora.yoodafeedback.R;
import pl.solrora.yoodafeedback.core.AdapterSDK;
import pl.solrora.yoodafeedback.core.DataActivity;
import pl.solrora.yoodafeedback.core.MainActivityTest;
import pl.solrora.yoodafeedback.testsupport.DialogShadows;
import pl.solrora.yoodafeedback.testsupport.TestSupport;
import pl.solrora.yoodafeedback.utils.Toolbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HubsTest {

    @Before
    public void setUp() {
        // Runs before each test, because the host list and sign-in state live in the process-wide
        // AdapterSDK and would otherwise carry over from the previous test.
        TestSupport.reset();
    }

    private static Intent hubsIntent() {
        // These tests use the extra data_type 0 to open DataActivity as the hub list.
        return new Intent(RuntimeEnvironment.getApplication(), DataActivity.class).putExtra("data_type", 0);
    }

    private static void clickAction(android.app.Activity activity, Toolbar.ActionType action) {
        // Toolbar actions have no view id to look up, so the action is found by its ActionType tag
        // on the whole decor view. The assert gives a readable failure when an action is not
        // shown, for example SAVE before anything has changed.
        View view = activity.getWindow().getDecorView().findViewWithTag(action);
        assertNotNull(action + " missing", view);
        view.performClick();
    }

    private static String rowText(HostBox host) {
        // Must match the row label exactly, because MainActivityTest.row looks the row up by its
        // text: the name, a line break, then "MAC: " and the address.
        return host.getName() + "\nMAC: " + host.getMacAddr();
    }

    private static AddHubActivity addHubScreen(String ssid, String password) {
        // Every call launches a fresh AddHubActivity, so a second call does not see the first
        // call's input. The screen is returned so the caller can read the toast it raised.
        AddHubActivity add = TestSupport.launch(AddHubActivity.class);
        ((TextView) add.findViewById(R.id.add_hub_wifi_name_edittext)).setText(ssid);
        ((TextView) add.findViewById(R.id.add_hub_wifi_password_edittext)).setText(password);
        add.findViewById(R.id.add_hub_connect_button).performClick();
        return add;
    }

    @Test
    public void addFromHubListBindsHubAndCloses() {
        MainActivityTest.signIn();
        ActivityController<DataActivity> list = Robolectric.buildActivity(DataActivity.class, hubsIntent()).setup();
        TestSupport.idle();
        clickAction(list.get(), Toolbar.ActionType.ADD);
        // Pausing and stopping the list mirrors what Android does when AddHubActivity opens on top
        // of it. The restart, start and resume further down then make the list redraw with the new
        // hub.
        list.pause().stop();

        // Picks up the AddHubActivity that the ADD click started.
        AddHubActivity add = TestSupport.follow(list.get());
        ((TextView) add.findViewById(R.id.add_hub_wifi_name_edittext)).setText("MyWifi");
        ((TextView) add.findViewById(R.id.add_hub_wifi_password_edittext)).setText("wifipass");
        add.findViewById(R.id.add_hub_connect_button).performClick();
        // The busy overlay appears as soon as connect is clicked. After 3000 ms of idling, the
        // bind has finished, the screen is closing and the overlay is gone.
        assertTrue(MainActivityTest.overlay(add));
        TestSupport.idleFor(3000);
        assertTrue(add.isFinishing());
        assertFalse(MainActivityTest.overlay(add));

        list.restart().start().resume();
        TestSupport.idle();
        // Exactly one host is bound. It is in Control status and has the default name taken from
        // R.string.hub.
        assertEquals(1, AdapterSDK.getInstance().getHostList().size());
        HostBox hub = AdapterSDK.getInstance().getHostList().get(0);
        assertEquals(HostBox.HostStatus.Control, hub.getHostStatus());
        assertEquals(add.getString(R.string.hub), hub.getName());
        View row = MainActivityTest.row(list.get(), rowText(hub));
        // A bound hub's row shows an image in item_extra_image.
        assertNotNull(((android.widget.ImageView) row.findViewById(R.id.item_extra_image)).getDrawable());
    }

    @Test
    public void addHubRefusesEmptyNameOrPassword() {
        MainActivityTest.signIn();
        // An empty password is reported first. The second screen passes a name made only of a
        // space with a valid password, and the test expects that name to count as empty.
        AddHubActivity add = addHubScreen("MyWifi", "");
        assertEquals(add.getString(R.string.wifi_password_cannot_be_empty), ShadowToast.getTextOfLatestToast());
        add = addHubScreen(" ", "wifipass");
        assertEquals(add.getString(R.string.wifi_name_cannot_be_empty), ShadowToast.getTextOfLatestToast());
        assertFalse(MainActivityTest.overlay(add));
        // Even after 5000 ms no bind has started: the screen stays open, no overlay is shown and
        // no host is added.
        TestSupport.idleFor(5000);
        assertFalse(add.isFinishing());
        assertTrue(AdapterSDK.getInstance().getHostList().isEmpty());
    }

    @Test
    public void failedWifiConfigShowsErrorAndStays() throws Exception {
        AddHubActivity add = TestSupport.launch(AddHubActivity.class);
        // Demo mode is switched on after the screen is launched, so the check happens when connect
        // is clicked. The refusal is shown as a dialog titled add_hub, not as a toast.
        AdapterSDK.getInstance().setDemoMode(true);
        ((TextView) add.findViewById(R.id.add_hub_wifi_password_edittext)).setText("wifipass");
        ((TextView) add.findViewById(R.id.add_hub_wifi_name_edittext)).setText("MyWifi");
        add.findViewById(R.id.add_hub_connect_button).performClick();
        TestSupport.idleFor(3000);
        assertEquals(add.getString(R.string.add_hub) + ": No new hubs in demo version!", DialogShadows.last());
        assertFalse(MainActivityTest.overlay(add));
        assertFalse(add.isFinishing());
    }

    @Test
    public void editHubShowsRenamesAndDeletes() {
        MainActivityTest.signIn();
        MainActivityTest.addHub();
        HostBox hub = AdapterSDK.getInstance().getHostList().get(0);
        DataActivity list = TestSupport.launch(DataActivity.class, hubsIntent());
        MainActivityTest.row(list, rowText(hub)).performClick();
        // Clicking a hub row starts EditHubActivity with the hub under the "hostbox" extra. The
        // two are compared by host id.
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(hub.getHostId(), ((HostBox) intent.getSerializableExtra("hostbox")).getHostId());

        // The captured intent is reused, so the edit screen gets the same hostbox extra that the
        // list sent.
        EditHubActivity edit = TestSupport.launch(EditHubActivity.class, intent);
        assertEquals(hub.getName(), ((TextView) edit.findViewById(R.id.edit_hub_name_textview)).getText().toString());
        assertEquals(hub.getMacAddr(), ((TextView) edit.findViewById(R.id.edit_hub_mac_textview)).getText().toString());
        // The time text is only checked for being non-empty, not for its content.
        assertFalse(((TextView) edit.findViewById(R.id.edit_hub_time_textview)).getText().toString().isEmpty());

        // "Garage" is queued as the reply to the name dialog that opens when the name row is
        // clicked. SAVE then appears, because the name has changed.
        DialogShadows.answer("Garage");
        edit.findViewById(R.id.edit_hub_name_layout).performClick();
        clickAction(edit, Toolbar.ActionType.SAVE);
        TestSupport.idle();
        assertTrue(edit.isFinishing());
        assertEquals("Garage", AdapterSDK.getInstance().getHostList().get(0).getName());

        edit = TestSupport.launch(EditHubActivity.class, intent);
        clickAction(edit, Toolbar.ActionType.DELETE);
        TestSupport.idle();
        assertTrue(edit.isFinishing());
        assertTrue(AdapterSDK.getInstance().getHostList().isEmpty());
    }

    @Test
    public void editHubKeepsNameOnBlankOrSameAndStaysOnCancelledDelete() {
        MainActivityTest.signIn();
        MainActivityTest.addHub();
        HostBox hub = AdapterSDK.getInstance().getHostList().get(0);
        EditHubActivity edit = TestSupport.launch(EditHubActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), EditHubActivity.class).putExtra("hostbox", hub));

        // The three queued answers are used in order: a blank name (refused with a toast), the
        // unchanged name, and false to cancel the delete confirmation.
        DialogShadows.answer("  ", hub.getName(), false);
        edit.findViewById(R.id.edit_hub_name_layout).performClick();
        assertEquals(edit.getString(R.string.name_cannot_be_ampty), ShadowToast.getTextOfLatestToast());
        edit.findViewById(R.id.edit_hub_name_layout).performClick();
        // Neither answer changed the name, so there is no SAVE action, and the label still shows
        // the old name.
        assertNull(edit.getWindow().getDecorView().findViewWithTag(Toolbar.ActionType.SAVE));
        assertEquals(hub.getName(), ((TextView) edit.findViewById(R.id.edit_hub_name_textview)).getText().toString());

        clickAction(edit, Toolbar.ActionType.DELETE);
        TestSupport.idle();
        // A cancelled delete keeps the screen open and leaves the single hub bound.
        assertFalse(edit.isFinishing());
        assertEquals(1, AdapterSDK.getInstance().getHostList().size());
    }
}
