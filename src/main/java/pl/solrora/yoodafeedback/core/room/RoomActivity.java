/*
 * Shows the devices of one room. Tapping a device opens its own screen, and the Edit toolbar
 * action opens the room editor. On each resume the screen registers with the shared
 * DevicesSynchroniser, reloads the room and its devices from the SDK, rebuilds the device fragment
 * and asks the synchroniser for fresh device information. Device updates and synchronisation
 * timeouts redraw the affected device in that fragment. A room that no longer exists, or that has
 * lost all its devices, closes the screen.
 */
package pl.solrora.yoodafeedback.core.room;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.solmeno.data.Device;
import com.solmeno.data.Room;
import com.solmeno.id.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import pl.solrora.yoodafeedback.R;
import pl.solrora.yoodafeedback.core.CustomToolbarActionListener;
import pl.solrora.yoodafeedback.core.DevicesSynchroniser;
import pl.solrora.yoodafeedback.core.ListFragmentInteractionListener;
import pl.solrora.yoodafeedback.core.ListViewAdapter;
import pl.solrora.yoodafeedback.core.device.DeviceActivity;
import pl.solrora.yoodafeedback.core.home.RoomDevicesFragment;
import pl.solrora.yoodafeedback.utils.Toolbar;

public class RoomActivity extends BaseActivity implements CustomToolbarActionListener, ListFragmentInteractionListener,
        DevicesSynchroniser.DevicesSynchroniserListener {
    private List<Device> mDevices = new ArrayList<>();
    /**
     * Shared singleton; onResume points its listener and its sync view at this screen.
     */
    private DevicesSynchroniser devicesSynchroniser = DevicesSynchroniser.getInstance();

    private Room mRoom;
    /**
     * Device count when the screen was opened; it separates a room that was emptied from one that
     * was empty from the start.
     */
    private int originalDeviceCount;
    private RoomDevicesFragment roomDevicesFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_room);

        init();
        addListener();

        setToolbar();
    }

    @Override
    protected void onResume() {
        super.onResume();
        devicesSynchroniser.setListener(this);
        devicesSynchroniser.setSyncView(findViewById(R.id.synchronization_layout));

        updateDevicesList();
    }

    private void init() {
        mRoom = (Room) getIntent().getSerializableExtra("room");

        originalDeviceCount = id2SDK.getDeviceList(-1, mRoom.getRoomId()).size();
    }

    private void addListener() {

    }

    protected void setToolbar() {
        Toolbar toolbar = setToolbar(mRoom.getName());
        toolbar.setActionListener(this);
        toolbar.addAction(Toolbar.ActionType.EDIT);
    }

    private void updateDevicesList() {
        if (mRoom == null) {
            finish();
            return;
        }

        // Looked up again because the room may have been deleted, for example from
        // EditRoomActivity, while this screen was in the background.
        Room room = id2SDK.getRoom(-1, mRoom.getRoomId());

        if (room == null) {
            finish();
            return;
        }

        mDevices.clear();
        mDevices.addAll(id2SDK.getDeviceList(-1, mRoom.getRoomId()));
        if (mDevices.size() == 0) {
            // A room opened with 3 devices that now has 0 was emptied elsewhere, so the screen
            // just closes. A room opened with 0 goes straight to the editor so devices can be
            // assigned.
            if (originalDeviceCount > 0) {
                finish();
            } else {
                Intent intent = new Intent(this, EditRoomActivity.class);
                intent.putExtra("room", mRoom);
                startActivity(intent);
                finish();
            }

            return;
        }

        refreshDevicesFragment();
        devicesSynchroniser.askForDevicesInfo(mDevices);
    }

    private void refreshDevicesFragment() {
        // Avoids committing a fragment to an activity that is already finishing.
        if (isFinishing()) return;

        roomDevicesFragment = RoomDevicesFragment.newInstance(mRoom, mDevices);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.edit_room_fragment_room_devices_container, roomDevicesFragment)
                .commit();
    }

    @Override
    public void onClick(View view) {
        if (view.getTag() instanceof Toolbar.ActionType) {
            Toolbar.ActionType action = (Toolbar.ActionType) view.getTag();
            onCustomToolbarActionClick(action);
        }
    }

    @Override
    public void onCustomToolbarActionClick(Toolbar.ActionType actionType) {
        switch (actionType) {
            case EDIT:
                // EDIT is the only handled action; the editor receives the room object this screen
                // was started with.
                Intent intent = new Intent(this, EditRoomActivity.class);
                intent.putExtra("room", mRoom);
                startActivity(intent);
        }
    }

    @Override
    public void onListItemClick(Object object, ListViewAdapter.ItemView view) {
        if (object instanceof Device) {
            Intent intent = new Intent(this, DeviceActivity.class);
            intent.putExtra("device", (Device) object);
            startActivity(intent);
        }
    }

    @Override
    public void deviceUpdated(long hostId, Device device) {
        super.deviceUpdated(hostId, device);

        roomDevicesFragment.updateDeviceView(device);
    }

    @Override
    public void onDeviceSyncTimeOut(long deviceId) {
        // On a timeout the device is redrawn from the SDK's stored copy.
        Device device = id2SDK.getDevice(-1, deviceId);
        roomDevicesFragment.updateDeviceView(device);
    }
}
