/*
 * Shows the home screen as either a list of rooms or a list of devices inside a child container,
 * switched by two submenu buttons. On every resume it reloads rooms and devices from the
 * AdapterSDK singleton, passes them through HubVerifier, builds fresh ListFragment instances, and
 * shows the list named by presentedFragment. When no list has been chosen, it shows rooms if any
 * exist and devices otherwise. onListItemClick, the ListFragmentInteractionListener callback,
 * opens a device or room activity with the clicked item as an extra. The refresh button asks
 * DevicesSynchroniser for fresh device state and redraws each device row through updateDeviceView.
 */
package pl.solrora.yoodafeedback.core.home;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solmeno.data.Device;
import com.solmeno.data.Room;
import com.solmeno.id.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import pl.solrora.yoodafeedback.R;
import pl.solrora.yoodafeedback.core.AdapterSDK;
import pl.solrora.yoodafeedback.core.DevicesSynchroniser;
import pl.solrora.yoodafeedback.core.HubVerifier;
import pl.solrora.yoodafeedback.core.ListFragment;
import pl.solrora.yoodafeedback.core.ListFragmentInteractionListener;
import pl.solrora.yoodafeedback.core.ListRecyclerViewAdapter;
import pl.solrora.yoodafeedback.core.ListViewAdapter;
import pl.solrora.yoodafeedback.core.device.AddDeviceActivity;
import pl.solrora.yoodafeedback.core.device.DeviceActivity;
import pl.solrora.yoodafeedback.core.room.AddRoomActivity;
import pl.solrora.yoodafeedback.core.room.RoomActivity;
import pl.solrora.yoodafeedback.utils.MyOnTouchListener;

public class HomeFragment extends Fragment implements ListFragmentInteractionListener {

    private Map<Long, RoomDevicesFragment> roomDevicesFragments = new HashMap<>();

    /**
     * Which child list is on screen. NONE means nothing is chosen yet, so the next onResume picks
     * one by counting rooms.
     */
    private enum FragmentType {
        NONE, ROOMS, DEVICES, ROOM_DEVICES
    }

    /**
     * Kept across resumes, so returning from another activity restores the same list. The add
     * button resets it to NONE.
     */
    private FragmentType presentedFragment = FragmentType.NONE;
    /**
     * Replaced with AdapterSDK's lists on each updateFragments. They start empty, so if the
     * activity is missing on the first resume, the room count is 0 and devices are chosen.
     */
    private ArrayList<Room> rooms = new ArrayList<>();
    private ArrayList<Device> devices = new ArrayList<>();

    /**
     * Rebuilt on every resume. The submenu click handlers always switch to the most recently built
     * instances.
     */
    private ListFragment roomsListFragment, devicesListFragment;

    private View submenuView, showRooms, showDevices, refreshDevices;
    private ListRecyclerViewAdapter recyclerViewAdapter;
    private RecyclerView recyclerView;

    public HomeFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // switchFragment hides the submenu when a RoomDevicesFragment is shown. Once the child
        // back stack is empty again, this listener shows the submenu again.
        getChildFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                if (getChildFragmentManager().getBackStackEntryCount() == 0) {
                    submenuView.setVisibility(View.VISIBLE);
                }
            }
        });
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // These views are cached for setActions and onResume, which both run later in the
        // lifecycle.
        View v = inflater.inflate(R.layout.fragment_home, container, false);
        submenuView = v.findViewById(R.id.fragment_home_submenu);
        showRooms = v.findViewById(R.id.fragment_home_show_rooms);
        showDevices = v.findViewById(R.id.fragment_home_show_devices);
        refreshDevices = v.findViewById(R.id.refresh_group_devices_button);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Listeners are attached again on each resume. This needs getView(), which is only set
        // after onCreateView.
        setActions();

        // This must run before the switch below, because switchFragment uses the list fragments it
        // creates.
        updateFragments();

        // Example: on the first resume with 2 rooms, ROOMS is chosen. With 0 rooms, DEVICES is
        // chosen.
        if (presentedFragment == FragmentType.NONE) {
            if (rooms.size() > 0) {
                presentedFragment = FragmentType.ROOMS;
            } else {
                presentedFragment = FragmentType.DEVICES;
            }
        }

        // If the value is ROOM_DEVICES, neither branch runs and the child container is left as it
        // is.
        if (presentedFragment == FragmentType.ROOMS) {
            switchFragment(roomsListFragment, false);
            submenuView.setVisibility(View.VISIBLE);
            refreshDevices.setVisibility(View.GONE);
            showRooms.setSelected(true);
            showDevices.setSelected(false);
        } else if (presentedFragment == FragmentType.DEVICES) {
            switchFragment(devicesListFragment, false);
            submenuView.setVisibility(View.VISIBLE);
            refreshDevices.setVisibility(View.VISIBLE);
            showRooms.setSelected(false);
            showDevices.setSelected(true);
        }
    }

    private void updateFragments() {
        // Without an attached activity, the previous lists and list fragments are kept unchanged.
        if (getActivity() == null) {
            return;
        }
        AdapterSDK adapter = AdapterSDK.getInstance();
        rooms = adapter.getRoomList();
        devices = adapter.getDeviceList();

        // Both lists are passed to HubVerifier together with the host list before they are handed
        // to the list fragments.
        HubVerifier.verifyRooms(adapter.getHostList(),rooms);
        HubVerifier.verifyDevices(adapter.getHostList(),devices);

        // New instances are created on each call. Rooms and devices use different item layouts.
        roomsListFragment = ListFragment.newInstance(1, rooms, R.layout.fragment_list_room_item_dark);
        devicesListFragment = ListFragment.newInstance(1, devices, R.layout.fragment_list_device_item_dark);
    }


    private void setActions() {
        getView().findViewById(R.id.fragment_home_add_item).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If the activity's host check fails, the click does nothing and presentedFragment
                // stays unchanged.
                if (!((BaseActivity) getActivity()).checkActiveHostBox()) return;
                if (presentedFragment == FragmentType.DEVICES) {
                    startActivity(new Intent(getContext(), AddDeviceActivity.class));
                } else {
                    startActivity(new Intent(getContext(), AddRoomActivity.class));
                }
                // Resetting to NONE makes the next onResume choose again. For example, after the
                // first room is added, the rooms list is shown on return.
                presentedFragment = FragmentType.NONE;
            }
        });

        showRooms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicking the tab that is already selected does not replace the fragment again.
                // The refresh button is hidden in either case.
                if (presentedFragment != FragmentType.ROOMS) {
                    showRooms.setSelected(true);
                    showDevices.setSelected(false);
                    switchFragment(roomsListFragment, false);
                }
                presentedFragment = FragmentType.ROOMS;
                refreshDevices.setVisibility(View.GONE);
            }
        });

        showDevices.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (presentedFragment != FragmentType.DEVICES) {
                    // The room-devices entry is popped from the back stack first, so the back
                    // stack listener restores the submenu before the devices list replaces it.
                    if (presentedFragment == FragmentType.ROOM_DEVICES) {
                        getChildFragmentManager().popBackStack();
                    }
                    showRooms.setSelected(false);
                    showDevices.setSelected(true);
                    switchFragment(devicesListFragment, false);
                }
                presentedFragment = FragmentType.DEVICES;
                refreshDevices.setVisibility(View.VISIBLE);
            }
        });
        // Hidden by default. onResume sets it again right after setActions, according to the
        // chosen list.
        refreshDevices.setVisibility(View.GONE);
        refreshDevices.setOnTouchListener(new MyOnTouchListener());

        refreshDevices.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Requests fresh info for every loaded device, then redraws each row so the list
                // reflects the request at once.
                DevicesSynchroniser.getInstance().askForDevicesInfo(devices,true);
                for (Device d : devices) {
                    updateDeviceView(d);
                }
            }
        });
    }

    @Override
    public void onListItemClick(Object object, ListViewAdapter.ItemView view) {
        // Objects that are neither a Device nor a Room are ignored.
        if (object instanceof Device) {
            final Intent intent = new Intent(getContext(), DeviceActivity.class);
            intent.putExtra("device", ((Device) object));
            startActivity(intent);
        } else if (object instanceof Room) {
            final Intent intent = new Intent(getContext(), RoomActivity.class);
            intent.putExtra("room", ((Room) object));
            startActivity(intent);
        }
    }

    private void switchFragment(Fragment fragment, boolean addToBackStack) {
        // Without a view (before onCreateView or after the view is destroyed), no transaction is
        // made.
        if (getView() == null) {
            return;
        }
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.root_frame, fragment);
        // The submenu is hidden for the room-devices view. The back stack listener in onCreate
        // shows it again.
        if (fragment instanceof RoomDevicesFragment) {
            submenuView.setVisibility(View.GONE);
        }

        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // Both callers in this file pass false, so switching between the rooms and devices lists
        // is not undone by the back button.
        if (addToBackStack) {
            fragmentTransaction.addToBackStack(null);
        }
        fragmentTransaction.commit();
    }

    /**
     * Does nothing until updateFragments has built devicesListFragment at least once.
     */
    public void updateDeviceView(Device device) {
        if (devicesListFragment != null) {
            devicesListFragment.notifyObjectChanged(device);
        }
    }

}
