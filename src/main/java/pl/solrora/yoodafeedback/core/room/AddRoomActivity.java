/*
 * Lets the user name and create a new room. Tapping the name row opens a text dialog. A confirmed
 * name is trimmed, upper-cased, shown and submitted at once, and the toolbar Save action submits
 * the current name again. Submission rejects an empty name, or one that matches an existing room
 * ignoring case, then sends a Create request through the SDK and waits for its callback. The
 * isCreatedBySelf flag ties the callbacks to this screen: a reported creation opens
 * EditRoomActivity for the new room, and a reported failure shows an error dialog.
 */
package pl.solrora.yoodafeedback.core.room;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.solmeno.data.Constants;
import com.solmeno.data.HostDataEntity;
import com.solmeno.data.Room;
import com.solmeno.id.BaseActivity;

import java.util.List;

import pl.solrora.yoodafeedback.R;
import pl.solrora.yoodafeedback.core.AdapterSDK;
import pl.solrora.yoodafeedback.core.CustomToolbarActionListener;
import pl.solrora.yoodafeedback.utils.DialogHelper;
import pl.solrora.yoodafeedback.utils.Toolbar;

public class AddRoomActivity extends BaseActivity implements CustomToolbarActionListener {
    /**
     * Starts empty, so pressing Save before any name is entered hits the empty-name check in
     * save().
     */
    private String roomName = "";
    private TextView roomNameTextView;
    /**
     * Set only just before the create request is sent and cleared on failure; roomCreated reacts
     * only while it is true.
     */
    private boolean isCreatedBySelf;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_room);

        findView();
        addListener();

        setToolbar();
    }

    private void findView() {
        roomNameTextView = (TextView) findViewById(R.id.add_room_group_name_edittext);
    }

    private void addListener() {
        findViewById(R.id.edit_room_name_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setName();
            }
        });
    }

    protected void setToolbar() {
        Toolbar toolbar = setToolbar(R.string.add_group);
        toolbar.setActionListener(this);
        toolbar.addAction(Toolbar.ActionType.SAVE);
    }

    private void setName() {
        DialogHelper dialogHelper = new DialogHelper(this,
                DialogHelper.DialogType.ENTER_INFO,
                R.string.title_room_name, R.string.enter_room_name);

        dialogHelper.setEditText(roomName);
        // A null result leaves the stored name and the view untouched.
        String newName = dialogHelper.showSetInfoDialog();
        if (newName != null) {
            // Upper-casing here makes the shown name equal the stored one, and the uniqueness
            // check compares this final form.
            roomName = newName.trim().toUpperCase();
            roomNameTextView.setText(roomName);

            save();
        }
    }

    private void save() {
        if (roomName.equals("")) {
            Toast.makeText(this, R.string.name_cannot_be_ampty, Toast.LENGTH_SHORT).show();

            return;
        }

        List<Room> rooms = id2SDK.getRoomList();
        for (Room r : rooms) {
            // The comparison ignores case, so KITCHEN and Kitchen count as the same room.
            if (roomName.equalsIgnoreCase(r.getName())) {
                Toast.makeText(this, R.string.name_must_be_unique, Toast.LENGTH_SHORT).show();

                return;
            }
        }

        // The flag is raised before the request so that a creation callback arriving right after
        // it is recognised.
        isCreatedBySelf = true;
        showLoadingDialog();
        Room room = new Room();
        room.setName(roomName);
        room.setEntityMode(HostDataEntity.EntityMode.Create);
        // The result comes back asynchronously through roomCreated or didOperatorFailed.
        id2SDK.breedDataEntity(this, -1, room);
    }

    @Override
    public void onClick(View view) {
        // Toolbar buttons carry their ActionType as the view tag; clicks on any other view are
        // ignored.
        if (view.getTag() instanceof Toolbar.ActionType) {
            Toolbar.ActionType action = (Toolbar.ActionType) view.getTag();
            onCustomToolbarActionClick(action);
        }
    }

    @Override
    public void onCustomToolbarActionClick(Toolbar.ActionType actionType) {
        switch (actionType) {
            case SAVE:
                save();
                break;
        }
    }

    @Override
    public void roomCreated(long hostId, Room room) {
        super.roomCreated(hostId, room);

        // Creations reported while this screen has no request of its own pending get only the base
        // class handling.
        if (isCreatedBySelf) {
            closeLoadingDialog();
            // Finishing removes this form from the back stack; the new room goes to
            // EditRoomActivity under the "room" extra.
            finish();

            Intent intent = new Intent(this, EditRoomActivity.class);
            intent.putExtra("room", room);
            startActivity(intent);
        }
    }

    @Override
    public void didOperatorFailed(Constants.Error error) {
        super.didOperatorFailed(error);
        // The create failed, so a room created later is not this screen's.
        isCreatedBySelf = false;

        String message = null;

        switch (error) {
            case ROOM_NUMNER_OVERFLOW:
                // The fixed limit is formatted into the message; it is not read from the SDK.
                message = getString(R.string.max_number_of_objects_reached, AdapterSDK.MAX_NUMBER_ROOMS);
                break;
            default:
                message = getString(R.string.error_abnormal_operation);
                break;
        }

        closeLoadingDialog();

        if (message != null) {
            // Looper.prepare() gives the current thread a Looper when it has none, which Android
            // needs before a dialog or Handler can be created on that thread.
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }
            DialogHelper dialogHelper = new DialogHelper(this,
                    DialogHelper.DialogType.ATTENTION_SIGLE,
                    getString(R.string.add_group), message);
            dialogHelper.showNoResultDialog();
        }
    }
}
