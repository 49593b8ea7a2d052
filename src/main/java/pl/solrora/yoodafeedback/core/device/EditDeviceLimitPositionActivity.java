/*
 * Lets the user set one limit position of a motorised device: top, bottom, or a third "favourite"
 * position. init() reads the Device and the LimitPosition from the launching Intent. For TOP or
 * BOTTOM it also sends the matching edit command to the device. findView() then picks and shows
 * movement buttons based on the device's GeneralDeviceType, and each button sends one MotoCmd
 * through id2SDK. On the toolbar SAVE action, the matching set command is sent, except for
 * curtains and radio adapters. The position is then returned with RESULT_SET_LIMIT, while Back
 * returns RESULT_CANCELED.
 */
package pl.solrora.yoodafeedback.core.device;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.solmeno.data.Constants;
import com.solmeno.data.Device;
import com.solmeno.data.SensorTrigger;
import com.solmeno.id.BaseActivity;

import pl.solrora.yoodafeedback.R;
import pl.solrora.yoodafeedback.core.CustomToolbarActionListener;
import pl.solrora.yoodafeedback.core.enums.LimitPosition;
import pl.solrora.yoodafeedback.utils.IntentUtils;
import pl.solrora.yoodafeedback.utils.MyOnTouchListener;
import pl.solrora.yoodafeedback.utils.Toolbar;

public class EditDeviceLimitPositionActivity
  extends BaseActivity
  implements CustomToolbarActionListener
{
  /**
   * btOpen and btClose are bound in findView() to the horizontal buttons for curtains and to
   * bt_up/bt_down for every other type, so addListener() must run after findView().
   */
  private View btOpen;
  private View btClose;
  private View btStop;
  private View stepUpButton;
  private View stepDownButton;
  private GeneralDeviceType generalDeviceType;
  private boolean isPositionSet = false;
  private LimitPosition editedPosition;
  private Toolbar toolbar;
  
  /**
   * One listener instance is shared by all five buttons; it is built with the IMAGEBUTTON_DRAWABLE
   * receiver and the DARKEN mode.
   */
  private View.OnTouchListener onTouchListener = new MyOnTouchListener(MyOnTouchListener.FilterReceiver.IMAGEBUTTON_DRAWABLE, MyOnTouchListener.FilterMode.DARKEN);
  private Device mDevice;
  
  public void sensorTriggerUpdated(long hostId, SensorTrigger sensorTrigger)
  {
    super.sensorTriggerUpdated(hostId, sensorTrigger);
  }
  
  /**
   * init() must run before findView() and setToolbar(), because both read generalDeviceType and
   * editedPosition, which init() sets. It must run after setContentView(), because it writes into
   * tv_name.
   */
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    setContentView(R.layout.activity_edit_device_limit_position);
    init();
    findView();
    addListener();
    setToolbar();
  }
  
  protected void onResume()
  {
    super.onResume();
    
    // Runs on every return to the foreground, not only on the first start, so device info is
    // requested again each time.
    id2SDK.requestDeviceInfo(mDevice.getHostId(), mDevice);
  }
  
  /**
   * Curtains use the horizontal open and close buttons, and other types use the vertical pair.
   */
  private void findView()
  {
    boolean isCurtain = GeneralDeviceType.isCurtain(generalDeviceType);
    boolean isRadioAdapter = GeneralDeviceType.isRadioAdapter(generalDeviceType);
    
    if (isCurtain) {
      btOpen = findViewById(R.id.horizontal_open_button);
      btClose = findViewById(R.id.horizontal_close_button);
    } else {
      this.btOpen = findViewById(R.id.bt_up);
      this.btClose = findViewById(R.id.bt_down);
    }
    this.btStop = findViewById(R.id.bt_stop);
    this.stepUpButton = findViewById(R.id.step_up_button);
    this.stepDownButton = findViewById(R.id.step_down_button);
    
    if (isCurtain)
    {
      findViewById(R.id.curtain_info_layout).setVisibility(View.VISIBLE);
      

      this.stepDownButton.setVisibility(View.GONE);
      this.btStop.setVisibility(View.GONE);
      this.stepUpButton.setVisibility(View.GONE);
      // For curtains, only the button for the edited edge is made visible here: TOP shows open,
      // BOTTOM shows close, and UNKNOWN shows neither.
      if (this.editedPosition == LimitPosition.TOP) {
        this.btOpen.setVisibility(View.VISIBLE);
      }
      if (this.editedPosition == LimitPosition.BOTTOM) {
        this.btClose.setVisibility(View.VISIBLE);
      }
    }
    else if (isRadioAdapter)
    {
      // Radio adapters show both open and close, but no stop or step buttons.
      findViewById(R.id.adapter_info_layout).setVisibility(View.VISIBLE);
      
      this.stepDownButton.setVisibility(View.GONE);
      this.btStop.setVisibility(View.GONE);
      this.stepUpButton.setVisibility(View.GONE);
      
      this.btOpen.setVisibility(View.VISIBLE);
      this.btClose.setVisibility(View.VISIBLE);
    }
    else
    {
      this.btOpen.setVisibility(View.VISIBLE);
      this.btClose.setVisibility(View.VISIBLE);
    }
  }
  
  private void init()
  {
    mDevice = ((Device)getIntent().getSerializableExtra("device"));
    if (mDevice == null) {
      finish();
    }
    // A true boolean under "device_limit_position" selects the favourite position (UNKNOWN);
    // otherwise the same key is read as a serialized LimitPosition.
    if (getIntent().getBooleanExtra("device_limit_position", false)) {
      editedPosition = LimitPosition.UNKNOWN;
    } else {
      editedPosition = (LimitPosition)getIntent().getSerializableExtra("device_limit_position");
    }
    if (editedPosition == null) {
      finish();
    }
    ((TextView)findViewById(R.id.tv_name)).setText(this.mDevice.getName());
    // The device's picture number selects its type through fromInt, so a number with no constant
    // yields UNKNOWN, which is neither curtain nor radio adapter.
    generalDeviceType = GeneralDeviceType.fromInt(this.mDevice.getPicNo());
    // This runs once per creation: TOP sends POINTER_UP_EDIT, BOTTOM sends POINTER_DOWN_EDIT, and
    // the favourite position sends nothing.
    if (editedPosition != LimitPosition.UNKNOWN) {
      id2SDK.deviceExecute(mDevice.getHostId(), mDevice, editedPosition == LimitPosition.TOP ? Constants.MotoCmd.POINTER_UP_EDIT : Constants.MotoCmd.POINTER_DOWN_EDIT);
    }
  }
  
  private void addListener()
  {
    // Each click sends one command at once: open sends UP, close sends DOWN, stop sends STOP, and
    // the step buttons send POINTER_UP and POINTER_DOWN.
    btOpen.setOnTouchListener(onTouchListener);
    btOpen.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        id2SDK.deviceExecute(mDevice.getHostId(), mDevice, Constants.MotoCmd.UP);
      }
    });
    btClose.setOnTouchListener(onTouchListener);
    btClose.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        id2SDK.deviceExecute(mDevice.getHostId(), mDevice, Constants.MotoCmd.DOWN);
      }
    });
    btStop.setOnTouchListener(onTouchListener);
    btStop.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        id2SDK.deviceExecute(mDevice.getHostId(), mDevice, Constants.MotoCmd.STOP);
      }
    });
    stepUpButton.setOnTouchListener(onTouchListener);
    stepUpButton.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        id2SDK.deviceExecute(mDevice.getHostId(), mDevice, Constants.MotoCmd.POINTER_UP);
      }
    });
    stepDownButton.setOnTouchListener(onTouchListener);
    stepDownButton.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        id2SDK.deviceExecute(mDevice.getHostId(), mDevice, Constants.MotoCmd.POINTER_DOWN);
      }
    });
  }
  
  protected void setToolbar()
  {
    int titleResId = 0;
    // The title follows the edited position, with favourite_position used for UNKNOWN.
    switch (editedPosition)
    {
    case TOP: 
      titleResId = R.string.top_position;
      break;
    case BOTTOM: 
      titleResId = R.string.bottom_position;
      break;
    case UNKNOWN: 
      titleResId = R.string.favourite_position;
    }
    toolbar = setToolbar(titleResId);
    // Registering this activity routes the SAVE action to onCustomToolbarActionClick.
    toolbar.setActionListener(this);
    toolbar.addAction(Toolbar.ActionType.SAVE);
  }
  
  public void onClick(View v)
  {
    // Only views whose tag is a Toolbar.ActionType are forwarded; any other click is ignored.
    if ((v.getTag() instanceof Toolbar.ActionType)) {
      onCustomToolbarActionClick((Toolbar.ActionType)v.getTag());
    }
  }
  
  public void onCustomToolbarActionClick(Toolbar.ActionType type)
  {
    switch (type)
    {
    case SAVE: 
      // Maps TOP to POINTER_UP_SET, BOTTOM to POINTER_DOWN_SET and UNKNOWN to THIRD_POINTER_SET;
      // if no case matches, cmd stays null and SAVE does nothing.
      Constants.MotoCmd cmd = null;
      switch (editedPosition)
      {
      case TOP: 
        cmd = Constants.MotoCmd.POINTER_UP_SET;
        break;
      case BOTTOM: 
        cmd = Constants.MotoCmd.POINTER_DOWN_SET;
        break;
      case UNKNOWN: 
        cmd = Constants.MotoCmd.THIRD_POINTER_SET;
      }
      if (cmd != null)
      {
        // Curtains and radio adapters are not sent the set command, but they still return the
        // result and finish.
        if ((!GeneralDeviceType.isCurtain(generalDeviceType)) && (!GeneralDeviceType.isRadioAdapter(generalDeviceType))) {
          id2SDK.deviceExecute(mDevice.getHostId(), mDevice, cmd);
        }
        Intent data = new Intent();
        // The caller receives the edited position under the same "device_limit_position" key.
        data.putExtra("device_limit_position", editedPosition);
        setResult(IntentUtils.RESULT_SET_LIMIT, data);
        finish();
      }
      break;
    }
  }
  
  public void onBackPressed()
  {
    // The result is set before super.onBackPressed() finishes the activity, so the caller sees
    // RESULT_CANCELED.
    setResult(RESULT_CANCELED);
    super.onBackPressed();
  }
  
  public void deviceUpdated(long hostId, Device device)
  {
    super.deviceUpdated(hostId, device);
    device.equals(this.mDevice);
  }
}
