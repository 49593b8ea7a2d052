/*
 * Robolectric tests for the scene and timer screens: editing, creating and deleting scenes,
 * per-device commands, timer rows, the SetTimerActivity days and time, and the validation and
 * limit dialogs. The tests run with w360dp-h640dp qualifiers. Every screen built by open() keeps
 * its ActivityController in a static map. next() pauses the starting screen and builds the one it
 * started from that intent, and back() destroys a finished screen, hands back its result when
 * asked, and resumes the caller, which imitates Android's back stack. Data comes from demo sign-in
 * or from entities created through AdapterSDK.breedDataEntity.
 */
package pl.solrora.yoodafeedback.core.scene;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.solmeno.data.Constants;
import com.solmeno.data.Device;
import com.solmeno.data.HostDataEntity;
import com.solmeno.data.Scene;
import com.solmeno.data.Timer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.solrora.yoodafeedback.R;
import pl.solrora.yoodafeedback.core.AdapterSDK;
import pl.solrora.yoodafeedback.core.DataActivity;
import pl.solrora.yoodafeedback.core.Helpers;
import pl.solrora.yoodafeedback.core.ListViewAdapter;
import pl.solrora.yoodafeedback.core.MainActivity;
import pl.solrora.yoodafeedback.core.device.GeneralDeviceType;
import pl.solrora.yoodafeedback.core.signInUp.SignInActivity;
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
@Config(qualifiers = "w360dp-h640dp")
public class ScenesTest {

    @Before
    public void setUp() {
        TestSupport.reset();
        // The controller map is static, so it has to be emptied in every test. Otherwise it would
        // keep the previous test's activities.
        controllers.clear();
    }

    // ---- jobs: edit scene ----------------------------------------------------------------

    @Test
    public void demoEditSceneRenamesChangesDevicesAndCommandsAndSaves() {
        // The demo EVENING scene starts with two DOWN commands. rows() sorts the row texts, so the
        // order does not depend on the adapter.
        EditSceneActivity edit = openDemoScene(R.string.demo_evening);
        assertEquals("EVENING", text(edit, R.id.tv_name));
        assertEquals("[BALCONY SHUTTER: Down, WINDOW SHUTTER: Down]", rows(edit).toString());

        // The padded lower-case name is shown trimmed and upper-cased.
        DialogShadows.answer(" late evening ");
        edit.findViewById(R.id.edit_scene_name_layout).performClick();
        assertEquals("LATE EVENING", text(edit, R.id.tv_name));

        // device selection: drop the window shutter, add the curtain
        edit.findViewById(R.id.edit_scene_devices_layout).performClick();
        // The devices row opens a DataActivity picker in which clicking a row toggles it. The
        // window shutter is dropped and the curtain is added with its default command, shown as
        // Open.
        DataActivity select = next(edit);
        clickListRow(select, str(R.string.demo_window_shutter));
        clickListRow(select, str(R.string.demo_living_room_curtain));
        action(select, Toolbar.ActionType.SAVE);
        // The selection comes back through the activity result, so back() must hand the result to
        // the edit screen.
        back(select, edit, true);
        assertEquals("[BALCONY SHUTTER: Down, LIVING ROOM CURTAIN: Open]", rows(edit).toString());

        // curtain: position command with a percentage; a cancelled percentage changes nothing
        DialogShadows.answer(2, null);
        clickRow(edit, str(R.string.demo_living_room_curtain));
        assertEquals("[BALCONY SHUTTER: Down, LIVING ROOM CURTAIN: Open]", rows(edit).toString());
        DialogShadows.answer(2, "40");
        clickRow(edit, str(R.string.demo_living_room_curtain));
        assertTrue(rows(edit).toString(), rows(edit).contains("LIVING ROOM CURTAIN: \n[ 40% ]"));

        // Set all down gives DOWN to every row. The curtain shows DOWN as Close and the shutter
        // shows it as Down.
        edit.findViewById(R.id.scene_set_all_down_button).performClick();
        assertEquals("[BALCONY SHUTTER: Down, LIVING ROOM CURTAIN: Close]", rows(edit).toString());

        // In demo mode the save finishes the screen only after a delay, so isFinishing is false
        // until 1000 ms have passed.
        action(edit, Toolbar.ActionType.SAVE);
        assertFalse(edit.isFinishing());
        TestSupport.idleFor(1000);
        assertTrue(edit.isFinishing());
        // The saved scene is read back from the edit screen's own intent extra. Since every
        // command is DOWN, its attribute is all_off.
        Scene sent = (Scene) edit.getIntent().getSerializableExtra("scene");
        assertEquals("LATE EVENING", sent.getName());
        assertEquals(Scene.SceneAttr.all_off, sent.getSceneAttr());
        assertEquals(2, sent.getSceneCmds().size());
        for (Scene.SceneCmd cmd : sent.getSceneCmds()) {
            assertEquals(Constants.MotoCmd.DOWN.getCmd(), cmd.getCmd());
        }
    }

    @Test
    public void demoDeleteSceneAsksFirstThenCloses() {
        EditSceneActivity edit = openDemoScene(R.string.demo_mood);
        // The false answer cancels the delete, and the screen is still open after 2000 ms. The
        // true answer closes it within 1000 ms.
        DialogShadows.answer(false);
        action(edit, Toolbar.ActionType.DELETE);
        assertEquals(str(R.string.delete) + ": " + str(R.string.delete_scenario_confirm), DialogShadows.last());
        TestSupport.idleFor(2000);
        assertFalse(edit.isFinishing());

        DialogShadows.answer(true);
        action(edit, Toolbar.ActionType.DELETE);
        TestSupport.idleFor(1000);
        assertTrue(edit.isFinishing());
    }

    @Test
    public void demoTimerSwitchTurnsTimerOffAndRedrawsRow() {
        EditSceneActivity edit = openDemoScene(R.string.demo_evening);
        ViewGroup timers = edit.findViewById(R.id.scene_timers_container);
        assertEquals(View.VISIBLE, timers.getVisibility());
        assertEquals(3, timers.getChildCount()); // two rows, one divider
        assertEquals(2, rows(edit).size()); // the device list keeps its room below them
        TextView button = timers.getChildAt(0).findViewById(R.id.timer_on_off_button);
        assertEquals(str(R.string.timer_on), button.getText().toString());

        button.performClick();
        TestSupport.idleFor(1000);
        // The demo timer with id 41 is the first row. Switching it off updates the SDK, and the
        // row is redrawn in place with the same child count.
        assertFalse(AdapterSDK.getInstance().getTimer(-1L, 41).isOn());
        button = timers.getChildAt(0).findViewById(R.id.timer_on_off_button);
        assertEquals(str(R.string.timer_off), button.getText().toString());
        assertEquals(3, timers.getChildCount());
    }

    @Test
    public void sdkNewSceneIsCreatedAndReopenedForEditing() {
        // Device A gets the roller shutter picture and device B the curtain picture.
        signInWithHub(GeneralDeviceType.ROLLER_SHUTTER, GeneralDeviceType.CURTAIN);
        // as ScenesFragment's add button starts it
        EditSceneActivity edit = open(new Intent(RuntimeEnvironment.getApplication(), EditSceneActivity.class));
        // A new scene has no DELETE action, and its timers section is hidden until the scene
        // exists.
        assertNull(edit.getWindow().getDecorView().findViewWithTag(Toolbar.ActionType.DELETE));
        assertEquals(View.GONE, edit.findViewById(R.id.edit_scene_timers_layout).getVisibility());

        DialogShadows.answer("morning");
        edit.findViewById(R.id.edit_scene_name_layout).performClick();
        selectDevices(edit, "A", "B");
        // Set all up gives UP to every row, so the created scene is all_on. Outside demo mode the
        // save finishes the screen at once.
        edit.findViewById(R.id.scene_set_all_up_button).performClick();
        action(edit, Toolbar.ActionType.SAVE);

        assertTrue(edit.isFinishing());
        List<Scene> scenes = AdapterSDK.getInstance().getSceneList();
        assertEquals(1, scenes.size());
        Scene created = scenes.get(0);
        assertEquals("MORNING", created.getName());
        assertEquals(Scene.SceneAttr.all_on, created.getSceneAttr());
        assertEquals(2, created.getSceneCmds().size());
        // After creating the scene, the screen starts EditSceneActivity again with the created
        // scene. Curtain B shows UP as Open.
        EditSceneActivity reopened = next(edit);
        assertEquals(created, reopened.getIntent().getSerializableExtra("scene"));
        assertEquals("MORNING", text(reopened, R.id.tv_name));
        assertEquals("[A: Up, B: Open]", rows(reopened).toString());
    }

    // ---- jobs: set timer -----------------------------------------------------------------

    @Test
    public void demoEditTimerSavesTimeAndDays() {
        EditSceneActivity edit = openDemoScene(R.string.demo_evening);
        ViewGroup timers = edit.findViewById(R.id.scene_timers_container);
        // Timer rows sit at children 0 and 2, with a divider at child 1.
        assertEquals("20:00\nMon, Tue, Wed, Thu, Fri", text(timers.getChildAt(0), R.id.timer_textview));
        assertEquals("22:00\nSat, Sun", text(timers.getChildAt(2), R.id.timer_textview));

        timers.getChildAt(0).performClick();
        SetTimerActivity timer = next(edit);
        assertEquals("EVENING", text(timer, R.id.tv_name));
        assertNotNull(timer.getWindow().getDecorView().findViewWithTag(Toolbar.ActionType.DELETE));
        // The hour spinner's position equals the hour, which setTime also relies on.
        assertEquals(20, ((Spinner) timer.findViewById(R.id.hour_spinner)).getSelectedItemPosition());
        assertEquals("Mon+ Tue+ Wed+ Thu+ Fri+ Sat- Sun-", days(timer));

        // Unchecking Monday and checking Saturday leaves Tuesday to Saturday. From these tests the
        // day bits run from Monday 1 to Sunday 64, so the mark is 2+4+8+16+32 = 62.
        setTime(timer, 7, 5);
        timer.findViewById(R.id.saturday).performClick();
        timer.findViewById(R.id.monday).performClick();
        action(timer, Toolbar.ActionType.SAVE);
        TestSupport.idleFor(1000);
        assertTrue(timer.isFinishing());
        Timer saved = AdapterSDK.getInstance().getTimer(-1L, 41);
        assertEquals(7, saved.getHour());
        assertEquals(5, saved.getMinute());
        assertEquals(2 + 4 + 8 + 16 + 32, saved.getTimerLoopMark());
        // No result is handed back. The row shows the new time because the edit screen redraws its
        // timers on resume.
        back(timer, edit, false);
        assertEquals("07:05\nTue, Wed, Thu, Fri, Sat", text(timers.getChildAt(0), R.id.timer_textview));
    }

    @Test
    public void sdkNewTimerIsCreatedThenOpenedAndDeleted() {
        signInWithHub(GeneralDeviceType.ROLLER_SHUTTER);
        Scene scene = createScene("S", 0);
        EditSceneActivity edit = open(sceneIntent(scene));
        ViewGroup timers = edit.findViewById(R.id.scene_timers_container);
        // The scene has no timers, so the container is hidden.
        assertEquals(View.GONE, timers.getVisibility());

        // The timers row opens SetTimerActivity for a new timer. It has no DELETE action and no
        // day checked.
        edit.findViewById(R.id.edit_scene_timers_layout).performClick();
        SetTimerActivity timer = next(edit);
        assertNull(timer.getWindow().getDecorView().findViewWithTag(Toolbar.ActionType.DELETE));
        assertEquals("Mon- Tue- Wed- Thu- Fri- Sat- Sun-", days(timer));
        setTime(timer, 6, 30);
        timer.findViewById(R.id.monday).performClick();
        timer.findViewById(R.id.sunday).performClick();
        action(timer, Toolbar.ActionType.SAVE);
        assertTrue(timer.isFinishing());
        List<Timer> list = AdapterSDK.getInstance().getTimerList();
        assertEquals(1, list.size());
        assertEquals(scene.getSceneId(), list.get(0).getSceneId());
        assertEquals(6, list.get(0).getHour());
        assertEquals(30, list.get(0).getMinute());
        // Monday 1 plus Sunday 64. Outside demo mode the timer is saved before the screen
        // finishes, with no idling.
        assertEquals(1 + 64, list.get(0).getTimerLoopMark());

        back(timer, edit, false);
        assertEquals(1, timers.getChildCount());
        assertEquals("06:30\nMon, Sun", text(timers.getChildAt(0), R.id.timer_textview));
        // Clicking an existing timer's text opens it for editing, with its hour and days restored.
        timers.getChildAt(0).findViewById(R.id.timer_textview).performClick();
        timer = next(edit);
        assertEquals(6, ((Spinner) timer.findViewById(R.id.hour_spinner)).getSelectedItemPosition());
        assertEquals("Mon+ Tue- Wed- Thu- Fri- Sat- Sun+", days(timer));
        DialogShadows.answer(true);
        action(timer, Toolbar.ActionType.DELETE);
        assertEquals(str(R.string.delete) + ": " + str(R.string.delete_timer_confirm), DialogShadows.last());
        // The true answer confirms the delete. After returning, the container hides again because
        // no timers are left.
        assertTrue(timer.isFinishing());
        assertTrue(AdapterSDK.getInstance().getTimerList().isEmpty());
        back(timer, edit, false);
        assertEquals(View.GONE, timers.getVisibility());
    }

    // ---- rules and error paths ------------------------------------------------------------

    @Test
    public void saveChecksNameThenUniquenessThenDevicesAndDemoRefusesCreation() {
        // Opening and finishing a demo scene only serves to enter demo mode with its scenes
        // loaded.
        openDemoScene(R.string.demo_evening).finish();
        EditSceneActivity edit = open(new Intent(RuntimeEnvironment.getApplication(), EditSceneActivity.class));
        action(edit, Toolbar.ActionType.SAVE);
        // The checks run in the order this test follows: empty name, then a name already used
        // (demo "EVENING" against "Evening"), then a scene with no devices, and finally the demo
        // refusal to create.
        assertEquals(str(R.string.title_scenario_name) + ": " + str(R.string.name_cannot_be_ampty), DialogShadows.last());

        DialogShadows.answer("Evening");
        edit.findViewById(R.id.edit_scene_name_layout).performClick();
        action(edit, Toolbar.ActionType.SAVE);
        assertEquals(str(R.string.title_scenario_name) + ": " + str(R.string.name_must_be_unique), DialogShadows.last());

        DialogShadows.answer("Night");
        edit.findViewById(R.id.edit_scene_name_layout).performClick();
        action(edit, Toolbar.ActionType.SAVE);
        assertEquals(str(R.string.edit_scenario) + ": " + str(R.string.scenario_no_devices), DialogShadows.last());

        selectDevices(edit, str(R.string.demo_balcony_shutter));
        action(edit, Toolbar.ActionType.SAVE);
        TestSupport.idleFor(1000);
        assertEquals(str(R.string.demo_mode) + ": " + str(R.string.no_creation_in_demo_mode), DialogShadows.last());
        assertFalse(edit.isFinishing());
        // Both demo scenes remain, and nothing is added.
        assertEquals(2, AdapterSDK.getInstance().getSceneList().size());
    }

    @Test
    public void venetianPositionTakesClampedPercentAndAngleAndCancelKeepsCommand() {
        signInWithHub(GeneralDeviceType.VENETIAN_BLIND, GeneralDeviceType.ROLLER_SHUTTER);
        Scene scene = createScene("S", 0);
        EditSceneActivity edit = open(sceneIntent(scene));
        assertEquals("[A: Up]", rows(edit).toString());

        // The answers pick index 2, the position command, then enter 150 percent and a 30° angle.
        // The percentage is clamped to 100.
        DialogShadows.answer(2, "150", "30");
        clickRow(edit, "A");
        assertEquals("[A: \n[ 100% | 30° ]]", rows(edit).toString());
        // A null answer cancels the command choice, and the earlier position command stays.
        DialogShadows.answer((Object) null);
        clickRow(edit, "A");
        assertEquals("[A: \n[ 100% | 30° ]]", rows(edit).toString());

        action(edit, Toolbar.ActionType.SAVE);
        assertTrue(edit.isFinishing());
        Scene.SceneCmd cmd = AdapterSDK.getInstance().getSceneList().get(0).getSceneCmds().get(0);
        assertEquals(Constants.MotoCmd.PERCENT_RUNING_LIGHT_DIMMER.getCmd(), cmd.getCmd());
        // flags p2l | relative angle, 100 %, angle 30° sent as 120
        assertEquals("[3, 100, 120]", Arrays.toString(cmd.getData()));
    }

    @Test
    public void sdkCreationOverflowShowsMaximumDialogs() {
        signInWithHub(GeneralDeviceType.ROLLER_SHUTTER);
        Scene scene = null;
        // MAX_NUMBER_SCENARIOS scenes are created, and scene keeps the last one for the timers
        // below. The next scene is refused with a dialog whose limit is formatted with the literal
        // 20.
        for (int i = 0; i < AdapterSDK.MAX_NUMBER_SCENARIOS; i++) scene = createScene("S" + i, 0);
        EditSceneActivity edit = open(new Intent(RuntimeEnvironment.getApplication(), EditSceneActivity.class));
        DialogShadows.answer("NEW");
        edit.findViewById(R.id.edit_scene_name_layout).performClick();
        selectDevices(edit, "A");
        action(edit, Toolbar.ActionType.SAVE);
        assertEquals(str(R.string.add_scenario) + ": " + edit.getString(R.string.max_number_of_objects_reached, 20), DialogShadows.last());
        assertFalse(edit.isFinishing());

        // The timers of that scene are filled to MAX_NUMBER_TIMERS, so saving a further timer on
        // SetTimerActivity is refused and the screen stays open.
        for (int i = 0; i < AdapterSDK.MAX_NUMBER_TIMERS; i++) {
            Timer t = new Timer();
            t.setSceneId(scene.getSceneId());
            t.setEntityMode(HostDataEntity.EntityMode.Create);
            AdapterSDK.getInstance().breedDataEntity(-1L, t);
        }
        TestSupport.idle();
        SetTimerActivity timer = open(new Intent(RuntimeEnvironment.getApplication(), SetTimerActivity.class).putExtra("scene", scene));
        action(timer, Toolbar.ActionType.SAVE);
        assertEquals(str(R.string.add_timer) + ": " + edit.getString(R.string.max_number_of_objects_reached, 20), DialogShadows.last());
        assertFalse(timer.isFinishing());
    }

    @Test
    public void setTimerClosesWithoutSceneOrKnownTimer() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetTimerActivity.class);
        // With no scene extra, the screen finishes during create. With a scene but an unknown
        // timer id of 99, it finishes as well.
        assertTrue(Robolectric.buildActivity(SetTimerActivity.class, intent).create().get().isFinishing());
        intent.putExtra("scene", new Scene()).putExtra("timer_id", 99L);
        assertTrue(Robolectric.buildActivity(SetTimerActivity.class, intent).create().get().isFinishing());
    }

    @Test
    public void commandTextAndSceneCommandsFollowDeviceType() {
        Context c = RuntimeEnvironment.getApplication();
        // The data is set on the shared enum constant itself, so it stays in place for later uses
        // of PERCENT_RUNING_LIGHT_DIMMER. With true, commandToString prefixes "Pos. ". With false,
        // it starts the text with a line break instead.
        Constants.MotoCmd.PERCENT_RUNING_LIGHT_DIMMER.setData(Helpers.getPercentRunningLightDimmerData(true, true, (short) 40, (short) 150));
        assertEquals("Pos. [ 40% | 60° ]", Helpers.commandToString(c, Constants.MotoCmd.PERCENT_RUNING_LIGHT_DIMMER, GeneralDeviceType.VENETIAN_BLIND, true));
        assertEquals("\n[ 40% | 60° ]", Helpers.commandToString(c, Constants.MotoCmd.PERCENT_RUNING_LIGHT_DIMMER, GeneralDeviceType.VENETIAN_BLIND, false));
        assertEquals("Close", Helpers.commandToString(c, Constants.MotoCmd.DOWN, GeneralDeviceType.CURTAIN, false));
        // ELECTRIC_ROLLER_X offers the position command, and ELECTRIC_ROLLER offers only UP and
        // DOWN.
        assertEquals("[UP, DOWN, PERCENT_RUNING_LIGHT_DIMMER]", Helpers.getDeviceSceneCommands(Constants.DeviceType.ELECTRIC_ROLLER_X).toString());
        assertEquals("[UP, DOWN]", Helpers.getDeviceSceneCommands(Constants.DeviceType.ELECTRIC_ROLLER).toString());
    }

    // ---- helpers ----------------------------------------------------------------------------

    private static final Map<Activity, ActivityController<?>> controllers = new HashMap<>();

    /**
     * Builds the activity class named in the intent's component and runs setup, which covers
     * create, start and resume. The controller is stored so next() and back() can drive the
     * screen's lifecycle later.
     */
    private static <T extends Activity> T open(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            ActivityController<T> c = Robolectric.buildActivity(
                    (Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup();
            controllers.put(c.get(), c);
            TestSupport.idle();
            return c.get();
        } catch (ClassNotFoundException e) {
            // A class name that does not resolve fails the test here.
            throw new IllegalStateException(e);
        }
    }

    /** Opens the screen the given one started last; the given one is paused, as Android does. */
    private static <T extends Activity> T next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(from.getClass().getSimpleName() + " started no screen", intent);
        // Finishing screens and screens not built through open() have no controller to pause, or
        // must not be paused.
        if (controllers.containsKey(from) && !from.isFinishing()) controllers.get(from).pause();
        return open(intent);
    }

    /** The finished screen goes away (its result handed back if asked) and the caller resumes. */
    private static void back(Activity from, Activity to, boolean withResult) {
        assertTrue(from.isFinishing());
        // The screen being left must have been opened through open() or next(), or no controller
        // is found.
        controllers.get(from).pause().stop().destroy();
        if (withResult) {
            // The result is delivered as the answer to the intent that started the finished
            // screen.
            shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        }
        controllers.get(to).resume();
        TestSupport.idleFor(50);
    }

    private static EditSceneActivity openDemoScene(int nameRes) {
        SignInActivity signIn = open(new Intent(RuntimeEnvironment.getApplication(), SignInActivity.class));
        // Enters demo mode, then waits 2000 ms for the demo data before switching to the scenarios
        // tab and opening the named scene.
        signIn.findViewById(R.id.demo_mode_textview).performClick();
        MainActivity main = next(signIn);
        TestSupport.idleFor(2000);
        main.findViewById(R.id.menu_item_scenarios).performClick();
        clickListRow(main, str(nameRes));
        return next(main);
    }

    private static void selectDevices(EditSceneActivity edit, String... names) {
        edit.findViewById(R.id.edit_scene_devices_layout).performClick();
        // Clicking each named row toggles it in the picker. SAVE and back() with a result hand the
        // selection to the edit screen.
        DataActivity select = next(edit);
        for (String name : names) clickListRow(select, name);
        action(select, Toolbar.ActionType.SAVE);
        back(select, edit, true);
    }

    /** Registers, signs in, binds a hub found on the Wi-Fi and pairs one device a type, named A, B ... */
    private static void signInWithHub(GeneralDeviceType... types) {
        TestSupport.signInWithHubs(1);
        AdapterSDK sdk = AdapterSDK.getInstance();
        char name = 'A';
        for (GeneralDeviceType type : types) {
            Device device = new Device();
            // The postfix increment names the devices A, B and so on, in the order the types are
            // given.
            device.setName(String.valueOf(name++));
            device.setDeviceType(Constants.DeviceType.ELECTRIC_ROLLER_X);
            // All devices share ELECTRIC_ROLLER_X. Only the picture number, taken from the
            // GeneralDeviceType, tells them apart.
            device.setPicNo((short) type.getIntValue());
            device.setEntityMode(HostDataEntity.EntityMode.Create);
            sdk.breedDataEntity(-1L, device);
            TestSupport.idleFor(3000);
        }
        // Each device must have paired within its 3000 ms idle.
        assertEquals(types.length, sdk.getDeviceList().size());
    }

    /** A scene on the stand-in hub: UP for the device at the given index. */
    private static Scene createScene(String name, int deviceIndex) {
        AdapterSDK sdk = AdapterSDK.getInstance();
        Device device = sdk.getDeviceList().get(deviceIndex);
        Scene scene = new Scene();
        scene.setName(name);
        List<Scene.SceneCmd> cmds = new ArrayList<>();
        cmds.add(new Scene.SceneCmd(device.getHostId(), device.getDeviceAddr(), 0, Constants.MotoCmd.UP));
        scene.setSceneCmds(cmds);
        scene.setEntityMode(HostDataEntity.EntityMode.Create);
        sdk.breedDataEntity(-1L, scene);
        TestSupport.idle();
        List<Scene> scenes = sdk.getSceneList();
        // Returns the last scene in the list, which relies on a newly created scene being appended
        // at the end.
        return scenes.get(scenes.size() - 1);
    }

    private static Intent sceneIntent(Scene scene) {
        return new Intent(RuntimeEnvironment.getApplication(), EditSceneActivity.class).putExtra("scene", scene);
    }

    private static String str(int res) {
        return RuntimeEnvironment.getApplication().getString(res);
    }

    private static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static void action(Activity a, Toolbar.ActionType type) {
        // Unlike the room tests, a missing action fails here with a NullPointerException. Idling
        // after the click lets the action's work run.
        a.getWindow().getDecorView().findViewWithTag(type).performClick();
        TestSupport.idle();
    }

    /**
     * Spinner positions equal the hour and minute values, so 7 and 5 select 07:05.
     */
    private static void setTime(SetTimerActivity timer, int hour, int minute) {
        ((Spinner) timer.findViewById(R.id.hour_spinner)).setSelection(hour);
        ((Spinner) timer.findViewById(R.id.minute_spinner)).setSelection(minute);
        TestSupport.idleFor(50);
    }

    /** Each day CheckBox's label with + when checked, - when not. */
    private static String days(SetTimerActivity timer) {
        StringBuilder sb = new StringBuilder();
        for (int id : new int[]{R.id.monday, R.id.tuesday, R.id.wednesday, R.id.thursday, R.id.friday, R.id.saturday, R.id.sunday}) {
            CheckBox box = timer.findViewById(id);
            // Gives for example "Mon+ Tue- ..." with a space between days and none before the
            // first.
            sb.append(sb.length() > 0 ? " " : "").append(box.getText()).append(box.isChecked() ? "+" : "-");
        }
        return sb.toString();
    }

    private static void clickListRow(Activity a, String name) {
        // Idling first lets the list lay out its rows before they are searched.
        TestSupport.idleFor(50);
        View row = findRow(a.getWindow().getDecorView(), name);
        assertNotNull("no row " + name, row);
        row.performClick();
        TestSupport.idle();
    }

    private static void clickRow(EditSceneActivity edit, String name) {
        RecyclerView list = edit.findViewById(R.id.edit_scene_devices_container);
        // Only rows the RecyclerView currently has as children are searched, so a row outside the
        // laid-out area is not found.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(text(row, R.id.item_name))) {
                row.performClick();
                TestSupport.idleFor(50);
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** "name: command" of each scene-command row. */
    private static List<String> rows(EditSceneActivity edit) {
        TestSupport.idleFor(50);
        RecyclerView list = edit.findViewById(R.id.edit_scene_devices_container);
        List<String> rows = new ArrayList<>();
        // A hidden device list counts as no rows.
        if (list.getVisibility() != View.VISIBLE) return rows;
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(text(row, R.id.item_name) + ": " + text(row, R.id.item_extra_text));
        }
        Collections.sort(rows);
        return rows;
    }

    /**
     * Depth-first search for a TextView whose text matches exactly. From that view it climbs the
     * parents to the enclosing ListViewAdapter.ItemView. If the match has no such ancestor, the
     * search goes on through the rest of the tree.
     */
    private static View findRow(View v, String name) {
        if (v instanceof TextView && name.equals(((TextView) v).getText().toString())) {
            for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
                if (p instanceof ListViewAdapter.ItemView) return p;
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findRow(((ViewGroup) v).getChildAt(i), name);
                if (found != null) return found;
            }
        }
        return null;
    }
}
