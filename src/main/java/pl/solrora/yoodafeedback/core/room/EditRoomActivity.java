/*
 * Edits one existing room: its name, its icon and which devices belong to it, or deletes it. The
 * room arrives in the "room" extra and is reloaded from the SDK. Name and icon changes stay in
 * fields and are sent only through Save, which the toolbar gains after a real change. Clicking a
 * device in the list moves it into or out of the room at once, and SDK callbacks refresh the list
 * and close the loading dialog. Deleting a room that still has devices first detaches them;
 * deviceUpdated then sends the room deletion once the SDK reports none left, steered by the
 * deleteRoomMode flag.
 */
package pl.solrora.yoodafeedback.core.room;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solmeno.data.Device;
import com.solmeno.data.HostDataEntity;
import com.solmeno.data.Room;
import com.solmeno.id.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import pl.solrora.yoodafeedback.R;
import pl.solrora.yoodafeedback.core.CustomToolbarActionListener;
import pl.solrora.yoodafeedback.core.SolmenoDataProvider;
import pl.solrora.yoodafeedback.core.ListFragment;
import pl.solrora.yoodafeedback.core.ListFragmentInteractionListener;
import pl.solrora.yoodafeedback.core.ListRecyclerViewAdapter;
import pl.solrora.yoodafeedback.core.ListViewAdapter;
import pl.solrora.yoodafeedback.core.RecyclerViewListItemClickListener;
import pl.solrora.yoodafeedback.utils.DialogHelper;
import pl.solrora.yoodafeedback.utils.Toolbar;

public class EditRoomActivity extends BaseActivity implements CustomToolbarActionListener,
        ListFragmentInteractionListener, RecyclerViewListItemClickListener, SolmenoDataProvider {
    /**
     * Picture number picked for the room; it is written to the room only in save().
     */
    private short roomPictureNo;
    /**
     * Pending name as typed and trimmed; it is upper-cased only when saved.
     */
    private String roomName;
    private Room mRoom;
    /**
     * Devices currently assigned to this room, refilled by refreshDevicesList.
     */
    private List<Device> mDevices = new ArrayList<>();
    /**
     * Every device known to the SDK; the list shows these, so devices from other rooms or from
     * none can be added here.
     */
    private List<Device> mAllDevices = new ArrayList<>();
    private TextView roomNameTextView;
    private ImageView roomIconView;

    /**
     * True once this screen has sent its own edit, so roomUpdated finishes instead of reloading
     * the room.
     */
    private boolean isEditBySelf;
    /**
     * Set when deleting a room that still holds devices; it switches deviceUpdated from refreshing
     * the list to checking whether the room is empty yet.
     */
    private boolean deleteRoomMode = false;

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_room);

        findView();
        init();
        addListener();

        setToolbar();
        // setIcon relies on roomPictureNo, which init loaded from the room.
        setIcon(roomPictureNo);
        setIconsSelectionView();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reloading in onStart picks up device changes made while another screen was in front.
        refreshDevicesList();
    }

    private LinearLayout roomIconEditView;
    private View roomIconsContainer;
    private View listView;

    private void findView() {
        roomNameTextView = (TextView) findViewById(R.id.edit_room_group_name_textview);
        roomIconEditView = (LinearLayout) findViewById(R.id.edit_room_icon_layout);
        roomIconView = (ImageView) findViewById(R.id.room_icon_imageview);
        roomIconsContainer = findViewById(R.id.edit_room_fragment_room_icons_container);
        listView = findViewById(R.id.edit_room_fragment_room_devices_container);
    }

    private void init() {
        mRoom = (Room) getIntent().getSerializableExtra("room");

        if (mRoom != null) {
            // Replaces the serialized copy with the SDK's current room of the same id.
            mRoom = id2SDK.getRoom(-1, mRoom.getRoomId());
            this.roomName = mRoom.getName();
            this.roomPictureNo = mRoom.getPic();
            roomNameTextView.setText(mRoom.getName());

        } else {
            finish();
        }
    }

    private void addListener() {
        findViewById(R.id.edit_room_name_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setName();
            }
        });

        roomIconEditView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon row toggles the icon grid open and closed.
                boolean isVisible = roomIconsContainer.getVisibility() == View.VISIBLE;
                roomIconsContainer.setVisibility(isVisible ? View.GONE : View.VISIBLE);
            }
        });
    }

    protected void setToolbar() {
        toolbar = setToolbar(R.string.edit_group);
        toolbar.setActionListener(this);
        toolbar.addAction(Toolbar.ActionType.DELETE);
    }

    private void setIconsSelectionView() {
        final List<RoomIcon> icons = RoomIcon.getIconsList(this);
        // Each grid cell is the big icon plus a tiny margin on both sides; the usable width is the
        // screen width minus four small margins.
        int iconWidth = getResources().getDimensionPixelSize(R.dimen.icon_size_big) +
                getResources().getDimensionPixelSize(R.dimen.margin_tiny) * 2;
        int marginsSum = getResources().getDimensionPixelSize(R.dimen.margin_small) * 4;
        int availableSpace = getResources().getDisplayMetrics().widthPixels - marginsSum;
        float iconsInLine = (float) availableSpace / iconWidth;

        // Spread the icons over one or two rows
        int spanCount;
        int size = icons.size();
        int ceilIconsInLine = (int) Math.ceil(iconsInLine);

        // With 22 icons: if 6.5 icons fit per line, ceil is 7 and 22 >= 14, so spanCount = ceil(22
        // / 2) = 11, giving two rows. If 12.5 fit, ceil is 13 and 22 lies between 13 and ceil(25)
        // = 25, so spanCount = 12. Fewer icons than ceil gives one row with a column per icon;
        // exactly ceil icons keeps ceil columns.
        if (size < ceilIconsInLine) spanCount = size;
        else if (size > ceilIconsInLine && size < Math.ceil(iconsInLine * 2))
            spanCount = ceilIconsInLine - 1;
        else if (size >= ceilIconsInLine * 2) {
            spanCount = (int) Math.ceil(size / 2f);
        } else spanCount = ceilIconsInLine;

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.list_recycler_view);
        recyclerView.setLayoutManager(new GridLayoutManager(this, spanCount));
        // This activity is also the click listener, so icon taps arrive in
        // onRecyclerViewListItemClick.
        ListRecyclerViewAdapter adapter = new ListRecyclerViewAdapter(this, icons, this,
                R.layout.fragment_room_icon_grid_item);
        recyclerView.setAdapter(adapter);
        recyclerView.setFocusable(false);
    }

    private void refreshDevicesList() {
        if (mRoom == null) return;

        mDevices.clear();
        mDevices.addAll(id2SDK.getDeviceList(-1, mRoom.getRoomId()));
        // Read again on each refresh, so devices paired, deleted or moved meanwhile show.
        mAllDevices.clear();
        mAllDevices.addAll(id2SDK.getDeviceList());
        // Each refresh builds a new fragment and replaces the old one instead of updating it in
        // place.
        ListFragment fragment = ListFragment.newInstance(1, mAllDevices,
                R.layout.fragment_list_device_item_light);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.edit_room_fragment_room_devices_container, fragment)
                .commit();
    }

    private void setName() {
        DialogHelper dialogHelper = new DialogHelper(this, DialogHelper.DialogType.ENTER_INFO,
                R.string.title_room_name, R.string.enter_room_name);

        dialogHelper.setEditText(roomName);
        String newName = dialogHelper.showSetInfoDialog();
        if (newName != null) {
            roomName = newName.trim();
            roomNameTextView.setText(roomName);

            // Save is offered only for a change beyond letter case, since save() upper-cases the
            // name anyway.
            if (!roomName.equalsIgnoreCase(mRoom.getName())) {
                toolbar.addAction(Toolbar.ActionType.SAVE);
            }
        }
    }

    private void setIcon(short pictureNo) {
        // Records the choice for save() and shows the matching drawable, or the fallback icon for
        // an unknown number.
        this.roomPictureNo = pictureNo;

        Drawable icon = RoomIcon.getDrawable(this, roomPictureNo);
        roomIconView.setImageDrawable(icon);
    }

    private void save() {
        if (roomName.equalsIgnoreCase(mRoom.getName())) {
            finish();
        }

        if (roomName.equals("")) {
            Toast.makeText(this, R.string.name_cannot_be_ampty, Toast.LENGTH_SHORT).show();
            return;
        }

        List<Room> rooms = id2SDK.getRoomList();
        for (Room r : rooms) {
            // A matching name is a conflict only when it belongs to another room; the room's own
            // current name passes.
            if (roomName.equalsIgnoreCase(r.getName())) {
                if (r.getRoomId() != mRoom.getRoomId()) {
                    Toast.makeText(this, R.string.name_must_be_unique, Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        }

        showLoadingDialog();

        mRoom.setPic(roomPictureNo);
        mRoom.setEntityMode(HostDataEntity.EntityMode.Edit);
        // The stored name is upper-case, as in AddRoomActivity.
        mRoom.setName(roomName.toUpperCase());

        id2SDK.breedDataEntity(-1, mRoom);
        // Lets roomUpdated tell this edit apart from changes made elsewhere.
        isEditBySelf = true;
    }

    private void delete() {
        if (mRoom != null) {
            showLoadingDialog();

            List<Device> devices = id2SDK.getDeviceList(-1, mRoom.getRoomId());
            // An empty room is deleted at once. Otherwise its devices are detached first, and the
            // deletion follows in deviceUpdated.
            if (devices.size() == 0) {
                mRoom.setEntityMode(HostDataEntity.EntityMode.Del);
                id2SDK.breedDataEntity(-1, mRoom);
            } else {
                deleteRoomMode = true;
                for (Device device : mDevices) {
                    // Room id 0 means no room, the same value onListItemClick uses for unassigned
                    // devices.
                    device.setRoomId(0);
                    device.setEntityMode(HostDataEntity.EntityMode.Edit);
                    id2SDK.breedDataEntity(device.getHostId(), device);
                }
            }
        }
    }

    @Override
    public Room getRoom() {
        return this.mRoom;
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
            case DELETE:
                DialogHelper dialogHelper = new DialogHelper(this,
                        DialogHelper.DialogType.WEIGHT_ATTENTION_YES_OR_NOT,
                        R.string.delete, R.string.delete_group_confirm);
                boolean dialogResult = dialogHelper.showYesOrNoDialog();

                if (dialogResult) delete();
                break;
            case SAVE:
                save();
                break;
        }
    }

    @Override
    public boolean onRecyclerViewListItemClick(Object object, ListRecyclerViewAdapter.ViewHolder
            viewHolder) {

        if (object instanceof RoomIcon) {
            roomIconsContainer.setVisibility(View.GONE);
            // The adapter position becomes a picture number through the same sorted key order that
            // getIconsList used to build the grid.
            short pictureNo = RoomIcon.getPicNoByOrder(viewHolder.getAdapterPosition());
            if (mRoom.getPic() != pictureNo) {
                toolbar.addAction(Toolbar.ActionType.SAVE);
            }

            setIcon(pictureNo);
        }

        return false;
    }

    @Override
    public void onListItemClick(Object object, ListViewAdapter.ItemView view) {
        // Same icon handling as onRecyclerViewListItemClick, for clicks that come through the list
        // adapter.
        if (object instanceof RoomIcon) {
            roomIconsContainer.setVisibility(View.GONE);
            short pictureNo = RoomIcon.getPicNoByOrder(view.getAdapterPosition());
            if (mRoom.getPic() != pictureNo) {
                toolbar.addAction(Toolbar.ActionType.SAVE);
            }

            setIcon(pictureNo);

        } else if (object instanceof Device) {
            Device device = (Device) object;

            // A device click toggles membership: a device already in this room is detached by
            // setting its room id to 0.
            if (device.getRoomId() == mRoom.getRoomId()) {
                device.setRoomId(0l);
                device.setEntityMode(HostDataEntity.EntityMode.Edit);
                showLoadingDialog();
                id2SDK.breedDataEntity(device.getHostId(), device);

            } else {
                // A device in another room needs confirmation before it moves; an unassigned one
                // (room id 0) is added without asking.
                if (device.getRoomId() != 0) {
                    DialogHelper dialogHelper = new DialogHelper(this,
                            DialogHelper.DialogType.WEIGHT_ATTENTION_YES_OR_NOT,
                            R.string.move_device, R.string.move_device_confirm);
                    boolean dialogResult = dialogHelper.showYesOrNoDialog();

                    if (!dialogResult) return;
                }

                device.setRoomId(mRoom.getRoomId());
                device.setEntityMode(HostDataEntity.EntityMode.Edit);
                showLoadingDialog();
                id2SDK.breedDataEntity(device.getHostId(), device);
            }
        }
    }

    @Override
    public void roomdDeleted(long hostId, Room room) {
        super.roomdDeleted(hostId, room);
        // Deletions of other rooms are ignored; the loading dialog opened by delete() is closed
        // here.
        if (room.equals(mRoom)) {
            closeLoadingDialog();
            finish();
        }
    }

    @Override
    public void roomUpdated(long hostId, Room room) {
        super.roomUpdated(hostId, room);

        if (room.equals(mRoom)) {
            // After this screen's own edit the screen closes. Otherwise the room was changed from
            // elsewhere, so a clone replaces mRoom and its new name is shown.
            if (isEditBySelf) {
                finish();
            } else {
                mRoom = room.clone();
                roomNameTextView.setText(mRoom.getName());
            }
        }
    }

    @Override
    public void deviceCreated(long hostId, Device device) {
        super.deviceCreated(hostId, device);

        refreshDevicesList();
    }

    @Override
    public void deviceUpdated(long hostId, Device device) {
        super.deviceUpdated(hostId, device);

        // During a delete, each device update re-reads the room's devices. The room deletion is
        // sent once none remain, and roomdDeleted then closes the screen.
        if (deleteRoomMode) {
            List<Device> devices = id2SDK.getDeviceList(-1, mRoom.getRoomId());
            if (devices.size() == 0) {
                mRoom.setEntityMode(HostDataEntity.EntityMode.Del);
                id2SDK.breedDataEntity(-1, mRoom);
            }

        } else {
            // Outside delete mode this completes a single move started in onListItemClick.
            refreshDevicesList();
            closeLoadingDialog();
        }
    }

    @Override
    public void deviceDeleted(long hostId, Device device) {
        super.deviceDeleted(hostId, device);

        refreshDevicesList();
    }
}
