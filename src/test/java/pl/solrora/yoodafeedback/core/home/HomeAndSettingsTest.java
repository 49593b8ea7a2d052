/*
 * Checks the Home and Settings tabs of MainActivity, mostly in demo mode reached through
 * MainActivityTest.demoMain. Tests switch Home between its rooms and devices lists, read row
 * texts, and check which screen each click starts. In Settings they toggle the alternative mode,
 * end the demo, log out and open the hubs and locations lists. Started screens are read from the
 * shadow's next started intent through started. Results are checked against AdapterSDK,
 * DeviceStateHolder, ModeManager, shared preferences and the dialogs recorded by DialogShadows.
 */
package pl.solrora.yoodafeedback.core.home;

import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.solmeno.data.Device;
import com.solmeno.data.Room;
import com.solmeno.id.BaseActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pl.solrora.yoodafeedback.R;
import pl.solrora.yoodafeedback.core.AdapterSDK;
import pl.solrora.yoodafeedback.core.DataActivity;
import pl.solrora.yoodafeedback.core.DeviceStateHolder;
import pl.solrora.yoodafeedback.core.ListRecyclerViewAdapter;
import pl.solrora.yoodafeedback.core.MainActivity;
import pl.solrora.yoodafeedback.core.MainActivityTest;
import pl.solrora.yoodafeedback.core.ModeManager;
import pl.solrora.yoodafeedback.core.device.AddDeviceActivity;
import pl.solrora.yoodafeedback.core.device.DeviceActivity;
import pl.solrora.yoodafeedback.core.hub.AddHubActivity;
import pl.solrora.yoodafeedback.core.room.AddRoomActivity;
import pl.solrora.yoodafeedback.core.room.RoomActivity;
import pl.solrora.yoodafeedback.core.signInUp.SignInActivity;
import pl.solrora.yoodafeedback.testsupport.DialogShadows;
import pl.solrora.yoodafeedback.testsupport.TestSupport;
import pl.solrora.yoodafeedback.utils.UserUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeAndSettingsTest {

    @Before
    public void setUp() {
        // Resets the shared SDK and dialog state, so demo data or sign-in from one test does not
        // carry into the next.
        TestSupport.reset();
    }

    /**
     * Reads one text view of a row by id, here the percent column of device rows.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static Intent started(MainActivity main, Class<?> screen) {
        // Takes the next intent MainActivity started and fails unless it targets the expected
        // screen. The intent is returned so its extras can be checked.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertNotNull(screen.getSimpleName() + " not started", intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static MainActivity demoSettings() {
        // Settings is opened through the menu item, then idle lets the tab be shown before any
        // view is read.
        MainActivity main = MainActivityTest.demoMain();
        main.findViewById(R.id.menu_item_settings).performClick();
        TestSupport.idle();
        return main;
    }

    @Test
    public void homeShowsRoomsThenDevices() {
        MainActivity main = MainActivityTest.demoMain();
        View rooms = main.findViewById(R.id.fragment_home_show_rooms);
        // Home opens on the rooms list, with the rooms tab selected and the refresh button hidden.
        assertTrue(rooms.isSelected());
        assertEquals(View.GONE, main.findViewById(R.id.refresh_group_devices_button).getVisibility());
        assertNotNull(MainActivityTest.row(main, main.getString(R.string.demo_living_room)));

        main.findViewById(R.id.fragment_home_show_devices).performClick();
        TestSupport.idleFor(10000);   // the device info answers, spaced 2 s apart
        assertFalse(rooms.isSelected());
        assertEquals(View.VISIBLE, main.findViewById(R.id.refresh_group_devices_button).getVisibility());
        View shutter = MainActivityTest.row(main, main.getString(R.string.demo_window_shutter));
        // Each demo device row shows its position as a percent: 75, 50 and 33. The living room row
        // is no longer found once devices are shown.
        assertEquals("75%", text(shutter, R.id.item_extra_text));
        assertEquals("50%", text(MainActivityTest.row(main, main.getString(R.string.demo_balcony_shutter)), R.id.item_extra_text));
        assertEquals("33%", text(MainActivityTest.row(main, main.getString(R.string.demo_living_room_curtain)), R.id.item_extra_text));
        assertNull(MainActivityTest.find(main.getWindow().getDecorView(), main.getString(R.string.demo_living_room)));
    }

    @Test
    public void refreshAsksDevicesAgain() {
        MainActivity main = MainActivityTest.demoMain();
        main.findViewById(R.id.fragment_home_show_devices).performClick();
        TestSupport.idleFor(10000);
        // Device 21 reads OK once its answer has come back.
        assertEquals("OK", DeviceStateHolder.getInstance().getDeviceStateName(21));

        main.findViewById(R.id.refresh_group_devices_button).performClick();
        // The click sets RESP at once, before any idle time. After another 10000, device 23 reads
        // OK again and the shutter row still shows 75%.
        assertEquals("RESP", DeviceStateHolder.getInstance().getDeviceStateName(21));
        TestSupport.idleFor(10000);
        assertEquals("OK", DeviceStateHolder.getInstance().getDeviceStateName(23));
        assertEquals("75%", text(MainActivityTest.row(main, main.getString(R.string.demo_window_shutter)), R.id.item_extra_text));
    }

    @Test
    public void addOpensAddRoomOrAddDevicePerList() {
        MainActivity main = MainActivityTest.demoMain();
        // On the rooms list, add starts AddRoomActivity. After switching to devices, the same
        // button starts AddDeviceActivity.
        main.findViewById(R.id.fragment_home_add_item).performClick();
        started(main, AddRoomActivity.class);

        main.findViewById(R.id.fragment_home_show_devices).performClick();
        TestSupport.idle();
        main.findViewById(R.id.fragment_home_add_item).performClick();
        started(main, AddDeviceActivity.class);
    }

    @Test
    public void addWithoutHubOffersAddHub() {
        // Launched without signing in, so the account has no hub.
        MainActivity main = TestSupport.launch(MainActivity.class);
        // The first warning is answered no, so its text is checked and no screen starts. On the
        // second click the dialog goes on to AddHubActivity.
        DialogShadows.answer(false);
        main.findViewById(R.id.fragment_home_add_item).performClick();
        assertEquals(main.getString(R.string.warning_excl) + ": " + main.getString(R.string.no_account_hub), DialogShadows.last());
        assertNull(shadowOf(main).getNextStartedActivity());

        main.findViewById(R.id.fragment_home_add_item).performClick();
        started(main, AddHubActivity.class);
    }

    @Test
    public void itemClicksOpenRoomAndDeviceScreens() {
        MainActivity main = MainActivityTest.demoMain();
        MainActivityTest.row(main, main.getString(R.string.demo_living_room)).performClick();
        Intent intent = started(main, RoomActivity.class);
        // The living room is room 11 and the balcony shutter is device 22. Each is passed in its
        // extra, and the opened screen shows its name.
        assertEquals(11, ((Room) intent.getSerializableExtra("room")).getRoomId());
        RoomActivity room = TestSupport.launch(RoomActivity.class, intent);
        assertNotNull(MainActivityTest.find(room.getWindow().getDecorView(), main.getString(R.string.demo_living_room)));

        main.findViewById(R.id.fragment_home_show_devices).performClick();
        TestSupport.idle();
        MainActivityTest.row(main, main.getString(R.string.demo_balcony_shutter)).performClick();
        intent = started(main, DeviceActivity.class);
        assertEquals(22, ((Device) intent.getSerializableExtra("device")).getDeviceId());
        DeviceActivity device = TestSupport.launch(DeviceActivity.class, intent);
        assertNotNull(MainActivityTest.find(device.getWindow().getDecorView(), main.getString(R.string.demo_balcony_shutter)));
    }

    @Test
    public void listWithListenerOtherThanScreenFillsRowsAndTakesClicks() {
        // A bare BaseActivity hosts the adapter, whose click listener is a lambda rather than the
        // screen itself.
        BaseActivity screen = TestSupport.launch(BaseActivity.class);
        Room room = new Room();
        room.setName("KITCHEN");
        List<Object> clicked = new ArrayList<>();
        ListRecyclerViewAdapter adapter = new ListRecyclerViewAdapter(screen, new ArrayList<>(Arrays.asList(room)),
                (o, holder) -> clicked.add(o), R.layout.fragment_list_room_item_dark);
        // The holder is made with a throwaway FrameLayout parent and view type 0. It is then bound
        // to position 0, which fills in the name.
        ListRecyclerViewAdapter.ViewHolder row = adapter.createViewHolder(new FrameLayout(screen), 0);
        adapter.bindViewHolder(row, 0);
        assertEquals("KITCHEN", ((TextView) row.mView.findViewById(R.id.item_name)).getText().toString());
        row.mView.performClick();
        // The click passes the bound room to the listener, and nothing else.
        assertEquals(Arrays.asList(room), clicked);
    }

    @Test
    public void settingsShowsLocationAndTogglesAltMode() {
        MainActivity main = demoSettings();
        assertEquals(main.getString(R.string.locations) + ": LOCATION",
                ((TextView) main.findViewById(R.id.settings_location_name)).getText().toString());
        TextView alt = main.findViewById(R.id.settings_alt_mode_textview);
        // The alt-mode label ends in "wył." while the mode is off and in "wł." once it is on.
        assertTrue(alt.getText().toString().endsWith("wył."));

        main.findViewById(R.id.settings_alt_mode).performClick();
        assertTrue(ModeManager.getInstance().isOn());
        assertTrue(alt.getText().toString().endsWith("wł."));
        // Turning the mode on shows a dialog and writes true to is_alt_mode_on in the working_mode
        // preferences.
        assertTrue(DialogShadows.last().startsWith("Tryby alternatywny"));
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("working_mode", 0)
                .getBoolean("is_alt_mode_on", false));

        // With the in-memory flag switched off, loadState must still return true from the stored
        // preference.
        ModeManager.setIsOn(null, false);
        assertTrue(ModeManager.loadState(main));
    }

    @Test
    public void endDemoReturnsToSignInWithoutDemoData() {
        MainActivity main = demoSettings();
        // In demo mode the logout row reads end_demo. Tapping it opens sign-in and finishes Main,
        // leaving no demo mode, rooms or hubs.
        assertEquals(main.getString(R.string.end_demo),
                ((TextView) main.findViewById(R.id.settings_logout_textview)).getText().toString());
        main.findViewById(R.id.settings_logout).performClick();
        started(main, SignInActivity.class);
        assertTrue(main.isFinishing());
        AdapterSDK sdk = AdapterSDK.getInstance();
        assertFalse(sdk.isDemoMode());
        assertTrue(sdk.getRoomList().isEmpty());
        assertTrue(sdk.getHostList().isEmpty());
    }

    @Test
    public void logoutClearsStoredStatusAndStopsSdk() {
        MainActivityTest.signIn();
        // The login status is stored first, so the logout can be seen clearing it.
        UserUtils.storeLoginedStatus(RuntimeEnvironment.getApplication(), true);
        MainActivity main = TestSupport.launch(MainActivity.class);
        main.findViewById(R.id.menu_item_settings).performClick();
        TestSupport.idle();
        assertEquals(main.getString(R.string.logout),
                ((TextView) main.findViewById(R.id.settings_logout_textview)).getText().toString());

        main.findViewById(R.id.settings_logout).performClick();
        started(main, SignInActivity.class);
        assertFalse(UserUtils.restoreLoginedStatus(main));
        assertFalse(AdapterSDK.getInstance().isStarted());
        assertNull(AdapterSDK.getInstance().getCurrentUser());
    }

    @Test
    public void settingsOpenHubsAndLocationsLists() {
        MainActivityTest.signIn();
        MainActivity main = TestSupport.launch(MainActivity.class);
        main.findViewById(R.id.menu_item_settings).performClick();
        TestSupport.idle();
        // After a normal sign-in, the current location is HOME.
        assertEquals(main.getString(R.string.locations) + ": HOME",
                ((TextView) main.findViewById(R.id.settings_location_name)).getText().toString());

        main.findViewById(R.id.settings_hubs).performClick();
        // The hubs row starts DataActivity with data_type 0.
        assertEquals(0, started(main, DataActivity.class).getIntExtra("data_type", -1));

        main.findViewById(R.id.settings_locations).performClick();
        // The locations row opens DataActivity, which follow launches so its rows can be read.
        DataActivity locations = TestSupport.follow(main);
        assertNotNull(MainActivityTest.find(locations.getWindow().getDecorView(), main.getString(R.string.select_location)));
        View home = MainActivityTest.row(locations, "HOME");
        // The HOME row, which is the current location, shows a visible extra image with a
        // drawable.
        assertEquals(View.VISIBLE, home.findViewById(R.id.item_extra_image).getVisibility());
        assertNotNull(((android.widget.ImageView) home.findViewById(R.id.item_extra_image)).getDrawable());
        // Clicking the current location neither closes the list nor starts another screen.
        home.performClick();
        assertFalse(locations.isFinishing());
        assertNull(shadowOf(locations).getNextStartedActivity());
    }
}
