/*
 * Covers adding a motor and the setup screens it passes through. A test taps AddDeviceActivity's
 * type picker and pair button, then walks the chain of screens the add screen starts after
 * pairing: direction, top limit, bottom limit, then edit. Each screen is taken with follow and its
 * result fed back with returnTo. The static helpers at the end pair devices straight through
 * AdapterSDK, launch screens, return results, and find toolbar actions or list rows by their text.
 * DeviceEditTest imports these helpers, so both classes depend on how they behave.
 */
package pl.solrora.yoodafeedback.core.device;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.solmeno.data.Device;
import com.solmeno.data.HostDataEntity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import pl.solrora.yoodafeedback.R;
import pl.solrora.yoodafeedback.core.AdapterSDK;
import pl.solrora.yoodafeedback.core.DataActivity;
import pl.solrora.yoodafeedback.core.DevicesSynchroniser;
import pl.solrora.yoodafeedback.core.MainActivity;
import pl.solrora.yoodafeedback.core.enums.LimitPosition;
import pl.solrora.yoodafeedback.core.signInUp.SignInActivity;
import pl.solrora.yoodafeedback.testsupport.DialogShadows;
import pl.solrora.yoodafeedback.testsupport.TestSupport;
import pl.solrora.yoodafeedback.utils.Toolbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.solrora.yoodafeedback.testsupport.TestSupport.follow;
import static pl.solrora.yoodafeedback.testsupport.TestSupport.idle;
import static pl.solrora.yoodafeedback.testsupport.TestSupport.idleFor;

/** Add device (pairing, direction, limits), the direction screen and the limit screen. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSetupTest {

    private final AdapterSDK sdk = AdapterSDK.getInstance();

    @Before
    public void setUp() {
        // The AdapterSDK singleton and the dialog records are reset, so each test starts with no
        // devices left from another.
        TestSupport.reset();
    }

    @Test
    public void addBidirectionalDevicePairsThenDirectionLimitsAndEdit() {
        TestSupport.signInWithHubs(1);
        ActivityController<AddDeviceActivity> add = start(AddDeviceActivity.class);
        AddDeviceActivity a = add.get();
        // With a single hub, the hub picker row on the add screen is hidden.
        assertEquals(View.GONE, a.findViewById(R.id.add_device_select_hub_layout).getVisibility());

        a.findViewById(R.id.add_device_select_bidirectional_layout).performClick();
        DataActivity types = follow(a);
        clickText(types, "Roller shutter");
        returnTo(types, add);
        // Picking a bidirectional type makes the pair row visible.
        assertEquals(View.VISIBLE, a.findViewById(R.id.add_device_pair_layout).getVisibility());

        Button pair = a.findViewById(R.id.add_device_pair_button);
        pair.performClick();
        idle();
        // Right after the click, the button shows the countdown's start value, 20. After another
        // 3000, the new device is in the list with the picked type's picture number.
        assertEquals("20", pair.getText().toString());
        idleFor(3000);
        Device created = sdk.getDeviceList().get(0);
        assertEquals(GeneralDeviceType.ROLLER_SHUTTER.getIntValue(), created.getPicNo());

        // After pairing, the add screen starts each setup screen in turn. Each one is saved and
        // its result handed back before the next screen is followed.
        EditDeviceDirectionActivity direction = follow(a);
        clickAction(direction, Toolbar.ActionType.SAVE);
        returnTo(direction, add);
        EditDeviceLimitPositionActivity top = follow(a);
        assertEquals(LimitPosition.TOP, top.getIntent().getSerializableExtra("device_limit_position"));
        clickAction(top, Toolbar.ActionType.SAVE);
        returnTo(top, add);
        EditDeviceLimitPositionActivity bottom = follow(a);
        assertEquals(LimitPosition.BOTTOM, bottom.getIntent().getSerializableExtra("device_limit_position"));
        clickAction(bottom, Toolbar.ActionType.SAVE);
        returnTo(bottom, add);

        // Once both limits are saved, the add screen opens the edit screen and finishes itself.
        // The stored device then carries both point flags.
        EditDeviceActivity edit = follow(a);
        assertTrue(a.isFinishing());
        Device stored = sdk.getDevice(-1, created.getDeviceId());
        assertTrue(stored.isSettingUpPointPrecent() && stored.isSettingDownPointPrecent());
        DialogShadows.answer("Kitchen");
        edit.findViewById(R.id.edit_device_name_layout).performClick();
        clickAction(edit, Toolbar.ActionType.SAVE);
        idle();
        assertEquals("KITCHEN", sdk.getDevice(-1, created.getDeviceId()).getName());
        // Because the device is new, saving on the edit screen starts DeviceActivity.
        // DeviceEditTest checks that an existing device does not.
        assertEquals(DeviceActivity.class.getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());
        // Destroying the add screen after a completed setup keeps the device, so the count stays
        // at 1. In the back-press test, destroy removes it instead.
        add.pause().stop().destroy();
        idle();
        assertEquals(1, sdk.getDeviceList().size());
    }

    @Test
    public void standardDeviceSkipsDirectionAndLimits() {
        TestSupport.signInWithHubs(1);
        Device other = pairDevice(GeneralDeviceType.ROLLER_SHUTTER);
        ActivityController<AddDeviceActivity> add = start(AddDeviceActivity.class);
        AddDeviceActivity a = add.get();
        // A standard type such as Gate gets no direction or limit screens. Pairing goes straight
        // to the edit screen, with the "device_added" extra set.
        a.findViewById(R.id.add_device_select_standard_layout).performClick();
        DataActivity types = follow(a);
        clickText(types, "Gate");
        returnTo(types, add);
        a.findViewById(R.id.add_device_pair_button).performClick();
        // another device answers the app's own info request meanwhile, as after Home's refresh
        DevicesSynchroniser.getInstance().askForDeviceInfo(other);
        idleFor(3000);
        // The other device's reply must raise no dialog. If one does appear, the recorded dialogs
        // are printed in the failure message.
        assertTrue(DialogShadows.shown.toString(), DialogShadows.shown.isEmpty());
        EditDeviceActivity edit = follow(a);
        assertTrue(edit.getIntent().hasExtra("device_added"));
        assertTrue(a.isFinishing());
        // The count is two: the motor paired at the start of the test plus the new gate.
        assertEquals(2, sdk.getDeviceList().size());
    }

    @Test
    public void backAfterPairingDeletesDeviceAndShowsNoDialog() {
        TestSupport.signInWithHubs(1);
        // Main is started and idled first, so it sits below the add screen and can be resumed when
        // that screen closes.
        ActivityController<MainActivity> main = start(MainActivity.class);
        idleFor(3000);
        ActivityController<AddDeviceActivity> add = start(AddDeviceActivity.class);
        AddDeviceActivity a = add.get();
        a.findViewById(R.id.add_device_select_bidirectional_layout).performClick();
        DataActivity types = follow(a);
        clickText(types, "Roller shutter");
        returnTo(types, add);
        a.findViewById(R.id.add_device_pair_button).performClick();
        idleFor(3000);
        Activity direction = follow(a);
        direction.onBackPressed();           // back on the direction screen confirms it too (111)
        returnTo(direction, add);
        EditDeviceLimitPositionActivity top = follow(a);
        top.onBackPressed();
        returnTo(top, add);                  // no limit saved: the top limit is asked for again
        // The add screen has started another screen, the top limit asked for again, and the paired
        // device still exists.
        assertNotNull(shadowOf(a).getNextStartedActivity());
        assertEquals(1, sdk.getDeviceList().size());

        // Earlier dialogs are cleared, so the check below sees only dialogs raised by closing the
        // add screen.
        DialogShadows.shown.clear();
        a.onBackPressed();
        add.pause();                         // as Android closes it: the screen below resumes first
        main.resume();
        add.stop().destroy();                // onDestroy deletes it again: DEVICE_NOT_EXIST to Main
        idle();
        // Even with Main resumed in between, backing out removes the device and shows no dialog.
        assertTrue(sdk.getDeviceList().isEmpty());
        assertTrue(DialogShadows.shown.toString(), DialogShadows.shown.isEmpty());
    }

    @Test
    public void demoRefusesCreationThenCountdownOffersRetry() {
        // Demo mode is entered from the sign-in screen. The demo already holds three devices,
        // which is why the count at the end is 3.
        SignInActivity signIn = TestSupport.launch(SignInActivity.class);
        signIn.findViewById(R.id.demo_mode_textview).performClick();
        MainActivity main = follow(signIn);
        idleFor(10000);                      // the device info asked for by Home has come back
        main.findViewById(R.id.fragment_home_show_devices).performClick();
        main.findViewById(R.id.fragment_home_add_item).performClick();
        AddDeviceActivity a = follow(main);
        Button pair = a.findViewById(R.id.add_device_pair_button);
        pair.performClick();
        idleFor(1000);
        // The refusal dialog text is the demo-mode title and the no-creation message joined with
        // ": ".
        String refused = a.getString(R.string.demo_mode) + ": " + a.getString(R.string.no_creation_in_demo_mode);
        assertEquals(refused, DialogShadows.last());
        // the pairing countdown runs on to its end (20 down to 2) and turns into a retry
        idleFor(17000);
        // Since the pair click, 1000 + 17000 = 18000 has passed, bringing the countdown from 20
        // down to 2. One more second turns the button into the retry text.
        assertEquals(DialogShadows.shown.toString(), "2", pair.getText().toString());
        idleFor(1000);
        assertEquals(a.getString(R.string.try_again_uc), pair.getText().toString());
        DialogShadows.shown.clear();
        // Pressing the retry is refused in the same way and creates nothing.
        pair.performClick();
        idleFor(1000);
        assertEquals(refused, DialogShadows.last());
        assertEquals(3, sdk.getDeviceList().size());
    }

    @Test
    public void directionScreenReversesMotorAndReturnsDirectionSet() {
        TestSupport.signInWithHubs(1);
        Device device = pairDevice(GeneralDeviceType.ROLLER_SHUTTER);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditDeviceDirectionActivity.class);
        intent.putExtra("device", device);
        EditDeviceDirectionActivity d = start(EditDeviceDirectionActivity.class, intent).get();
        // Reversing the direction flips the reported position from 0 to 100 percent.
        d.findViewById(R.id.reverse_direction_button).performClick();
        idle();
        assertEquals(100, sdk.getDevice(-1, device.getDeviceId()).getMotoStatusXcPercent());
        d.findViewById(R.id.open_button).performClick();
        // Opening for 10000 brings the motor from 100 to 50, which is 5 percent a second. Another
        // 10000 after stop still reads 50, so the stop held.
        idleFor(10000);
        assertEquals(50, sdk.getDevice(-1, device.getDeviceId()).getMotoStatusXcPercent());
        d.findViewById(R.id.bt_stop).performClick();
        idleFor(10000);
        assertEquals(50, sdk.getDevice(-1, device.getDeviceId()).getMotoStatusXcPercent());
        clickAction(d, Toolbar.ActionType.SAVE);
        assertTrue(d.isFinishing());
        // Saving finishes the screen with RESULT_CHECK_MOTOR_DIRECTION as its result code.
        assertEquals(AddDeviceActivity.RESULT_CHECK_MOTOR_DIRECTION, shadowOf(d).getResultCode());
    }

    @Test
    public void limitScreenSetsTopLimitWhereMotorStands() {
        TestSupport.signInWithHubs(1);
        Device device = pairDevice(GeneralDeviceType.ROLLER_SHUTTER);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditDeviceLimitPositionActivity.class);
        intent.putExtra("device", device);
        // The screen is opened for the BOTTOM limit, so its toolbar title must be bottom_position.
        intent.putExtra("device_limit_position", LimitPosition.BOTTOM);
        EditDeviceLimitPositionActivity l = start(EditDeviceLimitPositionActivity.class, intent).get();
        assertEquals(l.getString(R.string.bottom_position), toolbarTitle(l));
        // 4000 of travel down puts the motor at 20 percent, at 5 percent a second. The single step
        // down then adds one, giving the 21 checked below.
        l.findViewById(R.id.bt_down).performClick();
        idleFor(4000);
        l.findViewById(R.id.bt_stop).performClick();
        idle();
        l.findViewById(R.id.step_down_button).performClick();
        idleFor(200);
        assertEquals(21, sdk.getDevice(-1, device.getDeviceId()).getMotoStatusXcPercent());
        clickAction(l, Toolbar.ActionType.SAVE);
        idle();
        Device stored = sdk.getDevice(-1, device.getDeviceId());
        assertTrue(stored.isSettingDownPointPrecent());
        assertFalse(stored.isSettingUpPointPrecent());
        // Result code 2 and the BOTTOM extra tell the caller which limit was saved. Only the
        // down-point flag is set.
        assertEquals(2, shadowOf(l).getResultCode());
        assertEquals(LimitPosition.BOTTOM, shadowOf(l).getResultIntent().getSerializableExtra("device_limit_position"));
    }

    @Test
    public void curtainLimitScreenShowsOnlyEditedSideAndSendsNoSet() {
        TestSupport.signInWithHubs(1);
        // For a curtain's top limit, only the horizontal open button is shown. The close button
        // and the vertical step button are hidden.
        Device device = pairDevice(GeneralDeviceType.CURTAIN);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditDeviceLimitPositionActivity.class);
        intent.putExtra("device", device);
        intent.putExtra("device_limit_position", LimitPosition.TOP);
        EditDeviceLimitPositionActivity l = start(EditDeviceLimitPositionActivity.class, intent).get();
        assertEquals(View.VISIBLE, l.findViewById(R.id.horizontal_open_button).getVisibility());
        assertEquals(View.GONE, l.findViewById(R.id.horizontal_close_button).getVisibility());
        assertEquals(View.GONE, l.findViewById(R.id.step_up_button).getVisibility());
        clickAction(l, Toolbar.ActionType.SAVE);
        idle();
        // Saving still finishes with result 2, but no up point is stored.
        assertFalse(sdk.getDevice(-1, device.getDeviceId()).isSettingUpPointPrecent());
        assertEquals(2, shadowOf(l).getResultCode());
    }

    // ---- helpers (private to this class) ----

    /** A motor paired on the current hub, with the given picture type. */
    static Device pairDevice(GeneralDeviceType type) {
        // Pairing is requested by creating a Device in Create mode. After 3000, the newest entry
        // is taken as the last in the device list.
        AdapterSDK sdk = AdapterSDK.getInstance();
        Device request = new Device();
        request.setName("D");
        request.setEntityMode(HostDataEntity.EntityMode.Create);
        sdk.breedDataEntity(-1, request);
        idleFor(3000);
        List<Device> devices = sdk.getDeviceList();
        Device device = devices.get(devices.size() - 1);
        // The type is stored as the picture number and written back in Edit mode. A fresh copy is
        // then fetched so callers get what the SDK holds.
        device.setPicNo((short) type.getIntValue());
        device.setEntityMode(HostDataEntity.EntityMode.Edit);
        sdk.breedDataEntity(-1, device);
        idle();
        return sdk.getDevice(-1, device.getDeviceId());
    }

    /**
     * Starts the screen with a plain explicit intent and no extras.
     */
    static <T extends Activity> ActivityController<T> start(Class<T> screen) {
        return start(screen, new Intent(RuntimeEnvironment.getApplication(), screen));
    }

    static <T extends Activity> ActivityController<T> start(Class<T> screen, Intent intent) {
        // setup() creates, starts, resumes and shows the screen. idle then lets posted work finish
        // before the test touches any views.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        idle();
        return controller;
    }

    /** The finished child hands its result to the parent, which then comes back to the front. */
    static void returnTo(Activity child, ActivityController<?> parent) {
        // The child must already have finished, otherwise its result code and data are not final.
        assertTrue(child.getClass().getSimpleName() + " still open", child.isFinishing());
        // Pausing the parent first and resuming it after the result follows Android's order, in
        // which onActivityResult arrives before onResume. The child's own intent is passed so the
        // result matches the request that started it.
        parent.pause();
        shadowOf(parent.get()).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
                shadowOf(child).getResultIntent());
        parent.resume();
        idle();
    }

    static void clickAction(Activity screen, Toolbar.ActionType type) {
        // Toolbar actions are found anywhere under the decor view by their ActionType tag. A
        // missing action fails with its type named in the message.
        View action = screen.getWindow().getDecorView().findViewWithTag(type);
        assertNotNull(type + " action", action);
        action.performClick();
    }

    static String toolbarTitle(Activity screen) {
        TextView title = screen.getWindow().getDecorView().findViewById(R.id.toolbar_title);
        // Returns null when the screen has no toolbar title view.
        return title == null ? null : title.getText().toString();
    }

    /** Clicks the list row showing the text. */
    static void clickText(Activity screen, String text) {
        // Only the first line of each TextView is compared, so a row reading "HUB 2\nMAC: ..."
        // matches "HUB 2". On failure, every text on the screen is listed.
        View found = find(screen.getWindow().getDecorView(), text);
        assertNotNull("no row " + text + " in " + texts(screen.getWindow().getDecorView()), found);
        while (!found.hasOnClickListeners()) found = (View) found.getParent();
        // The match is usually a label inside a row. The loop above climbs from it to the first
        // ancestor that has a click listener, and that view gets the click.
        found.performClick();
        idle();
    }

    private static String texts(View v) {
        // Builds the listing for failure messages. Each TextView contributes its text followed by
        // "|", and groups add their children's texts in order.
        if (v instanceof TextView) return ((TextView) v).getText() + "|";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    private static View find(View v, String text) {
        // The search is depth-first over children in order, and the first match wins.
        if (v instanceof TextView && ((TextView) v).getText().toString().split("\n")[0].equals(text)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }
}
