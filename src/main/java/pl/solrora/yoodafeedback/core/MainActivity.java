/*
 * Hosts the home, scenes and settings screens as fragments kept in a map and swapped into one
 * container by a bottom menu, and forwards list clicks to whichever screen is showing. SDK
 * callbacks inherited from BaseActivity drive the loading dialogs, the rebuilding of the home
 * screen and the shared DevicesSynchroniser. Each resume rebinds that synchroniser to this
 * activity and passes it the SDK's device list. Running a scene takes two steps: runScene requests
 * the scene data, and sceneUpdated marks every device in the matching scene as working, executes
 * the scene, and executes it once more 2 s later. A 10 s timer armed after a cloud request
 * re-checks the host box unless a check starts first.
 */
package pl.solrora.yoodafeedback.core;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.solmeno.data.Cmd;
import com.solmeno.data.Device;
import com.solmeno.data.Scene;
import com.solmeno.id.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.solrora.yoodafeedback.R;
import pl.solrora.yoodafeedback.core.enums.MainFragmentType;
import pl.solrora.yoodafeedback.core.home.HomeFragment;
import pl.solrora.yoodafeedback.core.home.ScenesFragment;
import pl.solrora.yoodafeedback.core.home.SettingsFragment;
import pl.solrora.yoodafeedback.utils.DialogHelper;

public class MainActivity extends BaseActivity implements ListFragmentInteractionListener, RecyclerViewListItemClickListener, DevicesSynchroniser.DevicesSynchroniserListener {

    /**
     * Message id for the host box timeout: sent delayed in didRequestCloudAll and removed in
     * didCheckRequestStart.
     */
    private static final int WAIT_FOR_HOSTBOX_MESSAGE = 1;
    private static final int WAIT_FOR_HOSTBOX_TIME_MILLIS = 10000;

    FragmentManager fragmentManager;
    private Fragment currentFragment;
    /**
     * One fragment per screen type; the HOME entry is replaced after each successful check, and
     * deviceUpdated and onDeviceSyncTimeOut reach the current home screen through this map.
     */
    private Map<MainFragmentType, Fragment> fragments = new HashMap<>();

    private List<View> mainMenuItems = new ArrayList<>();
    /**
     * Alpha of the shop item as laid out, captured once at the end of setMainMenu.
     */
    private float inactiveMainMenuItemAlpha;

    /**
     * Shared singleton: reset in onCreate and rebound to this activity on every resume.
     */
    private DevicesSynchroniser devicesSynchroniser = DevicesSynchroniser.getInstance();

    /**
     * Limits the demo-mode bootstrap to the first resume of this activity instance.
     */
    private boolean loadDemoData = true;

    private int countInstance;

    /**
     * Fires only if no check started within WAIT_FOR_HOSTBOX_TIME_MILLIS (10 s) after
     * didRequestCloudAll; the loading dialog is closed before the host box is checked again.
     */
    private Handler waitForActiveHostBoxHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            if (msg.what == WAIT_FOR_HOSTBOX_MESSAGE) {
                closeLoadingDialog();
                checkActiveHostBox();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Loads the saved alternative-mode flag into ModeManager's static field before any
        // fragment is created.
        ModeManager.loadState(this);

        fragmentManager = getSupportFragmentManager();

        setContentView(R.layout.main_linear);

        // Must run before onResume calls setCurrentFragment, which looks fragments up in this map;
        // a missing entry would pass null to replace.
        createAllFragments();
        setMainMenu();

        devicesSynchroniser.reset();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (id2SDK.isDemoMode()) {
            // Demo mode has no real check, so the first resume fakes a successful one; this
            // rebuilds and selects HOME and sets currentFragment.
            if (loadDemoData) {
                loadDemoData = false;
                didCheckRequestComplete(true);
            }
        }

        // Selects home only when no screen is chosen yet, so coming back from another activity
        // keeps the last tab.
        if(currentFragment == null) {
            setCurrentFragment(MainFragmentType.HOME);
        }

        devicesSynchroniser.setContext(this);
        devicesSynchroniser.setListener(this);
        devicesSynchroniser.setSyncView(findViewById(R.id.synchronization_layout));

        // Runs on every resume, after the synchroniser has its context, listener and sync view.
        devicesSynchroniser.askForDevicesInfo(id2SDK.getDeviceList());
    }

    private void createAllFragments() {
        fragments.put(MainFragmentType.HOME, new HomeFragment());
        fragments.put(MainFragmentType.SCENARIOS, new ScenesFragment());
        fragments.put(MainFragmentType.SETTINGS, new SettingsFragment());
    }

    private void setCurrentFragment(MainFragmentType fragmentType) {

        currentFragment = fragments.get(fragmentType);
        // replace is not added to the back stack, and the fragment instances are reused from the
        // map rather than recreated.
        fragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).replace(R.id.main_fragment_container, currentFragment).commit();
    }

    public void onBackPressed() {
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
        } else {
            // Shown only when there is no back stack entry to pop.
            final DialogHelper dhQuit = new DialogHelper(this, DialogHelper.DialogType.ATTENTION_YES_OR_NO, R.string.quit_app, R.string.quit_app_confirm);
            dhQuit.show();
            dhQuit.setOkBtnOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dhQuit.dismiss();
                    // Confirming closes every tracked page, ends demo mode as quitToSignIn does
                    // and stops the SDK.
                    pageManager.popAll();
                    try {
                        AdapterSDK.getInstance().setDemoMode(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    MainActivity.id2SDK.stop();
                }
            });

            dhQuit.setCancelBtnOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dhQuit.dismiss();
                }
            });
        }
    }

    @Override
    public void onListItemClick(Object object, ListViewAdapter.ItemView itemView) {
        // Tell the current fragment
        ((ListFragmentInteractionListener)currentFragment).onListItemClick(object, itemView);
    }

    @Override
    public boolean onRecyclerViewListItemClick(Object object, ListRecyclerViewAdapter.ViewHolder itemViewHolder) {
        // Tell the current fragment
        if(currentFragment instanceof RecyclerViewListItemClickListener)
            ((RecyclerViewListItemClickListener)currentFragment).onRecyclerViewListItemClick(object, itemViewHolder);
        // Returns false whatever the fragment returns.
        return false;
    }

    /**
     * Each item is added to mainMenuItems; its click switches screen, clears every item's
     * background, then colours the clicked item, so resetting must come before colouring or the
     * highlight would be wiped.
     */
    private void setMainMenu(){
        final TextView menuItemHome = (TextView)findViewById(R.id.menu_item_home);
        mainMenuItems.add(menuItemHome);
        menuItemHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setCurrentFragment(MainFragmentType.HOME);
                resetMainMenuItems(v);
                menuItemHome.setBackgroundColor(getResources().getColor(R.color.mmHomeItem));
            }
        });

        final TextView menuItemScenarios = (TextView)findViewById(R.id.menu_item_scenarios);
        mainMenuItems.add(menuItemScenarios);
        menuItemScenarios.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setCurrentFragment(MainFragmentType.SCENARIOS);
                resetMainMenuItems(v);
                menuItemScenarios.setBackgroundColor(getResources().getColor(R.color.mmScenesItem));
            }
        });

        final TextView menuItemSettings = (TextView)findViewById(R.id.menu_item_settings);
        mainMenuItems.add(menuItemSettings);
        menuItemSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setCurrentFragment(MainFragmentType.SETTINGS);
                resetMainMenuItems(v);
                menuItemSettings.setBackgroundColor(getResources().getColor(R.color.mmSettingsItem));
            }
        });

        final TextView menuItemShop = (TextView)findViewById(R.id.menu_item_shop);
        mainMenuItems.add(menuItemShop);
        menuItemShop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The shop item opens an external view intent instead of a fragment, so
                // currentFragment stays as it was.
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://shop.example/store")));
                resetMainMenuItems(v);
                menuItemShop.setBackgroundColor(getResources().getColor(R.color.mmShopItem));
            }
        });

        inactiveMainMenuItemAlpha = menuItemShop.getAlpha();
    }

    private void resetMainMenuItems(View skipView){
        // Clears every item, skipView included; callers colour the clicked item afterwards.
        for (View view : mainMenuItems){
            view.setBackgroundColor(getResources().getColor(R.color.mmInactiveItemBkg));
        }
    }

    /**
     * Scene last passed to runScene; sceneUpdated acts only on updates equal to it.
     */
    private Scene sceneToRun;
    private Handler sceneRunRepeatHandler = new Handler();
    public void runScene(Scene scene){
        // Cancels a pending repeat of an earlier scene so it does not execute after a new one is
        // chosen.
        sceneRunRepeatHandler.removeCallbacksAndMessages(null);
        sceneToRun = scene;
        // Only requests the scene data; execution happens in sceneUpdated when that data arrives.
        id2SDK.sceneDataRequest(-1, sceneToRun);
    }

    @Override
    public void sceneUpdated(final long hostId, final Scene scene) {
        super.sceneUpdated(hostId, scene);

        if(scene.equals(sceneToRun)){
            final long sceneHostId = scene.getHostId();
            List<Scene.SceneCmd> sceneCmds = scene.getSceneCmds();
            // For each command the device is looked up, a Cmd is built from its type and status
            // with the command data, and its percent is handed to the synchroniser to show the
            // device as working.
            for (Scene.SceneCmd sceneCmd : sceneCmds) {
                Device motorDevice = AdapterSDK.getInstance().getDevice(sceneHostId, sceneCmd.getDeviceId());
                int cmdStatus = sceneCmd.getCmd();
                Cmd cmd = Cmd.Ex.valueOf(motorDevice.getDeviceType(), cmdStatus);
                cmd.setData(sceneCmd.getData());

                int percent = Helpers.getCommandPercent(cmd);
                DevicesSynchroniser.getInstance().setDeviceWorking(motorDevice, percent);
            }

            // Executes now and once more after 2000 ms; a later runScene cancels that pending
            // repeat.
            MainActivity.id2SDK.sceneExecute(sceneHostId, scene);
            sceneRunRepeatHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    MainActivity.id2SDK.sceneExecute(sceneHostId, scene);
                }
            }, 2000);
        }
    }

    @Override
    public void didCheckRequestStart(boolean success) {
        super.didCheckRequestStart(success);

        // A check has started, so the host box timeout set by didRequestCloudAll must not fire;
        // the loading dialog stays up instead.
        waitForActiveHostBoxHandler.removeMessages(WAIT_FOR_HOSTBOX_MESSAGE);
        showLoadingDialog();
    }

    @Override
    public void didCheckRequestComplete(boolean success) {
        super.didCheckRequestComplete(success);

        closeLoadingDialog();

        // On failure only the dialog is closed.
        if(success) {
            // A fresh HomeFragment replaces the old one so its views are built from the newly
            // checked data.
            fragments.put(MainFragmentType.HOME, new HomeFragment());
            setCurrentFragment(MainFragmentType.HOME);
            DeviceStateHolder.getInstance().reset();

            // Device info is requested only when checkActiveHostBox returns true.
            if(checkActiveHostBox()) {
                devicesSynchroniser.askForDevicesInfo((id2SDK.getDeviceList()));
            }
        }
    }

    @Override
    public void didRequestCloudAll(boolean success, String cloud) {
        super.didRequestCloudAll(success, cloud);

        closeLoadingDialog();

        // If no check starts within 10 s, the handler closes this dialog and re-checks the host
        // box.
        waitForActiveHostBoxHandler.sendEmptyMessageDelayed(WAIT_FOR_HOSTBOX_MESSAGE, WAIT_FOR_HOSTBOX_TIME_MILLIS);
        showLoadingDialog();
    }

    @Override
    public void deviceUpdated(long hostId, Device device) {
        super.deviceUpdated(hostId, device);

        int motorPercent = Helpers.getDeviceMotorPercent(device, false);
        // Updates whose motor percent falls outside 0..100 are dropped, e.g. -1 returns here while
        // 50 reaches the home view.
        if (motorPercent < 0 || motorPercent > 100) {
            return;
        }

        // Updates the HOME instance even when another tab is showing.
        HomeFragment homeFragment = (HomeFragment)fragments.get(MainFragmentType.HOME);
        homeFragment.updateDeviceView(device);
    }

    @Override
    public void onDeviceSyncTimeOut(long deviceId) {
        HomeFragment homeFragment = (HomeFragment)fragments.get(MainFragmentType.HOME);
        // After a sync timeout the device is redrawn from the SDK's current state, looked up with
        // host id -1.
        homeFragment.updateDeviceView(id2SDK.getDevice(-1, deviceId));
    }
}
