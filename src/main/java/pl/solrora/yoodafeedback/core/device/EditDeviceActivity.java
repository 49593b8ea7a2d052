/*
 * Lets the user edit a device's name, room, hub and type, and send motor commands such as reverse
 * direction and delete favourite position. The device arrives as the "device" intent extra. Edits
 * are held in this activity's fields until Save copies them into mDevice and sends it with
 * breedDataEntity. The activity closes only when the matching update or delete callback arrives.
 * Room, hub and type are picked in DataActivity and come back through onActivityResult. Motor
 * visibility is set in onResume and again whenever a point-status reply for this device arrives.
 */
package pl.solrora.yoodafeedback.core.device;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.solmeno.data.Constants;
import com.solmeno.data.Device;
import com.solmeno.data.HostBox;
import com.solmeno.data.HostDataEntity;
import com.solmeno.data.Room;
import com.solmeno.id.BaseActivity;

import pl.solrora.yoodafeedback.R;
import pl.solrora.yoodafeedback.core.CustomToolbarActionListener;
import pl.solrora.yoodafeedback.core.DataActivity;
import pl.solrora.yoodafeedback.core.enums.LimitPosition;
import pl.solrora.yoodafeedback.core.room.RoomIcon;
import pl.solrora.yoodafeedback.utils.DialogHelper;
import pl.solrora.yoodafeedback.utils.IntentUtils;
import pl.solrora.yoodafeedback.utils.MyOnTouchListener;
import pl.solrora.yoodafeedback.utils.Toolbar;

public class EditDeviceActivity extends BaseActivity implements CustomToolbarActionListener
{
    /**
     * Pending edits (room, host, name, type) live in these fields rather than in mDevice, so
     * mDevice can be replaced by a refreshed clone without losing unsaved choices.
     */
    private long            roomId;
    private long            hostId;
    private String          deviceName;
    private Device          mDevice;

    private TextView        tvName;
    private TextView        tvType;
    private TextView        tvRoom;
    private TextView        tvHubMac;
    private Button          deleteFavouritePositionButton;
    private Button          editFavouritePositionButton;
    private View            reverseDirectionButton;
    private View            editTopLimitPositionButton;
    private View            editBottomLimitPositionButton;

    private GeneralDeviceType generalDeviceType;

    /**
     * Set only by save(), so deviceUpdated closes the screen only after this activity's own save,
     * not after an unrelated update to the same device.
     */
    private boolean         updatedBySelf = false;
    private boolean         isNewDevice = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Without a device there is nothing to edit, so the activity finishes before any layout or
        // listener is set up.
        mDevice = (Device) getIntent().getSerializableExtra("device");
        if(mDevice == null)
        {
            finish();
            return;
        }

        setContentView(R.layout.activity_edit_device);

        findView();
        init();
        addListener();
        setToolbar();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        setMotorControls();
    }

    private void findView()
    {
        tvName = (TextView) findViewById(R.id.tv_name);
        tvType = (TextView) findViewById(R.id.tv_type);
        tvRoom = (TextView) findViewById(R.id.tv_room);
        tvHubMac = (TextView) findViewById(R.id.tv_hub_mac);
        reverseDirectionButton = findViewById(R.id.reverse_direction_button);
        editTopLimitPositionButton = findViewById(R.id.edit_top_limit_position_button);
        editBottomLimitPositionButton = findViewById(R.id.edit_bottom_limit_position_button);
        editFavouritePositionButton = (Button) findViewById(R.id.edit_favourite_position_button);
        deleteFavouritePositionButton = (Button) findViewById(R.id.delete_favourite_position_button);
    }

    private void init()
    {
        // Only the presence of "device_added" counts, not its value; it makes a successful save
        // open DeviceActivity for the new device.
        if(getIntent().hasExtra("device_added"))
            isNewDevice = true;

        deviceName = mDevice.getName();
        tvName.setText(deviceName);
        generalDeviceType = GeneralDeviceType.fromInt(mDevice.getPicNo());
        updateDeviceTypeView();

        roomId = mDevice.getRoomId();
        // A room id of 0 is treated as "no room", so the room row keeps its layout defaults.
        if(roomId != 0)
            updateRoomView(id2SDK.getRoom(mDevice.getHostId(), roomId));

        hostId = mDevice.getHostId();
        // The hub row is shown only when more than one host exists. The current hub goes in as a
        // hint, so a hub picked later, shown with setText, visibly replaces it.
        if(id2SDK.getHostList().size() > 1)
        {
            HostBox hostBox = id2SDK.getHostBox(mDevice.getHostId());
            tvHubMac.setHint(hostBox.getName() + "\nMAC: " + hostBox.getMacAddr());
            findViewById(R.id.edit_device_hub_layout).setVisibility(View.VISIBLE);
        }
    }

    private void setMotorControls()
    {
        // Both favourite-position buttons start hidden on every call; only
        // deleteFavouritePositionButton's handler shows the edit button again.
        deleteFavouritePositionButton.setVisibility(View.GONE);
        editFavouritePositionButton.setVisibility(View.GONE);

        // Motor options apply to every type except curtains and radio adapters. The check runs on
        // resume, so a type picked in DataActivity takes effect when this screen comes back.
        if(!GeneralDeviceType.isCurtain(generalDeviceType) && !GeneralDeviceType.isRadioAdapter(generalDeviceType))
            findViewById(R.id.edit_device_motor_options_layout).setVisibility(View.VISIBLE);
        else
            findViewById(R.id.edit_device_motor_options_layout).setVisibility(View.GONE);
    }

    private void addListener()
    {
        findViewById(R.id.edit_device_name_layout).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                setName();
            }
        });

        findViewById(R.id.edit_device_room_layout).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Data type 2 with select mode returns a Room under the "room" extra, handled in
                // onActivityResult.
                Intent intent = new Intent(EditDeviceActivity.this, DataActivity.class);
                intent.putExtra("data_type", 2);
                intent.putExtra("select_mode", true);
                startActivityForResult(intent, IntentUtils.REQUEST_SELECT_ROOM);
            }
        });

        findViewById(R.id.edit_device_hub_layout).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Intent intent = new Intent(EditDeviceActivity.this, DataActivity.class);
                intent.putExtra("select_mode", true);
                startActivityForResult(intent, IntentUtils.REQUEST_HOST_BOX);
            }
        });

        findViewById(R.id.edit_device_type_layout).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // The current device is passed along so the type picker can work from it; the
                // chosen value comes back as "general_device_type_value".
                Intent intent = new Intent(EditDeviceActivity.this, DataActivity.class);
                intent.putExtra("data_type", 4);
                intent.putExtra("device", mDevice);
                startActivityForResult(intent, IntentUtils.REQUEST_GENERAL_DEVICE_TYPE_VALUE);
            }
        });

        editTopLimitPositionButton.setOnTouchListener(new MyOnTouchListener());
        editTopLimitPositionButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Top and bottom limits are edited in a separate activity and no result is awaited
                // here.
                Intent intent = new Intent(EditDeviceActivity.this, EditDeviceLimitPositionActivity.class);
                intent.putExtra("device", mDevice);
                intent.putExtra("device_limit_position", LimitPosition.TOP);
                startActivity(intent);
            }
        });

        editBottomLimitPositionButton.setOnTouchListener(new MyOnTouchListener());
        editBottomLimitPositionButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Intent intent = new Intent(EditDeviceActivity.this, EditDeviceLimitPositionActivity.class);
                intent.putExtra("device", mDevice);
                intent.putExtra("device_limit_position", LimitPosition.BOTTOM);
                startActivity(intent);
            }
        });

        editFavouritePositionButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Intent intent = new Intent(EditDeviceActivity.this, EditDeviceLimitPositionActivity.class);
                intent.putExtra("device", mDevice);
                // A boolean true, rather than a LimitPosition, is sent under the same key for the
                // favourite position, and a result is awaited so the point status can be
                // refreshed.
                intent.putExtra("device_limit_position", true);
                startActivityForResult(intent, IntentUtils.REQUEST_SET_LIMIT);
            }
        });

        deleteFavouritePositionButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The delete command goes out at once and the buttons are swapped right away. The
                // status request then leads to didRequestDevicePointStatus, which re-runs
                // setMotorControls.
                id2SDK.deviceExecute(mDevice.getHostId(), mDevice, Constants.MotoCmd.THIRD_POINTER_DEL);
                editFavouritePositionButton.setVisibility(View.VISIBLE);
                deleteFavouritePositionButton.setVisibility(View.GONE);
                id2SDK.requestDevicePointStatus(mDevice.getHostId(), mDevice);
            }
        });

        reverseDirectionButton.setOnTouchListener(new MyOnTouchListener());
        reverseDirectionButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The reverse command is sent at once and is not part of the Save flow.
                id2SDK.deviceExecute(mDevice.getHostId(), mDevice, Constants.MotoCmd.REVERSING);
            }
        });
    }

    protected void setToolbar()
    {
        Toolbar toolbar = setToolbar(R.string.edit_device);

        toolbar.setActionListener(this);
        toolbar.addAction(Toolbar.ActionType.DELETE);
        toolbar.addAction(Toolbar.ActionType.SAVE);
    }

    private void setName()
    {
        // showSetInfoDialog returns the entered text directly; a null result leaves the current
        // name unchanged.
        DialogHelper dialogHelper = new DialogHelper(this, DialogHelper.DialogType.ENTER_INFO, R.string.title_device_name, R.string.enter_device_name);
        dialogHelper.setEditText(deviceName);
        String input = dialogHelper.showSetInfoDialog();
        if(input != null)
        {
            deviceName = input;
            tvName.setText(deviceName);
        }
    }

    private void save()
    {
        // An UNKNOWN type leaves the stored picture number untouched rather than writing an
        // unknown value.
        if(generalDeviceType != GeneralDeviceType.UNKNOWN)
            mDevice.setPicNo((short) generalDeviceType.getIntValue());

        // The name is stored in upper case, so "Blind 1" is saved as "BLIND 1" while the screen
        // showed what was typed.
        mDevice.setName(deviceName.toUpperCase());
        mDevice.setRoomId(roomId);
        mDevice.setHostId(hostId);
        mDevice.setEntityMode(HostDataEntity.EntityMode.Edit);

        // The loading dialog stays open until deviceUpdated sees the matching device.
        showLoadingDialog();

        id2SDK.breedDataEntity(mDevice.getHostId(), mDevice);

        updatedBySelf = true;
    }

    private void delete()
    {
        // No flag is set here; deviceDeleted closes the dialog and finishes when the deleted
        // device equals mDevice.
        showLoadingDialog();
        mDevice.setEntityMode(HostDataEntity.EntityMode.Del);
        id2SDK.breedDataEntity(mDevice.getHostId(), mDevice);
    }

    private void updateDeviceTypeView()
    {
        tvType.setText(generalDeviceType.toString(this));
        ImageView icon = (ImageView) findViewById(R.id.device_icon_imageview);
        icon.setImageResource(generalDeviceType.getImageResource());
    }

    /**
     * A null room leaves the room row as it was; a found room restores the icon to full opacity.
     */
    private void updateRoomView(Room room)
    {
        if(room != null)
        {
            tvRoom.setText(room.getName());
            ImageView roomIcon = (ImageView) findViewById(R.id.room_icon_imageview);
            roomIcon.setImageDrawable(RoomIcon.getDrawable(this, room.getPic()));
            findViewById(R.id.room_icon_imageview).setAlpha(1.0f);
        }
    }

    @Override
    public void onClick(View v)
    {
        // Toolbar action views carry their ActionType as the view tag; clicks on views with other
        // tags are ignored.
        Object tag = v.getTag();
        if(tag instanceof Toolbar.ActionType)
            onCustomToolbarActionClick((Toolbar.ActionType) tag);
    }

    @Override
    public void onCustomToolbarActionClick(Toolbar.ActionType actionType)
    {
        switch(actionType)
        {
            case DELETE:
                DialogHelper dialogHelper = new DialogHelper(this, DialogHelper.DialogType.WEIGHT_ATTENTION_YES_OR_NOT, R.string.delete, R.string.delete_device_confirm);
                // showYesOrNoDialog returns the answer directly, and delete runs only on a yes.
                if(dialogHelper.showYesOrNoDialog())
                    delete();
                break;
            case SAVE:
                save();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Each branch needs both the request code and the matching result code, so a cancelled
        // picker changes nothing. The data-reading branches rely on the picker returning its
        // extra.
        if(requestCode == IntentUtils.REQUEST_SET_LIMIT && resultCode == IntentUtils.RESULT_SET_LIMIT)
            id2SDK.requestDevicePointStatus(mDevice.getHostId(), mDevice);

        if(requestCode == IntentUtils.REQUEST_SELECT_ROOM && resultCode == IntentUtils.RESULT_SELECT_ROOM)
        {
            Room room = (Room) data.getSerializableExtra("room");
            roomId = room.getRoomId();
            updateRoomView(room);
        }

        if(requestCode == IntentUtils.REQUEST_GENERAL_DEVICE_TYPE_VALUE && resultCode == IntentUtils.RESULT_GENERAL_DEVICE_TYPE_VALUE)
        {
            // A missing extra falls back to 0 before the conversion.
            generalDeviceType = GeneralDeviceType.fromInt(data.getIntExtra("general_device_type_value", 0));
            updateDeviceTypeView();
        }

        if(requestCode == IntentUtils.REQUEST_HOST_BOX && resultCode == IntentUtils.RESULT_HOST_BOX)
        {
            HostBox hostBox = (HostBox) data.getSerializableExtra("hostbox");
            // Only hostId changes here; the device moves hub when save() writes hostId into
            // mDevice.
            hostId = hostBox.getHostId();
            tvHubMac.setText(hostBox.getName() + "\nMAC: " + hostBox.getMacAddr());
        }
    }

    @Override
    public void deviceUpdated(long hostId, Device device)
    {
        super.deviceUpdated(hostId, device);
        // Matching uses Device.equals, and updatedBySelf limits this to the save made from this
        // screen.
        if(device.equals(mDevice) && updatedBySelf)
        {
            if(isNewDevice)
            {
                Intent intent = new Intent(this, DeviceActivity.class);
                intent.putExtra("device", device);
                startActivity(intent);
            }
            closeLoadingDialog();
            finish();
        }
    }

    @Override
    public void deviceDeleted(long hostId, Device device)
    {
        super.deviceDeleted(hostId, device);
        closeLoadingDialog();
        // The loading dialog is closed for any deletion, but the screen finishes only for this
        // device.
        if(device.equals(mDevice))
            finish();
    }

    @Override
    public void didRequestDevicePointStatus(Device device)
    {
        // Replies for other devices are ignored entirely, super included. For this device, mDevice
        // becomes a clone of the reported state and the motor controls are refreshed.
        if(device.equals(mDevice))
        {
            super.didRequestDevicePointStatus(device);
            mDevice = device.clone();
            setMotorControls();
        }
    }

    @Override
    public void deviceCreated(long hostId, Device device)
    {
        super.deviceCreated(hostId, device);
    }
}
