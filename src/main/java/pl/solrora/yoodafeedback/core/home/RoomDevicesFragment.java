/*
 * Shows one room's devices under a toolbar, with group buttons to close, stop or open every device
 * in the room. The room and its device list arrive as serializable arguments set by newInstance
 * and read in onCreate, and onCreateView relies on both. Close and open mark each device as
 * working in DevicesSynchroniser with an expected position, redraw its row, and send one room
 * command through AdapterSDK. A second send may be scheduled on the shared Handler, and any button
 * press first clears pending callbacks. Stop sends STOP only to the devices that the synchroniser
 * reports as working.
 */
package pl.solrora.yoodafeedback.core.home;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solmeno.data.Constants;
import com.solmeno.data.Device;
import com.solmeno.data.Room;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import pl.solrora.yoodafeedback.R;
import pl.solrora.yoodafeedback.core.AdapterSDK;
import pl.solrora.yoodafeedback.core.DevicesSynchroniser;
import pl.solrora.yoodafeedback.core.ListFragment;
import pl.solrora.yoodafeedback.core.device.GeneralDeviceType;
import pl.solrora.yoodafeedback.core.room.EditRoomActivity;
import pl.solrora.yoodafeedback.utils.MyOnTouchListener;

public class RoomDevicesFragment extends Fragment {
    /**
     * Bundle keys under which newInstance stores the room and the device list, and under which
     * onCreate reads them back.
     */
    private static final String ARG_ROOM = "pl.solrora.yoodafeedback.core.home.RoomDevicesFragment.argumentRoom";
    private static final String ARG_ROOM_DEVICES = "pl.solrora.yoodafeedback.core.home.RoomDevicesFragment.argumentRoomDevices";

    private Room room;
    private ArrayList<Device> roomDevices;
    private ListFragment devicesListFragment;
    /**
     * Holds any pending delayed repeat of a room command. Each button clears all of its callbacks
     * first, so at most one repeat is pending.
     */
    private Handler handler = new Handler();
    /**
     * The singleton is fetched once, when the fragment is constructed.
     */
    private DevicesSynchroniser devicesSynchroniser = DevicesSynchroniser.getInstance();

    public RoomDevicesFragment() {

    }

    /**
     * deviceList is cast to Serializable here, and onCreate casts it back to ArrayList, so callers
     * must pass an ArrayList.
     */
    public static RoomDevicesFragment newInstance(Room room, List deviceList) {
        RoomDevicesFragment fragment = new RoomDevicesFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_ROOM, room);
        args.putSerializable(ARG_ROOM_DEVICES, (Serializable) deviceList);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, room and roomDevices stay null, and onCreateView needs both.
        // newInstance must be used to create this fragment.
        if (getArguments() != null) {
            room = (Room) getArguments().getSerializable(ARG_ROOM);
            roomDevices = (ArrayList) getArguments().getSerializable(ARG_ROOM_DEVICES);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_room_devices, container, false);

        view.findViewById(R.id.toolbar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops the back stack of the manager that holds this fragment, which returns to
                // the list shown before it.
                getFragmentManager().popBackStack();
            }
        });

        TextView titleText = (TextView) view.findViewById(R.id.toolbar_title);
        titleText.setText(room.getName());

        view.findViewById(R.id.toolbar_actions_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), EditRoomActivity.class);
                intent.putExtra("room", room);
                startActivity(intent);
            }
        });


        // The three group command buttons are final, so each click handler can clear the selection
        // on the opposite button.
        final View allClose = view.findViewById(R.id.fragment_room_devices_close_all),
                allStop = view.findViewById(R.id.fragment_room_devices_stop_all),
                allOpen = view.findViewById(R.id.fragment_room_devices_open_all);
        // If the room has no devices, the command row is hidden and no command listeners are
        // attached.
        if (roomDevices.size() > 0) {
            allClose.setOnTouchListener(new MyOnTouchListener());
            allClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    allOpen.setSelected(false);
                    // Clearing pending callbacks cancels a repeat left from an earlier press, so
                    // presses do not stack.
                    handler.removeCallbacksAndMessages(null);
                    // Close passes 100 as the expected position and open passes 0. Each value goes
                    // to setDeviceWorking for every device.
                    moveAllDevices(Constants.RoomCmd.CLOSE_ALL, 100);
                    // Without a group radio module the command is repeated to confirm it
                    if (!hasGroupRadioModule())
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                moveAllDevices(Constants.RoomCmd.CLOSE_ALL, 100);
                            }
                        }, 3000L);
                }
            });
            allStop.setOnTouchListener(new MyOnTouchListener());
            allStop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancelling first stops a delayed close or open from restarting devices after
                    // they have been stopped.
                    handler.removeCallbacksAndMessages(null);
                    stopAllDevices();
                }
            });
            allOpen.setOnTouchListener(new MyOnTouchListener());
            allOpen.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    allClose.setSelected(false);
                    handler.removeCallbacksAndMessages(null);
                    moveAllDevices(Constants.RoomCmd.OPEN_ALL, 0);
                    // Open follows the same rule as close: the command is sent again after 3000 ms
                    // only when hasGroupRadioModule is false.
                    if (!hasGroupRadioModule()) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                moveAllDevices(Constants.RoomCmd.OPEN_ALL, 0);
                            }
                        }, 3000L);
                    }
                }
            });
        } else {
            // Hides the whole command row, not only the three buttons.
            view.findViewById(R.id.fragment_room_devices_commands).setVisibility(View.GONE);
        }

        view.findViewById(R.id.refresh_group_devices_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Requests fresh info for all devices in the room, then redraws each of their
                // rows.
                devicesSynchroniser.askForDevicesInfo(roomDevices, true);
                for (Device d : roomDevices) {
                    updateDeviceView(d);
                }
            }
        });

        // The list is rebuilt on each onCreateView. replace ensures that only one list occupies
        // the container.
        devicesListFragment = ListFragment.newInstance(1, roomDevices, R.layout.fragment_list_room_device);
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.fragment_room_devices_list_fragment_container, devicesListFragment);
        fragmentTransaction.commit();

        return view;
    }

    /**
     * Returns true at the first device whose general type is a radio adapter. An empty list gives
     * false.
     */
    private boolean hasGroupRadioModule() {
        for (final Device device : roomDevices) {
            if (GeneralDeviceType.isRadioAdapter(GeneralDeviceType.forDevice(device))) return true;
        }
        return false;
    }

    /**
     * Every device is marked working and redrawn before a single room-level command is sent.
     * Example: CLOSE_ALL with 3 devices makes three setDeviceWorking calls with 100, then one
     * roomExecute call.
     */
    private void moveAllDevices(final Constants.RoomCmd cmd, int expectedPosition) {
        for (Device device : roomDevices) {
            devicesSynchroniser.setDeviceWorking(device, expectedPosition);
            updateDeviceView(device);
        }
        AdapterSDK.getInstance().roomExecute(room, cmd);
    }

    /**
     * Devices that are not reported as working are skipped. Each working device first gets an info
     * request, then STOP is sent to its own host.
     */
    private void stopAllDevices() {
        for (Device device : roomDevices) {
            if (devicesSynchroniser.isDeviceWorking(device.getDeviceId())) {
                devicesSynchroniser.askForDeviceInfo(device);
                AdapterSDK.getInstance().deviceExecute(device.getHostId(),device,Constants.MotoCmd.STOP);
            }
        }
    }

    /**
     * Adds a new Toolbar with the given title to the view with id toolbar_container and returns
     * it. A RuntimeException is thrown if rootView has no such view.
     */
    protected pl.solrora.yoodafeedback.utils.Toolbar setToolbar(View rootView, String titleString) {
        ViewGroup container = (ViewGroup) rootView.findViewById(R.id.toolbar_container);
        if (container == null) {
            throw new RuntimeException(toString() + " layout must contain ViewGroup with id: toolbar_container");
        }
        pl.solrora.yoodafeedback.utils.Toolbar toolbar = new pl.solrora.yoodafeedback.utils.Toolbar(getContext(), titleString);
        toolbar.setStyleForFragment(this);

        container.addView(toolbar);

        return toolbar;
    }

    /**
     * Null devices are ignored, and nothing happens before onCreateView has built the list.
     */
    public void updateDeviceView(Device device) {
        if (devicesListFragment != null) {
            if (device != null) {
                devicesListFragment.notifyObjectChanged(device);
            }
        }
    }
}
