/*
 * Robolectric tests for MainActivity: tab switching and menu colours, the shop link, the quit
 * dialog, the hub check that follows cloud data, and running demo scenes. The public static
 * helpers build app states (demo session, signed-in account, bound hub) and query views and the
 * loading overlay, so other tests can reuse them. Every test starts from TestSupport.reset. State
 * is shared through the AdapterSDK singleton and through DialogShadows, which records dialog
 * messages and is told beforehand how to answer yes/no dialogs.
 */
package pl.solrora.yoodafeedback.core;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solmeno.data.HostBox;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import pl.solrora.yoodafeedback.R;
import pl.solrora.yoodafeedback.core.home.HomeFragment;
import pl.solrora.yoodafeedback.core.home.ScenesFragment;
import pl.solrora.yoodafeedback.core.home.SettingsFragment;
import pl.solrora.yoodafeedback.core.hub.AddHubActivity;
import pl.solrora.yoodafeedback.core.signInUp.SignInActivity;
import pl.solrora.yoodafeedback.testsupport.DialogShadows;
import pl.solrora.yoodafeedback.testsupport.TestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    /**
     * Clicking the demo link on sign-in starts MainActivity; follow takes that started intent and
     * the final idle lets its first loading run.
     */
    public static MainActivity demoMain() {
        SignInActivity signIn = TestSupport.launch(SignInActivity.class);
        signIn.findViewById(R.id.demo_mode_textview).performClick();
        MainActivity main = TestSupport.follow(signIn);
        TestSupport.idle();
        return main;
    }

    /** Registers and signs in an account through AdapterSDK; hubs bound earlier load 1 s later. */
    public static void signIn() {
        AdapterSDK.getInstance().registerUserByEmail("user@example.com", "secret1");
        TestSupport.idle();
        AdapterSDK.getInstance().userLogin("user@example.com", "secret1");
        TestSupport.idle();
    }

    /** Binds a stand-in hub through the add-hub screen. */
    public static void addHub() {
        // The connect click binds a hub. Waiting 3 s of fake time and checking that the screen
        // finishes confirms the binding completed before the caller goes on.
        AddHubActivity add = TestSupport.launch(AddHubActivity.class);
        ((TextView) add.findViewById(R.id.add_hub_wifi_name_edittext)).setText("MyWifi");
        ((TextView) add.findViewById(R.id.add_hub_wifi_password_edittext)).setText("wifipass");
        add.findViewById(R.id.add_hub_connect_button).performClick();
        TestSupport.idleFor(3000);
        assertTrue(add.isFinishing());
    }

    public static Fragment tab(MainActivity main) {
        // The fragment in the main container is the currently selected tab.
        return main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
    }

    /** The row view (list item) holding a TextView with the given text. */
    public static View row(Activity activity, String text) {
        // The matching label may sit deep inside a row's layout, so its parents are walked up
        // until the list item view is reached.
        View v = find(activity.getWindow().getDecorView(), text);
        if (v == null) throw new AssertionError("no row " + text);
        while (!(v instanceof ListViewAdapter.ItemView)) v = (View) v.getParent();
        return v;
    }

    /**
     * Depth-first search in child order, returning the first match. contentEquals compares
     * characters, so styled text matches a plain String.
     */
    public static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    public static boolean overlay(Activity activity) {
        // Reads the activity's private loadingDialog by reflection. It counts as an overlay only
        // when it exists and is showing.
        Dialog d = (Dialog) TestSupport.getField(activity, "loadingDialog");
        return d != null && d.isShowing();
    }

    private static int color(MainActivity main, int id) {
        // Menu item backgrounds are expected to be plain ColorDrawables; the cast fails otherwise.
        return ((ColorDrawable) main.findViewById(id).getBackground()).getColor();
    }

    @Test
    public void tabsSwitchFragmentAndHighlightItem() {
        MainActivity main = demoMain();
        assertTrue(tab(main) instanceof HomeFragment);

        main.findViewById(R.id.menu_item_scenarios).performClick();
        TestSupport.idle();
        assertTrue(tab(main) instanceof ScenesFragment);
        // Every unselected menu item shares this colour, so the previously selected item is
        // checked against it after each switch.
        int inactive = main.getResources().getColor(R.color.mmInactiveItemBkg);
        assertEquals(main.getResources().getColor(R.color.mmScenesItem), color(main, R.id.menu_item_scenarios));
        assertEquals(inactive, color(main, R.id.menu_item_home));

        main.findViewById(R.id.menu_item_settings).performClick();
        TestSupport.idle();
        assertTrue(tab(main) instanceof SettingsFragment);
        assertEquals(main.getResources().getColor(R.color.mmSettingsItem), color(main, R.id.menu_item_settings));
        assertEquals(inactive, color(main, R.id.menu_item_scenarios));

        main.findViewById(R.id.menu_item_home).performClick();
        TestSupport.idle();
        assertTrue(tab(main) instanceof HomeFragment);
        assertEquals(main.getResources().getColor(R.color.mmHomeItem), color(main, R.id.menu_item_home));
    }

    @Test
    public void shopOpensBrowser() {
        MainActivity main = demoMain();
        main.findViewById(R.id.menu_item_shop).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // Accepts both http and https links. The shop item only starts a browser intent and leaves
        // the Home tab in place.
        assertTrue(intent.getData().getScheme().startsWith("http"));
        assertTrue(tab(main) instanceof HomeFragment);
    }

    @Test
    public void backAsksToQuitAndYesStopsSdk() {
        // Launched directly, without the demo path, to show that the activity itself starts the
        // SDK.
        MainActivity main = TestSupport.launch(MainActivity.class);
        assertTrue(AdapterSDK.getInstance().isStarted());

        main.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.quit_app_confirm),
                ((TextView) dialog.findViewById(R.id.tv_content)).getText().toString());
        // Cancel closes the dialog and leaves both the activity and the SDK running; OK finishes
        // the activity and stops the SDK.
        dialog.findViewById(R.id.bt_cancel_yn).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(main.isFinishing());
        assertTrue(AdapterSDK.getInstance().isStarted());

        main.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_OK_return_yn).performClick();
        assertTrue(main.isFinishing());
        assertFalse(AdapterSDK.getInstance().isStarted());
    }

    @Test
    public void sdkLoginChecksHubsAfterCloudData() {
        // The second login runs after the hub is bound, so the cloud data MainActivity receives
        // includes that hub.
        signIn();
        addHub();
        AdapterSDK.getInstance().userLogin("user@example.com", "secret1");
        TestSupport.idle();
        MainActivity main = TestSupport.launch(MainActivity.class);
        Fragment firstHome = tab(main);

        TestSupport.idleFor(1000);                       // didRequestCloudAll: overlay, 10 s wait
        assertTrue(overlay(main));
        DialogShadows.answer(false);                     // "try again"
        TestSupport.idleFor(2000);                       // check start, then check complete
        assertFalse(overlay(main));
        // The hub check replaces the Home fragment with a new instance.
        assertNotSame(firstHome, tab(main));
        assertEquals(main.getString(R.string.connection_error) + ": " + main.getString(R.string.no_active_hub),
                DialogShadows.last());
        // After the check, every listed hub has the Control status.
        for (HostBox host : AdapterSDK.getInstance().getHostList()) {
            assertEquals(HostBox.HostStatus.Control, host.getHostStatus());
        }

        // The check start disarmed the 10 s wait: no second check.
        TestSupport.idleFor(10000);
        // Exactly one message over the whole test, and no screen is started.
        assertEquals(1, DialogShadows.shown.size());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void cloudDataWithoutCheckTimesOutIntoHubCheck() {
        // No account is signed in, so the timed-out check reports that the account has no hub.
        MainActivity main = TestSupport.launch(MainActivity.class);
        DialogShadows.answer(false);
        // Called directly with a success flag: the overlay opens and the 10 s wait starts.
        main.didRequestCloudAll(true, null);
        assertTrue(overlay(main));
        // Nothing is shown at 9 s; by 10.5 s the wait has expired, closed the overlay and run the
        // hub check.
        TestSupport.idleFor(9000);
        assertTrue(DialogShadows.shown.isEmpty());
        TestSupport.idleFor(1500);
        assertFalse(overlay(main));
        assertEquals(main.getString(R.string.warning_excl) + ": " + main.getString(R.string.no_account_hub),
                DialogShadows.last());
    }

    @Test
    public void runSceneMarksDevicesWorkingAndMovesThem() {
        MainActivity main = demoMain();
        main.findViewById(R.id.menu_item_scenarios).performClick();
        TestSupport.idle();
        AdapterSDK sdk = AdapterSDK.getInstance();
        // Demo device 21 starts at 75 %.
        assertEquals(75, sdk.getDemoDevicePercent(21));

        // The row's extra button runs the scene. Evening marks 21 and 22 working and moves them to
        // 100 %, while 23 stays at 33 %.
        row(main, main.getString(R.string.demo_evening)).findViewById(R.id.item_extra).performClick();
        assertTrue(DevicesSynchroniser.getInstance().isDeviceWorking(21));
        assertTrue(DevicesSynchroniser.getInstance().isDeviceWorking(22));
        assertEquals(100, sdk.getDemoDevicePercent(21));
        assertEquals(100, sdk.getDemoDevicePercent(22));
        assertEquals(33, sdk.getDemoDevicePercent(23));

        // Starting another scene drops the pending repeat of the first one.
        row(main, main.getString(R.string.demo_mood)).findViewById(R.id.item_extra).performClick();
        // The second scene moves 21 to 30 % at once. After 2.5 s more it is still 30 %, so no
        // later step of the first scene took effect.
        assertEquals(30, sdk.getDemoDevicePercent(21));
        TestSupport.idleFor(2500);
        assertEquals(30, sdk.getDemoDevicePercent(21));
        assertEquals(30, sdk.getDemoDevicePercent(22));
    }
}
