/*
 * Shows a list of hubs, devices, rooms, locations or general device types, picked by the int extra
 * "data_type", and either returns the user's choice to the caller or opens edit and add screens.
 * onCreate reads the extras in init and builds the toolbar. onResume and the SDK callbacks call
 * refreshData, which refills datas and swaps in a new ListFragment. Item taps come back through
 * onListItemClick, and toolbar taps come back through onCustomToolbarActionClick. type, selectMode
 * and the selected list are shared by all these steps; selected is preloaded from an extra,
 * toggled on device taps and returned on SAVE.
 */
package pl.solrora.yoodafeedback.core;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.solmeno.data.Device;
import com.solmeno.data.HostBox;
import com.solmeno.data.Room;
import com.solmeno.id.BaseActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import pl.solrora.yoodafeedback.R;
import pl.solrora.yoodafeedback.core.device.AddDeviceActivity;
import pl.solrora.yoodafeedback.core.device.GeneralDeviceType;
import pl.solrora.yoodafeedback.core.hub.AddHubActivity;
import pl.solrora.yoodafeedback.core.hub.EditHubActivity;
import pl.solrora.yoodafeedback.core.room.AddRoomActivity;
import pl.solrora.yoodafeedback.utils.IntentUtils;
import pl.solrora.yoodafeedback.utils.Toolbar;

/**
 *
 * Activity for select, edit, add entity, for example room.
 * List is shown by {@link ListFragment} instances.
 *
 */

public class DataActivity extends BaseActivity implements CustomToolbarActionListener,
        ListFragmentInteractionListener{

    /**
     * Kept so the listener and the single action can be attached after the title is set.
     */
    private Toolbar toolbar;
    /**
     * 0 hubs, 1 devices, 2 rooms, 3 locations, 4 general device types; it is 0 when the extra is
     * missing, so the screen then lists hubs.
     */
    private int type = 0;
    /**
     * True when the caller expects a result: a hub, or a set of devices, instead of edit or add
     * navigation.
     */
    private boolean selectMode = false;
    /**
     * Rebuilt by every refreshData; it is cleared first so repeated refreshes do not pile up
     * duplicate entries.
     */
    private ArrayList datas = new ArrayList<>();
    /**
     * Survives fragment rebuilds, so devices checked before an SDK-triggered refresh are handed to
     * the new fragment.
     */
    private List selected = new ArrayList<>();
    private ListFragment listFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // init must run before setToolbar, because the title and the toolbar action both depend on
        // the type and selectMode values that init reads.
        setContentView(R.layout.activity_data);

        // getting type from intent extra;
        init();

        // making toolbar
        setToolbar();


    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilt on every resume, so an entity created in an add screen started by addEntity is
        // listed on return.
        refreshData();
    }

    /**
     * Get type, mode and other parameters for activity from intent extra.
     *
     */

    private void init() {
        // getting type from intent extra;
        type = getIntent().getIntExtra("data_type", 0);
        // Absent extra means browse mode, where item taps open editors instead of returning a
        // result.
        selectMode = getIntent().getBooleanExtra("select_mode", false);

        // Only added when present; the stored value must be a Collection for the cast.
        if(getIntent().getSerializableExtra("list_of_devices") != null) {
            selected.addAll((Collection) getIntent().getSerializableExtra("list_of_devices"));
        }

    }

    public List getSelectedItems() {
        // Returns the list this activity keeps mutating, so later toggles show through it.
        return selected;
    }

    public boolean isSelectMode() {
        return selectMode;
    }

    /**
     * Setup toolbar.
     *
     */

    protected void setToolbar() {
        // Stays 0 for any type outside 0 to 4.
        int titleResId = 0;
        switch (type) {
            case 0:
                titleResId = R.string.select_hub;
                break;
            case 1:
                titleResId = R.string.select_device;
                break;
            case 2:
                titleResId = R.string.select_group;
                break;
            case 3:
                titleResId = R.string.select_location;
                break;
            case 4:
                titleResId = R.string.select_device_type;
                break;
        }

        toolbar = setToolbar(titleResId);
        toolbar.setActionListener(this);

        // adding menu or +
        if (type == 1 && selectMode) {
            // SAVE only for device multi-select, where the result is returned on save rather than
            // on an item tap; device types get no action; every other case gets ADD.
            toolbar.addAction(Toolbar.ActionType.SAVE);
        } else if(type == 4) {
            /*Do nothing*/
        } else {
            toolbar.addAction(Toolbar.ActionType.ADD);
        }
    }

    /**
     * Adding data to datas from adapter sdk and setup list fragment.
     */

    public void refreshData() {

        // Getting data regarding to type
        datas.clear();

        // Each branch loads one kind of entity; type 3 reads locations, for which no click or add
        // branch exists.
        if (type == 0) {

            // if select mode get only hosts in control mode.
            if (selectMode) {
                // In hub select mode only hosts whose status is Control are offered.
                ArrayList<HostBox> control = new ArrayList<>();
                for (HostBox host : id2SDK.getHostList()) {
                    if (host.getHostStatus() == HostBox.HostStatus.Control) {
                        control.add(host);
                    }
                }
                datas.addAll(control);
            } else {
                datas.addAll(id2SDK.getHostList());
            }

        } else if (type == 1) {
            datas.addAll(id2SDK.getDeviceList());

        } else if (type == 2) {
            datas.addAll(id2SDK.getRoomList());

        } else if (type == 3) {
            datas.addAll(id2SDK.getLocationList());

        } else if (type == 4) {
            // The device passed by the caller decides which set is shown; without it, the boolean
            // extra decides, and when that extra is also missing the full list is used.
            Device device = (Device) getIntent().getSerializableExtra("device");

            // Without braces each else pairs with the nearest open if; the inner if/else is
            // complete, so the second else belongs to the device == null test.
            if(device == null)
                if(getIntent().getBooleanExtra("is_device_bidirectional", false))
                    datas.addAll(GeneralDeviceType.getAllBidirectional(this));
                else
                    datas.addAll(GeneralDeviceType.getAll(this));
            else
                if(Helpers.isDeviceBidirectional(device.getDeviceType()))
                    datas.addAll(GeneralDeviceType.getAllBidirectional(this));
                else
                    datas.addAll(GeneralDeviceType.getAll(this));

        }
        // create list fragment
        int itemLayoutResId = R.layout.fragment_list_item_light;
        // Hub picking uses the name-only item layout.
        if (type == 0 && selectMode) {
            itemLayoutResId = R.layout.fragment_list_item_name_light;
        }
        // The overload that takes selected is used only when at least one item is preselected or
        // checked.
        if (selected.isEmpty()) {
            listFragment = ListFragment.newInstance(1, datas, itemLayoutResId);
        } else {
            listFragment = ListFragment.newInstance(1, datas, 0, itemLayoutResId, selected);
        }
        // put list fragment to fragment container
        getSupportFragmentManager().beginTransaction().replace(R.id.activity_data_fragment_list_container, listFragment).commit();

    }

    @Override
    public void onListItemClick(Object item, ListViewAdapter.ItemView view) {
        // Hub taps return the host with RESULT_HOST_BOX in select mode and open EditHubActivity
        // otherwise; room and device-type taps always return at once; device taps outside select
        // mode and location taps have no branch.
        if (type == 0) {

            HostBox host = (HostBox) item;
            if (selectMode) {
                Intent intent = new Intent();
                intent.putExtra("hostbox", host);
                setResult(IntentUtils.RESULT_HOST_BOX, intent);
                finish();
            } else {
                Intent intent = new Intent(this, EditHubActivity.class);
                intent.putExtra("hostbox", host);
                startActivity(intent);
            }
        } else if (type == 1) {
            if(selectMode) {

                // A tap on an already selected item removes it and clears its icon with 0;
                // otherwise the item is added and shown with the check icon.
                if (selected.contains(item)) {
                    selected.remove(item);
                    view.setExtraViewImage(0);
                } else {
                    selected.add(item);
                    view.setExtraViewImage(R.drawable.ic_check_circle_red_24dp);
                }

            }
        } else if (type == 2) {
            Intent intent = new Intent();
            intent.putExtra("room", ((Room) item));
            setResult(IntentUtils.RESULT_SELECT_ROOM, intent);
            finish();
        } else if (type == 4) {
            Intent intent = new Intent();
            // Only the int value of the type is returned, not the object.
            intent.putExtra("general_device_type_value", ((GeneralDeviceType) item).getIntValue());
            setResult(IntentUtils.RESULT_GENERAL_DEVICE_TYPE_VALUE, intent);
            finish();
        }

    }

    @Override
    public void onClick(View view) {
        // Only views tagged with a Toolbar.ActionType are forwarded; other clicks are ignored.
        if (view.getTag() instanceof Toolbar.ActionType) {
            onCustomToolbarActionClick((Toolbar.ActionType) view.getTag());
        }
    }

    @Override
    public void onCustomToolbarActionClick(Toolbar.ActionType actionType) {
        switch (actionType) {
            case ADD:
                addEntity();
                break;
            case SAVE:
                // SAVE acts only for devices; selected starts as an ArrayList and is never
                // reassigned, so the Serializable cast holds.
                if (type == 1) {
                    Intent intent = new Intent();
                    intent.putExtra("list_of_devices", (Serializable) selected);
                    setResult(IntentUtils.RESULT_SELECT_DEVICES, intent);
                    finish();
                }
                break;
        }
    }

    /**
     * Start add entity activity. For example add new room.
     *
     */

    private void addEntity() {
        // Types 3 and 4 have no add screen, so ADD does nothing for them.
        if (type == 0) {
            startActivity(new Intent(this, AddHubActivity.class));
        } else if (type == 1) {
            startActivity(new Intent(this, AddDeviceActivity.class));
        } else if (type == 2) {
            startActivity(new Intent(this, AddRoomActivity.class));
        }

    }

    //region AdapterSdk_callbacks
    //===================================================================
    //                          AdapterSDK
    //===================================================================

    @Override
    public void hostFound(HostBox host) {
        // Each SDK callback first runs the base handling, then rebuilds the list only when the
        // changed kind matches the list shown; for example, deviceUpdated leaves a hub list
        // untouched.
        super.hostFound(host);
        if (type == 0) refreshData();
    }

    @Override
    public void hostUpdate(HostBox host) {
        super.hostUpdate(host);
        if (type == 0) refreshData();
    }

    @Override
    public void deviceCreated(long hostId, Device device) {
        super.deviceCreated(hostId, device);
        if (type == 1) refreshData();
    }

    @Override
    public void deviceDeleted(long hostId, Device device) {
        super.deviceDeleted(hostId, device);
        if (type == 1) refreshData();
    }

    @Override
    public void deviceUpdated(long hostId, Device device) {
        super.deviceUpdated(hostId, device);
        if (type == 1) refreshData();
    }

    @Override
    public void roomCreated(long hostId, Room room) {
        super.roomCreated(hostId, room);
        if (type == 2) refreshData();
    }

    @Override
    public void roomdDeleted(long hostId, Room room) {
        super.roomdDeleted(hostId, room);
        if (type == 2) refreshData();
    }

    @Override
    public void roomUpdated(long hostId, Room room) {
        super.roomUpdated(hostId, room);
        if (type == 2) refreshData();
    }


    //endregion
}
