/*
 * Robolectric tests for the room screens: group motor commands on RoomActivity, the naming and
 * limit rules of AddRoomActivity, and device membership, renaming, icon choice and deletion on
 * EditRoomActivity. Data comes either from demo sign-in or from entities passed to
 * AdapterSDK.breedDataEntity with EntityMode Create or Del, followed by idling so the SDK applies
 * them. Results are checked against the same AdapterSDK instance that the screens use, and against
 * the visible text that text() collects from the screen. The action and text helpers find views by
 * tag or by walking the decor view.
 */
package pl.solrora.yoodafeedback.core.room;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.solmeno.data.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;


import pl.solrora.yoodafeedback.R;
import pl.solrora.yoodafeedback.core.AdapterSDK;
import pl.solrora.yoodafeedback.core.Helpers;
import pl.solrora.yoodafeedback.core.MainActivity;
import pl.solrora.yoodafeedback.core.signInUp.SignInActivity;
import pl.solrora.yoodafeedback.testsupport.DialogShadows;
import pl.solrora.yoodafeedback.testsupport.TestSupport;
import pl.solrora.yoodafeedback.utils.Toolbar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RoomsTest {
    /**
     * The same singleton instance that the screens read. setUp resets it through TestSupport
     * before each test.
     */
    private final AdapterSDK sdk = AdapterSDK.getInstance();

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    @Test
    public void demoRoomScreenClosesAndOpensAllDevices() {
        // The demo living room is expected to list the balcony shutter and the living room
        // curtain.
        MainActivity main = demo();
        TestSupport.click(main, main.getString(R.string.demo_living_room));
        RoomActivity room = TestSupport.follow(main);
        String shown = text(room);
        assertTrue(shown, shown.contains(room.getString(R.string.demo_balcony_shutter))
                && shown.contains(room.getString(R.string.demo_living_room_curtain)));

        // Close all drives each demo device to 100 percent, and open all drives each to 0 percent.
        // The test expects both to settle within 3500 ms of idling.
        room.findViewById(R.id.fragment_room_devices_close_all).performClick();
        TestSupport.idleFor(3500);
        // These are the ids the test expects for the demo living room's devices.
        for (long id : new long[]{21, 22, 23}) assertEquals(100, sdk.getDemoDevicePercent(id));
        assertTrue(text(room), text(room).contains("100%"));
        room.findViewById(R.id.fragment_room_devices_open_all).performClick();
        TestSupport.idleFor(3500);
        for (long id : new long[]{21, 22, 23}) assertEquals(0, sdk.getDemoDevicePercent(id));
    }

    @Test
    public void standInRoomScreenMovesAndStopsMotors() {
        // The first standInRoom call also signs in and binds one hub. The two devices are created
        // inside this room.
        Room room = standInRoom("KITCHEN");
        Device a = standInDevice(room, "A"), b = standInDevice(room, "B");
        RoomActivity screen = TestSupport.launch(RoomActivity.class, roomIntent(RoomActivity.class, room));
        screen.findViewById(R.id.fragment_room_devices_close_all).performClick();
        // 25000 ms is given for both motors to reach 100 percent after close all.
        TestSupport.idleFor(25000);
        assertEquals(100, percent(a));
        assertEquals(100, percent(b));
        assertTrue(text(screen), text(screen).contains("100%"));

        // Opening runs for only 4000 ms before stop all. The 25000 ms that follow would be enough
        // to finish the run, so a position strictly between 0 and 100 shows that the stop held the
        // motors where they were.
        screen.findViewById(R.id.fragment_room_devices_open_all).performClick();
        TestSupport.idleFor(4000);
        screen.findViewById(R.id.fragment_room_devices_stop_all).performClick();
        TestSupport.idleFor(25000);
        assertTrue("halted: " + percent(a), percent(a) > 0 && percent(a) < 100);
        assertTrue("halted: " + percent(b), percent(b) > 0 && percent(b) < 100);
    }

    @Test
    public void roomScreenHandsEmptyRoomToEditAndClosesForDeletedRoom() {
        Room empty = standInRoom("EMPTY");
        RoomActivity screen = TestSupport.launch(RoomActivity.class, roomIntent(RoomActivity.class, empty));
        // A room with no devices makes RoomActivity finish straight away and start
        // EditRoomActivity with the same room under the "room" extra.
        assertTrue(screen.isFinishing());
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(EditRoomActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(empty, next.getSerializableExtra("room"));

        // Same host, but the room id is offset by 100 so that no room in the SDK matches. The
        // screen then finishes without starting anything.
        Room gone = new Room();
        gone.setHostId(empty.getHostId());
        gone.setRoomId(empty.getRoomId() + 100);
        screen = TestSupport.launch(RoomActivity.class, roomIntent(RoomActivity.class, gone));
        assertTrue(screen.isFinishing());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void addRoomCreatesUpperCasedRoomAndOpensItsEditScreen() {
        // A GARAGE room already exists, so the new room is created next to it.
        standInRoom("GARAGE");
        AddRoomActivity add = TestSupport.launch(AddRoomActivity.class);
        // The padded lower-case answer is stored trimmed and upper-cased, as KITCHEN, which the
        // loop below searches for.
        DialogShadows.answer(" kitchen ");
        add.findViewById(R.id.edit_room_name_layout).performClick();
        TestSupport.idle();
        assertTrue(add.isFinishing());
        Room created = null;
        for (Room r : sdk.getRoomList()) if (r.getName().equals("KITCHEN")) created = r;
        assertNotNull(created);
        // After creating the room, AddRoomActivity opens EditRoomActivity for it and finishes.
        Intent next = shadowOf(add).getNextStartedActivity();
        assertEquals(EditRoomActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(created, next.getSerializableExtra("room"));
    }

    @Test
    public void addRoomRefusesEmptyOrTakenNameAndDemoCreation() {
        standInRoom("Garage");
        AddRoomActivity add = TestSupport.launch(AddRoomActivity.class);
        // SAVE with no name entered gives the empty-name toast.
        action(add, Toolbar.ActionType.SAVE);
        assertEquals(add.getString(R.string.name_cannot_be_ampty), ShadowToast.getTextOfLatestToast());
        // The existing room is named "Garage", so "garage" is refused. The test expects the
        // uniqueness check to ignore case.
        DialogShadows.answer("garage");
        add.findViewById(R.id.edit_room_name_layout).performClick();
        TestSupport.idle();
        assertEquals(add.getString(R.string.name_must_be_unique), ShadowToast.getTextOfLatestToast());
        assertEquals(1, sdk.getRoomList().size());
        assertFalse(add.isFinishing());
        // Starting at 1 adds MAX_NUMBER_ROOMS minus one rooms to the existing Garage, which brings
        // the total to the limit. The expected dialog formats the limit with the literal 20.
        for (int i = 1; i < AdapterSDK.MAX_NUMBER_ROOMS; i++) standInRoom("R" + i);
        DialogShadows.answer("cellar");
        add.findViewById(R.id.edit_room_name_layout).performClick();
        TestSupport.idle();
        assertEquals(add.getString(R.string.add_group) + ": " + add.getString(R.string.max_number_of_objects_reached, 20),
                DialogShadows.last());
        assertEquals(AdapterSDK.MAX_NUMBER_ROOMS, sdk.getRoomList().size());

        // A second reset switches to the demo, which has one room. Creation there is refused with
        // a dialog after 1500 ms, and the room count stays at 1.
        TestSupport.reset();
        demo();
        add = TestSupport.launch(AddRoomActivity.class);
        DialogShadows.answer("office");
        add.findViewById(R.id.edit_room_name_layout).performClick();
        TestSupport.idleFor(1500);
        assertEquals(add.getString(R.string.demo_mode) + ": " + add.getString(R.string.no_creation_in_demo_mode),
                DialogShadows.last());
        assertEquals(1, sdk.getRoomList().size());
    }

    @Test
    public void editRoomMovesDevicesInAndOutAndRenames() {
        Room room = standInRoom("HALL"), other = standInRoom("BATH");
        // OWN starts in the edited room, FOREIGN in another room, and LOOSE in no room, which is
        // room id 0.
        Device own = standInDevice(room, "OWN"), foreign = standInDevice(other, "FOREIGN"), loose = standInDevice(null, "LOOSE");
        EditRoomActivity edit = TestSupport.launch(EditRoomActivity.class, roomIntent(EditRoomActivity.class, room));
        // Clicking a row toggles membership. LOOSE joins HALL and OWN leaves it for room id 0.
        // FOREIGN first asks for confirmation, so the false answer leaves it in BATH and the true
        // answer moves it into HALL.
        TestSupport.click(edit, "LOOSE");
        TestSupport.click(edit, "OWN");
        DialogShadows.answer(false);
        TestSupport.click(edit, "FOREIGN");
        assertEquals(edit.getString(R.string.move_device) + ": " + edit.getString(R.string.move_device_confirm), DialogShadows.last());
        assertEquals(other.getRoomId(), sdk.getDevice(-1, foreign.getDeviceId()).getRoomId());
        DialogShadows.answer(true);
        TestSupport.click(edit, "FOREIGN");
        assertEquals(room.getRoomId(), sdk.getDevice(-1, foreign.getDeviceId()).getRoomId());
        assertEquals(room.getRoomId(), sdk.getDevice(-1, loose.getDeviceId()).getRoomId());
        assertEquals(0, sdk.getDevice(-1, own.getDeviceId()).getRoomId());

        // The new name is upper-cased on save, and saving closes the screen.
        DialogShadows.answer("lobby");
        edit.findViewById(R.id.edit_room_name_layout).performClick();
        action(edit, Toolbar.ActionType.SAVE);
        TestSupport.idle();
        assertEquals("LOBBY", sdk.getRoom(-1, room.getRoomId()).getName());
        assertTrue(edit.isFinishing());
    }

    @Test
    public void editRoomListFollowsDevicesDeletedAndPairedMeanwhile() {
        Room room = standInRoom("HALL");
        Device gone = standInDevice(room, "GONE");
        EditRoomActivity edit = TestSupport.launch(EditRoomActivity.class, roomIntent(EditRoomActivity.class, room));
        // The device is deleted through the SDK while the edit screen is open. The screen's list
        // is expected to drop it without being reopened.
        gone.setEntityMode(HostDataEntity.EntityMode.Del);
        sdk.breedDataEntity(-1, gone);
        TestSupport.idle();
        // The 3000 ms idle inside standInDevice also gives the open screen time to show the newly
        // paired device.
        standInDevice(null, "NEW");
        assertFalse(text(edit), text(edit).contains("GONE"));
        assertTrue(text(edit), text(edit).contains("NEW"));
    }

    @Test
    public void editRoomSavesIconPickedInGridUnderUnchangedName() {
        Room room = standInRoom("HALL");
        EditRoomActivity edit = TestSupport.launch(EditRoomActivity.class, roomIntent(EditRoomActivity.class, room));
        // The icon grid opens inside the same activity, in list_recycler_view. The test expects
        // the grid's second cell to store pic 12.
        edit.findViewById(R.id.edit_room_icon_layout).performClick();
        TestSupport.idle();
        RecyclerView grid = edit.findViewById(R.id.list_recycler_view);
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        action(edit, Toolbar.ActionType.SAVE);
        TestSupport.idle();
        assertEquals(12, sdk.getRoom(-1, room.getRoomId()).getPic());
        assertTrue(edit.isFinishing());
    }

    @Test
    public void editRoomDeleteMovesDevicesOutThenDeletesRoom() {
        Room room = standInRoom("ATTIC");
        Device a = standInDevice(room, "A");
        EditRoomActivity edit = TestSupport.launch(EditRoomActivity.class, roomIntent(EditRoomActivity.class, room));
        // Answering false to the delete confirmation keeps the room in the SDK.
        DialogShadows.answer(false);
        action(edit, Toolbar.ActionType.DELETE);
        TestSupport.idle();
        assertNotNull(sdk.getRoom(-1, room.getRoomId()));

        DialogShadows.answer(true);
        action(edit, Toolbar.ActionType.DELETE);
        // After confirming, the room is gone, its device is moved out to room id 0, and the screen
        // closes, all within 100 ms of idling.
        TestSupport.idleFor(100);
        assertEquals(edit.getString(R.string.delete) + ": " + edit.getString(R.string.delete_group_confirm), DialogShadows.last());
        assertNull(sdk.getRoom(-1, room.getRoomId()));
        assertEquals(0, sdk.getDevice(-1, a.getDeviceId()).getRoomId());
        assertTrue(edit.isFinishing());
    }

    // ---- helpers ----

    private static MainActivity demo() {
        // Enters demo mode from the sign-in screen and waits 2000 ms for the demo data to load on
        // MainActivity.
        SignInActivity signIn = TestSupport.launch(SignInActivity.class);
        signIn.findViewById(R.id.demo_mode_textview).performClick();
        MainActivity main = TestSupport.follow(signIn);
        TestSupport.idleFor(2000);
        return main;
    }

    private int percent(Device d) {
        // Reads the device again from the SDK, because the Device passed in is the copy captured
        // when it was created and does not follow later moves.
        return Helpers.getDeviceMotorPercent(sdk.getDevice(-1, d.getDeviceId()), false);
    }

    private static Intent roomIntent(Class<? extends Activity> screen, Room room) {
        // Passes the room as a serializable extra under "room", which both RoomActivity and
        // EditRoomActivity read.
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("room", room);
    }

    /** Signs in and binds a hub (once), then creates a room. */
    private Room standInRoom(String name) {
        // A hub is bound only while the host list is empty, so later calls in the same test reuse
        // the first hub.
        if (sdk.getHostList().isEmpty()) TestSupport.signInWithHubs(1);
        Room room = new Room();
        room.setName(name);
        room.setEntityMode(HostDataEntity.EntityMode.Create);
        sdk.breedDataEntity(-1, room);
        TestSupport.idle();
        // Returns the first room whose name matches exactly. If creation failed, the test fails
        // here instead of at a later lookup.
        for (Room r : sdk.getRoomList()) if (r.getName().equals(name)) return r;
        throw new AssertionError("room not created");
    }

    private Device standInDevice(Room room, String name) {
        Device device = new Device();
        device.setName(name);
        device.setDeviceType(Constants.DeviceType.ELECTRIC_ROLLER_X);
        device.setPicNo((short) 4);
        // A null room gives room id 0, which the tests use for a device in no room.
        device.setRoomId(room == null ? 0 : room.getRoomId());
        device.setEntityMode(HostDataEntity.EntityMode.Create);
        sdk.breedDataEntity(-1, device);
        // Pairing is given 3000 ms before the device list is searched by exact name.
        TestSupport.idleFor(3000);
        for (Device d : sdk.getDeviceList()) if (d.getName().equals(name)) return d;
        throw new AssertionError("device not paired");
    }

    private static void action(Activity screen, Toolbar.ActionType type) {
        // Actions are located by their ActionType tag, as in the hub tests. The assert makes a
        // missing action fail with a readable message.
        View view = screen.getWindow().getDecorView().findViewWithTag(type);
        assertNotNull(type + " action", view);
        view.performClick();
    }

    private static String text(Activity screen) {
        StringBuilder sb = new StringBuilder();
        // Joins the text of every visible TextView with '|', so contains() checks only see what is
        // on screen. The callback returns false for every view, and only collects text.
        TestSupport.find(screen.getWindow().getDecorView(), x -> {
            if (x instanceof TextView && x.isShown()) sb.append(((TextView) x).getText()).append('|');
            return false;
        });
        return sb.toString();
    }
}
