/*
 * Drives the device edit screen end to end under Robolectric. Each test signs in with one or two
 * hubs, pairs a motor through DeviceSetupTest.pairDevice and opens EditDeviceActivity with the
 * device in the "device" extra. It then clicks rows, toolbar actions and limit-screen buttons.
 * Pickers and limit screens are taken with follow and handed back with returnTo, and dialog
 * answers are queued in advance through DialogShadows. Outcomes are checked against the shared
 * AdapterSDK singleton, so they reflect what the screens stored and not only what the views show.
 */
package pl.solrora.yoodafeedback.core.device;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.solmeno.data.Device;
import com.solmeno.data.HostBox;
import com.solmeno.data.HostDataEntity;
import com.solmeno.data.Room;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import pl.solrora.yoodafeedback.R;
import pl.solrora.yoodafeedback.core.AdapterSDK;
import pl.solrora.yoodafeedback.core.DataActivity;
import pl.solrora.yoodafeedback.core.Helpers;
import pl.solrora.yoodafeedback.core.enums.LimitPosition;
import pl.solrora.yoodafeedback.testsupport.DialogShadows;
import pl.solrora.yoodafeedback.testsupport.TestSupport;
import pl.solrora.yoodafeedback.utils.Toolbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.solrora.yoodafeedback.core.device.DeviceSetupTest.clickAction;
import static pl.solrora.yoodafeedback.core.device.DeviceSetupTest.clickText;
import static pl.solrora.yoodafeedback.core.device.DeviceSetupTest.pairDevice;
import static pl.solrora.yoodafeedback.core.device.DeviceSetupTest.returnTo;
import static pl.solrora.yoodafeedback.testsupport.TestSupport.signInWithHubs;
import static pl.solrora.yoodafeedback.core.device.DeviceSetupTest.start;
import static pl.solrora.yoodafeedback.testsupport.TestSupport.follow;
import static pl.solrora.yoodafeedback.testsupport.TestSupport.idle;
import static pl.solrora.yoodafeedback.testsupport.TestSupport.idleFor;

/** Edit device (name, type, room, hub, save, delete) and the favourite position on the limit screen. */
@RunWith(RobolectricTestRunner.class)
public class DeviceEditTest {

    /**
     * The singleton is read after each action, so assertions see what the screens stored rather
     * than what the views show.
     */
    private final AdapterSDK sdk = AdapterSDK.getInstance();

    @Before
    public void setUp() {
        // The SDK and the dialog records are shared by all tests, so state is reset first. This
        // way counts and indexes such as getRoomList().get(0) start from a known state.
        TestSupport.reset();
    }

    @Test
    public void editDeviceSavesNameTypeAndRoom() {
        signInWithHubs(1);
        Device device = pairDevice(GeneralDeviceType.ROLLER_SHUTTER);
        Room room = new Room();
        room.setName("BEDROOM");
        room.setEntityMode(HostDataEntity.EntityMode.Create);
        // The room is created through the same SDK call the screens use, with the -1 host argument
        // used throughout these tests. The assertion at the end expects it to be the first room in
        // the list.
        sdk.breedDataEntity(-1, room);
        idle();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceActivity.class);
        intent.putExtra("device", device);
        // Edit is reached from the device screen's EDIT action rather than launched directly.
        // EditDeviceActivity therefore receives the intent that DeviceActivity builds.
        DeviceActivity deviceScreen = TestSupport.launch(DeviceActivity.class, intent);
        clickAction(deviceScreen, Toolbar.ActionType.EDIT);
        ActivityController<EditDeviceActivity> edit = start(EditDeviceActivity.class, shadowOf(deviceScreen).getNextStartedActivity());
        EditDeviceActivity e = edit.get();

        // The queued answer is what the name dialog returns when the row is clicked. The label
        // shows the name exactly as typed.
        DialogShadows.answer("Bedroom blind");
        e.findViewById(R.id.edit_device_name_layout).performClick();
        assertEquals("Bedroom blind", ((TextView) e.findViewById(R.id.tv_name)).getText().toString());
        DialogShadows.answer((Object) null);            // cancelled: the name stays
        e.findViewById(R.id.edit_device_name_layout).performClick();
        assertEquals("Bedroom blind", ((TextView) e.findViewById(R.id.tv_name)).getText().toString());

        e.findViewById(R.id.edit_device_type_layout).performClick();
        // follow takes the picker that the click started. The pick comes back through returnTo,
        // which delivers the result before the edit screen resumes.
        DataActivity types = follow(e);
        clickText(types, "Roller blind");
        returnTo(types, edit);
        e.findViewById(R.id.edit_device_room_layout).performClick();
        DataActivity rooms = follow(e);
        clickText(rooms, "BEDROOM");
        returnTo(rooms, edit);
        assertEquals("BEDROOM", ((TextView) e.findViewById(R.id.tv_room)).getText().toString());

        // Saving stores the name upper-cased, so "Bedroom blind" becomes "BEDROOM BLIND". The type
        // pick is stored as the picture number of ROLLER_BLIND, and the room as the id of the room
        // created above.
        clickAction(e, Toolbar.ActionType.SAVE);
        idle();
        assertTrue(e.isFinishing());
        assertNull(shadowOf(e).getNextStartedActivity());   // not a new device: no device screen
        Device stored = sdk.getDevice(-1, device.getDeviceId());
        assertEquals("BEDROOM BLIND", stored.getName());
        assertEquals(GeneralDeviceType.ROLLER_BLIND.getIntValue(), stored.getPicNo());
        assertEquals(sdk.getRoomList().get(0).getRoomId(), stored.getRoomId());
    }

    @Test
    public void deleteAsksFirstThenRemovesDevice() {
        signInWithHubs(1);
        Device device = pairDevice(GeneralDeviceType.ROLLER_SHUTTER);
        EditDeviceActivity e = start(EditDeviceActivity.class, editIntent(device)).get();
        // The first delete confirmation is answered no. DELETE must then leave the screen open
        // with the single device still in place.
        DialogShadows.answer(false);
        clickAction(e, Toolbar.ActionType.DELETE);
        idle();
        assertFalse(e.isFinishing());
        assertEquals(1, sdk.getDeviceList().size());
        clickAction(e, Toolbar.ActionType.DELETE);        // yes
        idle();
        assertTrue(e.isFinishing());
        assertTrue(sdk.getDeviceList().isEmpty());
    }

    @Test
    public void hubPickedOnHubRowIsWhereSaveMovesTheDevice() {
        // With two hubs the hub row is expected to be visible. In DeviceSetupTest, with one hub,
        // the add screen's hub picker stays hidden.
        signInWithHubs(2);
        Device device = pairDevice(GeneralDeviceType.ROLLER_SHUTTER);
        long firstHostId = device.getHostId();
        ActivityController<EditDeviceActivity> edit = start(EditDeviceActivity.class, editIntent(device));
        EditDeviceActivity e = edit.get();
        View hubRow = e.findViewById(R.id.edit_device_hub_layout);
        assertEquals(View.VISIBLE, hubRow.getVisibility());
        hubRow.performClick();
        DataActivity hubs = follow(e);
        assertTrue(hubs.isSelectMode());
        clickText(hubs, "HUB 2");
        returnTo(hubs, edit);
        HostBox second = sdk.getHostList().get(1);
        // The label holds the hub name and its MAC on two lines. clickText matched "HUB 2" against
        // the first line only.
        assertEquals("HUB 2\nMAC: " + second.getMacAddr(), ((TextView) e.findViewById(R.id.tv_hub_mac)).getText().toString());
        clickAction(e, Toolbar.ActionType.SAVE);
        idle();
        assertTrue(e.isFinishing());
        // After saving, a lookup under the old host id finds nothing while the new host id finds
        // the device. This shows the device was moved, not copied.
        assertNull(sdk.getDevice(firstHostId, device.getDeviceId()));
        assertEquals(second.getHostId(), sdk.getDevice(second.getHostId(), device.getDeviceId()).getHostId());
    }

    @Test
    public void topLimitFromEditScreenJogsAndSets() {
        signInWithHubs(1);
        Device device = pairDevice(GeneralDeviceType.ROLLER_SHUTTER);
        EditDeviceActivity e = start(EditDeviceActivity.class, editIntent(device)).get();
        // For a roller shutter, the motor options block must be visible before the top-limit
        // button is used.
        assertEquals(View.VISIBLE, e.findViewById(R.id.edit_device_motor_options_layout).getVisibility());
        e.findViewById(R.id.edit_top_limit_position_button).performClick();
        EditDeviceLimitPositionActivity top = follow(e);
        assertEquals(LimitPosition.TOP, top.getIntent().getSerializableExtra("device_limit_position"));
        // The jogs run down, down, up, which leaves the motor one step below its start. The
        // reading of 1 percent shows each jog moves it by one percent, and each click gets 200 of
        // idle time before the next.
        top.findViewById(R.id.step_down_button).performClick();
        idleFor(200);
        top.findViewById(R.id.step_down_button).performClick();
        idleFor(200);
        top.findViewById(R.id.step_up_button).performClick();
        idleFor(200);
        assertEquals(1, sdk.getDevice(-1, device.getDeviceId()).getMotoStatusXcPercent());
        clickAction(top, Toolbar.ActionType.SAVE);
        idle();
        Device stored = sdk.getDevice(-1, device.getDeviceId());
        assertTrue(stored.isSettingUpPointPrecent());
        assertEquals(0, stored.getMotoStatusXcPercent());   // where it stands is the new top
    }

    @Test
    public void favouriteSetOnLimitScreenThenDeleted() {
        signInWithHubs(1);
        Device device = pairDevice(GeneralDeviceType.ROLLER_SHUTTER);
        ActivityController<EditDeviceActivity> edit = start(EditDeviceActivity.class, editIntent(device));
        EditDeviceActivity e = edit.get();
        // setMotorControls keeps both favourite buttons hidden; their listeners are driven directly
        e.findViewById(R.id.edit_favourite_position_button).performClick();
        EditDeviceLimitPositionActivity fav = follow(e);
        assertEquals(fav.getString(R.string.favourite_position), DeviceSetupTest.toolbarTitle(fav));
        // Driving down for 8000 and then stopping leaves the motor at 40 percent, the value read
        // back as the favourite. That is 5 percent a second, the same rate the other limit tests
        // show.
        fav.findViewById(R.id.bt_down).performClick();
        idleFor(8000);
        fav.findViewById(R.id.bt_stop).performClick();
        idle();
        clickAction(fav, Toolbar.ActionType.SAVE);
        idle();
        returnTo(fav, edit);                               // result 2: point status asked again
        // The edit screen's own copy of the device is read by reflection. The favourite has to be
        // checked on what the screen holds after its point-status request.
        Device held = (Device) TestSupport.getField(e, "mDevice");
        assertTrue(Helpers.isDeviceFavouritePositionSet(held));
        assertEquals(40, Helpers.getDeviceFavouritePosition(held));

        // Deleting acts on the held device as well: afterwards the flag is cleared and the
        // position reads 0.
        e.findViewById(R.id.delete_favourite_position_button).performClick();
        idle();
        held = (Device) TestSupport.getField(e, "mDevice");
        assertFalse(Helpers.isDeviceFavouritePositionSet(held));
        assertEquals(0, Helpers.getDeviceFavouritePosition(held));
    }

    /**
     * Builds the edit screen's launch intent with the device under the "device" extra, the same
     * key DeviceActivity receives.
     */
    private static Intent editIntent(Device device) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditDeviceActivity.class);
        intent.putExtra("device", device);
        return intent;
    }
}
