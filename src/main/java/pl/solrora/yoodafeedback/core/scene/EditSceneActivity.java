/*
 * Edits an existing scene or creates a new one: its name, the devices it drives with one command
 * each, and, for an existing scene, its timers. A "scene" extra means editing. Its full data is
 * requested from the SDK and arrives in sceneUpdated, which fills sceneDevices and sceneCmds.
 * Devices are chosen in DataActivity and come back in onActivityResult, where newly chosen devices
 * get a default command and dropped ones lose theirs. Save and delete send mScene to
 * breedDataEntity with an entity mode, and the SDK callbacks close the loading dialog and finish.
 * isSaving tells sceneUpdated whether an update is the initial load or the save confirmation.
 */
package pl.solrora.yoodafeedback.core.scene;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.util.Pair;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solmeno.data.Cmd;
import com.solmeno.data.Constants;
import com.solmeno.data.Device;
import com.solmeno.data.HostDataEntity;
import com.solmeno.data.Scene;
import com.solmeno.data.Timer;
import com.solmeno.id.BaseActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pl.solrora.yoodafeedback.R;
import pl.solrora.yoodafeedback.core.AdapterSDK;
import pl.solrora.yoodafeedback.core.CustomToolbarActionListener;
import pl.solrora.yoodafeedback.core.DataActivity;
import pl.solrora.yoodafeedback.core.DividerView;
import pl.solrora.yoodafeedback.core.Helpers;
import pl.solrora.yoodafeedback.core.ListFragmentInteractionListener;
import pl.solrora.yoodafeedback.core.ListRecyclerViewAdapter;
import pl.solrora.yoodafeedback.core.ListViewAdapter;
import pl.solrora.yoodafeedback.core.RecyclerViewListItemClickListener;
import pl.solrora.yoodafeedback.core.device.GeneralDeviceType;
import pl.solrora.yoodafeedback.core.device.SelectDialogHelper;
import pl.solrora.yoodafeedback.utils.DialogHelper;
import pl.solrora.yoodafeedback.utils.IntentUtils;
import pl.solrora.yoodafeedback.utils.MyOnTouchListener;
import pl.solrora.yoodafeedback.utils.Toolbar;

public class EditSceneActivity extends BaseActivity implements CustomToolbarActionListener, ListFragmentInteractionListener, RecyclerViewListItemClickListener {

    /**
     * The scene being edited. For a new scene it is a fresh Scene whose name, attribute and
     * commands are set only in save().
     */
    private Scene mScene;
    private TextView tvName;
    private View addTimersLayout;
    private View editDevicesLayout;
    private LinearLayout timersContainerView;

    private View setAllUpButton;
    private View setAllDownButton;

    /**
     * Name and attribute are edited here and copied into mScene only by save(), so leaving without
     * saving does not touch mScene.
     */
    private String sceneName;
    private Scene.SceneAttr sceneAttr;
    /**
     * sceneDevices is the selection passed to and from the device picker. sceneCmds maps each
     * selected device to its command and is what gets shown and saved. Keys are matched with
     * equals, so containsKey and remove in onActivityResult rely on Device equality.
     */
    private List<Device> sceneDevices = new ArrayList<>();
    private HashMap<Device, Scene.SceneCmd> sceneCmds = new HashMap<>();
    /**
     * Set only in init. It decides the toolbar actions, whether timers are shown, Create versus
     * Edit mode, and whether didOperatorFailed shows a dialog.
     */
    private boolean isNewScene = false;

    /**
     * Set once save() has sent the scene, so the next matching sceneUpdated finishes the screen
     * instead of reloading devices.
     */
    private boolean isSaving = false;

    /**
     * The last timer sent by setTimer. timerUpdated ignores updates for any other timer.
     */
    private Timer updatedTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: init writes to views found by findView, and setToolbar reads the
        // isNewScene flag that init sets.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_scene);
        findView();
        init();
        addListener();

        setToolbar();
    }

    @Override
    protected void onResume() {
        // Both lists are rebuilt on every resume, so timer changes made in SetTimerActivity appear
        // when the user returns.
        super.onResume();

        refreshTimersView();
        refreshDevicesView();
    }

    private void findView() {
        tvName = (TextView) findViewById(R.id.tv_name);
        timersContainerView = (LinearLayout) findViewById(R.id.scene_timers_container);
        addTimersLayout = findViewById(R.id.edit_scene_timers_layout);
        editDevicesLayout = findViewById(R.id.edit_scene_devices_layout);
        setAllUpButton = findViewById(R.id.scene_set_all_up_button);
        setAllDownButton = findViewById(R.id.scene_set_all_down_button);
    }

    private void init() {
        mScene = (Scene) getIntent().getSerializableExtra("scene");
        // No scene extra means a new scene is being created.
        if(null == mScene) {
            isNewScene = true;
            mScene = new Scene();
            sceneName = "";
            sceneAttr = Scene.SceneAttr.custom;

            // Timers stay hidden for a new scene, and refreshTimersView returns early for one.
            addTimersLayout.setVisibility(View.GONE);
            timersContainerView.setVisibility(View.GONE);
        } else {
            // The loading dialog stays open until sceneUpdated receives this scene's data.
            showLoadingDialog();
            id2SDK.sceneDataRequest(-1L, mScene);
            sceneName = mScene.getName();
            sceneAttr = mScene.getSceneAttr();
            tvName.setText(sceneName);
        }
    }

    private void addListener() {

        findViewById(R.id.edit_scene_name_layout).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setName();
            }
        });

        addTimersLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EditSceneActivity.this,
                        SetTimerActivity.class);
                intent.putExtra("scene", mScene);
                startActivity(intent);
            }
        });

        setAllUpButton.setOnTouchListener(new MyOnTouchListener());
        setAllUpButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only motor devices get UP. Other devices keep their commands, though the
                // attribute still becomes all_on. Each command's device is looked up by its device
                // id.
                sceneAttr = Scene.SceneAttr.all_on;
                for (Scene.SceneCmd cmd : sceneCmds.values()) {
                   GeneralDeviceType type = GeneralDeviceType.fromInt(id2SDK.getDevice(-1L,cmd.getDeviceId()).getPicNo());
                        if (type.isMotor()) {
                        cmd.setCmd(Constants.MotoCmd.UP);
                    }
                }
                refreshDevicesView();
            }
        });

        setAllDownButton.setOnTouchListener(new MyOnTouchListener());
        setAllDownButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Mirror of the set-all-up handler: motor devices get DOWN and the attribute
                // becomes all_off.
                sceneAttr = Scene.SceneAttr.all_off;
                for (Scene.SceneCmd cmd : sceneCmds.values()) {
                    GeneralDeviceType type = GeneralDeviceType.fromInt(id2SDK.getDevice(-1L,cmd.getDeviceId()).getPicNo());
                    if (type.isMotor()) {
                        cmd.setCmd(Constants.MotoCmd.DOWN);
                    }
                }
                refreshDevicesView();
            }
        });

        editDevicesLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EditSceneActivity.this,
                        DataActivity.class);
                intent.putExtra("data_type", 1);
                intent.putExtra("select_mode", true);
                // The current selection goes to the picker, and its result replaces sceneDevices
                // in onActivityResult.
                intent.putExtra("list_of_devices", (Serializable) sceneDevices);
                startActivityForResult(intent, IntentUtils.REQUEST_SELECT_DEVICES);
            }
        });

    }

    protected void setToolbar() {
        // Delete is offered only for an existing scene. Save is always offered, and a new scene
        // gets the add_scenario title.
        Toolbar toolbar = setToolbar(R.string.edit_scenario);
        toolbar.setActionListener(this);
        if(isNewScene)
            toolbar.setTitle(getString(R.string.add_scenario));
        else
            toolbar.addAction(Toolbar.ActionType.DELETE);
        toolbar.addAction(Toolbar.ActionType.SAVE);
    }

    private void setName() {
        String newName;
        DialogHelper dialogHelper = new DialogHelper(this,
                DialogHelper.DialogType.ENTER_INFO,
                R.string.title_scenario_name,
                R.string.enter_scenario_name);
        dialogHelper.setEditText(this.sceneName);
        // showSetInfoDialog returns the entered text, or null to keep the name. Input is trimmed
        // and upper-cased, e.g. " hall " becomes "HALL".
        if ((newName = dialogHelper.showSetInfoDialog()) != null) {
            this.sceneName = newName.trim().toUpperCase();
            tvName.setText(this.sceneName);
        }
    }

    /**
     * Called by SceneTimerView's on/off button. The timer is kept in updatedTimer so that
     * timerUpdated can match the reply and close the loading dialog.
     */
    public void setTimer(Timer timer, boolean enable) {
        timer.setOn(enable);
        timer.setEntityMode(HostDataEntity.EntityMode.Edit);
        updatedTimer = timer;
        showLoadingDialog();
        id2SDK.breedDataEntity(-1L, timer);
    }

    private void refreshTimersView() {

        if (isNewScene) {
            return;
        }

        // Clearing and hiding first means a scene with no timers ends with an empty, hidden
        // container.
        timersContainerView.removeAllViews();
        timersContainerView.setVisibility(View.GONE);
        // Timers come from the SDK's full list and are kept only where their scene id equals this
        // scene's id.
        ArrayList<Timer> timers = id2SDK.getTimerList();
        List<Timer> mySceneTimers = new ArrayList<>();
        for (Timer timer : timers) {
            if (timer.getSceneId() == mScene.getSceneId()) {
                mySceneTimers.add(timer);
            }
        }
        if (mySceneTimers.size() > 0) {
            timersContainerView.setVisibility(View.VISIBLE);

            int i = 1;
            for (Timer timer : mySceneTimers) {
                timersContainerView.addView(new SceneTimerView(this, mScene, timer));
                // Dividers go only between rows. With 3 timers, i is compared as 1, 2, 3, giving 3
                // rows and 2 dividers. DividerView adds the divider layout to the container itself.
                if (i++ < mySceneTimers.size()) {
                    new DividerView(this, timersContainerView);
                }
            }
        }

        timersContainerView.requestLayout();
    }

    private void refreshDevicesView() {
        // With no devices, both the commands header and the list are hidden and no adapter is set.
        if (sceneDevices.isEmpty()) {
            findViewById(R.id.scene_devices_commands).setVisibility(View.GONE);
            findViewById(R.id.edit_scene_devices_container).setVisibility(View.GONE);
            return;
        } else {
            findViewById(R.id.scene_devices_commands).setVisibility(View.VISIBLE);
            findViewById(R.id.edit_scene_devices_container).setVisibility(View.VISIBLE);
        }

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.edit_scene_devices_container);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // A new adapter is built on each refresh from sceneCmds values. Row order therefore
        // follows the HashMap, not sceneDevices.
        ListRecyclerViewAdapter adapter = new ListRecyclerViewAdapter(this, new ArrayList(sceneCmds.values()), this,
                R.layout.fragment_list_device_item_light);
        recyclerView.setAdapter(adapter);
        recyclerView.setFocusable(false);
    }

    private void save() {
        // Checks run in order: non-empty name, a name not used by another scene (ignoring case),
        // then at least one device. Each failure shows a dialog and returns before the loading
        // dialog opens. Example: an existing scene "HALL" blocks saving "hall" unless it is this
        // same scene id.
        if (sceneName.isEmpty()) {
            DialogHelper dialogHelper = new DialogHelper(EditSceneActivity.this,
                    DialogHelper.DialogType.ATTENTION_SIGLE,
                    R.string.title_scenario_name,
                    R.string.name_cannot_be_ampty);
            dialogHelper.showNoResultDialog();
            return;
        } else {
            ArrayList<Scene> list = id2SDK.getSceneList();
            for (Scene scene : list) {
                if (scene.getSceneId() != mScene.getSceneId()) {
                    if (scene.getName().equalsIgnoreCase(sceneName)) {
                        DialogHelper dialogHelper = new DialogHelper(EditSceneActivity.this,
                                DialogHelper.DialogType.ATTENTION_SIGLE,
                                R.string.title_scenario_name,
                                R.string.name_must_be_unique);
                        dialogHelper.showNoResultDialog();
                        return;
                    }
                }
            }
        }
        if (sceneDevices.isEmpty()) {
            DialogHelper dialogHelper = new DialogHelper(EditSceneActivity.this,
                    DialogHelper.DialogType.ATTENTION_SIGLE,
                    R.string.edit_scenario,
                    R.string.scenario_no_devices);
            dialogHelper.showNoResultDialog();
            return;
        }

        showLoadingDialog();
        mScene.setName(sceneName);
        mScene.setSceneAttr(sceneAttr);
        // The saved command list is a snapshot of the map values at save time.
        mScene.setSceneCmds(new ArrayList(sceneCmds.values()));

        // New scenes use the breedDataEntity overload that takes this activity, and the reply
        // comes in sceneCreated. Edits come back in sceneUpdated.
        if (isNewScene) {
            mScene.setEntityMode(HostDataEntity.EntityMode.Create);
            id2SDK.breedDataEntity(this, -1L, mScene);
        } else {
            mScene.setEntityMode(HostDataEntity.EntityMode.Edit);
            id2SDK.breedDataEntity(-1L, mScene);
        }
        isSaving = true;
    }

    private void delete() {
        // The result arrives in sceneDeleted, which closes this screen.
        showLoadingDialog();
        mScene.setEntityMode(HostDataEntity.EntityMode.Del);
        id2SDK.breedDataEntity(-1L, mScene);
    }


    @Override
    public void onClick(View v) {
        // Toolbar buttons carry their ActionType as the view tag. tv_room opens the room picker
        // for a result.
        if(v.getTag() instanceof Toolbar.ActionType) {
            onCustomToolbarActionClick((Toolbar.ActionType) v.getTag());
        } else if(v.getId() == R.id.tv_room) {
            final Intent intent = new Intent(this, DataActivity.class);
            intent.putExtra("data_type", 2);
            intent.putExtra("edit_mode", true);
            startActivityForResult(intent, IntentUtils.REQUEST_SELECT_ROOM);
        }
    }

    @Override
    public void onCustomToolbarActionClick(Toolbar.ActionType type) {
        switch (type) {
            case DELETE:
                DialogHelper dialogHelper = new DialogHelper(EditSceneActivity.this,
                        DialogHelper.DialogType.WEIGHT_ATTENTION_YES_OR_NOT,
                        R.string.delete,
                        R.string.delete_scenario_confirm);
                // showYesOrNoDialog returns the user's answer. The scene is deleted only on yes.
                if (dialogHelper.showYesOrNoDialog()) {
                    delete();
                }
                break;
            case SAVE:
                save();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result of the device selection list
        if (requestCode == IntentUtils.REQUEST_SELECT_DEVICES && resultCode == IntentUtils.RESULT_SELECT_DEVICES) {
            // The picker's list replaces the selection entirely. A null extra leaves no devices
            // selected.
            sceneDevices.clear();
            if (data.getSerializableExtra("list_of_devices") != null) {
                sceneDevices.addAll((List<Device>) data.getSerializableExtra("list_of_devices"));
            }
            // Devices that already have a command keep it. New ones get their type's default
            // command, which depends on whether the device type is bidirectional.
            for (Device device : sceneDevices) {
                if (!sceneCmds.containsKey(device)) {
                    Cmd defaultCmd = GeneralDeviceType.fromInt(device.getPicNo()).getDefaultCommand(
                            Helpers.isDeviceBidirectional(device.getDeviceType()));
                    Scene.SceneCmd sceneCmd = new Scene.SceneCmd(device.getHostId(), device.getDeviceAddr(),
                            0, defaultCmd);
                    sceneCmds.put(device, sceneCmd);
                }
            }
            // Removal walks the SDK's whole device list, so every known device missing from the
            // new selection loses its command.
            for (Device device : id2SDK.getDeviceList()) {
                if (!sceneDevices.contains(device)) {
                    sceneCmds.remove(device);
                }
            }
            refreshDevicesView();
        }
    }

    @Override
    public void sceneUpdated(long hostId, Scene scene) {
        super.sceneUpdated(hostId, scene);

        if (scene.equals(mScene)) {
            closeLoadingDialog();
            if (isSaving) {
                finish();
            } else {
                for (Scene.SceneCmd sceneCmd : scene.getSceneCmds()) {
                    Device device = id2SDK.getDevice(-1L, sceneCmd.getDeviceId());
                    sceneDevices.add(device);
                    sceneCmds.put(device, sceneCmd);
                }
                refreshDevicesView();
            }
        }
    }

    @Override
    public void sceneDeleted(long hostId, Scene scene) {
        super.sceneDeleted(hostId, scene);

        if (scene.equals(mScene)) {
            closeLoadingDialog();
            finish();
        }
    }

    @Override
    public void sceneCreated(long hostId, Scene scene) {
        super.sceneCreated(hostId, scene);
        closeLoadingDialog();
        finish();

        for (Scene storedScene : id2SDK.getSceneList()) {
            if (storedScene.getName().equalsIgnoreCase(scene.getName())) {
                Intent intent = new Intent(this, EditSceneActivity.class);
                intent.putExtra("scene", storedScene);
                startActivity(intent);
                break;
            }
        }
    }

    @Override
    public void timerCreated(long hostId, Timer timer) {
        super.timerCreated(hostId, timer);
        closeLoadingDialog();
        refreshTimersView();
    }

    @Override
    public void timerUpdated(long hostId, Timer timer) {
        super.timerUpdated(hostId, timer);

        // Updates to other timers are ignored, so the dialog opened by setTimer closes only for
        // the toggled timer.
        if (timer.equals(updatedTimer)) {
            closeLoadingDialog();
            refreshTimersView();
        }
    }

    @Override
    public boolean onRecyclerViewListItemClick(Object object, final ListRecyclerViewAdapter.ViewHolder viewHolder) {
        if (object instanceof Scene.SceneCmd) {

            Scene.SceneCmd cmd = (Scene.SceneCmd) object;
            Device device = id2SDK.getDevice(-1L, cmd.getDeviceId());

            Object obj = new SelectDialogHelper(this, getResources().getString(R.string.select_device_command),
                    makeCommandsListForSelect(device)).showSelectDialog();
            if (obj instanceof Cmd) {
                Cmd sceneCmd = (Cmd) obj;
                // The percentage command needs a value, plus an angle for venetian blinds.
                // Cancelling the percentage dialog gives percent = -1 and keeps the command as it
                // was.
                if (obj == Constants.MotoCmd.PERCENT_RUNING_LIGHT_DIMMER) {
                    short percent = getValueFromDialog(new DialogHelper(this, DialogHelper.DialogType.ENTER_INFO, getString(R.string.command_CUSTOM),
                            getString(R.string.enter_percentage_value), "0 - 100"), false);
                    if (percent == -1) return false;
                    // A non-venetian device keeps angle at -1, so the angle flag passed below is
                    // false.
                    short angle = -1;
                    if (GeneralDeviceType.fromInt(device.getPicNo()) == GeneralDeviceType.VENETIAN_BLIND) {
                        angle = getValueFromDialog(new DialogHelper(this, DialogHelper.DialogType.ENTER_INFO, getString(R.string.command_CUSTOM),
                                getString(R.string.enter_angle_value), "-90 - 90"), true);
                    }
                    // The angle flag is set only when an angle was entered. The angle is already
                    // shifted, e.g. -30° arrives as 60.
                    byte[] data = Helpers.getPercentRunningLightDimmerData(true, (angle > -1), percent, angle);
                    sceneCmd = Constants.MotoCmd.PERCENT_RUNING_LIGHT_DIMMER.setData(data);
                }
                // Dismissing the select dialog without a Cmd leaves the command unchanged.
                cmd.setCmd(sceneCmd);
                refreshDevicesView();
            }

        }
        return false;
    }

    @Override
    public void onListItemClick(Object object, final ListViewAdapter.ItemView view) {
        // Only the type check runs. Items that are not scene commands return early, and scene
        // commands do nothing further.
        boolean isSceneCmd = object instanceof Scene.SceneCmd;
        if (!isSceneCmd) return;


    }

    /**
     * Returns -1 only when the dialog is cancelled. Text that does not parse as a short, e.g.
     * "abc" or "40000", stays 0 and is then clamped. A percent of "150" gives 100. Angles are
     * clamped and shifted: "-120" gives 0, "45" gives 135, and "abc" gives 90.
     */
    private short getValueFromDialog(DialogHelper dialogHelper, boolean isAngle) {
        String input = dialogHelper.showSetInfoDialog();
        short value;
        if (input == null) {
            return -1;
        } else {
            value = 0;
            try {
                value = Short.valueOf(input);
            } catch (Exception ignored) {}

            if (isAngle) {
                // Angle -90..90 is sent shifted to 0..180
                if (value < -90) value = -90;
                else if (value > 90) value = 90;
                value = (short) (value + 90);
            } else {
                if (value < 0) value = 0;
                if (value > 100) value = 100;
            }
        }
        return value;
    }

    private ArrayList<Pair<Object, SelectDialogHelper.NameForObject>> makeCommandsListForSelect(Device device) {
        // Each Cmd is paired with its display name. The select dialog returns the Cmd object
        // itself, which the caller checks with instanceof.
        ArrayList<Pair<Object, SelectDialogHelper.NameForObject>> commandsList = new ArrayList<>();
        GeneralDeviceType type = GeneralDeviceType.fromInt(device.getPicNo());
        List<Cmd> commands = type.getSceneCommands(Helpers.isDeviceBidirectional(device.getDeviceType()));
        SelectDialogHelper.NameForObject nameForObject;
        for (Cmd cmd : commands) {
            nameForObject = new SelectDialogHelper.NameForObject(type.getCommandName(this, cmd, false));
            commandsList.add(new Pair<Object, SelectDialogHelper.NameForObject>(cmd, nameForObject));
        }
        return commandsList;
    }

    @Override
    public void didOperatorFailed(Constants.Error error) {
        // Errors are shown only while creating a scene. SCENE_NUMBER_OVERFLOW reports the maximum
        // scenario count, and every other error gets a generic message.
        super.didOperatorFailed(error);
        if (isNewScene) {
            String errorMessage;
            switch (error) {
                case SCENE_NUMBER_OVERFLOW:
                    errorMessage = getString(R.string.max_number_of_objects_reached,
                            AdapterSDK.MAX_NUMBER_SCENARIOS);
                    break;
                default:
                    errorMessage = getString(R.string.error_abnormal_operation);
                    break;
            }
            closeLoadingDialog();
            if (errorMessage != null) {
                // The callback may run on a thread without a Looper, so one is prepared before the
                // dialog is built there.
                if (Looper.myLooper() == null) {
                    Looper.prepare();
                }
                new DialogHelper(this, DialogHelper.DialogType.ATTENTION_SIGLE, getString(R.string.add_scenario),
                        errorMessage).showNoResultDialog();
            }
        }
    }
}
