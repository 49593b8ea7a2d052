/*
 * Serves as one entry point that sends each call either to the shared DOOYAID2Sdk or, while demo
 * mode is on, to in-memory lists holding one user, one location, one host, one room, three
 * devices, two scenes and two timers. Callers set the listener and context first, because
 * setDemoMode refuses demo mode without them and createData reads strings from the context. In
 * demo mode most requests answer through listener callbacks, either at once or as Runnables posted
 * on the handler after a delay. Device positions live in the demoDevicePercent and demoDeviceAngle
 * maps, keyed by device id; deviceExecute and roomExecute read and write them.
 */
package pl.solrora.yoodafeedback.core;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.solmeno.data.Cmd;
import com.solmeno.data.Constants;
import com.solmeno.data.Device;
import com.solmeno.data.HostBox;
import com.solmeno.data.HostDataEntity;
import com.solmeno.data.Location;
import com.solmeno.data.Room;
import com.solmeno.data.Scene;
import com.solmeno.data.Timer;
import com.solmeno.data.User;
import com.solmeno.id.BaseActivity;
import com.solmeno.id2.sdk.DOOYAID2Sdk;
import com.solmeno.id2.sdk.SDKConfig;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import pl.solrora.yoodafeedback.R;
import pl.solrora.yoodafeedback.core.device.GeneralDeviceType;

/**
 * This is adapter helping you to start using onefeedback
 * features without hardware equipment.
 * <br/>You can easily test you application logic
 * using this adapter. It implements all important feedback
 * features and works as local database.
 * <br/>To start using it simply call:
 * <p>
 * AdapterSDK.getInstance().setListener(this);
 * AdapterSDK.getInstance().setContext(getActivity());
 * try {
 * AdapterSDK.getInstance().setDemoMode(true);
 * } catch (Exception e) {
 * e.printStackTrace();
 * }
 * <p>
 * From this point You can start using all adapter features.
 */

public class AdapterSDK {
    public static final int MAX_NUMBER_DEVICES = 30;
    public static final int MAX_NUMBER_ROOMS = 20;
    public static final int MAX_NUMBER_SCENARIOS = 20;
    public static final int MAX_NUMBER_TIMERS = 20;
    /**
     * Created eagerly when the class loads; the private constructor leaves getInstance as the only
     * way to reach it.
     */
    private static final AdapterSDK ourInstance = new AdapterSDK();
    private boolean demoMode = false;

    private Context context;
    private DOOYAID2Sdk.DOOYAID2SdkInterface listener;
    private DOOYAID2Sdk dooyaid2Sdk = DOOYAID2Sdk.getSharedInstance();
    /**
     * The no-argument Handler binds to the Looper of the thread that builds the singleton, so
     * every delayed demo callback runs on that thread.
     */
    private Handler handler = new Handler();

    /**
     * These lists are filled only by createData and read only in demo mode; the list getters
     * return them directly, so callers share the same list objects.
     */
    ArrayList<Device> devices = new ArrayList<>();
    ArrayList<Room> rooms = new ArrayList<>();
    ArrayList<HostBox> hosts = new ArrayList<>();
    ArrayList<Scene> scenes = new ArrayList<>();
    ArrayList<Timer> timers = new ArrayList<>();

    /**
     * getDemoDevicePercent unboxes the stored value, so reading an id with no entry throws
     * NullPointerException; createData seeds ids 21, 22 and 23.
     */
    HashMap<Long, Integer> demoDevicePercent = new HashMap<>();
    /**
     * Nothing seeds this map, so getDemoDeviceAngle throws NullPointerException for an id until
     * setDemoDeviceAngle has stored an angle for it.
     */
    HashMap<Long, Integer> demoDeviceAngle = new HashMap<>();

    User user;
    Location location;

    public static AdapterSDK getInstance() {
        return ourInstance;
    }

    private AdapterSDK() {

    }

    public void setListener(DOOYAID2Sdk.DOOYAID2SdkInterface listener) {
        this.listener = listener;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setDemoMode(boolean demoMode) throws Exception {
        if (demoMode && (listener == null || context == null)) {
            throw new Exception("You should set listener and context to set DEMO mode");
        }
        this.demoMode = demoMode;
        // Demo data is only built into empty lists, and kept when demo mode is set on again;
        // turning demo mode off wipes user, location, hosts, rooms, devices, scenes and timers.
        if (this.demoMode && devices.isEmpty()) {
            createData();
        } else if (!this.demoMode) {
            clearData();
        }
    }

    /**
     * Only the entity fields are reset; the percent and angle maps keep their entries.
     */
    private void clearData() {
        user = null;
        location = null;
        hosts.clear();
        rooms.clear();
        devices.clear();
        scenes.clear();
        timers.clear();
    }

    /**
     * Every entity belongs to host id 1. The three devices sit in room 11 with ids 21, 22 and 23
     * and starting positions of 75, 50 and 33 percent. Scene 31 sends DOWN to the first two
     * devices, and scene 32 sends them a dimmer command. Both timers run scene 31.
     */
    private void createData() {
        //setup user
        user = new User("USER");
        //setup location
        location = new Location("zzz", null, "LOCATION");
        location.setCurrentLoc(true);
        location.setDefault(true);
        //setup host
        HostBox host = new HostBox();
        host.setHostId(1l);
        host.setName(context.getString(R.string.hub).toUpperCase());
        host.setMacAddr("DEMO");
        host.setHostStatus(HostBox.HostStatus.Control);
        host.setMcuSwVersion("DEMO");
        hosts.add(host);
        //setup room
        Room room = new Room();
        room.setName(context.getString(R.string.demo_living_room));
        room.setHostId(1l);
        room.setRoomId(11l);
        room.setPic((short) 22);
        rooms.add(room);
        //setup devices
        Device device = new Device();
        device.setHostId(1l);
        device.setDeviceId(21);
        demoDevicePercent.put(device.getDeviceId(), 75);
        // Only the first of the six address bytes is set, to the device id, so each of the ids 21
        // to 23 gives a distinct address.
        byte[] address = new byte[6];
        address[0] = (byte) device.getDeviceId();
        device.setDeviceAddr(address);
        device.setRoomId(room.getRoomId());
        device.setName(context.getString(R.string.demo_window_shutter));
        device.setDeviceType(Constants.DeviceType.ELECTRIC_DAY_LIGHT_BLIND_X);
        device.setPicNo((short) GeneralDeviceType.ROLLER_BLIND.getIntValue());
        devices.add(device);

        device = new Device();
        device.setHostId(1l);
        device.setDeviceId(22);
        demoDevicePercent.put(device.getDeviceId(), 50);
        address = new byte[6];
        address[0] = (byte) device.getDeviceId();
        device.setDeviceAddr(address);
        device.setRoomId(room.getRoomId());
        device.setName(context.getString(R.string.demo_balcony_shutter));
        device.setDeviceType(Constants.DeviceType.ELECTRIC_ROLLER_X);
        device.setPicNo((short) GeneralDeviceType.ROLLER_SHUTTER.getIntValue());
        devices.add(device);

        device = new Device();
        device.setHostId(1l);
        device.setDeviceId(23);
        demoDevicePercent.put(device.getDeviceId(), 33);
        address = new byte[6];
        address[0] = (byte) device.getDeviceId();
        device.setDeviceAddr(address);
        device.setRoomId(room.getRoomId());
        device.setName(context.getString(R.string.demo_living_room_curtain));
        device.setDeviceType(Constants.DeviceType.ELECTRIC_CURTAIN_X);
        device.setPicNo((short) GeneralDeviceType.CURTAIN.getIntValue());
        devices.add(device);
        //setup scenes
        Scene scene = new Scene();
        scene.setSceneId(31);
        scene.setName(context.getString(R.string.demo_evening));
        scene.setHostId(1l);
        ArrayList<Scene.SceneCmd> sceneCmds = new ArrayList<>();
        sceneCmds.add(new Scene.SceneCmd(devices.get(0).getHostId(), devices.get(0).getDeviceAddr(), (byte) 0, Cmd.Factory.createCmd(Constants.MotoCmd.DOWN)));
        sceneCmds.add(new Scene.SceneCmd(devices.get(1).getHostId(), devices.get(1).getDeviceAddr(), (byte) 0, Cmd.Factory.createCmd(Constants.MotoCmd.DOWN)));
        scene.setSceneCmds(sceneCmds);
        scenes.add(scene);

        scene = new Scene();
        scene.setSceneId(32);
        scene.setName(context.getString(R.string.demo_mood));
        scene.setHostId(1l);
        sceneCmds = new ArrayList<>();
        // Both scene commands below take this same Cmd object.
        Cmd cmd = Constants.MotoCmd.PERCENT_RUNING_LIGHT_DIMMER.setData(
                Helpers.getPercentRunningLightDimmerData(true, false, (short) 30, (short) 0)
        );
        sceneCmds.add(new Scene.SceneCmd(devices.get(0).getHostId(), devices.get(0).getDeviceAddr(), (byte) 0, cmd));
        sceneCmds.add(new Scene.SceneCmd(devices.get(1).getHostId(), devices.get(1).getDeviceAddr(), (byte) 0, cmd));
        scene.setSceneCmds(sceneCmds);
        scenes.add(scene);
         //setup timers
        Timer timer = new Timer();
        timer.setTimerId(41);
        timer.setHostId(1l);
        timer.setSceneId(scenes.get(0).getSceneId());
        timer.setOn(true);
        // Days 0 to 4 are set, so the mark is 1+2+4+8+16 = 31; the second timer sets days 5 and 6,
        // giving 32+64 = 96.
        timer.setTimerLoopMark(daysToInt(new byte[]{1, 1, 1, 1, 1, 0, 0}));
        timer.setHour((short) 20);
        timers.add(timer);

        timer = new Timer();
        timer.setTimerId(42);
        timer.setHostId(1l);
        timer.setSceneId(scenes.get(0).getSceneId());
        timer.setOn(true);
        timer.setTimerLoopMark(daysToInt(new byte[]{0, 0, 0, 0, 0, 1, 1}));
        timer.setHour((short) 22);
        timers.add(timer);
    }

    /**
     * Sets bit i for each element equal to exactly 1 and ignores every other value. The compound
     * += casts the double from Math.pow back to int, so bits stay exact up to index 30.
     */
    private int daysToInt(byte[] days) {
        int value = 0;
        for (byte i = 0; i < days.length; i++) {
            if (days[i] == 1) {
                value += Math.pow(2, i);
            }
        }
        return value;
    }

    public boolean isDemoMode() {
        return demoMode;
    }

    public DOOYAID2Sdk getSolmenoSDK() {
        return dooyaid2Sdk;
    }

    /**
     * Outside demo mode the value is dropped without being stored.
     */
    public void setDemoDeviceAngle(long deviceId, int angle) {
        if (isDemoMode()) {
            demoDeviceAngle.put(deviceId, angle);
        }
    }

    public void setDemoDevicePercent(long deviceId, int percent) {
        if (isDemoMode()) {
            demoDevicePercent.put(deviceId, percent);
        }
    }

    /**
     * Returns -1 outside demo mode; in demo mode the id needs a stored angle first.
     */
    public int getDemoDeviceAngle(long deviceId) {
        if (isDemoMode()) {
            return demoDeviceAngle.get(deviceId);
        }
        return -1;
    }

    public int getDemoDevicePercent(long deviceId) {
        if (isDemoMode()) {
            return demoDevicePercent.get(deviceId);
        }
        return -1;
    }

    /**
     * In demo mode it reports started without asking the SDK.
     */
    public boolean isStarted() {
        if (demoMode) {
            return true;
        }
        return dooyaid2Sdk.isStarted();
    }

    /**
     * In demo mode the listener gets sdkInitResult(true) synchronously, inside this call.
     */
    public void start() {
        if (demoMode) {
            listener.sdkInitResult(true);
        } else {
            dooyaid2Sdk.start();
        }
    }

    public void stop() {
        if (!demoMode) {
            dooyaid2Sdk.stop();
        }
    }

    /**
     * In demo mode only the local listener changes. Otherwise the SDK gets the callback and the
     * local listener stays as it was, so demo callbacks keep going to the last listener set here
     * in demo mode or through setListener.
     */
    public void setSdkCallback(DOOYAID2Sdk.DOOYAID2SdkInterface callback) {
        if (demoMode) {
            this.listener = callback;
        } else {
            dooyaid2Sdk.setSdkCallback(callback);
        }
    }

    /**
     * In demo mode, creating an entity shows the activity's timeout error after one second; every
     * other case takes the overload below.
     */
    public void breedDataEntity(final BaseActivity activity, long hId, HostDataEntity entity) {
        if (demoMode && entity.getEntityMode() == HostDataEntity.EntityMode.Create) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    activity.timeOutConnectError(R.string.demo_mode, R.string.no_creation_in_demo_mode);
                }
            }, 1000);
        } else {
            breedDataEntity(hId, entity);
        }
    }

    /**
     * Demo mode changes none of the local lists. A Create posts a Runnable that does nothing,
     * while Edit and Del send the same entity back to the matching listener callbacks after one
     * second. Each instanceof check runs on its own, so one entity could trigger more than one
     * callback.
     */
    public void breedDataEntity(long hId, HostDataEntity entity) {
        if (demoMode) {
            if (entity.getEntityMode() == HostDataEntity.EntityMode.Create) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        //no creation in demo mode
                    }
                }, 1000);
            } else if (entity.getEntityMode() == HostDataEntity.EntityMode.Edit) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (entity instanceof Device) {
                            listener.deviceUpdated(hId, (Device) entity);
                        }
                        if (entity instanceof Room) {
                            listener.roomUpdated(hId, (Room) entity);
                        }
                        if (entity instanceof Scene) {
                            listener.sceneUpdated(hId, (Scene) entity);
                        }
                        if (entity instanceof Timer) {
                            listener.timerUpdated(hId, (Timer) entity);
                        }
                    }
                }, 1000);
            } else if (entity.getEntityMode() == HostDataEntity.EntityMode.Del) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (entity instanceof Device) {
                            listener.deviceDeleted(hId, (Device) entity);
                        }
                        if (entity instanceof Room) {
                            listener.roomdDeleted(hId, (Room) entity);
                        }
                        if (entity instanceof Scene) {
                            listener.sceneDeleted(hId, (Scene) entity);
                        }
                        if (entity instanceof Timer) {
                            listener.timerDeleted(hId, (Timer) entity);
                        }
                    }
                }, 1000);
            }
        } else {
            dooyaid2Sdk.breedDataEntity(hId, entity);
        }
    }

    /**
     * The demo branch returns the live demo list, not a copy.
     */
    public ArrayList<Device> getDeviceList() {
        if (!demoMode) {
            return dooyaid2Sdk.getDeviceList();
        }
        return devices;
    }

    /**
     * In demo mode hId is ignored and only the room id filters the devices; the result is a new
     * list on each call.
     */
    public ArrayList<Device> getDeviceList(int hId, long roomId) {
        if (demoMode) {
            ArrayList<Device> devicesInRoom = new ArrayList<>();
            for (Device device : devices) {
                if (device.getRoomId() == roomId) {
                    devicesInRoom.add(device);
                }
            }
            return devicesInRoom;
        } else {
            return dooyaid2Sdk.getDeviceList(hId, roomId);
        }
    }

    /**
     * A host id of -1 matches any host. In demo mode the result is null when no device fits.
     */
    public Device getDevice(long hId, long deviceId) {
        if (demoMode) {
            for (Device device : devices) {
                if (device.getDeviceId() == deviceId) {
                    if (-1 == hId || device.getHostId() == hId) {
                        return device;
                    }
                }
            }
        } else {
            return dooyaid2Sdk.getDevice(hId, deviceId);
        }
        return null;
    }

    /**
     * The demo reply goes to the listener synchronously with the same Device object; the log line
     * runs in both modes.
     */
    public void requestDeviceInfo(long hid, Device device) {
        if (demoMode) {
            listener.deviceUpdated(hid, device);
        }
        else {
            dooyaid2Sdk.requestDeviceInfo(hid, device);
        }
        Log.d("id_ui", this + " : requestDeviceInfo : " +  device);
    }

    public void requestDeviceStatus(long hId, final Device device) {
        if (demoMode) {
            listener.deviceUpdated(hId, device);
        } else {
            dooyaid2Sdk.requestDeviceStatus(hId, device);
        }
    }

    /**
     * In demo mode the target starts as the device's own XC percent after the command is set on
     * it. UP forces 0 and DOWN forces 100. The delay is 200 ms per point between the target and
     * the stored demo percent: device 21 at 75 given DOWN waits 25 × 200 = 5000 ms. The stored
     * percent changes at once, before the delayed callback. The device must be non-null and have a
     * stored percent.
     */
    public void deviceExecute(final long hId, final Device device, Cmd cmd) {
        if (demoMode) {
            device.setCmd(cmd);
            int percent = device.getMotoStatusXcPercent();
            if (cmd.getCmd() == Constants.MotoCmd.UP.getCmd()) {
                percent = 0;
            } else if (cmd.getCmd() == Constants.MotoCmd.DOWN.getCmd()) {
                percent = 100;
            }
            int time = Math.abs((percent - getDemoDevicePercent(device.getDeviceId()))) * 200;
            setDemoDevicePercent(device.getDeviceId(), percent);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    listener.deviceUpdated(hId, device);
                }
            }, time);
        } else {
            dooyaid2Sdk.deviceExecute(hId, device, cmd);
        }
    }

    /**
     * The demo branch has no action and no callback.
     */
    public void requestDevicePointStatus(long hId, Device device) {
        if (!demoMode) {
            dooyaid2Sdk.requestDevicePointStatus(hId, device);
        }
        //in demo mode do nothing
    }

    /**
     * Demo mode always reports 50, whatever the device.
     */
    public int getDeviceFavoriteXCPercent(long hId, Device device) {
        if (demoMode) {
            return 50;
        }
        return dooyaid2Sdk.getDeviceFavoriteXCPercent(hId, device);
    }

    /**
     * Demo mode discards the value, so getDeviceFavoriteXCPercent keeps returning 50.
     */
    public void setDeviceFavoriteXCPercent(long hId, Device device, int percent) {
        if (!demoMode) {
            dooyaid2Sdk.setDeviceFavoriteXCPercent(hId, device, percent);
        }
    }

    public ArrayList<Room> getRoomList() {
        if (!demoMode) {
            return dooyaid2Sdk.getRoomList();
        }
        return rooms;
    }

    /**
     * Lookup follows getDevice: -1 matches any host, and null comes back when nothing fits.
     */
    public Room getRoom(long hId, long roomId) {
        if (demoMode) {
            for (Room room : rooms) {
                if (room.getRoomId() == roomId) {
                    if (hId == -1 || room.getHostId() == hId) {
                        return room;
                    }
                }
            }
        } else {
            return dooyaid2Sdk.getRoom(hId, roomId);
        }
        return null;
    }

    /**
     * The commands are matched by reference against the RoomCmd constants; any other command
     * returns without a callback. Each device in the room gets its own Runnable, which after 3000
     * ms stores 100 for CLOSE_ALL or 0 for OPEN_ALL and then reports the device.
     */
    public void roomExecute(final Room room, Cmd cmd) {
        if (demoMode) {
            int percent = 0;
            if (cmd == Constants.RoomCmd.CLOSE_ALL) {
                percent = 100;
            } else if (cmd == Constants.RoomCmd.OPEN_ALL) {
                percent = 0;
            } else {
                return;
            }
            for (final Device device : getDeviceList((int) room.getHostId(), room.getRoomId())) {
                // percent is assigned more than once, so it is not effectively final; the
                // anonymous Runnable needs this final copy.
                final int finalPercent = percent;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setDemoDevicePercent(device.getDeviceId(), finalPercent);
                        //send update
                        listener.deviceUpdated(device.getHostId(), device);
                    }
                }, 3000);
            }
        } else {
            dooyaid2Sdk.roomExecute(room, cmd);
        }
    }

    public ArrayList<Scene> getSceneList() {
        if (demoMode) {
            return scenes;
        }
        return dooyaid2Sdk.getSceneList();
    }

    /**
     * In demo mode each scene command goes through deviceExecute, so every command gets its own
     * delay based on its device's distance to the target. getDevice returns null when no device
     * matches the command's device id on hId, and deviceExecute would then dereference that null.
     */
    public void sceneExecute(long hId, Scene scene) {
        if (demoMode) {
            //simulate sending scene as sending multiple devices in same time
            for (Scene.SceneCmd sceneCmd : scene.getSceneCmds()) {
                deviceExecute(
                        hId,
                        getDevice(hId, sceneCmd.getDeviceId()),
                        sceneCmd.getCmdObj()
                );
            }
        } else {
            dooyaid2Sdk.sceneExecute(hId, scene);
        }
    }

    /**
     * The scene is sent back unchanged and synchronously.
     */
    public void sceneDataRequest(long hId, Scene scene) {
        if (demoMode) {
            listener.sceneUpdated(hId, scene);
        } else {
            dooyaid2Sdk.sceneDataRequest(hId, scene);
        }
    }

    public ArrayList<Timer> getTimerList() {
        if (demoMode) {
            return timers;
        }
        return dooyaid2Sdk.getTimerList();
    }

    /**
     * The demo branch returns null when no timer matches.
     */
    public Timer getTimer(long hId, long timerId) {
        if (demoMode) {
            for (Timer timer : timers) {
                // As in getDevice and getRoom, a host id of -1 matches any host.
                if (timer.getTimerId() == timerId && (hId == -1 || timer.getHostId() == hId)) {
                    return timer;
                }
            }
            return null;
        }
        return dooyaid2Sdk.getTimer(hId, timerId);
    }

    public ArrayList<HostBox> getHostList() {
        if (!demoMode) {
            return dooyaid2Sdk.getHostList();
        }
        return hosts;
    }

    /**
     * In demo mode hId is ignored and the first host is returned; this needs createData to have
     * filled hosts, or get(0) throws IndexOutOfBoundsException.
     */
    public HostBox getHostBox(long hId) {
        if (!demoMode) {
            return dooyaid2Sdk.getHostBox(hId);
        }
        return hosts.get(0);
    }

    public HostBox getCurrentHostBox() {
        if (!demoMode) {
            return dooyaid2Sdk.getCurrentHostBox();
        }
        return hosts.get(0);
    }

    /**
     * In demo mode the host clock is set from the phone's current local time with seconds fixed at
     * 0. The value of Calendar.MONTH counts from 0 and is passed on as it is. The listener's
     * hostUpdate then runs synchronously.
     */
    public void requestHostTime(long hid) {
        if (demoMode) {
            HostBox host = getHostBox(hid);
            //set demo time
            Calendar calendar = Calendar.getInstance();
            host.setHostTime(calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH),
                    calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
                    0);
            listener.hostUpdate(host);
        } else {
            dooyaid2Sdk.requestHostTime(hid);
        }
    }

    /**
     * Demo mode reports success right away with a null extra and changes nothing.
     */
    public void setHostCostomInfo(String hostID, String customName, String remarks) {
        if (demoMode) {
            listener.didEditCloudHubRemark(true, null);
        } else {
            dooyaid2Sdk.setHostCostomInfo(hostID, customName, remarks);
        }
    }

    /**
     * Demo mode reports a successful delete right away with null details, and the host stays in
     * the list.
     */
    public void unbindHost(String hid, String userID, String appID) {
        if (demoMode) {
            listener.didDelCloudHub(true, null, null);
        } else {
            dooyaid2Sdk.unbindHost(hid, userID, appID);
        }
    }

    /**
     * The demo branch is empty, so no callback follows and any caller waiting for a result gets
     * none.
     */
    public void bindHost(String hostID, String remarks, String locationID) {
        if (demoMode) {

        } else {
            dooyaid2Sdk.bindHost(hostID, remarks, locationID);
        }
    }

    /**
     * As with bindHost, demo mode does nothing and sends no callback.
     */
    public void editCloudHubRemark(String appID, String hid, String userID, String remarks) {
        if (demoMode) {

        } else {
            dooyaid2Sdk.editCloudHubRemark(appID, hid, userID, remarks);
        }
    }

    public void delCloudHub(String appID, String hid, String userID) {
        if (demoMode) {

        } else {
            dooyaid2Sdk.delCloudHub(appID, hid, userID);
        }
    }

    public void addCloudHubToLocationWithAppIdAndProductKey(String username, String userID, String appID, String productKey, String locationID, String remarks) {
        if (demoMode) {

        } else {
            dooyaid2Sdk.addCloudHubToLocationWithAppIdAndProductKey(username, userID, appID, productKey, locationID, remarks);
        }
    }

    public void requestCloudLocation(String appKey) {
        if (demoMode) {

        } else {
            dooyaid2Sdk.requestCloudLocation(appKey);
        }
    }

    /**
     * Demo mode returns a new empty list on each call; the demo location is not in it.
     */
    public List<Location> getLocationList() {
        if (demoMode) {
            return new ArrayList<Location>();
        }
        return dooyaid2Sdk.getLocationList();
    }

    public String getCurentWifiSSID() {
        if (demoMode) {
            return "MyNetwork";
        }
        return dooyaid2Sdk.getCurentWifiSSID();
    }

    /**
     * Demo mode skips configuration and, after 3000 ms, reports failure with no host.
     */
    public void startWifiConfig(String wifiSSID, String wifiPassWord, int budgetTime) {
        if (demoMode) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    listener.didWifiConfigResult(false, null, "No new hubs in demo version!");
                }
            }, 3000);
        } else {
            dooyaid2Sdk.startWifiConfig(wifiSSID, wifiPassWord, budgetTime);
        }
    }

    /**
     * The demo branch ignores the mode and answers like the overload above.
     */
    public void startWifiConfig(String wifiSSID, String wifiPassWord, int budgetTime, SDKConfig.WifiConfigMode mode) {
        if (demoMode) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    listener.didWifiConfigResult(false, null, "No new hubs in demo version!");
                }
            }, 3000);
        } else {
            dooyaid2Sdk.startWifiConfig(wifiSSID, wifiPassWord, budgetTime, mode);
        }
    }

    /**
     * Returns the location built by createData, or null if demo data was never built.
     */
    public Location getCurrentLocation() {
        if (demoMode) {
            return location;
        }
        return dooyaid2Sdk.getCurrentLocation();
    }

    public User getCurrentUser() {
        if (demoMode) {
            return user;
        }
        return dooyaid2Sdk.getCurrentUser();
    }

    /**
     * Demo mode sends no login result, so a caller waiting for one gets no reply.
     */
    public void userLogin(String username, String password) {
        if (demoMode) {

        } else {
            dooyaid2Sdk.userLogin(username, password);
        }
    }

    public void resetUserPasswordByEmail(String email, String tips) {
        if (demoMode) {

        } else {
            dooyaid2Sdk.resetUserPasswordByEmail(email, tips);
        }
    }

    public void registerUserByEmail(String email, String password) {
        if (demoMode) {

        } else {
            dooyaid2Sdk.registerUserByEmail(email, password);
        }
    }
}
