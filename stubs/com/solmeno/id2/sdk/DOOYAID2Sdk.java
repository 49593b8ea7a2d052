/*
 * Stand-in for the hub SDK the app was built with (not served by any registry), together with the
 * hub, the motors and the cloud account service it talks to. It is written from the app's calls,
 * not a rebuild of the SDK: every request is worked out on this class's own state (accounts kept on
 * this device, hubs found on the Wi-Fi with MACs of their own, their rooms, devices, scenes and
 * timers kept per hub in memory and through DbHelp, motors that travel over time) and answered
 * through the callback set by setSdkCallback, posted on the main looper after the call returns.
 */
package com.solmeno.id2.sdk;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.solmeno.data.Cmd;
import com.solmeno.data.Constants;
import com.solmeno.data.Device;
import com.solmeno.data.Favorite;
import com.solmeno.data.HostBox;
import com.solmeno.data.HostDataEntity;
import com.solmeno.data.Location;
import com.solmeno.data.Room;
import com.solmeno.data.Scene;
import com.solmeno.data.SensorTrigger;
import com.solmeno.data.Timer;
import com.solmeno.data.User;
import com.solmeno.xutils.DbHelp;

import org.xutils.ex.DbException;

import java.lang.reflect.Proxy;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import pl.solrora.yoodafeedback.core.AdapterSDK;
import pl.solrora.yoodafeedback.core.HubVerifier;

public class DOOYAID2Sdk {

    /**
     * What the SDK reports back. Every call arrives on the main thread, posted after the request
     * that caused it has returned.
     */
    public interface DOOYAID2SdkInterface {
        void sdkInitResult(boolean success);
        void idHostLoginResult(long clientId, int auResult);
        void idHostLoseTcpConnection(long clientId);

        void roomCreated(long clientId, Room room);
        void roomUpdated(long clientId, Room roomUpdate);
        void roomdDeleted(long clientId, Room room);
        void deviceCreated(long clientId, Device device);
        void deviceUpdated(long clientId, Device device);
        void deviceDeleted(long clientId, Device device);
        void sceneCreated(long clientId, Scene scene);
        void sceneUpdated(long clientId, Scene sceneUpdate);
        void sceneDeleted(long clientId, Scene scene);
        void timerCreated(long clientId, Timer timer);
        void timerUpdated(long clientId, Timer timer);
        void timerDeleted(long clientId, Timer timer);
        void sensorTriggerCreated(long clientId, SensorTrigger trigger);
        void sensorTriggerUpdated(long clientId, SensorTrigger trigger);
        void sensorTriggerDeleted(long clientId, SensorTrigger trigger);
        void favoriteCreated(long hostId, Favorite<?> favorite);
        void favoriteDeleted(long hostId, Favorite<?> favorite);

        void hostFound(HostBox host);
        void hostUpdate(HostBox host);
        void hostDataLoadFinish(long clientid);

        void didUserLogout(boolean result, String errorMsg);
        void didUserLogin(boolean result, int errorCode, String errorMessage);
        void didRegisterUser(boolean result, String email, String errorMessage);
        void didWifiConfigResult(boolean result, String mac, String errorMessage);
        void didBindDevice(boolean result, String did, String errorMessage);
        void didUnBindDevice(boolean result, String did, String errorMessage);
        void didSetDeviceSubscribe(boolean result, String did, String errorMessage);
        void didSetDeviceCostumInfo(boolean result, String did);
        void frameWriteFail(long hostId, String frameMd5);
        void didFrameSendFailed(long clientId, String anchorSign, String errorId);
        void didRegistCloudUser(boolean result, String message);
        void checkCloudUserResult(boolean result, String message);
        void didAddLocation(boolean result, String regionId, String message);
        void didGetCaptchaCode(boolean result, String codeId, String codeValue, String codeUrl, String message);
        void didChangerCloudPassword(boolean result, String message);
        void didDelLocation(boolean result, String message);
        void didRequestClouduserInfo(boolean result, String message);
        void didRequestCloudAll(boolean result, String message);
        void didGetUserInfo(boolean result, String email, User user);
        void userCreated(long clientId, User user);
        void userUpdate(long clientId, User user);
        void userDeleted(long clientId, User user);
        void didChangeLocationInfo(boolean result, String message);
        void didAddCloudHubToLocation(boolean result, String message);
        void didDelCloudHub(boolean result, String email, String message);
        void didRequestUserPermission(boolean result, String message, Constants.Role role);
        void didChangeCloudUserInfo(boolean resultNickName, boolean resultIcon, String message);
        void didCheckRequestComplete(boolean result);
        void didAddUserPermission(boolean result, Object data);
        void didSetHostTime(boolean result, String mac);
        void didRequestDevicePointStatus(Device devicePointStatus);
        void didDiscoveredBySoftap(String macAddressMsg);
        void didCheckRequestStart(boolean result);
        void didWifiChanged(boolean result, String mac);
        void didRequestLocation(boolean result, String location);
        void didEditCloudHubRemark(boolean result, String message);
        void didNetworkConnectChanged(boolean result);
        void didOperatorFailed(Constants.Error error);
        void didiCheckDatas(boolean result);
        void didVerifyPhoneSMSCode(boolean result, String message);
        void didRequestSendPhoneSMSCode(boolean result, String message);
        void didChangeUserPhone(boolean result, String message);
        void didRequestAppLatestVersion(boolean result, String versionName, String versionCode, String appLinkUrl, String updateText, String appFlag);
        void didRequestSendVerifyCode(boolean success, String message);
        void didChangeUserPassword(boolean success, int errorCode, String message);
        void didChangeUserInfo(boolean success, String email);
        void didChangeUserEmail(boolean success, String message);
    }

    /** Error codes of the stand-in cloud, given with failed logins and password resets. */
    public static final int ERROR_NOT_INITIALIZED = 9001;
    public static final int ERROR_ACCOUNT_NOT_FOUND = 9005;
    public static final int ERROR_WRONG_PASSWORD = 9006;

    /** Times, in ms, the stand-in hub, motors and cloud take. */
    static final long CLOUD_DATA_MILLIS = 1000;      // after a login: the account's hub list
    static final long CHECK_START_MILLIS = 1500;     // after a login: hubs are being checked
    static final long CHECK_DONE_MILLIS = 2500;      // after a login: hub data checked
    static final long PAIRING_MILLIS = 3000;         // a motor answers the hub's pairing call
    static final long WIFI_CONFIG_MILLIS = 3000;     // a new hub joins the Wi-Fi
    static final long MILLIS_PER_PERCENT = 200;      // motor travel: 20 s from 0 % to 100 %
    static final int STEP_PERCENT = 1;               // POINTER_UP / POINTER_DOWN jog
    static final int DEVICE_INFO_LENGTH = 33;        // favourite: byte 12 (bit 7 set, 7-bit %), byte 32 bit 5

    private static final String TAG = "HubSdkStandIn";
    private static final String PREFS = "hub_sdk_standin_cloud";
    private static final String LOCATION_NAME = "HOME";
    private static final String HUB_FIRMWARE = "1.0.0";

    private static final DOOYAID2Sdk sharedInstance = new DOOYAID2Sdk();
    private static boolean demoMode;

    private final SecureRandom random = new SecureRandom();
    private Context context;
    private boolean logEnabled;
    private boolean started;
    /** Bumped by stop(); answers posted before are dropped. */
    private int session;
    private DOOYAID2SdkInterface callback;

    /** The signed-in account; null when nobody is signed in. */
    private Account account;
    /** MACs of hubs that joined the Wi-Fi through startWifiConfig and are not bound yet. */
    private final List<String> foundHubs = new ArrayList<>();

    private static final class Account {
        final String email;
        final User user;
        final Location location;
        /** Bound hubs by host id, in binding order. */
        final LinkedHashMap<Long, Hub> hubs = new LinkedHashMap<>();

        Account(String email, User user, Location location) {
            this.email = email;
            this.user = user;
            this.location = location;
        }
    }

    /** A hub and what it stores. */
    private static final class Hub {
        final HostBox box;
        final List<Room> rooms = new ArrayList<>();
        final List<Device> devices = new ArrayList<>();
        final List<Scene> scenes = new ArrayList<>();
        final List<Timer> timers = new ArrayList<>();

        Hub(HostBox box) {
            this.box = box;
        }
    }

    /** A motor on its way from one position to another. */
    private static final class Travel {
        final double from;
        final int to;
        final long start;
        final long millis;

        Travel(double from, int to, long start, long millis) {
            this.from = from;
            this.to = to;
            this.start = start;
            this.millis = millis;
        }
    }

    /** Keyed by the hub's own device object. */
    private final Map<Device, Travel> travels = new HashMap<>();

    private DOOYAID2Sdk() {
    }

    //region SDK life cycle

    /** Keeps the application context and opens the local database layer; logEnabled logs requests. */
    public static void init(Context context, boolean logEnabled) {
        sharedInstance.context = context.getApplicationContext();
        sharedInstance.logEnabled = logEnabled;
        DbHelp.init((Application) sharedInstance.context);
    }

    public static DOOYAID2Sdk getSharedInstance() {
        return sharedInstance;
    }

    /**
     * The SDK's own demo mode is not stood in for (the app's demo lives in AdapterSDK and only
     * switches this off); the flag is kept and changes nothing else.
     */
    public static void setDemoMode(boolean demo) {
        demoMode = demo;
    }

    public void setSdkCallback(DOOYAID2SdkInterface callback) {
        this.callback = callback;
    }

    public void start() {
        log("start");
        started = true;
        answer(0, cb -> cb.sdkInitResult(true));
    }

    /** Ends the session: pending answers are dropped, motors are halted, the user is signed out. */
    public void stop() {
        log("stop");
        started = false;
        session++;
        closeAccount();
    }

    public boolean isStarted() {
        return started;
    }

    //endregion

    //region cloud account

    public void registerUserByEmail(String email, String password) {
        final String key = normalise(email);
        log("registerUserByEmail " + key);
        answer(0, cb -> {
            SharedPreferences prefs = prefs();
            if (prefs == null) {
                cb.didRegisterUser(false, email, "SDK NOT INITIALIZED");
            } else if (key.isEmpty() || password == null || password.isEmpty()) {
                cb.didRegisterUser(false, email, "EMAIL OR PASSWORD EMPTY");
            } else if (prefs.contains("pw:" + key)) {
                cb.didRegisterUser(false, email, "EMAIL UNAVALIABLE");
            } else {
                prefs.edit().putString("pw:" + key, password)
                        .putString("loc:" + key, randomHex(8)).apply();
                cb.didRegisterUser(true, email, null);
            }
        });
    }

    /**
     * Checks the account, then (on success) reads its hubs and their data from this device and
     * reports the cloud data and the hub check, timed so the screen opened on the login sees them.
     */
    public void userLogin(String username, String password) {
        final String key = normalise(username);
        log("userLogin " + key);
        answer(0, cb -> {
            SharedPreferences prefs = prefs();
            String stored = prefs == null ? null : prefs.getString("pw:" + key, null);
            if (prefs == null) {
                cb.didUserLogin(false, ERROR_NOT_INITIALIZED, "SDK NOT INITIALIZED");
            } else if (stored == null) {
                cb.didUserLogin(false, ERROR_ACCOUNT_NOT_FOUND, "ACCOUNT NOT EXIST");
            } else if (!stored.equals(password)) {
                cb.didUserLogin(false, ERROR_WRONG_PASSWORD, "PASSWORD ERROR");
            } else {
                final Account opened = openAccount(key, password, prefs.getString("loc:" + key, key));
                cb.didUserLogin(true, 0, null);
                answer(CLOUD_DATA_MILLIS, c -> {
                    if (account != opened) return;
                    loadHubs(opened);
                    c.didRequestCloudAll(true, null);
                });
                answer(CHECK_START_MILLIS, c -> {
                    if (account == opened) c.didCheckRequestStart(true);
                });
                answer(CHECK_DONE_MILLIS, c -> {
                    if (account != opened) return;
                    for (Hub hub : opened.hubs.values()) {
                        hub.box.setHostStatus(HostBox.HostStatus.Control);
                        save(hub.box);
                        c.hostDataLoadFinish(hub.box.getHostId());
                    }
                    c.didCheckRequestComplete(true);
                });
            }
        });
    }

    /** A known account is sent a reset mail (nothing changes here); an unknown one fails with 9005. */
    public void resetUserPasswordByEmail(String email, String tips) {
        final String key = normalise(email);
        log("resetUserPasswordByEmail " + key);
        answer(0, cb -> {
            SharedPreferences prefs = prefs();
            if (prefs == null) {
                cb.didChangeUserPassword(false, ERROR_NOT_INITIALIZED, "SDK NOT INITIALIZED");
            } else if (!prefs.contains("pw:" + key)) {
                cb.didChangeUserPassword(false, ERROR_ACCOUNT_NOT_FOUND, "ACCOUNT NOT EXIST");
            } else {
                cb.didChangeUserPassword(true, 0, null);
            }
        });
    }

    public User getCurrentUser() {
        return account == null ? null : (User) account.user.clone();
    }

    public Location getCurrentLocation() {
        return account == null ? null : copy(account.location);
    }

    public List<Location> getLocationList() {
        List<Location> list = new ArrayList<>();
        if (account != null) list.add(copy(account.location));
        return list;
    }

    public void requestCloudLocation(String appKey) {
        answer(0, cb -> {
            if (account == null) cb.didRequestLocation(false, null);
            else cb.didRequestLocation(true, account.location.getName());
        });
    }

    //endregion

    //region hubs

    /** The SSID of the Wi-Fi the phone is on, "" when none is known. */
    public String getCurentWifiSSID() {
        if (context == null) return "";
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
        String ssid = info == null ? null : info.getSSID();
        if (ssid == null || ssid.equals(WifiManager.UNKNOWN_SSID)) return "";
        if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    public void startWifiConfig(String wifiSSID, String wifiPassWord, int budgetTime) {
        startWifiConfig(wifiSSID, wifiPassWord, budgetTime, SDKConfig.WifiConfigMode.Broadcast);
    }

    /**
     * A new hub takes WIFI_CONFIG_MILLIS to join the given network and is then reported with a MAC
     * of its own; budgetTime (seconds, 0 or less for no limit) shorter than that fails.
     */
    public void startWifiConfig(String wifiSSID, String wifiPassWord, int budgetTime, SDKConfig.WifiConfigMode mode) {
        log("startWifiConfig " + wifiSSID + " " + mode);
        if (wifiSSID == null || wifiSSID.trim().isEmpty()) {
            answer(0, cb -> cb.didWifiConfigResult(false, null, "NO WIFI NETWORK"));
        } else if (budgetTime > 0 && budgetTime * 1000L < WIFI_CONFIG_MILLIS) {
            answer(budgetTime * 1000L, cb -> cb.didWifiConfigResult(false, null, "TIMEOUT"));
        } else {
            answer(WIFI_CONFIG_MILLIS, cb -> {
                String mac = newHubMac();
                foundHubs.add(mac);
                cb.didWifiConfigResult(true, mac, null);
            });
        }
    }

    /** Binds a hub found on the Wi-Fi (by MAC) to the account's location; hostFound on success. */
    public void bindHost(String hostID, String remarks, String locationID) {
        log("bindHost " + hostID);
        answer(0, cb -> {
            String mac = null;
            for (String found : foundHubs) {
                if (found.equalsIgnoreCase(hostID)) mac = found;
            }
            String error = bindError(mac, locationID);
            if (error != null) {
                cb.didAddCloudHubToLocation(false, error);
            } else {
                cb.hostFound(bind(mac, remarks).clone());
            }
        });
    }

    /** Binds the hub that joined the Wi-Fi last. */
    public void addCloudHubToLocationWithAppIdAndProductKey(String username, String userID, String appID,
                                                            String productKey, String locationID, String remarks) {
        log("addCloudHubToLocation " + locationID);
        answer(0, cb -> {
            String mac = foundHubs.isEmpty() ? null : foundHubs.get(foundHubs.size() - 1);
            String error = bindError(mac, locationID);
            if (error != null) {
                cb.didAddCloudHubToLocation(false, error);
            } else {
                HostBox box = bind(mac, remarks);
                cb.hostFound(box.clone());
                cb.didAddCloudHubToLocation(true, null);
            }
        });
    }

    /** Renames the hub (host id or MAC): hostUpdate, then didEditCloudHubRemark. */
    public void setHostCostomInfo(String hostID, String customName, String remarks) {
        log("setHostCostomInfo " + hostID);
        renameHub(hostID, customName != null && !customName.isEmpty() ? customName : remarks);
    }

    public void editCloudHubRemark(String appID, String hid, String userID, String remarks) {
        log("editCloudHubRemark " + hid);
        renameHub(hid, remarks);
    }

    /** Unbinds the hub (host id or MAC) and drops everything it stored: didDelCloudHub. */
    public void unbindHost(String hid, String userID, String appID) {
        log("unbindHost " + hid);
        answer(0, cb -> {
            Hub hub = findHub(hid);
            if (hub == null) {
                cb.didDelCloudHub(false, account == null ? null : account.email, "HUB NOT EXIST");
                return;
            }
            for (Device device : hub.devices) travels.remove(device);
            account.hubs.remove(hub.box.getHostId());
            delete(hub.box);
            SharedPreferences prefs = prefs();
            if (prefs != null) prefs.edit().remove("hub:" + hub.box.getMacAddr()).apply();
            foundHubs.add(hub.box.getMacAddr());
            cb.didDelCloudHub(true, account.email, null);
        });
    }

    public void delCloudHub(String appID, String hid, String userID) {
        unbindHost(hid, userID, appID);
    }

    /** Reads the hub's clock: hostUpdate with the time set. */
    public void requestHostTime(long hid) {
        answer(0, cb -> {
            Hub hub = hub(hid);
            if (hub == null) return;
            Calendar now = Calendar.getInstance();
            hub.box.setHostTime(now.get(Calendar.YEAR), now.get(Calendar.MONTH),
                    now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.HOUR_OF_DAY),
                    now.get(Calendar.MINUTE), now.get(Calendar.SECOND));
            cb.hostUpdate(hub.box.clone());
        });
    }

    public ArrayList<HostBox> getHostList() {
        ArrayList<HostBox> list = new ArrayList<>();
        for (Hub hub : hubs()) list.add(hub.box.clone());
        return list;
    }

    /** -1 gives the current hub. */
    public HostBox getHostBox(long hId) {
        Hub hub = hub(hId);
        return hub == null ? null : hub.box.clone();
    }

    /** The first bound hub in Control state, null when there is none. */
    public HostBox getCurrentHostBox() {
        Hub hub = currentHub();
        return hub == null ? null : hub.box.clone();
    }

    //endregion

    //region hub data

    /**
     * Creates, edits or deletes a room, device, scene or timer on hub hId (-1: the current hub for
     * a creation, the entity's own hub otherwise). Creating a device waits for a motor to pair.
     */
    public void breedDataEntity(long hId, HostDataEntity entity) {
        if (entity == null) return;
        final HostDataEntity.EntityMode mode = entity.getEntityMode();
        final HostDataEntity request = entity.clone();
        log("breedDataEntity " + hId + " " + mode + " " + entity);
        if (request instanceof Device && mode == HostDataEntity.EntityMode.Create) {
            Hub hub = hub(hId);
            if (hub == null || hub.devices.size() >= AdapterSDK.MAX_NUMBER_DEVICES) {
                answer(0, cb -> failed(cb, hub == null ? Constants.Error.HOST_NOT_EXIST : Constants.Error.DEVICE_NUMNER_OVERFLOW));
            } else {
                answer(PAIRING_MILLIS, cb -> pair(cb, hId, (Device) request));
            }
            return;
        }
        answer(0, cb -> {
            Hub hub = mode == HostDataEntity.EntityMode.Create ? hub(hId)
                    : hub(hId != -1 ? hId : request.getHostId());
            if (hub == null && mode != HostDataEntity.EntityMode.Create) hub = hub(-1);
            if (hub == null) {
                failed(cb, Constants.Error.HOST_NOT_EXIST);
            } else if (request instanceof Room) {
                breedRoom(cb, hub, mode, (Room) request);
            } else if (request instanceof Device) {
                breedDevice(cb, hub, mode, (Device) request);
            } else if (request instanceof Scene) {
                breedScene(cb, hub, mode, (Scene) request);
            } else if (request instanceof Timer) {
                breedTimer(cb, hub, mode, (Timer) request);
            }
        });
    }

    private void breedRoom(DOOYAID2SdkInterface cb, Hub hub, HostDataEntity.EntityMode mode, Room request) {
        long hostId = hub.box.getHostId();
        if (mode == HostDataEntity.EntityMode.Create) {
            if (hub.rooms.size() >= AdapterSDK.MAX_NUMBER_ROOMS) {
                failed(cb, Constants.Error.ROOM_NUMNER_OVERFLOW);
                return;
            }
            List<Long> used = new ArrayList<>();
            for (Hub h : hubs()) for (Room r : h.rooms) used.add(r.getRoomId());
            request.setId(0);
            request.setHostId(hostId);
            request.setRoomId(freeId(used, Long.MAX_VALUE));
            hub.rooms.add(request);
            save(request);
            cb.roomCreated(hostId, request.clone());
            return;
        }
        Room room = null;
        for (Room r : hub.rooms) if (r.getRoomId() == request.getRoomId()) room = r;
        if (room == null) {
            failed(cb, Constants.Error.ROOM_NOT_EXIST);
        } else if (mode == HostDataEntity.EntityMode.Edit) {
            room.setName(request.getName());
            room.setPic(request.getPic());
            save(room);
            cb.roomUpdated(hostId, room.clone());
        } else {
            hub.rooms.remove(room);
            delete(room);
            for (Device device : hub.devices) {
                if (device.getRoomId() == room.getRoomId()) {
                    device.setRoomId(0);
                    save(device);
                }
            }
            cb.roomdDeleted(hostId, room.clone());
        }
    }

    /** A motor answered the pairing call: it gets a free id and the address {id,0,0,0,0,0}. */
    private void pair(DOOYAID2SdkInterface cb, long hId, Device request) {
        Hub hub = hub(hId);
        if (hub == null) {
            failed(cb, Constants.Error.HOST_NOT_EXIST);
            return;
        }
        List<Long> used = new ArrayList<>();
        for (Hub h : hubs()) for (Device d : h.devices) used.add(d.getDeviceId());
        long id = freeId(used, 255);
        if (hub.devices.size() >= AdapterSDK.MAX_NUMBER_DEVICES || id < 0) {
            failed(cb, Constants.Error.DEVICE_NUMNER_OVERFLOW);
            return;
        }
        Constants.DeviceType type = request.getDeviceType();
        if (!type.name().endsWith("_X") && !Constants.DeviceType.isLight(type)) {
            type = Constants.DeviceType.ELECTRIC_ROLLER_X;
        }
        request.setId(0);
        request.setHostId(hub.box.getHostId());
        request.setDeviceId(id);
        request.setDeviceAddr(new byte[]{(byte) id, 0, 0, 0, 0, 0});
        request.setDeviceType(type);
        request.setDeviceInfo(new byte[DEVICE_INFO_LENGTH]);
        settle(request, 0);
        request.setMotoStatusAngle(0);
        request.setMotoCurrentAngle(0);
        request.setRequestPara(false);
        request.setSettingUpPointPrecent(false);
        request.setSettingDownPointPrecent(false);
        request.setLightOn(false);
        hub.devices.add(request);
        save(request);
        cb.deviceCreated(hub.box.getHostId(), request.clone());
    }

    private void breedDevice(DOOYAID2SdkInterface cb, Hub hub, HostDataEntity.EntityMode mode, Device request) {
        Device device = device(hub, request.getDeviceId());
        if (device == null && mode == HostDataEntity.EntityMode.Edit) {
            // An edit sent to another hub than the device's own moves the device to that hub.
            for (Hub other : hubs()) {
                device = device(other, request.getDeviceId());
                if (device != null) {
                    other.devices.remove(device);
                    device.setHostId(hub.box.getHostId());
                    hub.devices.add(device);
                    break;
                }
            }
        }
        if (device == null) {
            failed(cb, Constants.Error.DEVICE_NOT_EXIST);
        } else if (mode == HostDataEntity.EntityMode.Edit) {
            device.setName(request.getName());
            device.setRoomId(request.getRoomId());
            device.setPicNo(request.getPicNo());
            save(device);
            cb.deviceUpdated(device.getHostId(), state(device));
        } else {
            travels.remove(device);
            hub.devices.remove(device);
            delete(device);
            for (Scene scene : hub.scenes) {
                List<Scene.SceneCmd> kept = new ArrayList<>();
                for (Scene.SceneCmd sceneCmd : scene.getSceneCmds()) {
                    if (sceneCmd.getDeviceId() != device.getDeviceId()) kept.add(sceneCmd);
                }
                if (kept.size() != scene.getSceneCmds().size()) {
                    scene.setSceneCmds(kept);
                    save(scene);
                }
            }
            cb.deviceDeleted(device.getHostId(), device.clone());
        }
    }

    private void breedScene(DOOYAID2SdkInterface cb, Hub hub, HostDataEntity.EntityMode mode, Scene request) {
        long hostId = hub.box.getHostId();
        if (mode == HostDataEntity.EntityMode.Create) {
            if (hub.scenes.size() >= AdapterSDK.MAX_NUMBER_SCENARIOS) {
                failed(cb, Constants.Error.SCENE_NUMBER_OVERFLOW);
                return;
            }
            List<Long> used = new ArrayList<>();
            for (Hub h : hubs()) for (Scene s : h.scenes) used.add(s.getSceneId());
            request.setId(0);
            request.setHostId(hostId);
            request.setSceneId(freeId(used, Long.MAX_VALUE));
            hub.scenes.add(request);
            save(request);
            cb.sceneCreated(hostId, request.clone());
            return;
        }
        Scene scene = null;
        for (Scene s : hub.scenes) if (s.getSceneId() == request.getSceneId()) scene = s;
        if (scene == null) {
            failed(cb, Constants.Error.SCENE_NOT_EXIST);
        } else if (mode == HostDataEntity.EntityMode.Edit) {
            scene.setName(request.getName());
            scene.setSceneAttr(request.getSceneAttr());
            scene.setSceneCmds(request.getSceneCmds());
            save(scene);
            cb.sceneUpdated(hostId, scene.clone());
        } else {
            hub.scenes.remove(scene);
            delete(scene);
            for (Timer timer : new ArrayList<>(hub.timers)) {
                if (timer.getSceneId() == scene.getSceneId()) {
                    hub.timers.remove(timer);
                    delete(timer);
                }
            }
            cb.sceneDeleted(hostId, scene.clone());
        }
    }

    private void breedTimer(DOOYAID2SdkInterface cb, Hub hub, HostDataEntity.EntityMode mode, Timer request) {
        long hostId = hub.box.getHostId();
        if (mode == HostDataEntity.EntityMode.Create) {
            if (hub.timers.size() >= AdapterSDK.MAX_NUMBER_TIMERS) {
                failed(cb, Constants.Error.TIMER_NUMBER_OVERFLOW);
                return;
            }
            List<Long> used = new ArrayList<>();
            for (Hub h : hubs()) for (Timer t : h.timers) used.add(t.getTimerId());
            request.setId(0);
            request.setHostId(hostId);
            request.setTimerId(freeId(used, Long.MAX_VALUE));
            hub.timers.add(request);
            save(request);
            cb.timerCreated(hostId, request.clone());
            return;
        }
        Timer timer = null;
        for (Timer t : hub.timers) if (t.getTimerId() == request.getTimerId()) timer = t;
        if (timer == null) {
            failed(cb, Constants.Error.TIMER_NOT_EXIST);
        } else if (mode == HostDataEntity.EntityMode.Edit) {
            timer.setName(request.getName());
            timer.setSceneId(request.getSceneId());
            timer.setOn(request.isOn());
            timer.setTimerLoopMark(request.getTimerLoopMark());
            timer.setHour(request.getHour());
            timer.setMinute(request.getMinute());
            save(timer);
            cb.timerUpdated(hostId, timer.clone());
        } else {
            hub.timers.remove(timer);
            delete(timer);
            cb.timerDeleted(hostId, timer.clone());
        }
    }

    public ArrayList<Device> getDeviceList() {
        ArrayList<Device> list = new ArrayList<>();
        for (Hub hub : hubs()) for (Device d : hub.devices) list.add(state(d));
        return list;
    }

    /** The devices of a room; hId -1 looks on every hub. */
    public ArrayList<Device> getDeviceList(int hId, long roomId) {
        ArrayList<Device> list = new ArrayList<>();
        for (Hub hub : hubs()) {
            if (hId != -1 && hub.box.getHostId() != hId) continue;
            for (Device d : hub.devices) if (d.getRoomId() == roomId) list.add(state(d));
        }
        return list;
    }

    public Device getDevice(long hId, long deviceId) {
        Device device = findDevice(hId, deviceId);
        return device == null ? null : state(device);
    }

    public ArrayList<Room> getRoomList() {
        ArrayList<Room> list = new ArrayList<>();
        for (Hub hub : hubs()) for (Room r : hub.rooms) list.add(r.clone());
        return list;
    }

    public Room getRoom(long hId, long roomId) {
        for (Hub hub : lookupOrder(hId)) {
            for (Room r : hub.rooms) if (r.getRoomId() == roomId) return r.clone();
        }
        return null;
    }

    public ArrayList<Scene> getSceneList() {
        ArrayList<Scene> list = new ArrayList<>();
        for (Hub hub : hubs()) for (Scene s : hub.scenes) list.add(s.clone());
        return list;
    }

    public ArrayList<Timer> getTimerList() {
        ArrayList<Timer> list = new ArrayList<>();
        for (Hub hub : hubs()) for (Timer t : hub.timers) list.add(t.clone());
        return list;
    }

    public Timer getTimer(long hId, long timerId) {
        for (Hub hub : lookupOrder(hId)) {
            for (Timer t : hub.timers) if (t.getTimerId() == timerId) return t.clone();
        }
        return null;
    }

    //endregion

    //region devices, rooms and scenes in action

    /** The command goes to the device's motor; deviceUpdated when it has done it (or arrived). */
    public void deviceExecute(long hId, Device device, Cmd cmd) {
        if (device == null || cmd == null) return;
        final long hostId = hId != -1 ? hId : device.getHostId();
        final long deviceId = device.getDeviceId();
        final int code = cmd.getCmd();
        final byte[] data = cmd.getData() == null ? null : cmd.getData().clone();
        log("deviceExecute " + hostId + "/" + deviceId + " " + cmd);
        answer(0, cb -> {
            Device d = findDevice(hostId, deviceId);
            if (d != null) execute(d, code, data);
        });
    }

    /** OPEN_ALL sends every device of the room up, CLOSE_ALL down. */
    public void roomExecute(Room room, Cmd cmd) {
        if (room == null || cmd == null) return;
        final int code = cmd == Constants.RoomCmd.OPEN_ALL ? Constants.MotoCmd.UP.getCmd()
                : cmd == Constants.RoomCmd.CLOSE_ALL ? Constants.MotoCmd.DOWN.getCmd() : -1;
        log("roomExecute " + room + " " + cmd);
        answer(0, cb -> {
            if (code < 0) return;
            for (Hub hub : hubs()) {
                if (room.getHostId() != -1 && hub.box.getHostId() != room.getHostId()) continue;
                for (Device d : hub.devices) {
                    if (d.getRoomId() == room.getRoomId()) execute(d, code, null);
                }
            }
        });
    }

    /** Runs the commands the hub stores for the scene. */
    public void sceneExecute(long hId, Scene scene) {
        if (scene == null) return;
        log("sceneExecute " + hId + " " + scene);
        answer(0, cb -> {
            Scene stored = findScene(hId != -1 ? hId : scene.getHostId(), scene.getSceneId());
            if (stored == null) return;
            Hub hub = account.hubs.get(stored.getHostId());
            for (Scene.SceneCmd sceneCmd : stored.getSceneCmds()) {
                Device d = device(hub, sceneCmd.getDeviceId());
                if (d != null) execute(d, sceneCmd.getCmd(), sceneCmd.getData());
            }
        });
    }

    /** sceneUpdated with the scene as the hub stores it. */
    public void sceneDataRequest(long hId, Scene scene) {
        if (scene == null) return;
        answer(0, cb -> {
            Scene stored = findScene(hId != -1 ? hId : scene.getHostId(), scene.getSceneId());
            if (stored != null) cb.sceneUpdated(stored.getHostId(), stored.clone());
        });
    }

    /** deviceUpdated with the motor's state now (its position on the way while it runs). */
    public void requestDeviceInfo(long hid, Device device) {
        requestDeviceStatus(hid, device);
    }

    public void requestDeviceStatus(long hId, Device device) {
        if (device == null) return;
        final long hostId = hId != -1 ? hId : device.getHostId();
        final long deviceId = device.getDeviceId();
        answer(0, cb -> {
            Device d = findDevice(hostId, deviceId);
            if (d != null) cb.deviceUpdated(d.getHostId(), state(d));
        });
    }

    /** didRequestDevicePointStatus with the limit points and favourite the motor has. */
    public void requestDevicePointStatus(long hId, Device device) {
        if (device == null) return;
        final long hostId = hId != -1 ? hId : device.getHostId();
        final long deviceId = device.getDeviceId();
        answer(0, cb -> {
            Device d = findDevice(hostId, deviceId);
            if (d != null) cb.didRequestDevicePointStatus(state(d));
        });
    }

    /** The motor's favourite position in %, 0 when none is set. */
    public int getDeviceFavoriteXCPercent(long hId, Device device) {
        Device d = device == null ? null : findDevice(hId != -1 ? hId : device.getHostId(), device.getDeviceId());
        return d == null ? 0 : Math.max(favourite(d), 0);
    }

    /** Stores a new favourite position on the motor (no callback). */
    public void setDeviceFavoriteXCPercent(long hId, Device device, int percent) {
        if (device == null) return;
        final long hostId = hId != -1 ? hId : device.getHostId();
        final long deviceId = device.getDeviceId();
        answer(0, cb -> {
            Device d = findDevice(hostId, deviceId);
            if (d != null) {
                setFavourite(d, clamp(percent));
                save(d);
            }
        });
    }

    /** What the stand-in motor (or light) does with a command. */
    private void execute(Device d, int code, byte[] data) {
        if (Constants.DeviceType.isLight(d.getDeviceType())) {
            // LightCmd.CLOSE toggles a light, as the app labels it (GeneralDeviceType).
            if (code == Constants.LightCmd.CLOSE.getCmd()) {
                d.setLightOn(!d.isLightOn());
            } else if (code == Constants.LightCmd.OPEN.getCmd() || code == Constants.MotoCmd.UP.getCmd()
                    || code == Constants.SocketCmd.OPEN.getCmd()) {
                d.setLightOn(true);
            } else if (code == Constants.MotoCmd.DOWN.getCmd() || code == Constants.SocketCmd.CLOSE.getCmd()) {
                d.setLightOn(false);
            }
            save(d);
            report(d);
            return;
        }
        Constants.MotoCmd cmd = null;
        for (Constants.MotoCmd c : Constants.MotoCmd.values()) if (c.getCmd() == code) cmd = c;
        if (cmd == null) {
            report(d);
            return;
        }
        switch (cmd) {
            case UP:
                moveTo(d, 0);
                return;
            case DOWN:
                moveTo(d, 100);
                return;
            case PERCENT_RUNING_LIGHT_DIMMER:
                if (data == null || data.length < 3) break;
                if ((data[0] & 0x02) != 0) {
                    int angle = Math.min(data[2] & 0xFF, 180);
                    d.setMotoStatusAngle(angle);
                    d.setMotoCurrentAngle(angle);
                }
                if ((data[0] & 0x01) != 0) {
                    moveTo(d, clamp(data[1]));
                    return;
                }
                break;
            case RUN_THIRD_POINTER:
                if (favourite(d) >= 0) {
                    moveTo(d, favourite(d));
                    return;
                }
                break;
            case POINTER_UP:
                moveTo(d, clamp((int) Math.round(position(d)) - STEP_PERCENT));
                return;
            case POINTER_DOWN:
                moveTo(d, clamp((int) Math.round(position(d)) + STEP_PERCENT));
                return;
            case REVERSING:
                halt(d);
                settle(d, 100 - d.getMotoStatusXcPercent());
                break;
            case POINTER_UP_SET:
                // the top limit is where the motor stands now: that is 0 % from now on
                halt(d);
                d.setSettingUpPointPrecent(true);
                settle(d, 0);
                break;
            case POINTER_DOWN_SET:
                halt(d);
                d.setSettingDownPointPrecent(true);
                settle(d, 100);
                break;
            case THIRD_POINTER_SET:
                halt(d);
                setFavourite(d, d.getMotoStatusXcPercent());
                break;
            case THIRD_POINTER_DEL:
                setFavourite(d, -1);
                break;
            default:
                // STOP, POINTER_UP_EDIT, POINTER_DOWN_EDIT: the motor stops where it is
                halt(d);
                break;
        }
        save(d);
        report(d);
    }

    private void moveTo(Device d, int target) {
        double from = position(d);
        travels.remove(d);
        if (Math.round(from) == target) {
            settle(d, target);
            save(d);
            report(d);
            return;
        }
        final Travel travel = new Travel(from, target, SystemClock.uptimeMillis(),
                Math.round(Math.abs(target - from) * MILLIS_PER_PERCENT));
        travels.put(d, travel);
        answer(travel.millis, cb -> {
            if (travels.get(d) != travel) return;
            travels.remove(d);
            settle(d, target);
            save(d);
            report(d);
        });
    }

    private void halt(Device d) {
        if (travels.containsKey(d)) {
            settle(d, (int) Math.round(position(d)));
            travels.remove(d);
        }
    }

    private double position(Device d) {
        Travel t = travels.get(d);
        if (t == null) return d.getMotoStatusXcPercent();
        double done = t.millis <= 0 ? 1 : Math.min(1.0, (SystemClock.uptimeMillis() - t.start) / (double) t.millis);
        return t.from + (t.to - t.from) * done;
    }

    private static void settle(Device d, int percent) {
        d.setMotoStatusXcPercent(percent);
        d.setMotoCurrentXcPercent(percent);
    }

    /**
     * The hub's own device brought to its position now. Lists are new, their devices are the
     * hub's, as the app's lists redraw the objects they hold when a device is updated.
     */
    private Device state(Device d) {
        settle(d, (int) Math.round(position(d)));
        return d;
    }

    private void report(Device d) {
        callback().deviceUpdated(d.getHostId(), state(d));
    }

    /** -1 when none is set. */
    private static int favourite(Device d) {
        byte[] info = d.getDeviceInfo();
        if (info == null || info.length < DEVICE_INFO_LENGTH || ((info[32] >> 5) & 0x1) == 0) return -1;
        return info[12] & 0x7F;
    }

    /** percent -1 clears it. */
    private static void setFavourite(Device d, int percent) {
        byte[] info = d.getDeviceInfo();
        if (info == null || info.length < DEVICE_INFO_LENGTH) {
            byte[] grown = new byte[DEVICE_INFO_LENGTH];
            if (info != null) System.arraycopy(info, 0, grown, 0, info.length);
            info = grown;
        }
        if (percent < 0) {
            info[12] = 0;
            info[32] &= ~0x20;
        } else {
            info[12] = (byte) (0x80 | percent);
            info[32] |= 0x20;
        }
        d.setDeviceInfo(info);
    }

    //endregion

    //region helpers

    /**
     * Posts work on the main looper; it runs with the callback set at that time (answers go nowhere
     * while none is set), unless stop() came first.
     */
    private void answer(long delayMillis, Consumer<DOOYAID2SdkInterface> work) {
        final int posted = session;
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (posted == session) work.accept(callback());
        }, delayMillis);
    }

    private DOOYAID2SdkInterface callback() {
        return callback != null ? callback : NO_CALLBACK;
    }

    private static final DOOYAID2SdkInterface NO_CALLBACK = (DOOYAID2SdkInterface) Proxy.newProxyInstance(
            DOOYAID2SdkInterface.class.getClassLoader(), new Class<?>[]{DOOYAID2SdkInterface.class},
            (proxy, method, args) -> null);

    private static void failed(DOOYAID2SdkInterface cb, Constants.Error error) {
        cb.didOperatorFailed(error);
    }

    private void renameHub(String hid, String name) {
        answer(0, cb -> {
            Hub hub = findHub(hid);
            if (hub == null || name == null || name.trim().isEmpty()) {
                cb.didEditCloudHubRemark(false, hub == null ? "HUB NOT EXIST" : "NAME EMPTY");
                return;
            }
            hub.box.setName(name.trim());
            save(hub.box);
            cb.hostUpdate(hub.box.clone());
            cb.didEditCloudHubRemark(true, null);
        });
    }

    /** Why the hub with this MAC cannot be bound now, or null. */
    private String bindError(String mac, String locationID) {
        if (account == null) return "NOT SIGNED IN";
        if (mac == null) return "HUB NOT FOUND";
        if (locationID != null && !locationID.equals(account.location.getLocationId())) return "LOCATION NOT EXIST";
        SharedPreferences prefs = prefs();
        if (prefs == null) return "SDK NOT INITIALIZED";
        if (prefs.contains("hub:" + mac)) return "HUB ALREADY BOUND";
        return null;
    }

    private HostBox bind(String mac, String remarks) {
        foundHubs.remove(mac);
        prefs().edit().putString("hub:" + mac, account.email).apply();
        List<Long> used = new ArrayList<>(account.hubs.keySet());
        HostBox box = new HostBox();
        box.setHostId(freeId(used, Long.MAX_VALUE));
        box.setName(remarks == null || remarks.trim().isEmpty() ? "HUB" : remarks.trim());
        box.setMacAddr(mac);
        box.setMcuSwVersion(HUB_FIRMWARE);
        box.setHostStatus(HostBox.HostStatus.Control);
        account.hubs.put(box.getHostId(), new Hub(box));
        save(box);
        return box;
    }

    /** A MAC no hub here or in HubVerifier's list has. */
    private String newHubMac() {
        SharedPreferences prefs = prefs();
        while (true) {
            byte[] bytes = new byte[6];
            random.nextBytes(bytes);
            StringBuilder mac = new StringBuilder();
            for (byte b : bytes) mac.append(String.format(Locale.US, "%02X", b));
            String candidate = mac.toString();
            if (HubVerifier.isHubVerified(candidate) || foundHubs.contains(candidate)
                    || (prefs != null && prefs.contains("hub:" + candidate))) {
                continue;
            }
            return candidate;
        }
    }

    private Account openAccount(String email, String password, String locationId) {
        closeAccount();
        User user = new User(email);
        user.setPassswd(password);
        user.setToken(randomHex(16));
        Location location = new Location(locationId, null, LOCATION_NAME);
        location.setCurrentLoc(true);
        location.setDefault(true);
        account = new Account(email, user, location);
        return account;
    }

    /** The account's hubs bound in the cloud and what this device stored for them, all Offline until checked. */
    private void loadHubs(Account acc) {
        DbHelp db = db();
        SharedPreferences prefs = prefs();
        if (db == null || prefs == null) return;
        try {
            for (HostBox box : orEmpty(db.getAllHostBoxInfo())) {
                if (!acc.email.equals(prefs.getString("hub:" + box.getMacAddr(), null))) {
                    db.deleteHostDataEntity(box);
                    continue;
                }
                box.setHostStatus(HostBox.HostStatus.Offline);
                acc.hubs.put(box.getHostId(), new Hub(box));
            }
            for (Room r : orEmpty(db.getAllRoomInfo())) {
                Hub hub = acc.hubs.get(r.getHostId());
                if (hub != null) hub.rooms.add(r);
            }
            for (Device d : orEmpty(db.getAllDeviceInfo())) {
                Hub hub = acc.hubs.get(d.getHostId());
                if (hub != null) hub.devices.add(d);
            }
            for (Scene s : orEmpty(db.getAllSceneInfo())) {
                Hub hub = acc.hubs.get(s.getHostId());
                if (hub != null) hub.scenes.add(s);
            }
            for (Timer t : orEmpty(db.getAllTimerInfo())) {
                Hub hub = acc.hubs.get(t.getHostId());
                if (hub != null) hub.timers.add(t);
            }
        } catch (DbException e) {
            log("reading hub data failed: " + e.getMessage());
        }
    }

    private void closeAccount() {
        if (account == null) return;
        for (Device d : new ArrayList<>(travels.keySet())) {
            halt(d);
            save(d);
        }
        travels.clear();
        DbHelp db = db();
        if (db != null) db.closeDB();
        account = null;
    }

    private DbHelp db() {
        return account == null ? null : DbHelp.getInstance(account.email);
    }

    private void save(HostDataEntity entity) {
        DbHelp db = db();
        if (db == null) return;
        try {
            db.saveOrUpdataDataEntity(entity);
        } catch (DbException e) {
            log("saving " + entity + " failed: " + e.getMessage());
        }
    }

    private void delete(HostDataEntity entity) {
        DbHelp db = db();
        if (db == null) return;
        try {
            db.deleteHostDataEntity(entity);
        } catch (DbException e) {
            log("deleting " + entity + " failed: " + e.getMessage());
        }
    }

    private SharedPreferences prefs() {
        return context == null ? null : context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private List<Hub> hubs() {
        return account == null ? new ArrayList<Hub>() : new ArrayList<>(account.hubs.values());
    }

    private Hub currentHub() {
        for (Hub hub : hubs()) {
            if (hub.box.getHostStatus() == HostBox.HostStatus.Control) return hub;
        }
        return null;
    }

    /** -1 is the current hub. */
    private Hub hub(long hId) {
        if (hId == -1) return currentHub();
        return account == null ? null : account.hubs.get(hId);
    }

    /** By host id or MAC. */
    private Hub findHub(String id) {
        for (Hub hub : hubs()) {
            if (String.valueOf(hub.box.getHostId()).equals(id) || hub.box.getMacAddr().equalsIgnoreCase(id)) return hub;
        }
        return null;
    }

    /** The given hub, or for -1 the current hub first and then the others. */
    private List<Hub> lookupOrder(long hId) {
        List<Hub> order = new ArrayList<>();
        if (hId != -1) {
            Hub hub = hub(hId);
            if (hub != null) order.add(hub);
            return order;
        }
        Hub current = currentHub();
        if (current != null) order.add(current);
        for (Hub hub : hubs()) if (hub != current) order.add(hub);
        return order;
    }

    private static Device device(Hub hub, long deviceId) {
        if (hub == null) return null;
        for (Device d : hub.devices) if (d.getDeviceId() == deviceId) return d;
        return null;
    }

    private Device findDevice(long hId, long deviceId) {
        for (Hub hub : lookupOrder(hId)) {
            Device d = device(hub, deviceId);
            if (d != null) return d;
        }
        return null;
    }

    private Scene findScene(long hId, long sceneId) {
        for (Hub hub : lookupOrder(hId)) {
            for (Scene s : hub.scenes) if (s.getSceneId() == sceneId) return s;
        }
        return null;
    }

    /** The lowest id from 1 not in used, -1 when all up to max are taken. */
    private static long freeId(List<Long> used, long max) {
        for (long id = 1; id <= max; id++) {
            if (!used.contains(id)) return id;
        }
        return -1;
    }

    private static <T> List<T> orEmpty(List<T> list) {
        return list == null ? new ArrayList<T>() : list;
    }

    private static Location copy(Location location) {
        Location copy = new Location(location.getLocationId(), location.getAddress(), location.getName());
        copy.setCurrentLoc(location.isCurrentLoc());
        copy.setDefault(location.isDefault());
        return copy;
    }

    private static int clamp(int percent) {
        return Math.max(0, Math.min(100, percent));
    }

    private static String normalise(String email) {
        return email == null ? "" : email.trim().toLowerCase(Locale.US);
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format(Locale.US, "%02x", x));
        return s.toString();
    }

    private void log(String message) {
        if (logEnabled) Log.d(TAG, message);
    }

    //endregion

}
