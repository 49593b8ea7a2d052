/*
 * Keeps a process-wide map from device id to DeviceState, which the synchroniser writes and other
 * code reads for status labels. reset fills the map with UNKNOWN for each bidirectional device
 * listed by AdapterSDK; other devices get no entry and read as null.
 */
package pl.solrora.yoodafeedback.core;

import android.util.Log;

import com.solmeno.data.Device;

import java.util.HashMap;

/**
 * This class holds device states
 * for other classes.
 *
 */

public class DeviceStateHolder {

    public enum DeviceState {
        UNKNOWN,
        OFFLINE,
        ONLINE,
        WORKING,
        RESPONDING,
        WARNING
    }

    /**
     * Static, yet created in the private constructor, which runs once for ourInstance.
     */
    private static HashMap<Long, DeviceState> deviceState;

    /**
     * Built eagerly at class initialisation, so the first access already queries AdapterSDK's
     * device list through reset.
     */
    private static final DeviceStateHolder ourInstance = new DeviceStateHolder();

    public static DeviceStateHolder getInstance() {
        return ourInstance;
    }

    private DeviceStateHolder() {
        deviceState = new HashMap<>();
        reset();
    }

    public void clear() {
        deviceState.clear();
    }

    public void reset() {
        clear();
        // Devices that are not bidirectional get no entry.
        for (Device device : AdapterSDK.getInstance().getDeviceList()) {
            if (Helpers.isDeviceBidirectional(device.getDeviceType())) {
                setDeviceState(device.getDeviceId(), DeviceState.UNKNOWN);
            }
        }
    }

    public void setDeviceState(long id, DeviceState state) {
        deviceState.put(id, state);
        Log.d("id_ui", this + " : setDeviceState(" + id + ") : " + deviceState.toString());
    }

    public DeviceState getDeviceState(long id) {
        return deviceState.get(id);
    }


    public String getDeviceStateName(long id) {
        // A missing entry and UNKNOWN both give "?"; default is reached only by enum values added
        // later.
        if (deviceState.get(id) == null) {
            return "?";
        }

        switch (deviceState.get(id)) {
            case UNKNOWN:
                return "?";
            case OFFLINE:
                return "OFF";
            case ONLINE:
                return "OK";
            case WORKING:
                return "WORK";
            case WARNING:
                return "WARN";
            case RESPONDING:
                return "RESP";
            default:
                return "OFF";
        }
    }

}
