/*
 * Drives the AdapterSDK instance in demo mode and in SDK mode, records every callback through a
 * dynamic proxy, and checks which callbacks arrive, with what arguments and after how long.
 * Delayed answers are posted to Robolectric's main looper: idle runs what is due now, and idleFor
 * advances the clock by the given milliseconds. calls is cleared between steps, so names() shows
 * only the latest answers. TestSupport.reset runs before each test.
 */
package pl.solrora.yoodafeedback.core;

import com.solmeno.data.Constants;
import com.solmeno.data.Device;
import com.solmeno.data.HostBox;
import com.solmeno.data.HostDataEntity;
import com.solmeno.data.Room;
import com.solmeno.data.Scene;
import com.solmeno.data.Timer;
import com.solmeno.id.BaseActivity;
import com.solmeno.id2.sdk.DOOYAID2Sdk;
import com.solmeno.id2.sdk.SDKConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import pl.solrora.yoodafeedback.R;
import pl.solrora.yoodafeedback.testsupport.DialogShadows;
import pl.solrora.yoodafeedback.testsupport.TestSupport;

import static org.junit.Assert.*;
import static pl.solrora.yoodafeedback.testsupport.TestSupport.idle;
import static pl.solrora.yoodafeedback.testsupport.TestSupport.idleFor;

@RunWith(RobolectricTestRunner.class)
public class AdapterSDKTest {

    private final AdapterSDK sdk = AdapterSDK.getInstance();
    /** Callbacks received, each as {method name, args...}. */
    private final List<Object[]> calls = new ArrayList<>();
    /**
     * Implements the callback interface through a dynamic proxy, so every callback is recorded
     * without writing each method; each one returns null.
     */
    private final DOOYAID2Sdk.DOOYAID2SdkInterface recorder = (DOOYAID2Sdk.DOOYAID2SdkInterface) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[]{DOOYAID2Sdk.DOOYAID2SdkInterface.class}, (proxy, method, args) -> {
                // Object methods are answered without being recorded: equals by identity, any
                // other with 0.
                if (method.getDeclaringClass() == Object.class) return method.getName().equals("equals") ? proxy == args[0] : 0;
                // A method without parameters gets null args, which is recorded as an empty list.
                List<Object> call = new ArrayList<>(Arrays.asList(args == null ? new Object[0] : args));
                call.add(0, method.getName());
                calls.add(call.toArray());
                return null;
            });

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    private List<Object> names() {
        List<Object> names = new ArrayList<>();
        for (Object[] c : calls) names.add(c[0]);
        return names;
    }

    /** Arguments of the last call of that name, after the main looper ran what is due. */
    private Object[] last(String name) {
        idle();
        // Searches from the newest call backwards, so a repeated callback gives its latest
        // arguments; a missing one fails with the names seen.
        for (int i = calls.size() - 1; i >= 0; i--) if (calls.get(i)[0].equals(name)) return calls.get(i);
        throw new AssertionError("no " + name + " in " + names());
    }

    private void startDemo() throws Exception {
        // Listener and context must both be set before demo mode is switched on; the first test
        // shows it is refused otherwise.
        sdk.setListener(recorder);
        sdk.setContext(RuntimeEnvironment.getApplication());
        sdk.setDemoMode(true);
    }

    @Test
    public void demoModeNeedsListenerAndContextAndServesDemoDataUntilOff() throws Exception {
        sdk.setListener(null);
        // Without a listener, and then without a context, switching demo mode on throws and leaves
        // it off.
        assertThrows(Exception.class, () -> sdk.setDemoMode(true));
        sdk.setListener(recorder);
        sdk.setContext(null);
        assertThrows(Exception.class, () -> sdk.setDemoMode(true));
        assertFalse(sdk.isDemoMode());
        startDemo();
        sdk.setDemoMode(true);  // again, as a second tap on demo mode does: the data stays
        assertTrue(sdk.isStarted());
        sdk.start();
        // Index 1 is the callback's first argument; index 0 holds the method name.
        assertEquals(true, last("sdkInitResult")[1]);

        // The three demo devices sit in room 11 of hub 1; room 12 has none.
        assertEquals(3, sdk.getDeviceList().size());
        assertEquals(3, sdk.getDeviceList(1, 11).size());
        assertTrue(sdk.getDeviceList(1, 12).isEmpty());
        // Hub id -1 and the demo hub's id 1 both find its entities, while 2 finds nothing;
        // getHostBox, by contrast, returns the demo hub for any id.
        assertEquals(Constants.DeviceType.ELECTRIC_DAY_LIGHT_BLIND_X, sdk.getDevice(-1, 21).getDeviceType());
        assertEquals(Constants.DeviceType.ELECTRIC_ROLLER_X, sdk.getDevice(1, 22).getDeviceType());
        assertNull(sdk.getDevice(2, 22));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.demo_living_room), sdk.getRoom(-1, 11).getName());
        assertNull(sdk.getRoom(2, 11));
        // The second demo scene, id 32, sends its second command to device 22 at 30%.
        Scene mood = sdk.getSceneList().get(1);
        assertEquals(32, mood.getSceneId());
        assertEquals(22, mood.getSceneCmds().get(1).getDeviceId());
        assertEquals(30, Helpers.getCommandPercent(mood.getSceneCmds().get(1).getCmdObj()));
        assertEquals(31, sdk.getTimer(-1, 41).getTimerLoopMark());
        assertEquals(96, sdk.getTimer(1, 42).getTimerLoopMark());
        assertNull(sdk.getTimer(2, 41));
        HostBox host = sdk.getHostList().get(0);
        assertEquals("DEMO", host.getMacAddr());
        assertSame(host, sdk.getHostBox(-1));
        assertSame(host, sdk.getHostBox(7));
        assertSame(host, sdk.getCurrentHostBox());
        assertEquals(75, sdk.getDemoDevicePercent(21));
        assertEquals(50, sdk.getDemoDevicePercent(22));
        sdk.setDemoDeviceAngle(21, 45);
        assertEquals(45, sdk.getDemoDeviceAngle(21));
        assertEquals("USER", sdk.getCurrentUser().getName());
        assertTrue(sdk.getCurrentLocation().isCurrentLoc() && sdk.getLocationList().isEmpty());
        assertEquals("MyNetwork", sdk.getCurentWifiSSID());

        // Switching demo off stops the SDK and drops its data: setters do nothing, per-device
        // getters answer -1, lists are empty and there is no user.
        sdk.setDemoMode(false);
        assertFalse(sdk.isStarted());
        sdk.setDemoDevicePercent(21, 5);
        assertEquals(-1, sdk.getDemoDevicePercent(21));
        assertEquals(-1, sdk.getDemoDeviceAngle(21));
        assertTrue(sdk.getDeviceList().isEmpty());
        assertTrue(sdk.getHostList().isEmpty());
        assertNull(sdk.getCurrentUser());
    }

    @Test
    public void demoCommandsAnswerAfterTheirDelays() throws Exception {
        // A real activity is needed so that the refusal of creation can be shown as a dialog.
        BaseActivity screen = TestSupport.launch(BaseActivity.class);
        startDemo();
        Device d21 = sdk.getDevice(1, 21), d22 = sdk.getDevice(1, 22);

        // creation is refused with a dialog after 1 s; edits and deletions are echoed after 1 s
        sdk.breedDataEntity(screen, -1, new Room());
        Device edited = d21.clone();
        edited.setEntityMode(HostDataEntity.EntityMode.Edit);
        sdk.breedDataEntity(screen, 1, edited);
        Room room = sdk.getRoom(1, 11).clone();
        room.setEntityMode(HostDataEntity.EntityMode.Del);
        sdk.breedDataEntity(1, room);
        Scene scene = sdk.getSceneList().get(0).clone();
        scene.setEntityMode(HostDataEntity.EntityMode.Edit);
        sdk.breedDataEntity(1, scene);
        Timer timer = sdk.getTimer(1, 41).clone();
        timer.setEntityMode(HostDataEntity.EntityMode.Del);
        sdk.breedDataEntity(1, timer);
        // At 999 ms nothing has arrived; at 1000 ms the dialog and all four echoes come together.
        idleFor(999);
        assertTrue(names() + " " + DialogShadows.shown, calls.isEmpty() && DialogShadows.shown.isEmpty());
        idleFor(1);
        assertEquals(screen.getString(R.string.demo_mode) + ": " + screen.getString(R.string.no_creation_in_demo_mode), DialogShadows.last());
        assertEquals(Arrays.asList("deviceUpdated", "roomdDeleted", "sceneUpdated", "timerDeleted"), names());
        // The echo passes back the very object that was sent, not an equal one.
        assertSame(edited, last("deviceUpdated")[2]);
        // Room 11 is gone, leaving one demo room.
        assertEquals(1, sdk.getRoomList().size());

        // the demo position changes at once; the update follows after 200 ms per percent
        calls.clear();
        sdk.deviceExecute(1, d21, Constants.MotoCmd.DOWN);
        sdk.deviceExecute(1, d22, Constants.MotoCmd.PERCENT_RUNING_LIGHT_DIMMER.setData(
                Helpers.getPercentRunningLightDimmerData(true, false, (short) 30, (short) 0)));
        // DOWN moves device 21 from 75 to 100 at once; device 22 goes from 50 to 30.
        assertEquals(100, Helpers.getDeviceMotorPercent(d21, true));
        assertEquals(30, sdk.getDemoDevicePercent(22));
        // The delay follows the distance. Device 22 moves 20 points, so 20 × 200 = 4000 ms; device
        // 21 moves 25, so its update comes at 5000 ms, checked one millisecond before and at that
        // time.
        idleFor(20 * 200);
        assertSame(d22, last("deviceUpdated")[2]);
        idleFor(5 * 200 - 1);
        assertEquals(1, calls.size());
        idleFor(1);
        assertSame(d21, last("deviceUpdated")[2]);

        // a room command moves the room's devices after 3 s; other commands are ignored
        calls.clear();
        sdk.roomExecute(sdk.getRoom(1, 11), Constants.MotoCmd.UP);
        sdk.roomExecute(sdk.getRoom(1, 11), Constants.RoomCmd.OPEN_ALL);
        idleFor(2999);
        assertTrue(calls.isEmpty());
        // Until the 3 s pass, device 21 still shows 100 from the DOWN above.
        assertEquals(100, sdk.getDemoDevicePercent(21));
        idleFor(1);
        // One update arrives per device of room 11, and all three are now at 0.
        assertEquals(3, calls.size());
        for (long id = 21; id <= 23; id++) assertEquals(0, sdk.getDemoDevicePercent(id));
        sdk.sceneExecute(1, sdk.getSceneList().get(0));
        // A scene sets the demo positions at once; its updates are left to run out during the next
        // 20 s, so they do not mix into the following checks.
        assertEquals(Arrays.asList(100, 100, 0), Arrays.asList(sdk.getDemoDevicePercent(21), sdk.getDemoDevicePercent(22), sdk.getDemoDevicePercent(23)));
        idleFor(20000);

        // answered at once, or after 3 s for the Wi-Fi search, or not at all
        calls.clear();
        sdk.sceneDataRequest(1, scene);
        sdk.requestDeviceInfo(1, d22);
        sdk.requestDeviceStatus(1, d22);
        sdk.requestHostTime(-1);
        sdk.setHostCostomInfo("1", "name", null);
        sdk.unbindHost("1", "u", "a");
        sdk.requestDevicePointStatus(1, d22);
        sdk.setDeviceFavoriteXCPercent(1, d22, 20);
        sdk.bindHost("h", "r", "l");
        sdk.editCloudHubRemark("a", "h", "u", "r");
        sdk.delCloudHub("a", "h", "u");
        sdk.addCloudHubToLocationWithAppIdAndProductKey("n", "u", "a", "k", "l", "r");
        sdk.requestCloudLocation("k");
        sdk.userLogin("a@b.pl", "pw");
        sdk.resetUserPasswordByEmail("a@b.pl", "");
        sdk.registerUserByEmail("a@b.pl", "pw");
        sdk.startWifiConfig("MyNetwork", "pw", 60);
        sdk.startWifiConfig("MyNetwork", "pw", 60, SDKConfig.WifiConfigMode.Broadcast);
        // Only the first six calls answer at once, one each in call order. Point status, favourite
        // percent, bindHost, the cloud calls and the user calls get no answer, and each Wi-Fi
        // search fails after 3 s.
        assertEquals(Arrays.asList("sceneUpdated", "deviceUpdated", "deviceUpdated", "hostUpdate",
                "didEditCloudHubRemark", "didDelCloudHub"), names());
        // The time is filled in the hostUpdate even when it was asked for hub id -1.
        assertNotNull(((HostBox) calls.get(3)[1]).getHostTime());
        assertEquals(true, calls.get(4)[1]);
        assertEquals(true, calls.get(5)[1]);
        idleFor(2999);
        assertEquals(6, calls.size());
        idleFor(1);
        assertEquals(8, calls.size());
        assertEquals(false, last("didWifiConfigResult")[1]);
        // The favourite percent stays at 50, not 20, and unbindHost left the demo hub in place.
        assertEquals(50, sdk.getDeviceFavoriteXCPercent(1, d22));
        assertEquals(1, sdk.getHostList().size());
    }

    @Test
    public void sdkModeCallsReachTheHubAndAnswer() {
        // setSdkCallback, not setListener, takes the callbacks here, and demo mode stays off;
        // nothing is started until start.
        sdk.setSdkCallback(recorder);
        assertFalse(sdk.isStarted());
        sdk.start();
        assertEquals(true, last("sdkInitResult")[1]);
        sdk.registerUserByEmail("ann@example.com", "secret");
        assertEquals(true, last("didRegisterUser")[1]);
        // The registration of ann's address succeeds, while the reset for bob's address fails.
        sdk.resetUserPasswordByEmail("bob@example.com", "");
        assertEquals(false, last("didChangeUserPassword")[1]);
        sdk.userLogin("ann@example.com", "secret");
        assertEquals(true, last("didUserLogin")[1]);
        // Login answers at once, but the check that follows it comes only after 3 s; then the user
        // is named by the email and one location exists.
        idleFor(3000);
        assertEquals(true, last("didCheckRequestComplete")[1]);
        assertEquals("ann@example.com", sdk.getCurrentUser().getName());
        assertEquals(1, sdk.getLocationList().size());
        sdk.requestCloudLocation("key");
        assertEquals(true, last("didRequestLocation")[1]);
        assertNotNull(sdk.getCurentWifiSSID());

        // With a 1 s timeout the search fails at 1000 ms; with 0, an answer comes within 3 s, and
        // its second argument is the MAC that is then bound.
        sdk.startWifiConfig("home", "pw", 1, SDKConfig.WifiConfigMode.Broadcast);
        idleFor(1000);
        assertEquals(false, last("didWifiConfigResult")[1]);
        sdk.startWifiConfig("home", "pw", 0);
        idleFor(3000);
        String mac = (String) last("didWifiConfigResult")[2];
        sdk.bindHost(mac, "Hub A", sdk.getCurrentLocation().getLocationId());
        // hostFound delivers the bound hub, which becomes the current one.
        long hubId = ((HostBox) last("hostFound")[1]).getHostId();
        assertEquals(mac, sdk.getCurrentHostBox().getMacAddr());
        assertEquals(0, Helpers.getActiveHostsCount(sdk.getHostList()));
        sdk.requestHostTime(hubId);
        assertNotNull(((HostBox) last("hostUpdate")[1]).getHostTime());
        // The hub can be renamed by its id string, answered at once, or by MAC, which needs the
        // looper to run.
        sdk.setHostCostomInfo(String.valueOf(hubId), "Hub B", null);
        assertEquals(true, last("didEditCloudHubRemark")[1]);
        assertEquals("Hub B", sdk.getHostBox(hubId).getName());
        sdk.editCloudHubRemark("app", mac, "user", "Hub C");
        idle();
        assertEquals("Hub C", sdk.getHostBox(-1).getName());

        sdk.breedDataEntity(-1, new Room());
        Room room = (Room) last("roomCreated")[2];
        assertNotNull(sdk.getRoom(-1, room.getRoomId()));
        Device device = new Device();
        device.setRoomId(room.getRoomId());
        // Device creation, unlike room creation, answers only after 3 s; the device joins the room
        // it was given.
        sdk.breedDataEntity(null, -1, device);
        idleFor(3000);
        device = (Device) last("deviceCreated")[2];
        assertEquals(1, sdk.getDeviceList(-1, room.getRoomId()).size());
        sdk.deviceExecute(-1, device, Constants.MotoCmd.DOWN);
        // 20 s covers any movement here: DOWN ends at 100 and OPEN_ALL at 0.
        idleFor(20000);
        assertEquals(100, Helpers.getDeviceMotorPercent((Device) last("deviceUpdated")[2], true));
        sdk.roomExecute(room, Constants.RoomCmd.OPEN_ALL);
        idleFor(20000);
        assertEquals(0, Helpers.getDeviceMotorPercent(sdk.getDevice(hubId, device.getDeviceId()), true));
        calls.clear();
        sdk.requestDeviceInfo(-1, device);
        sdk.requestDeviceStatus(hubId, device);
        sdk.requestDevicePointStatus(-1, device);
        sdk.setDeviceFavoriteXCPercent(-1, device, 40);
        idle();
        // Four requests give three answers: setting the favourite percent answers nothing but
        // stores 40.
        assertEquals(Arrays.asList("deviceUpdated", "deviceUpdated", "didRequestDevicePointStatus"), names());
        assertEquals(40, sdk.getDeviceFavoriteXCPercent(-1, device));

        Scene scene = new Scene();
        scene.setSceneCmds(Arrays.asList(new Scene.SceneCmd(hubId, device.getDeviceAddr(), 0,
                Constants.MotoCmd.PERCENT_RUNING_LIGHT_DIMMER.setData(
                        Helpers.getPercentRunningLightDimmerData(true, false, (short) 50, (short) 0)))));
        sdk.breedDataEntity(-1, scene);
        scene = (Scene) last("sceneCreated")[2];
        sdk.sceneDataRequest(-1, scene);
        assertEquals(1, ((Scene) last("sceneUpdated")[2]).getSceneCmds().size());
        sdk.sceneExecute(hubId, scene);
        idleFor(10000);
        // The scene's single command moves the device to 50 within 10 s.
        assertEquals(50, Helpers.getDeviceMotorPercent(sdk.getDevice(-1, device.getDeviceId()), true));

        // One room exists already, so the last of these creations exceeds the limit. There is
        // exactly one failure, with ROOM_NUMNER_OVERFLOW, and the count stays at MAX_NUMBER_ROOMS.
        for (int i = 1; i <= AdapterSDK.MAX_NUMBER_ROOMS; i++) sdk.breedDataEntity(-1, new Room());
        assertEquals(Constants.Error.ROOM_NUMNER_OVERFLOW, last("didOperatorFailed")[1]);
        assertEquals(1, Collections.frequency(names(), "didOperatorFailed"));
        assertEquals(AdapterSDK.MAX_NUMBER_ROOMS, sdk.getRoomList().size());

        sdk.unbindHost(String.valueOf(hubId), "user", "app");
        assertEquals(true, last("didDelCloudHub")[1]);
        assertTrue(sdk.getHostList().isEmpty());
        // After unbinding, a hub can be added again, named by the last argument; delCloudHub
        // removes it by MAC once the looper runs.
        sdk.addCloudHubToLocationWithAppIdAndProductKey("ann", "user", "app", "key", null, "Again");
        assertEquals(true, last("didAddCloudHubToLocation")[1]);
        assertEquals("Again", sdk.getHostList().get(0).getName());
        sdk.delCloudHub("app", mac, "user");
        idle();
        assertTrue(sdk.getHostList().isEmpty());
        // Stopping clears the started state and the user.
        sdk.stop();
        assertFalse(sdk.isStarted());
        assertNull(sdk.getCurrentUser());
    }
}
