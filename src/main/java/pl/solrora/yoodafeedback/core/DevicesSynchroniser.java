/*
 * Tracks bidirectional devices after info requests and position commands. Each request records an
 * expected position (-1 for an info request) and arms a per-device timeout. onDeviceInfoReceived
 * cancels that timeout, stores the reported position and sets the device to ONLINE, or to WARNING
 * with a notification when a command's target was missed. A timeout sets OFFLINE and informs the
 * listener. In normal mode requests are spaced by REQUEST_TIME_OFFSET through requestHandler; in
 * alt mode they are queued and sent one at a time, the next after an answer or a timeout.
 * setContext must run before a warning can be posted.
 */
package pl.solrora.yoodafeedback.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.util.Pair;
import android.view.View;

import com.solmeno.data.Device;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pl.solrora.yoodafeedback.HandlerOfLong;
import pl.solrora.yoodafeedback.R;
import pl.solrora.yoodafeedback.core.DeviceStateHolder.DeviceState;

import static pl.solrora.yoodafeedback.core.DeviceStateHolder.DeviceState.ONLINE;
import static pl.solrora.yoodafeedback.core.DeviceStateHolder.DeviceState.RESPONDING;
import static pl.solrora.yoodafeedback.core.DeviceStateHolder.DeviceState.UNKNOWN;
import static pl.solrora.yoodafeedback.core.DeviceStateHolder.DeviceState.WARNING;
import static pl.solrora.yoodafeedback.core.DeviceStateHolder.DeviceState.WORKING;

/**
 * This class hold information about bidirectional devices
 * expected position and current position
 */

public class DevicesSynchroniser {

    /**
     * Timeouts in seconds; the _ALT values apply when isAltModeOn.
     */
    private static final int DEVICE_COMMAND_TIMEOUT_SECS = 60;
    private static final int DEVICE_COMMAND_TIMEOUT_SECS_ALT = 90;
    private static final int DEVICE_INFO_TIMEOUT_SECS = 10;
    private static final int DEVICE_INFO_TIMEOUT_SECS_ALT = 20;
    /**
     * Minimum spacing, in ms, between info requests in normal mode.
     */
    private static final int REQUEST_TIME_OFFSET = 2000;

    /**
     * Read once at class initialisation and never reassigned here.
     */
    private static boolean isAltModeOn = ModeManager.getInstance().isOn();

    public interface DevicesSynchroniserListener {
        void onDeviceSyncTimeOut(long deviceId);
    }

    private static final DevicesSynchroniser ourInstance = new DevicesSynchroniser();

    private DevicesSynchroniserListener listener;

    private DeviceStateHolder deviceStateHolder = DeviceStateHolder.getInstance();

    /**
     * Device id to target percent 0 to 100 for a command, or -1 for an info request; an entry
     * means a reply is still awaited and keeps the sync view shown.
     */
    private HashMap<Long, Integer> devicesExpectedPosition = new HashMap<>();
    /**
     * Last reported position, used by setDeviceWorking to skip moves already reached.
     */
    private HashMap<Long, Integer> devicesLastPosition = new HashMap<>();
    private long lastRequestTime = 0;

    /**
     * Alt-mode FIFO queue; isAwaitingResponse is true while one queued request is unanswered.
     */
    private ArrayList<Device> devicesToAsk = new ArrayList<>();
    private boolean isAwaitingResponse = false;

    private View syncLayout;
    private Context mContext;

    NotificationManager notificationManager;
    NotificationCompat.Builder notificationBuilder;

    public static DevicesSynchroniser getInstance() {
        return ourInstance;
    }

    private DevicesSynchroniser() {
    }

    public void setContext(Context context) {
        mContext = context;
        notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        // On API 26 and later the channel must exist before a notification can be posted to
        // SYNC_WARNING_CHANNEL_ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = mContext.getString(R.string.device_unexpected_position_notification_channel_name);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(SYNC_WARNING_CHANNEL_ID, name, importance);
            mChannel.enableVibration(true);
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);

            notificationManager.createNotificationChannel(mChannel);
        }

        Intent intent = new Intent(mContext, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, 0);

        // The vibration pattern is no delay, 300 ms on, then 2000 ms off; a tap opens MainActivity
        // and dismisses the notification.
        notificationBuilder = new NotificationCompat.Builder(mContext, SYNC_WARNING_CHANNEL_ID)
                .setSmallIcon(R.drawable.notification_warning_icon)
                .setPriority(Notification.PRIORITY_MAX)
                .setContentIntent(pendingIntent)
                .setVibrate(new long[]{0, 300, 2000})
                .setAutoCancel(true);

    }

    public void setListener(DevicesSynchroniserListener listener) {
        this.listener = listener;
    }

    /**
     * Cancels all pending timeouts, so no reply is awaited any more, and forgets positions and
     * states; the alt-mode queue is left as is and moves on at the next request.
     */
    public void reset() {
        devicesSyncHandler.removeAllMessages(SYNC_MSG);
        isAwaitingResponse = false;
        devicesExpectedPosition.clear();
        devicesLastPosition.clear();
        deviceStateHolder.clear();

        // A new screen must call setSyncView again.
        syncLayout = null;
    }

    public void setSyncView(View view) {
        syncLayout = view;
    }


    private HandlerOfLong devicesSyncHandler = new HandlerOfLong() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Fires when no info arrived in time; obj carries the device id. In alt mode it also
            // frees the queue so the next device is asked.
            if (msg.what == SYNC_MSG) {
                long deviceId = (long) msg.obj;

                Log.d("id_ui", this + " : handler timout" + " (" + deviceId + ") : " + "devicesExpectedPosition" + devicesExpectedPosition.toString());
                syncDevice(deviceId, DeviceState.OFFLINE);

                if (listener != null) listener.onDeviceSyncTimeOut(deviceId);

                if (isAltModeOn) {
                    isAwaitingResponse = false;
                    askDeviceInfoFromQueue();
                }
            }
        }
    };


    /**
     * Asks unless the device is already RESPONDING, so an ONLINE, OFFLINE or unlisted device is
     * asked again.
     */
    public void askForDeviceInfo(Device device) {
        List<Device> list = new ArrayList<>();
        list.add(device);
        askForDevicesInfo(list, true);
    }

    public void askForDevicesInfo(List<Device> devices) {
        // List form asks only devices in UNKNOWN; devices with no entry are not asked.
        askForDevicesInfo(devices, false);
    }

    public void askForDevicesInfo(List<Device> devices, boolean checkOnlyOneId) {

        int devicesAsked = 0;
        for (Device device : devices) {

            boolean ask = false;
            if (checkOnlyOneId) {
                ask = !isDeviceResponding(device.getDeviceId());
            } else {
                ask = deviceStateHolder.getDeviceState(device.getDeviceId()) == UNKNOWN;
            }

            // A device already waiting in the queue is not added twice.
            if (ask && !devicesToAsk.contains(device)) {
                deviceStateHolder.setDeviceState(device.getDeviceId(), RESPONDING);
                if (isAltModeOn) {
                    devicesToAsk.add(device);
                    // Any old target is dropped; startSync records -1 when the device leaves the
                    // queue.
                    devicesExpectedPosition.remove(device.getDeviceId());
                    Log.d("id_ui", this + " : ADD " + "devicesToAsk" + devicesToAsk.toString());
                } else {
                    long offset = 0;
                    long now = System.currentTimeMillis();

                    // With no recent request, three devices in one call get delays of about 0,
                    // 4000 and 6000 ms: from the second device on, lastRequestTime equals now,
                    // adding 2000 on top of devicesAsked * 2000.
                    if (lastRequestTime + REQUEST_TIME_OFFSET > now) {
                        offset = REQUEST_TIME_OFFSET - (now - lastRequestTime);
                    }
                    lastRequestTime = now;

                    offset += devicesAsked * REQUEST_TIME_OFFSET;
                    // The timeout is armed with the same delay, so it counts from when the request
                    // is actually sent.
                    startSync(-1, device, offset);


                    Message timeoutMsg = requestHandler.obtainMessage();
                    timeoutMsg.obj = new Pair<>(device.getHostId(), device);
                    requestHandler.sendMessageDelayed(timeoutMsg, offset);

                    devicesAsked++;
                }
            }
        }

        // Sends from the queue at once unless a queued request is still unanswered.
        if (isAltModeOn) askDeviceInfoFromQueue();

    }

    private void askDeviceInfoFromQueue() {
        // This keeps at most one alt-mode request outstanding.
        if (devicesToAsk.size() < 1 || isAwaitingResponse) return;

        isAwaitingResponse = true;
        Log.d("id_ui", this + " : askDeviceInfoFromQueue : " + "devicesToAsk : " + devicesToAsk.toString());

        // Taken off the queue and given its timeout before the request goes out, since an answer
        // (demo mode) may arrive inside requestDeviceInfo and ask the next device.
        Device device = devicesToAsk.remove(0);
        startSync(-1, device, 0L);

        lastRequestTime = System.currentTimeMillis();
        AdapterSDK.getInstance().requestDeviceInfo(device.getHostId(), device);

    }

    private boolean isDeviceResponding(long deviceId) {
        if (deviceStateHolder.getDeviceState(deviceId) == null) {
            return false;
        }
        return deviceStateHolder.getDeviceState(deviceId) == RESPONDING;
    }

    public boolean isDeviceWorking(long deviceId) {
        if (deviceStateHolder.getDeviceState(deviceId) == null) {
            return false;
        }
        return deviceStateHolder.getDeviceState(deviceId) == WORKING;
    }

    /**
     * Skips the move when the device is ONLINE and its last position is unknown or within
     * tolerance. For example, last 50 with target 52 is skipped, while target 60 sets WORKING and
     * arms the command timeout.
     */
    public void setDeviceWorking(Device device, int expectedPosition) {

        long deviceId = device.getDeviceId();

        // do nothing if
        // device is online
        // and last known position is unknown or at expected position
        if ((devicesLastPosition.get(deviceId) == null || isAtPosition(expectedPosition, devicesLastPosition.get(deviceId)))
                && deviceStateHolder.getDeviceState(deviceId) == ONLINE)
            return;

        deviceStateHolder.setDeviceState(deviceId, WORKING);
        startSync(expectedPosition, device, 0);

    }


    private void startSync(int expectedPosition, Device device, long delay) {

        // Targets outside -1 to 100 and devices that are not bidirectional get no tracking and no
        // timeout.
        if (expectedPosition < -1 || expectedPosition > 100 || !Helpers.isDeviceBidirectional(device.getDeviceType()))
            return;

        boolean isInfoRequest = expectedPosition == -1;


        long deviceId = device.getDeviceId();

        devicesExpectedPosition.put(deviceId, expectedPosition);

        Log.d("id_ui", this + " : startSync" + "((" + deviceId + ") : " + "devicesExpectedPosition" + devicesExpectedPosition.toString());

        long timeout = 0;
        // 10 s or 20 s (alt) for info requests, 60 s or 90 s (alt) for commands; an info request
        // delayed 4000 ms times out after 14000 ms.
        if (isInfoRequest) timeout = isAltModeOn ? DEVICE_INFO_TIMEOUT_SECS_ALT : DEVICE_INFO_TIMEOUT_SECS;
        else timeout = isAltModeOn ? DEVICE_COMMAND_TIMEOUT_SECS_ALT : DEVICE_COMMAND_TIMEOUT_SECS;

        // The previous timeout for this device is removed first, so each device has at most one
        // pending timeout and a new request restarts the wait.
        devicesSyncHandler.removeMessages(SYNC_MSG, deviceId);
        devicesSyncHandler.sendMessageDelayed(SYNC_MSG, deviceId, timeout * 1000 + delay);

        showSyncView();

    }

    private boolean isAtPosition(int expectedPosition, int currentPosition) {
        // Strict bounds: target 50 accepts 48 to 52, while 47 or 53 count as missed.
        return currentPosition < expectedPosition + 3 && currentPosition > expectedPosition - 3;
    }


    private void showSyncView() {
        if (syncLayout != null) syncLayout.setVisibility(View.VISIBLE);
    }

    private void hideSyncView() {
        if (syncLayout != null) syncLayout.setVisibility(View.GONE);
    }

    public void onDeviceInfoReceived(Device device) {

        long deviceId = device.getDeviceId();

        // The reply cancels the timeout before anything else, so a late timeout cannot turn this
        // device OFFLINE.
        devicesSyncHandler.removeMessages(SYNC_MSG, deviceId);

        int devicePosition = Helpers.getDeviceMotorPercent(device, true);
        devicesLastPosition.put(deviceId, devicePosition);

        // No expectation means an unrequested reply or one after a timeout; the device still
        // becomes ONLINE.
        if (devicesExpectedPosition.get(deviceId) == null) {
            syncDevice(deviceId, ONLINE);
        } else if (deviceStateHolder.getDeviceState(deviceId) == WORKING) {
            int expectedPosition = devicesExpectedPosition.get(deviceId);
            if (expectedPosition != -1 && !isAtPosition(expectedPosition, devicePosition)) {

                notificationBuilder
                        .setContentTitle(mContext.getString(R.string.warning_device_unexpected_position, device.getName()))
                        .setContentText(mContext.getString(R.string.warning_device_unexpected_position_details, device.getName(), expectedPosition, devicePosition))
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(mContext.getString(R.string.warning_device_unexpected_position_details, device.getName(), expectedPosition, devicePosition)));

                // The notification id is the device id cast to int, so a repeat warning for one
                // device replaces the earlier one; ids beyond int range are truncated.
                notificationManager.notify((int)deviceId, notificationBuilder.build());
                syncDevice(deviceId, WARNING);
            } else {
                syncDevice(deviceId, ONLINE);
            }
        } else {
            syncDevice(deviceId, ONLINE);
        }

        // Any reply in alt mode frees the queue, even one from a device other than the one
        // awaited.
        if (isAltModeOn) {
            isAwaitingResponse = false;
            askDeviceInfoFromQueue();
        }

    }


    private void syncDevice(long deviceId, DeviceState state) {
        Log.d("id_ui", this + " : syncDevice" + "(" + deviceId + ") : " + "devicesExpectedPosition" + devicesExpectedPosition.toString());

        // Removing the expectation first lets the emptiness check below hide the view after the
        // last pending device settles.
        devicesExpectedPosition.remove(deviceId);

        deviceStateHolder.setDeviceState(deviceId, state);

        if (devicesExpectedPosition.isEmpty()) hideSyncView();
    }

    /**
     * Used only for timeout messages on devicesSyncHandler.
     */
    private static final int SYNC_MSG = 1;
    /**
     * Sends the delayed normal-mode info requests; obj is a Pair of host id and device.
     */
    private Handler requestHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Pair<Long, Device> idAndDevice = (Pair<Long, Device>) msg.obj;
            Log.d("id_ui", this + " : requestHandler (" + idAndDevice.first + ", " + idAndDevice.second + ")");
            AdapterSDK.getInstance().requestDeviceInfo(idAndDevice.first, idAndDevice.second);

        }
    };

    /**
     * Shared by the channel created in setContext and by the builder.
     */
    public static final String SYNC_WARNING_CHANNEL_ID = "DEVICE_SYNC_CHANNEL";

}
