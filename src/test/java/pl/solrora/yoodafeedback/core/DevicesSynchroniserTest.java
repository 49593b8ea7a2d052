/*
 * Robolectric tests for the device synchroniser. They drive the shared DevicesSynchroniser and
 * DeviceStateHolder singletons through setDeviceWorking, askForDeviceInfo, askForDevicesInfo and
 * onDeviceInfoReceived, then advance the fake clock with idleFor. They check the resulting states,
 * warning notifications, on-screen labels and the ids handed to the timeout listener. setUp clears
 * shared test state, gives the synchroniser the application context and records every timed-out id
 * in order. The after-hook switches the static alt mode off and clears its queue and awaiting
 * flag, so one test's leftovers cannot change the next. One test goes through the demo sign-in to
 * the home screen; the others call the synchroniser directly or exercise HandlerOfLong.
 */
package pl.solrora.yoodafeedback.core;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solmeno.data.Constants;
import com.solmeno.data.Device;
import com.solmeno.id.BaseActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pl.solrora.yoodafeedback.HandlerOfLong;
import pl.solrora.yoodafeedback.R;
import pl.solrora.yoodafeedback.core.DeviceStateHolder.DeviceState;
import pl.solrora.yoodafeedback.core.signInUp.SignInActivity;
import pl.solrora.yoodafeedback.testsupport.TestSupport;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static pl.solrora.yoodafeedback.testsupport.TestSupport.idleFor;

@RunWith(RobolectricTestRunner.class)
public class DevicesSynchroniserTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Both are process-wide singletons, so only setUp's reset and the after-hook keep tests apart.
     */
    private final DevicesSynchroniser sync = DevicesSynchroniser.getInstance();
    private final DeviceStateHolder states = DeviceStateHolder.getInstance();
    /**
     * Filled by the listener in firing order, so assertions check both which devices timed out and
     * in what sequence.
     */
    private final List<Long> timeouts = new ArrayList<>();

    @Before
    public void setUp() {
        TestSupport.reset();
        sync.setContext(app);
        sync.setListener(timeouts::add);
    }

    @After
    public void altModeOff() throws Exception {
        TestSupport.setStatic(DevicesSynchroniser.class, "isAltModeOn", false);
        // the alt-mode queue outlives reset()
        ((List<?>) TestSupport.getField(sync, "devicesToAsk")).clear();
        // A reply still awaited in alt mode would otherwise hold back the first ask of the next
        // test, as the reset case in altModeAsksOneDeviceAtATime shows.
        Field awaiting = DevicesSynchroniser.class.getDeclaredField("isAwaitingResponse");
        awaiting.setAccessible(true);
        awaiting.set(sync, false);
    }

    /**
     * The name "D" + id is what notification texts are checked against, for example "D101". The
     * percent is the position the device reports when its info is received.
     */
    private static Device device(long id, Constants.DeviceType type, int percent) {
        Device device = new Device();
        device.setDeviceId(id);
        device.setName("D" + id);
        device.setDeviceType(type);
        device.setMotoStatusXcPercent(percent);
        return device;
    }

    /**
     * Notifications are posted under the device id, so the id is cast to the int notification id.
     * A missing notification gives null rather than an exception.
     */
    private CharSequence notice(long id, String extra) {
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification((int) id);
        return n == null ? null : n.extras.getCharSequence(extra).toString();
    }

    /**
     * Wrapping each visible label in bars lets checks match whole labels: "|75%|" does not match a
     * row showing "|! 75%|".
     */
    private static String texts(View v) {
        String s = v instanceof TextView && v.isShown() ? "|" + ((TextView) v).getText() + "|" : "";
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s += texts(((ViewGroup) v).getChildAt(i));
        return s;
    }

    @Test
    public void homeShowsSyncedPositionsThenWarningAndTimeout() {
        SignInActivity signIn = TestSupport.launch(SignInActivity.class);
        signIn.findViewById(R.id.demo_mode_textview).performClick();
        MainActivity main = TestSupport.follow(signIn);
        main.findViewById(R.id.fragment_home_show_devices).performClick();
        TestSupport.idle();
        // Right after the list opens, device 23 is still awaiting its answer.
        assertEquals("RESP", states.getDeviceStateName(23));
        // Ten seconds of fake time let the demo devices answer, so the list shows their positions.
        idleFor(10000);
        String shown = texts(main.getWindow().getDecorView());
        assertTrue(shown, shown.contains("|75%|") && shown.contains("|50%|") && shown.contains("|33%|"));

        // device 21 was sent to 0 % and reports 75 %
        Device d21 = AdapterSDK.getInstance().getDevice(1, 21);
        // Target 0 against a reported 75 is more than 2 % apart. So the status reply turns the row
        // into "! 75%" and posts a notification naming both numbers.
        sync.setDeviceWorking(d21, 0);
        assertTrue(sync.isDeviceWorking(21));
        assertTrue(main.findViewById(R.id.synchronization_layout).isShown());
        AdapterSDK.getInstance().requestDeviceStatus(1, d21);
        TestSupport.idle();
        shown = texts(main.getWindow().getDecorView());
        assertTrue(shown, shown.contains("|! 75%|"));
        assertEquals(main.getString(R.string.warning_device_unexpected_position, d21.getName()), notice(21, Notification.EXTRA_TITLE));
        assertEquals(main.getString(R.string.warning_device_unexpected_position_details, d21.getName(), 0, 75), notice(21, Notification.EXTRA_TEXT));

        // device 22 was sent to 0 % and never answers
        sync.setDeviceWorking(AdapterSDK.getInstance().getDevice(1, 22), 0);
        // (the sync bar's spinner animates, so the clock is checked with a margin)
        idleFor(59000);
        // At 59 s device 22 is still working. The command wait is 60 s, so by 60.5 s the row shows
        // OFF.
        assertEquals("WORK", states.getDeviceStateName(22));
        idleFor(1500);
        assertTrue(texts(main.getWindow().getDecorView()).contains("|OFF|"));
    }

    @Test
    public void answersDecideStateAndMissingAnswersTimeOut() {
        // Sent to 100 while reporting 50 and never answering: nothing fires at 59 999 ms, and the
        // timeout fires at exactly 60 000 ms.
        Device a = device(101, Constants.DeviceType.ELECTRIC_ROLLER_X, 50);
        sync.setDeviceWorking(a, 100);
        idleFor(59999);
        assertTrue(timeouts.isEmpty());
        idleFor(1);
        assertEquals(Arrays.asList(101L), timeouts);
        assertEquals(DeviceState.OFFLINE, states.getDeviceState(101));

        // within 2 % of the target is online; online and there already needs no wait
        sync.setDeviceWorking(a, 52);
        // |50 − 52| = 2 is within tolerance, so the answer gives ONLINE.
        sync.onDeviceInfoReceived(a);
        assertEquals(DeviceState.ONLINE, states.getDeviceState(101));
        // Already ONLINE and |50 − 48| = 2, so the state stays ONLINE without waiting for an
        // answer, and no notification is posted.
        sync.setDeviceWorking(a, 48);
        assertEquals(DeviceState.ONLINE, states.getDeviceState(101));
        assertNull(notice(101, Notification.EXTRA_TITLE));
        // 3 % away warns
        sync.setDeviceWorking(a, 53);
        // |50 − 53| = 3 exceeds the tolerance, so the command waits (WORKING) and the answer turns
        // it into WARNING with a notification.
        assertEquals(DeviceState.WORKING, states.getDeviceState(101));
        sync.onDeviceInfoReceived(a);
        assertEquals(DeviceState.WARNING, states.getDeviceState(101));
        assertEquals(app.getString(R.string.warning_device_unexpected_position, "D101"), notice(101, Notification.EXTRA_TITLE));

        // an info request waits 10 s (plus its spacing of up to 2 s)
        Device b = device(102, Constants.DeviceType.ELECTRIC_CURTAIN_X, 10);
        Device c = device(103, Constants.DeviceType.ELECTRIC_DAY_LIGHT_BLIND_X, 10);
        sync.askForDeviceInfo(b);
        sync.askForDeviceInfo(c);
        // Only c answers. b is still RESPONDING at 9 999 ms and has timed out by 12 100 ms.
        sync.onDeviceInfoReceived(c);
        assertEquals(DeviceState.ONLINE, states.getDeviceState(103));
        idleFor(9999);
        assertEquals(DeviceState.RESPONDING, states.getDeviceState(102));
        idleFor(2100);
        assertEquals(Arrays.asList(101L, 102L), timeouts);

        // the batch form asks only unknown devices; one-way devices never time out
        Device d = device(104, Constants.DeviceType.ELECTRIC_ROLLER, 0);
        // Marked UNKNOWN so the batch asks 103 again. 101 stays WARN, 104 gets no state, and only
        // 103 later times out.
        states.setDeviceState(103, DeviceState.UNKNOWN);
        sync.askForDevicesInfo(Arrays.asList(a, c, d));
        assertEquals("WARN", states.getDeviceStateName(101));
        assertNull(states.getDeviceState(104));
        // A command to the one-way roller adds no timeout even after 100 s.
        sync.setDeviceWorking(d, 100);
        idleFor(100000);
        assertEquals(Arrays.asList(101L, 102L, 103L), timeouts);

        // reset drops pending timeouts and states
        sync.setDeviceWorking(a, 0);
        // The pending 60 s timeout of 101 is dropped, so the count stays at 3 and its state name
        // becomes "?".
        sync.reset();
        idleFor(100000);
        assertEquals(3, timeouts.size());
        assertEquals("?", states.getDeviceStateName(101));
    }

    @Test
    public void handlerRemovesEveryDelayedMessageOfAnId() {
        List<Integer> fired = new ArrayList<>();
        HandlerOfLong handler = new HandlerOfLong() {
            @Override
            public void handleMessage(Message msg) {
                fired.add(msg.what);
            }
        };
        // Two messages share what 1 and id 700 with different delays. A single removeMessages call
        // for that pair must drop both, and what 2 is removed separately.
        handler.sendMessageDelayed(1, 700, 1000);
        handler.sendMessageDelayed(1, 700, 2000);
        handler.sendMessageDelayed(2, 700, 1000);
        handler.removeMessages(1, 700);
        handler.removeMessages(2, 700);
        idleFor(3000);
        assertTrue(fired.toString(), fired.isEmpty());
    }

    @Test
    public void altModeAsksOneDeviceAtATime() {
        // Alt mode is a static flag, so the after-hook switches it back off.
        TestSupport.setStatic(DevicesSynchroniser.class, "isAltModeOn", true);
        Device a = device(201, Constants.DeviceType.ELECTRIC_ROLLER_X, 40);
        Device b = device(202, Constants.DeviceType.ELECTRIC_ROLLER_X, 60);
        sync.askForDevicesInfo(Arrays.asList(a, b), true);
        idleFor(1000);
        // b is asked only after a answers at 1 s. Its 20 s wait therefore ends at 21 s on the fake
        // clock, not 20 s.
        sync.onDeviceInfoReceived(a);
        // b is asked only now, and waits 20 s in this mode
        idleFor(19999);
        assertTrue(timeouts.isEmpty());
        idleFor(1);
        assertEquals(Arrays.asList(202L), timeouts);
        // commands wait 90 s in this mode
        sync.setDeviceWorking(a, 0);
        idleFor(89999);
        assertEquals(1, timeouts.size());
        idleFor(1);
        assertEquals(Arrays.asList(202L, 201L), timeouts);
        // a reset while a reply is awaited lets the next device be asked
        sync.askForDeviceInfo(a);
        // Without the reset, b would wait behind a's unanswered ask; instead b is asked and times
        // out within 30 s.
        sync.reset();
        sync.askForDeviceInfo(b);
        idleFor(30000);
        assertEquals(Arrays.asList(202L, 201L, 202L), timeouts);
    }

    @Test
    public void altModeWithImmediateDemoAnswersSyncsEveryDevice() throws Exception {
        TestSupport.setStatic(DevicesSynchroniser.class, "isAltModeOn", true);
        BaseActivity screen = TestSupport.launch(BaseActivity.class);
        AdapterSDK sdk = AdapterSDK.getInstance();
        sdk.setListener(screen);
        sdk.setContext(screen);
        sdk.setDemoMode(true);
        // States are cleared so the batch finds all three demo devices unknown and asks each one
        // in turn.
        states.reset();
        sync.askForDevicesInfo(sdk.getDeviceList());
        idleFor(30000);
        // Demo answers come back immediately, so each queued ask completes and the next starts;
        // all three reach OK with no timeout.
        for (long id = 21; id <= 23; id++) assertEquals("OK", states.getDeviceStateName(id));
        assertTrue(timeouts.isEmpty());
    }
}
