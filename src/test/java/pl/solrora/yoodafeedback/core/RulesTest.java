/*
 * Checks the static rules in Helpers and HubVerifier against plain data objects, under Robolectric
 * so Android resources and locale names are available. The rules covered are name sorting and
 * naming, weekday names, dp to px conversion, motor percent and angle selection, favourite
 * position bytes, scene command lists and their text. HubVerifier is checked for keeping only
 * listed hubs and for filtering devices, rooms and scenes in place. One test switches the shared
 * AdapterSDK singleton into demo mode, so each test starts from TestSupport.reset().
 */
package pl.solrora.yoodafeedback.core;

import android.content.Context;
import android.content.res.Resources;

import com.solmeno.data.Cmd;
import com.solmeno.data.Constants.DeviceType;
import com.solmeno.data.Constants.MotoCmd;
import com.solmeno.data.Device;
import com.solmeno.data.HostBox;
import com.solmeno.data.Room;
import com.solmeno.data.Scene;
import com.solmeno.id2.sdk.DOOYAID2Sdk;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.text.Collator;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import pl.solrora.yoodafeedback.R;
import pl.solrora.yoodafeedback.core.device.FakeDevice;
import pl.solrora.yoodafeedback.core.device.GeneralDeviceType;
import pl.solrora.yoodafeedback.testsupport.TestSupport;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * Robolectric's application context; its resources supply the display density and the strings
     * that the checks compare against.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    /**
     * Builds a room holding only a hub id and a name, the two fields that the sorting, naming and
     * hub-filtering checks read.
     */
    private static Room room(long hostId, String name) {
        Room room = new Room();
        room.setHostId(hostId);
        room.setName(name);
        return room;
    }

    /**
     * Builds a hub from an id, a MAC and a status; the MAC decides whether HubVerifier lists it
     * and the status whether it can count as active.
     */
    private static HostBox hub(long hostId, String mac, HostBox.HostStatus status) {
        HostBox hub = new HostBox();
        hub.setHostId(hostId);
        hub.setMacAddr(mac);
        hub.setHostStatus(status);
        return hub;
    }

    @Test
    public void namesDaysAndUnits() {
        // Fake devices must come back already ordered by the default Collator, so each name
        // compares no greater than the next.
        List<FakeDevice> fakes = FakeDevice.getList(app);
        for (int i = 1; i < fakes.size(); i++) {
            assertTrue(Collator.getInstance().compare(fakes.get(i - 1).getName(), fakes.get(i).getName()) <= 0);
        }
        List<Room> rooms = new ArrayList<>(Arrays.asList(room(1, "kitchen"), room(1, "Attic"), room(1, "bath")));
        // Sorts in place; Attic must end up first and kitchen last.
        Helpers.sortListByName(rooms);
        assertEquals("Attic bath kitchen", rooms.get(0).getName() + " " + rooms.get(1).getName() + " " + rooms.get(2).getName());
        assertEquals("CURTAIN", Helpers.getObjectName(GeneralDeviceType.CURTAIN));
        assertEquals("bath", Helpers.getObjectName(rooms.get(1)));
        // An object with no name to give yields the empty string rather than failing.
        assertEquals("", Helpers.getObjectName(new Object()));

        String[] shortDays = new DateFormatSymbols().getShortWeekdays();
        // Local names run Monday first, so index 0 is Monday and 6 is Sunday; Calendar's constants
        // are used only to index getShortWeekdays.
        String[] week = Helpers.weekdaysLocalNames();
        assertEquals(shortDays[Calendar.MONDAY], week[0]);
        assertEquals(shortDays[Calendar.SUNDAY], week[6]);
        // The selection array is in the same Monday-first order. With true, the selected days
        // become short names joined by a comma and a space, so the first and last flags give
        // Monday then Sunday.
        assertEquals(shortDays[Calendar.MONDAY] + ", " + shortDays[Calendar.SUNDAY],
                Helpers.daysSelectedToString(new byte[]{1, 0, 0, 0, 0, 0, 1}, true));
        // With false the full day name is used: the third flag is Wednesday.
        assertEquals(new DateFormatSymbols().getWeekdays()[Calendar.WEDNESDAY], Helpers.daysSelectedToString(new byte[]{0, 0, 1, 0, 0, 0, 0}, false));

        float density = app.getResources().getDisplayMetrics().density;
        // dpToPx rounds to nearest by adding 0.5 before truncating; at density 1.5, 10 dp gives
        // (int) 15.5 = 15.
        assertEquals((int) (10 * density + 0.5f), Helpers.dpToPx(app, 10));
        // A null context falls back to the density of the system resources.
        assertEquals((int) (24 * Resources.getSystem().getDisplayMetrics().density + 0.5f), Helpers.dpToPx(null, 24));
        // For these sizes pxToDp must undo dpToPx exactly.
        for (int dp : new int[]{1, 10, 48}) assertEquals(dp, Helpers.pxToDp(app, Helpers.dpToPx(app, dp)));
    }

    @Test
    public void devicePositionsAndActiveHubs() throws Exception {
        // The curtain and communicating light types count as bidirectional; the plain roller does
        // not.
        assertTrue(Helpers.isDeviceBidirectional(DeviceType.ELECTRIC_CURTAIN_X));
        assertTrue(Helpers.isDeviceBidirectional(DeviceType.LIGHT_COMM));
        assertFalse(Helpers.isDeviceBidirectional(DeviceType.ELECTRIC_ROLLER));
        // Only the first hub counts: the second is Offline, and the third is in Control but has a
        // MAC that HubVerifier does not list (see the last test).
        assertEquals(1, Helpers.getActiveHostsCount(new ArrayList<>(Arrays.asList(hub(1, "DEMO", HostBox.HostStatus.Control),
                hub(2, "DEMO", HostBox.HostStatus.Offline), hub(3, "0A0B0C0D0E0F", HostBox.HostStatus.Control)))));

        Device device = new Device();
        device.setDeviceId(21);
        // A reported percent outside 0..100 is clamped: 150 gives 100 and -2 gives 0.
        device.setMotoStatusXcPercent(150);
        assertEquals(100, Helpers.getDeviceMotorPercent(device, true));
        device.setMotoStatusXcPercent(-2);
        assertEquals(0, Helpers.getDeviceMotorPercent(device, true));
        device.setMotoCurrentXcPercent(40);
        device.setMotoStatusXcPercent(-1);  // no status: the current percent
        assertEquals(40, Helpers.getDeviceMotorPercent(device, true));
        device.setMotoCurrentAngle(30);
        // While requestPara is set, the percent still comes from the current value, 40.
        device.setRequestPara(true);
        assertEquals(40, Helpers.getDeviceMotorPercent(device, true));
        device.setMotoStatusAngle(120);
        // With requestPara set, the angle is the current one, 30, even though a status angle of
        // 120 is present. Once it is cleared the status angle wins, and a status of -1 falls back
        // to the current angle again.
        assertEquals(30, Helpers.getDeviceMotorAngle(device, true));
        device.setRequestPara(false);
        assertEquals(120, Helpers.getDeviceMotorAngle(device, true));
        device.setMotoStatusAngle(-1);
        assertEquals(30, Helpers.getDeviceMotorAngle(device, true));

        AdapterSDK sdk = AdapterSDK.getInstance();
        // Every call on this proxy listener does nothing and returns null, so the SDK has a
        // listener but does not react to callbacks.
        sdk.setListener((DOOYAID2Sdk.DOOYAID2SdkInterface) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{DOOYAID2Sdk.DOOYAID2SdkInterface.class}, (p, m, a) -> null));
        sdk.setContext(app);
        sdk.setDemoMode(true);
        // In demo mode the values come from the SDK's demo state for device id 21, not from the
        // Device fields. The percent reads 75, and the angle follows setDemoDeviceAngle.
        assertEquals(75, Helpers.getDeviceMotorPercent(device, true));
        sdk.setDemoDeviceAngle(21, 60);
        assertEquals(60, Helpers.getDeviceMotorAngle(device, true));

        // 33 zeroed bytes, so that index 32 exists.
        byte[] info = new byte[33];
        device.setDeviceInfo(info);
        // 0x1E alone reads as no favourite: position 0, and not set.
        info[12] = 0x1E;
        assertEquals(0, Helpers.getDeviceFavouritePosition(device));
        assertFalse(Helpers.isDeviceFavouritePositionSet(device));
        // 0x9E keeps the low seven bits at 30 and adds the top bit; together with byte 32 set, the
        // position reads 30 and counts as set.
        info[12] = (byte) 0x9E;
        info[32] = 0x20;
        assertEquals(30, Helpers.getDeviceFavouritePosition(device));
        assertTrue(Helpers.isDeviceFavouritePositionSet(device));
    }

    @Test
    public void sceneCommandsAndTheirText() {
        // Up and down arrows are returned for the roller and curtain types; a light type gets 0,
        // meaning no image.
        assertEquals(R.drawable.ic_arrow_drop_up_black_24dp, Helpers.getCmdImageRes(MotoCmd.UP.getCmd(), DeviceType.ELECTRIC_ROLLER));
        assertEquals(R.drawable.ic_arrow_drop_down_black_24dp, Helpers.getCmdImageRes(MotoCmd.DOWN.getCmd(), DeviceType.ELECTRIC_CURTAIN_X));
        assertEquals(0, Helpers.getCmdImageRes(MotoCmd.UP.getCmd(), DeviceType.LIGHT_COMM));
        // Scene commands depend on the type: a plain roller offers up and down, the blind type
        // adds the percent command, and a light offers none.
        assertEquals(Arrays.<Cmd>asList(MotoCmd.UP, MotoCmd.DOWN), Helpers.getDeviceSceneCommands(DeviceType.ELECTRIC_ROLLER));
        assertEquals(Arrays.<Cmd>asList(MotoCmd.UP, MotoCmd.DOWN, MotoCmd.PERCENT_RUNING_LIGHT_DIMMER),
                Helpers.getDeviceSceneCommands(DeviceType.ELECTRIC_DAY_LIGHT_BLIND_X));
        assertTrue(Helpers.getDeviceSceneCommands(DeviceType.LIGHT_COMM).isEmpty());
        // The percent command is allowed in scenes for the bidirectional roller type but not for
        // the plain roller.
        assertTrue(Helpers.isDeviceCommandForScene(DeviceType.ELECTRIC_ROLLER_X, MotoCmd.PERCENT_RUNING_LIGHT_DIMMER.getCmd()));
        assertFalse(Helpers.isDeviceCommandForScene(DeviceType.ELECTRIC_ROLLER, MotoCmd.PERCENT_RUNING_LIGHT_DIMMER.getCmd()));

        // Inputs beyond range are capped, so percent 150 becomes 100 and angle 200 becomes 180;
        // they follow a leading byte of 0x01 for this flag pair.
        assertArrayEquals(new byte[]{0x01, 100, (byte) 180}, Helpers.getPercentRunningLightDimmerData(true, false, (short) 150, (short) 200));
        // Up and down map to the ends, 0 and 100; stop has no percent and gives -1.
        assertEquals(0, Helpers.getCommandPercent(MotoCmd.UP));
        assertEquals(100, Helpers.getCommandPercent(MotoCmd.DOWN));
        assertEquals(-1, Helpers.getCommandPercent(MotoCmd.STOP));
        GeneralDeviceType venetian = GeneralDeviceType.VENETIAN_BLIND;
        Cmd percent = MotoCmd.PERCENT_RUNING_LIGHT_DIMMER.setData(Helpers.getPercentRunningLightDimmerData(true, true, (short) 40, (short) 180));
        assertEquals(40, Helpers.getCommandPercent(percent));
        // The stored angle in 0..180 is shown shifted by 90: 180 gives 90, and 30 below gives -60.
        assertEquals(90, Helpers.getCommandAngle(percent));
        // With true, the text starts with the type's command name and then appends percent and
        // angle in brackets.
        assertEquals(venetian.getCommandName(app, percent, true) + " [ 40% | 90° ]", Helpers.commandToString(app, percent, venetian, true));
        percent.setData(Helpers.getPercentRunningLightDimmerData(true, true, (short) 40, (short) 30));
        assertEquals(-60, Helpers.getCommandAngle(percent));
        // With false, the name is left out and the bracket follows a newline.
        assertEquals("\n[ 40% | -60° ]", Helpers.commandToString(app, percent, venetian, false));
        percent.setData(Helpers.getPercentRunningLightDimmerData(true, false, (short) 40, (short) 150));
        assertEquals("\n[ 40% ]", Helpers.commandToString(app, percent, venetian, false));   // no angle flag
        // A plain up command prints just the type's command name, even with false.
        assertEquals(venetian.getCommandName(app, MotoCmd.UP, true), Helpers.commandToString(app, MotoCmd.UP, venetian, false));
    }

    @Test
    public void hubVerifierKeepsListedHubsAndFiltersTheirDataInPlace() {
        // The lookup is case-sensitive: DEMO is listed, demo is not.
        assertTrue(HubVerifier.isHubVerified("DEMO"));
        assertFalse(HubVerifier.isHubVerified("demo"));
        HostBox listed = hub(1, "DEMO", HostBox.HostStatus.Control);
        ArrayList<HostBox> hubs = new ArrayList<>(Arrays.asList(hub(2, "0A0B0C0D0E0F", HostBox.HostStatus.Control), listed));
        // getHubs returns only the listed hubs in a new list and leaves the input holding both.
        assertEquals(Arrays.asList(listed), HubVerifier.getHubs(hubs));
        assertEquals(2, hubs.size());

        ArrayList<Device> devices = new ArrayList<>();
        for (long hostId : new long[]{2, 1, 2, 1}) {
            Device d = new Device();
            d.setHostId(hostId);
            d.setDeviceId(devices.size());
            devices.add(d);
        }
        // verifyDevices filters the given list in place and returns it. Device ids equal their
        // index, so hosts 2, 1, 2, 1 leave ids 1 and 3.
        assertSame(devices, HubVerifier.verifyDevices(hubs, devices));
        assertEquals(Arrays.asList(1L, 3L), Arrays.asList(devices.get(0).getDeviceId(), devices.get(1).getDeviceId()));
        ArrayList<Room> rooms = new ArrayList<>(Arrays.asList(room(2, "a"), room(2, "b"), room(1, "c")));
        // Rooms are filtered the same way; the remaining room must equal a fresh room of host 1
        // named c.
        assertSame(rooms, HubVerifier.verifyRooms(hubs, rooms));
        assertEquals(Arrays.asList(room(1, "c")), rooms);
        Scene s1 = new Scene(), s2 = new Scene();
        s1.setHostId(1);
        s2.setHostId(2);
        ArrayList<Scene> scenes = new ArrayList<>(Arrays.asList(s1, s2));
        // Scenes are filtered in place too: only the host 1 scene remains.
        assertSame(scenes, HubVerifier.verifyScenes(hubs, scenes));
        assertEquals(Arrays.asList(s1), scenes);
    }
}
