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
import pl.solrora.yoodafeedback.utils.MyOnTouchListener;
import pl.solrora.yoodafeedback.utils.Toolbar;

/**
 * Screen for setting a device's top, bottom or third (favourite) position. It reads the "device"
 * and "device_limit_position" intent extras and returns the edited position under the same key.
 */
public class EditDeviceLimitPositionActivity
  extends BaseActivity
  implements CustomToolbarActionListener
{
  private View btOpen;
  private View btClose;
  private View btStop;
  private View stepUpButton;
  private View stepDownButton;
  private GeneralDeviceType gdt;
  private boolean isPositionSet = false;
  private LimitPosition editedPostion;
  private Toolbar toolbar;
  
  /**
   * One shared listener darkens each button's image drawable while it is pressed.
   */
  private View.OnTouchListener otl = new MyOnTouchListener(MyOnTouchListener.FilterReceiver.IMAGEBUTTON_DRAWABLE, MyOnTouchListener.FilterMode.DARKEN);
  private Device mDevice;
  
  public void sensorTriggerUpdated(long hostId, SensorTrigger sensorTrigger)
  {
    super.sensorTriggerUpdated(hostId, sensorTrigger);
  }
  
  /**
   * init() must run before findView() and setToolbar(), because both read gdt and editedPostion,
   * which init() sets. It must run after setContentView(), because it writes into tv_name.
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
    
    // Asks for the device's state again each time the screen comes back to the front.
    id2SDK.requestDeviceInfo(mDevice.getHostId(), mDevice);
  }
  
  /**
   * Curtains use the horizontal open and close buttons, and other types use the vertical pair. The
   * values 0 and 8 are View.VISIBLE and View.GONE.
   */
  private void findView()
  {
    boolean isCurtain = GeneralDeviceType.isCurtain(gdt);
    boolean isRadioAdapter = GeneralDeviceType.isRadioAdapter(gdt);
    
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
      findViewById(R.id.curtain_info_layout).setVisibility(0);
      

      this.stepDownButton.setVisibility(8);
      this.btStop.setVisibility(8);
      this.stepUpButton.setVisibility(8);
      // Only the button for the edited limit is shown. When editing the third position, neither
      // button is shown.
      if (this.editedPostion == LimitPosition.TOP) {
        this.btOpen.setVisibility(0);
      }
      if (this.editedPostion == LimitPosition.BOTTOM) {
        this.btClose.setVisibility(0);
      }
    }
    else if (isRadioAdapter)
    {
      findViewById(R.id.adapter_info_layout).setVisibility(0);
      
      this.stepDownButton.setVisibility(8);
      this.btStop.setVisibility(8);
      this.stepUpButton.setVisibility(8);
      
      this.btOpen.setVisibility(0);
      this.btClose.setVisibility(0);
    }
    else
    {
      this.btOpen.setVisibility(0);
      this.btClose.setVisibility(0);
    }
  }
  
  private void init()
  {
    mDevice = ((Device)getIntent().getSerializableExtra("device"));
    if (mDevice == null) {
      finish();
    }
    // This one key carries either the boolean true, meaning the third position (UNKNOWN), or a
    // LimitPosition value.
    if (getIntent().getBooleanExtra("device_limit_position", false)) {
      editedPostion = LimitPosition.UNKNOWN;
    } else {
      editedPostion = (LimitPosition)getIntent().getSerializableExtra("device_limit_position");
    }
    if (editedPostion == null) {
      finish();
    }
    ((TextView)findViewById(R.id.tv_name)).setText(this.mDevice.getName());
    gdt = GeneralDeviceType.fromInt(this.mDevice.getPicNo());
    // Top puts the motor into up-edit mode and bottom into down-edit mode. The third position
    // sends nothing on entry.
    if (editedPostion != LimitPosition.UNKNOWN) {
      id2SDK.deviceExecute(mDevice.getHostId(), mDevice, editedPostion == LimitPosition.TOP ? Constants.MotoCmd.POINTER_UP_EDIT : Constants.MotoCmd.POINTER_DOWN_EDIT);
    }
  }
  
  private void addListener()
  {
    btOpen.setOnTouchListener(otl);
    btOpen.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        id2SDK.deviceExecute(mDevice.getHostId(), mDevice, Constants.MotoCmd.UP);
      }
    });
    btClose.setOnTouchListener(otl);
    btClose.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        id2SDK.deviceExecute(mDevice.getHostId(), mDevice, Constants.MotoCmd.DOWN);
      }
    });
    btStop.setOnTouchListener(otl);
    btStop.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        id2SDK.deviceExecute(mDevice.getHostId(), mDevice, Constants.MotoCmd.STOP);
      }
    });
    stepUpButton.setOnTouchListener(otl);
    stepUpButton.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        id2SDK.deviceExecute(mDevice.getHostId(), mDevice, Constants.MotoCmd.POINTER_UP);
      }
    });
    stepDownButton.setOnTouchListener(otl);
    stepDownButton.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        id2SDK.deviceExecute(mDevice.getHostId(), mDevice, Constants.MotoCmd.POINTER_DOWN);
      }
    });
  }
  
  /**
   * The title follows the edited position: top, bottom, or favourite for UNKNOWN.
   */
  protected void setToolbar()
  {
    int resName = 0;
    switch (editedPostion)
    {
    case TOP: 
      resName = R.string.top_position;
      break;
    case BOTTOM: 
      resName = R.string.bottom_position;
      break;
    case UNKNOWN: 
      resName = R.string.favourite_position;
    }
    toolbar = setToolbar(resName);
    toolbar.setActionListener(this);
    toolbar.addAction(Toolbar.ActionType.SAVE);
  }
  
  /**
   * Toolbar action views carry their Toolbar.ActionType as the view tag. Other clicks are ignored.
   */
  public void onClick(View v)
  {
    if ((v.getTag() instanceof Toolbar.ActionType)) {
      onCustomToolbarActionClick((Toolbar.ActionType)v.getTag());
    }
  }
  
  public void onCustomToolbarActionClick(Toolbar.ActionType type)
  {
    switch (type)
    {
    case SAVE: 
      Constants.MotoCmd cmd = null;
      switch (editedPostion)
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
        // Curtains and radio adapters get no SET command, but the position is still returned to
        // the caller as saved.
        if ((!GeneralDeviceType.isCurtain(gdt)) && (!GeneralDeviceType.isRadioAdapter(gdt))) {
          id2SDK.deviceExecute(mDevice.getHostId(), mDevice, cmd);
        }
        Intent data = new Intent();
        data.putExtra("device_limit_position", editedPostion);
        // Result code 2 marks a save. Back returns 0 (RESULT_CANCELED).
        setResult(2, data);
        finish();
      }
      break;
    }
  }
  
  public void onBackPressed()
  {
    setResult(0);
    super.onBackPressed();
  }
  
  public void deviceUpdated(long hostId, Device device)
  {
    super.deviceUpdated(hostId, device);
    device.equals(this.mDevice);
  }
}
