/*
 * Screen for one device: it reads the device from the launching intent, refreshes it from the SDK
 * on each resume, shows its name and room, and hosts a DeviceControlView. For bidirectional
 * devices other than lights, the control view is built only after DevicesSynchroniser answers a
 * device info request, delivered to deviceUpdated. Until then a loading dialog shows, and a sync
 * timeout replaces it with an error dialog. Bidirectional controls are removed on pause, so resume
 * rebuilds them from fresh state.
 */
package pl.solrora.yoodafeedback.core.device;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.solmeno.data.Device;
import com.solmeno.data.Room;
import com.solmeno.id.BaseActivity;

import pl.solrora.yoodafeedback.R;
import pl.solrora.yoodafeedback.core.CustomToolbarActionListener;
import pl.solrora.yoodafeedback.core.DevicesSynchroniser;
import pl.solrora.yoodafeedback.core.Helpers;
import pl.solrora.yoodafeedback.utils.DialogHelper;
import pl.solrora.yoodafeedback.utils.Toolbar;

public class DeviceActivity extends BaseActivity implements CustomToolbarActionListener, DevicesSynchroniser.DevicesSynchroniserListener {


    private DeviceControlView deviceControlView;

    private TextView tvRoom;

    private Toolbar toolbar;
    private Device mDevice;
    private FrameLayout device_control_container;
    private View deviceOfflineLayout;

    private boolean isFirstTimeInfoRead;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device);
        // init must run before setToolbar, which reads the device name.
        findView();
        init();
        addListener();
        setToolbar();

        // Device updates and timeouts arrive through deviceUpdated and onDeviceSyncTimeOut.
        DevicesSynchroniser.getInstance().setListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads by host and device id so changes made while paused show up. A null result means
        // the device no longer exists, so the screen closes.
        mDevice = id2SDK.getDevice(mDevice.getHostId(), mDevice.getDeviceId());
        if (mDevice == null) {
            finish();
            return;
        }
        setViews();
        if (Helpers.isDeviceBidirectional(mDevice.getDeviceType())) {
            if (GeneralDeviceType.fromInt(mDevice.getPicNo()) == GeneralDeviceType.LIGHT) {
                setDeviceControlView();
            } else {
                // Marks that the next update for this device must build the control view.
                isFirstTimeInfoRead = true;
                showLoadingDialog();
                DevicesSynchroniser.getInstance().askForDeviceInfo(mDevice);
            }
        } else {
            setDeviceControlView();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mDevice != null) {
            if (Helpers.isDeviceBidirectional(mDevice.getDeviceType())) {
                // onResume rebuilds these controls after fresh device info arrives.
                device_control_container.removeAllViews();
            }
        }
    }

    private void findView() {
        tvRoom = (TextView) findViewById(R.id.tv_room);
        device_control_container = (FrameLayout) findViewById(R.id.device_control_container);
        deviceOfflineLayout = findViewById(R.id.device_offline_layout);
    }

    private void init() {
        mDevice = (Device) getIntent().getSerializableExtra("device");
    }

    private void addListener() {
    }

    protected void setToolbar() {
        toolbar = setToolbar(mDevice.getName());
        toolbar.setActionListener(this);
        toolbar.addAction(Toolbar.ActionType.EDIT);
    }

    private void setViews() {
        toolbar.setTitle(mDevice.getName());

        long roomId = mDevice.getRoomId();
        deviceOfflineLayout.setVisibility(View.GONE);

        View deviceRoomContainer = findViewById(R.id.device_room_container);
        // A room id of 0, or a room the SDK no longer finds, hides the room row.
        if (roomId != 0) {
            Room room = id2SDK.getRoom(mDevice.getHostId(), roomId);
            if (room != null) {
                tvRoom.setText(room.getName());
                deviceRoomContainer.setVisibility(View.VISIBLE);
            } else {
                tvRoom.setText(null);
                deviceRoomContainer.setVisibility(View.GONE);
            }
        } else {
            tvRoom.setText(null);
            deviceRoomContainer.setVisibility(View.GONE);
        }
    }

    private void setDeviceControlView() {
        // Clears any earlier control view so repeated calls do not stack views.
        device_control_container.removeAllViews();
        deviceControlView = new DeviceControlView(this, mDevice);
        device_control_container.addView(deviceControlView);
    }

    @Override
    public void onClick(View v) {
        if (v.getTag() instanceof Toolbar.ActionType) {
            onCustomToolbarActionClick((Toolbar.ActionType) v.getTag());
        }
    }

    @Override
    public void onCustomToolbarActionClick(Toolbar.ActionType actionType) {
        switch (actionType) {
            case EDIT:
                Intent intent = new Intent(this, EditDeviceActivity.class);
                intent.putExtra("device", mDevice);
                startActivity(intent);
                break;
        }
    }

    @Override
    public void deviceUpdated(long hostId, Device device) {
        super.deviceUpdated(hostId, device);
        // Updates for other devices are ignored; the match uses Device.equals.
        if (device.equals(mDevice)) {
            deviceOfflineLayout.setVisibility(View.GONE);
            mDevice = device;
            // The first reply after resume builds the control view and then feeds it the state;
            // later replies only update the existing view.
            if (isFirstTimeInfoRead) {
                setDeviceControlView();
                deviceControlView.onDeviceStateChange(mDevice);
                closeLoadingDialog();
                isFirstTimeInfoRead = false;
            } else {
                deviceControlView.onDeviceStateChange(mDevice);
                closeLoadingDialog();
            }
        }
    }

    @Override
    public void onDeviceSyncTimeOut(long deviceId) {
        // Only a timeout for this device closes the loading dialog and shows the error.
        if (deviceId == mDevice.getDeviceId()) {
            closeLoadingDialog();
            DialogHelper dialogHelper = new DialogHelper(this, DialogHelper.DialogType.ATTENTION_SIGLE,
                    R.string.connection_error, R.string.device_not_responding);
            dialogHelper.showNoResultDialog();
        }
    }
}
