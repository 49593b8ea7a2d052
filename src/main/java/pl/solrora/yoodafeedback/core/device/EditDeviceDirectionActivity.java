/*
 * Lets the user test a motor with open, close and stop buttons and flip its direction with a
 * reverse button. Each button sends its command to the device's host the moment it is tapped. The
 * result code is set before anything else, so the caller always receives
 * RESULT_CHECK_MOTOR_DIRECTION, and Save only closes the screen.
 */
package pl.solrora.yoodafeedback.core.device;

import android.os.Bundle;
import android.view.View;

import com.solmeno.data.Constants;
import com.solmeno.data.Device;
import com.solmeno.id.BaseActivity;

import pl.solrora.yoodafeedback.R;
import pl.solrora.yoodafeedback.core.CustomToolbarActionListener;
import pl.solrora.yoodafeedback.utils.MyOnTouchListener;
import pl.solrora.yoodafeedback.utils.Toolbar;

public class EditDeviceDirectionActivity extends BaseActivity implements CustomToolbarActionListener {

    private View btOpen;
    private View btClose;
    private View btStop;
    private View reverseButton;
    private Toolbar toolbar;

    private Device mDevice;

    /**
     * One shared listener darkens the drawables of the open, close and stop buttons while pressed;
     * the reverse button uses the default listener.
     */
    private View.OnTouchListener onTouchListener = new MyOnTouchListener(MyOnTouchListener.FilterReceiver.IMAGEBUTTON_DRAWABLE,
            MyOnTouchListener.FilterMode.DARKEN);

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_device_direction);

        init();
        // init has already called finish() when the device is missing. Returning here keeps
        // findView from dereferencing a null device.
        if(mDevice == null)
            return;

        findView();

        addListener();

        setToolbar();
    }

    private void findView() {

        GeneralDeviceType type = GeneralDeviceType.fromInt(mDevice.getPicNo());

        // Curtain types use the horizontal open and close pair. Only the chosen pair is made
        // visible, and the other pair is left as the layout defines it.
        if (GeneralDeviceType.isCurtain(type))   {
            btOpen = findViewById(R.id.horizontal_open_button);
            btClose = findViewById(R.id.horizontal_close_button);
        } else {
            btOpen = findViewById(R.id.open_button);
            btClose = findViewById(R.id.close_button);
        }
        btOpen.setVisibility(View.VISIBLE);
        btClose.setVisibility(View.VISIBLE);
        btStop = findViewById(R.id.bt_stop);

        reverseButton = findViewById(R.id.reverse_direction_button);
    }

    private void init() {
        // The result is set before the device check, so even an early finish reports this code to
        // the caller.
        this.setResult(AddDeviceActivity.RESULT_CHECK_MOTOR_DIRECTION);
        mDevice = (Device)getIntent().getSerializableExtra("device");
        if(mDevice == null)
            finish();
    }

    private void addListener() {

        btOpen.setOnTouchListener(onTouchListener);
        btOpen.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // UP is bound to open and DOWN to close; tapping lets the user see whether the
                // motor moves the expected way before reversing it.
                id2SDK.deviceExecute(mDevice.getHostId(), mDevice, Constants.MotoCmd.UP);
            }
        });

        btClose.setOnTouchListener(onTouchListener);
        btClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                id2SDK.deviceExecute(mDevice.getHostId(), mDevice, Constants.MotoCmd.DOWN);
            }
        });

        btStop.setOnTouchListener(onTouchListener);
        btStop.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                id2SDK.deviceExecute(mDevice.getHostId(), mDevice, Constants.MotoCmd.STOP);
            }
        });

        reverseButton.setOnTouchListener(new MyOnTouchListener());
        reverseButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                id2SDK.deviceExecute(mDevice.getHostId(), mDevice, Constants.MotoCmd.REVERSING);
            }
        });
    }

    protected void setToolbar() {

        toolbar = setToolbar(R.string.edit_motor_direction);
        toolbar.setActionListener(this);
        toolbar.addAction(Toolbar.ActionType.SAVE);
    }

    @Override
    public void onClick(View v) {

        Object tag = v.getTag();
        if(tag instanceof Toolbar.ActionType)
            onCustomToolbarActionClick((Toolbar.ActionType)tag);
    }

    @Override
    public void onCustomToolbarActionClick(Toolbar.ActionType actionType) {

        switch (actionType) {
            // Commands were already sent on each tap, so saving only has to close the screen with
            // the result set in init.
            case SAVE:
                finish();
                break;
            default:
                break;
        }
    }
}
