package pl.solrora.yoodafeedback.core.device;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solmeno.data.*;
import com.solmeno.data.Constants.DeviceType;
import com.solmeno.data.Constants.MotoCmd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import pl.solrora.yoodafeedback.R;
import pl.solrora.yoodafeedback.core.AdapterSDK;
import pl.solrora.yoodafeedback.core.DevicesSynchroniser;
import pl.solrora.yoodafeedback.core.Helpers;
import pl.solrora.yoodafeedback.core.MainActivity;
import pl.solrora.yoodafeedback.core.room.RoomActivity;
import pl.solrora.yoodafeedback.core.signInUp.SignInActivity;
import pl.solrora.yoodafeedback.testsupport.DialogShadows;
import pl.solrora.yoodafeedback.testsupport.TestSupport;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class DeviceControlsTest {
    /**
     * The app's singleton SDK; tests drive the screens and then read device state, demo positions
     * and favourites back from it.
     */
    private final AdapterSDK sdk = AdapterSDK.getInstance();

    @Before
    public void setUp() throws ReflectiveOperationException {
        TestSupport.reset();
        // left ahead of this test's clock by the previous test; it delays info requests
        Field last = DevicesSynchroniser.class.getDeclaredField("lastRequestTime");
        last.setAccessible(true);
        last.set(DevicesSynchroniser.getInstance(), 0L);
    }

    @Test
    public void demoDeviceScreensMoveShutterBlindAndCurtainToTouchedPercent() {
        MainActivity main = demo();
        // Opens the demo living room from the main screen by its visible name.
        TestSupport.click(main, main.getString(R.string.demo_living_room));
        RoomActivity room = TestSupport.follow(main);
        int[] names = {R.string.demo_window_shutter, R.string.demo_balcony_shutter, R.string.demo_living_room_curtain};
        Class<?>[] views = {ShutterBidirectionalControlView.class, ShutterBidirectionalControlView.class,
                CurtainBidirectionalControlView.class};
        // The three demo devices carry ids 21, 22 and 23 in this order, matching 21 + i below.
        for (int i = 0; i < 3; i++) {
            TestSupport.click(room, room.getString(names[i]));
            DeviceActivity screen = TestSupport.follow(room);
            // Three seconds let the screen build and lay out, so the preview has its real height.
            TestSupport.idleFor(3000);
            assertTrue(shows(screen, views[i]));
            View preview = screen.findViewById(R.id.motor_precise_control_preview);
            // Integer arithmetic gives the percent the tap should yield. For h = 500, 450 * 100 /
            // 500 = 90, so nine tenths of the way down from the top means 90 %.
            int h = preview.getHeight(), expected = h * 9 / 10 * 100 / h;
            touch(preview, h * 9 / 10, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
            // Twenty seconds of clock let the demo motor travel to the target.
            TestSupport.idleFor(20000);
            assertEquals(expected, sdk.getDemoDevicePercent(21 + i));
            // The info text shows the reached percent followed by a % sign.
            assertEquals(expected + "%", info(screen));
        }
    }

    @Test
    public void oneWayControlsSendUpStopDownOnOffAndToggle() {
        demo();
        // Demo device 22 is switched to the plain roller type, which is not bidirectional, so the
        // screen shows one-way buttons. Each press leaves its command on this same Device object.
        Device device = sdk.getDevice(-1, 22);
        device.setDeviceType(DeviceType.ELECTRIC_ROLLER);
        DeviceActivity screen = open(device);
        screen.findViewById(R.id.bt_down).performClick();
        assertEquals(MotoCmd.DOWN, device.getCmd());
        screen.findViewById(R.id.bt_stop).performClick();
        assertEquals(MotoCmd.STOP, device.getCmd());
        screen.findViewById(R.id.bt_open).performClick();
        assertEquals(MotoCmd.UP, device.getCmd());

        // a one-way venetian blind steps on a tap (direction, then stop) and runs on a long press
        device.setPicNo((short) GeneralDeviceType.VENETIAN_BLIND.getIntValue());
        // A new screen is opened after each picture change, so the controls follow the new
        // picture.
        screen = open(device);
        screen.findViewById(R.id.bt_down).performClick();
        assertEquals(MotoCmd.STOP, device.getCmd());
        screen.findViewById(R.id.bt_down).performLongClick();
        assertEquals(MotoCmd.DOWN, device.getCmd());

        device.setPicNo((short) GeneralDeviceType.SOCKET.getIntValue());
        // A socket maps off to STOP and on to UP.
        screen = open(device);
        screen.findViewById(R.id.bt_off).performClick();
        assertEquals(MotoCmd.STOP, device.getCmd());
        screen.findViewById(R.id.bt_on).performClick();
        assertEquals(MotoCmd.UP, device.getCmd());

        device.setPicNo((short) GeneralDeviceType.GATE.getIntValue());
        // Clearing the last command makes the toggle start from nothing; its first press must then
        // send UP.
        device.setCmd(null);
        screen = open(device);
        screen.findViewById(R.id.bt_toggle).performClick();
        assertEquals(MotoCmd.UP, device.getCmd());
    }

    @Test
    public void lightToggleSwitchesOnAndOff() {
        // A communicating light with the light picture gets the two-way light view.
        Device light = standInDevice(DeviceType.LIGHT_COMM, GeneralDeviceType.LIGHT);
        DeviceActivity screen = open(light);
        assertTrue(shows(screen, LightBidirectionalControlView.class));
        screen.findViewById(R.id.toggle_light_button).performClick();
        TestSupport.idle();
        // The state is read back from the SDK by id after idling, so each toggle must have gone
        // through the SDK.
        assertTrue(sdk.getDevice(-1, light.getDeviceId()).isLightOn());
        screen.findViewById(R.id.toggle_light_button).performClick();
        TestSupport.idle();
        assertFalse(sdk.getDevice(-1, light.getDeviceId()).isLightOn());
    }

    @Test
    public void venetianBlindAngleDialAndGateSlideMoveStandInMotors() {
        Device blind = standInDevice(DeviceType.ELECTRIC_DAY_LIGHT_BLIND_X, GeneralDeviceType.VENETIAN_BLIND);
        DeviceActivity screen = open(blind);
        assertTrue(shows(screen, VenetianBlindBidirectionalControlView.class));
        // Clicking margin_bottom must reveal the angle dial, which is looked up after a second of
        // idling.
        screen.findViewById(R.id.margin_bottom).performClick();
        TestSupport.idleFor(1000);
        View dial = screen.findViewById(R.id.angle_control_bkg);
        int h = dial.getHeight();
        touch(dial, h / 2, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
        // The dial maps touch height to a percent and then to 0..180. For an even h, h / 2 gives
        // 50 %, and 50 * 180 / 100 = 90.
        assertEquals((h / 2 * 100 / h) * 180 / 100, sdk.getDevice(-1, blind.getDeviceId()).getMotoStatusAngle());

        Device gate = standInDevice(DeviceType.ELECTRIC_ROLLER_X, GeneralDeviceType.GATE_ROLLED);
        screen = open(gate);
        // A rolled gate on the bidirectional roller type uses the shutter view.
        assertTrue(shows(screen, ShutterBidirectionalControlView.class));
        View preview = screen.findViewById(R.id.motor_precise_control_preview);
        h = preview.getHeight();
        touch(preview, h / 2, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
        TestSupport.idleFor(11000);
        assertEquals(h / 2 * 100 / h, percent(gate));
    }

    @Test
    public void venetianPositionCommandKeepsTheReportedSlatAngle() {
        Device blind = standInDevice(DeviceType.ELECTRIC_DAY_LIGHT_BLIND_X, GeneralDeviceType.VENETIAN_BLIND);
        // Angle-only command: the percent flag is false and the angle flag true, so only the slats
        // go to 30.
        sdk.deviceExecute(-1, blind, MotoCmd.PERCENT_RUNING_LIGHT_DIMMER.setData(
                Helpers.getPercentRunningLightDimmerData(false, true, (short) 0, (short) 30)));   // slats turned elsewhere
        DeviceActivity screen = open(blind);
        ViewGroup container = screen.findViewById(R.id.device_control_container);
        // The screen's own control view is replaced by the venetian view, built on the SDK's copy
        // of the blind.
        container.removeAllViews();
        container.addView(new VenetianBidirectionalControlView(screen, sdk.getDevice(-1, blind.getDeviceId())));
        TestSupport.idleFor(1000);
        View preview = container.findViewById(R.id.motor_precise_control_preview);
        touch(preview, preview.getHeight() / 2, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
        TestSupport.idleFor(11000);
        // The tap sets the position to 50 % while keeping the slat angle of 30 reported earlier.
        assertEquals(50, percent(blind));
        assertEquals(30, sdk.getDevice(-1, blind.getDeviceId()).getMotoStatusAngle());
    }

    @Test
    public void venetianBlindAngleOnlyChangeLeavesPreviewWhereBlindStands() {
        Device blind = standInDevice(DeviceType.ELECTRIC_DAY_LIGHT_BLIND_X, GeneralDeviceType.VENETIAN_BLIND);
        // Moves the blind to 50 % without an angle, then waits for it to get there.
        sdk.deviceExecute(-1, blind, MotoCmd.PERCENT_RUNING_LIGHT_DIMMER.setData(
                Helpers.getPercentRunningLightDimmerData(true, false, (short) 50, (short) 0)));
        TestSupport.idleFor(11000);
        DeviceActivity screen = open(blind);
        View overlay = screen.findViewById(R.id.device_precise_control_preview_overlay);
        // Overlay offset with the blind at 50 %, the reference for the final check.
        float atHalf = overlay.getTranslationY();
        blind.setEntityMode(HostDataEntity.EntityMode.Del);   // no answer comes, as from a slow hub
        sdk.breedDataEntity(-1, blind);
        screen.findViewById(R.id.margin_bottom).performClick();
        TestSupport.idleFor(1000);
        View dial = screen.findViewById(R.id.angle_control_bkg);
        // A quarter-height touch on the dial asks for an angle only. The overlay must stay at the
        // 50 % offset even though no report arrives.
        touch(dial, dial.getHeight() / 4, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
        assertEquals(atHalf, overlay.getTranslationY(), 0f);
    }

    @Test
    public void favouriteMarkerSetsNewFavouriteAndTapGoesThere() {
        // Each picture is paired with a bidirectional type by index: curtain, venetian blind and
        // roller shutter.
        GeneralDeviceType[] pictures = {GeneralDeviceType.CURTAIN, GeneralDeviceType.VENETIAN_BLIND, GeneralDeviceType.ROLLER_SHUTTER};
        DeviceType[] types = {DeviceType.ELECTRIC_CURTAIN_X, DeviceType.ELECTRIC_DAY_LIGHT_BLIND_X, DeviceType.ELECTRIC_ROLLER_X};
        for (int i = 0; i < 3; i++) {
            Device device = standInDevice(types[i], pictures[i]);
            DeviceActivity screen = open(device);
            View marker = screen.findViewById(R.id.motor_control_favourite_imageview);
            int height = screen.findViewById(R.id.motor_precise_control_preview).getHeight();
            float top = marker.getY();
            // Presses on the marker, then idles a second so the press lasts past the long-press
            // delay.
            touch(marker, 0, MotionEvent.ACTION_DOWN);
            TestSupport.idleFor(1000);
            touch(marker, 0, MotionEvent.ACTION_MOVE);   // held still after the long press: the marker stays
            assertEquals(pictures[i].name(), top, marker.getY(), 0f);
            // dragged down by a fifth of the window from the favourite shown (50 %, none set yet)
            touch(marker, height / 5f, MotionEvent.ACTION_MOVE);
            touch(marker, 0, MotionEvent.ACTION_UP);
            // Confirms the dialog about the new favourite; its text must begin with the favourite
            // position string.
            DialogShadows.answer(true);
            TestSupport.idleFor(200);
            assertTrue(DialogShadows.last(), DialogShadows.last().startsWith(screen.getString(R.string.favourite_position)));
            int favourite = sdk.getDeviceFavoriteXCPercent(-1, device);
            // 50 % plus a fifth of the window is 70; one either side allows for pixel rounding.
            assertTrue(pictures[i].name() + " favourite " + favourite, favourite >= 69 && favourite <= 71);
            // Only the roller shutter goes on to test a tap on the marker.
            if (i < 2) continue;

            // A plain tap sends the device to its favourite; 16 seconds let the motor arrive.
            touch(marker, 0, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
            TestSupport.idleFor(16000);
            assertEquals(favourite, percent(device));
        }
    }

    @Test
    public void unansweredCommandRevertsViewAndReportsDeviceNotResponding() {
        Device shutter = standInDevice(DeviceType.ELECTRIC_ROLLER_X, GeneralDeviceType.ROLLER_SHUTTER);
        DeviceActivity screen = open(shutter);
        shutter.setEntityMode(HostDataEntity.EntityMode.Del);
        sdk.breedDataEntity(-1, shutter);
        TestSupport.idle();
        View preview = screen.findViewById(R.id.motor_precise_control_preview);
        touch(preview, preview.getHeight() * 8 / 10, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
        // After 30 seconds without an answer, an error dialog reports the device as not
        // responding, and the view falls back to 0 %.
        TestSupport.idleFor(30000);
        assertEquals(screen.getString(R.string.title_error) + ": " + screen.getString(R.string.device_not_responding),
                DialogShadows.last());
        assertEquals("0%", info(screen));
        // A further 31 seconds bring a connection error for the same cause, and a newly opened
        // screen for the device finishes at once.
        TestSupport.idleFor(31000);
        assertEquals(screen.getString(R.string.connection_error) + ": " + screen.getString(R.string.device_not_responding),
                DialogShadows.last());
        assertTrue(open(shutter).isFinishing());
    }

    // ---- helpers ----

    private MainActivity demo() {
        // Enters demo mode from the sign-in screen and follows to the main screen, idling two
        // seconds for it to fill.
        SignInActivity signIn = TestSupport.launch(SignInActivity.class);
        signIn.findViewById(R.id.demo_mode_textview).performClick();
        MainActivity main = TestSupport.follow(signIn);
        TestSupport.idleFor(2000);
        return main;
    }

    private static boolean shows(Activity screen, Class<?> view) {
        // Searches the whole window view tree for any instance of the class.
        return TestSupport.find(screen.getWindow().getDecorView(), view::isInstance) != null;
    }

    private DeviceActivity open(Device device) {
        // The device is passed under the extra key device; three seconds let the screen load and
        // lay out.
        DeviceActivity screen = TestSupport.launch(DeviceActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DeviceActivity.class).putExtra("device", device));
        TestSupport.idleFor(3000);
        return screen;
    }

    private int percent(Device d) {
        // Reads the percent from the SDK's copy by id, not from the caller's object.
        return Helpers.getDeviceMotorPercent(sdk.getDevice(-1, d.getDeviceId()), false);
    }

    /** Signs in and binds a hub (once), then pairs a motor. */
    private Device standInDevice(Constants.DeviceType type, GeneralDeviceType picture) {
        // A hub is bound only while the SDK lists none, so later calls in one test reuse it.
        if (sdk.getHostList().isEmpty()) TestSupport.signInWithHubs(1);
        int before = sdk.getDeviceList().size();
        Device device = new Device();
        device.setName(picture.name());
        device.setDeviceType(type);
        device.setPicNo((short) picture.getIntValue());
        device.setEntityMode(HostDataEntity.EntityMode.Create);
        sdk.breedDataEntity(-1, device);
        TestSupport.idleFor(3000);
        // Exactly one device must have been added, and it is taken at the old size as index, that
        // is, appended at the end.
        assertEquals(before + 1, sdk.getDeviceList().size());
        return sdk.getDeviceList().get(before);
    }

    private static void touch(View v, float y, int... actions) {
        for (int action : actions) {
            long now = SystemClock.uptimeMillis();
            // Each action is a new event at the view's horizontal centre and the given y, with
            // both times set to now.
            v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, v.getWidth() / 2f, y, 0));
        }
        // Idles once after all actions, so the work they posted runs.
        TestSupport.idle();
    }

    private static String info(Activity screen) {
        // Text of the info line, for example 90%.
        return ((TextView) screen.findViewById(R.id.info_textview)).getText().toString();
    }
}
