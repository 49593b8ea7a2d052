/*
 * Builds a command-only control panel for a device and never reads the device's state back. The
 * constructor maps the device's picture number to a GeneralDeviceType and derives a ControlType
 * from it. That ControlType picks the inflated layout and which buttons get listeners. Each button
 * click sends a command through the AdapterSDK singleton. The order of the three setup calls is
 * fixed: setViews assigns the buttons, setDefaultListeners wires them, and setDeviceListeners then
 * replaces some click handlers for venetian blinds.
 */
package pl.solrora.yoodafeedback.core.device;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.solmeno.data.Constants;
import com.solmeno.data.Device;

import java.util.Map;

import pl.solrora.yoodafeedback.R;
import pl.solrora.yoodafeedback.core.AdapterSDK;
import pl.solrora.yoodafeedback.utils.MyOnTouchListener;

public class OneWayControlView extends LinearLayout {

    private Context mContext;

    /**
     * Fetched once at construction, and every button listener sends its commands through this
     * instance.
     */
    private AdapterSDK id2SDK;
    private Device mDevice;

    /**
     * UNKNOWN covers every type not listed in getControlType. It gets the placeholder layout, and
     * setDefaultListeners attaches no listeners for it.
     */
    public enum ControlType {UP_STOP_DOWN, OPEN_STOP_CLOSE, ON_OFF, TOGGLE, UNKNOWN}

    private ImageButton btOpen;
    private ImageButton btDown;
    private ImageButton btStop;
    private ImageButton btOn;
    private ImageButton btOff;
    private ImageButton btToggle;

    /**
     * Shared by every wired command button and built with the drawable-darken filter settings.
     */
    private View.OnTouchListener onTouchListener = new MyOnTouchListener(MyOnTouchListener.FilterReceiver.IMAGEBUTTON_DRAWABLE, MyOnTouchListener.FilterMode.DARKEN);

    private View.OnTouchListener grayFilterOnTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                // Multiplies the drawable's colours by mediumGray while pressed and clears the
                // filter on ACTION_UP.
                case MotionEvent.ACTION_DOWN:
                    ((ImageButton) v).getDrawable().setColorFilter(getResources()
                            .getColor(R.color.mediumGray), PorterDuff.Mode.MULTIPLY);
                    break;
                case MotionEvent.ACTION_UP:
                    ((ImageButton) v).getDrawable().clearColorFilter();
                    break;
                default:
                    break;
            }
            // Returning false leaves the event unconsumed, so the button's normal click handling
            // still runs.
            return false;
        }
    };

    /**
     * Checks what kind of device is given and select suitable layout design
     */
    public OneWayControlView(Context context, Device device) {
        super(context);
        this.mContext = context;
        id2SDK = AdapterSDK.getInstance();
        mDevice = device;
        // The picture number alone decides the device type, and from it the layout, icons and
        // commands.
        final GeneralDeviceType generalDeviceType = GeneralDeviceType.fromInt(mDevice.getPicNo());
        setViews(generalDeviceType);
        // Must follow setViews, since the button fields are assigned there.
        setDefaultListeners(generalDeviceType);
        // Runs last so that its click listeners replace the defaults set just before.
        setDeviceListeners(generalDeviceType);
    }

    /**
     * For example, CURTAIN gives OPEN_STOP_CLOSE, GATE gives TOGGLE, and SOCKET and LIGHT both
     * give ON_OFF.
     */
    private ControlType getControlType(GeneralDeviceType generalDeviceType) {
        switch (generalDeviceType) {
            case ROLLER_SHUTTER:
            case ROLLER_BLIND:
            case ROMAN_BLIND:
            case VENETIAN_BLIND:
            case GATE_ROLLED:
                return ControlType.UP_STOP_DOWN;
            case CURTAIN:
                return ControlType.OPEN_STOP_CLOSE;
            case SOCKET:
            case LIGHT:
                return ControlType.ON_OFF;
            case GATE:
                return ControlType.TOGGLE;
            default:
                return ControlType.UNKNOWN;
        }
    }

    private void setViews(GeneralDeviceType generalDeviceType) {
        final int layout;
        switch (getControlType(generalDeviceType)) {
            case UP_STOP_DOWN:
            // OPEN_STOP_CLOSE reuses the up/stop/down layout and the same listeners. Only the
            // icons from getControlIcons differ.
            case OPEN_STOP_CLOSE:
                layout = R.layout.device_control_up_stop_down;
                break;
            case ON_OFF:
                layout = R.layout.device_control_on_off;
                break;
            case TOGGLE:
                layout = R.layout.device_control_toggle;
                break;
            case UNKNOWN:
            default:
                layout = R.layout.device_control_unknown;
                break;
        }
        // Inflating into this LinearLayout attaches the views to it, which is why the findViewById
        // calls below can find them.
        inflate(mContext, layout, this);

        ImageView deviceImageView = (ImageView) findViewById(R.id.device_image);
        deviceImageView.setImageResource(generalDeviceType.getBackgroundResource());

        // A button whose id the inflated layout lacks stays null. setDefaultListeners touches only
        // the buttons belonging to the chosen control type.
        btOpen = (ImageButton) findViewById(R.id.bt_open);
        btDown = (ImageButton) findViewById(R.id.bt_down);
        btStop = (ImageButton) findViewById(R.id.bt_stop);
        btOn = (ImageButton) findViewById(R.id.bt_on);
        btOff = (ImageButton) findViewById(R.id.bt_off);
        btToggle = (ImageButton) findViewById(R.id.bt_toggle);

        /* Setting the pictograms of correspondig buttons */
        Map<String, Integer> controlIcons = generalDeviceType.getControlIcons();
        // The icon map's keys pick the button: "UP" goes to btOpen, and a key not listed here is
        // ignored.
        for ( Map.Entry<String, Integer> icon : controlIcons.entrySet()) {
            switch (icon.getKey()) {
                case "UP":
                    btOpen.setImageResource(icon.getValue());
                    break;
                case "STOP":
                    btStop.setImageResource(icon.getValue());
                    break;
                case "DOWN":
                    btDown.setImageResource(icon.getValue());
                    break;
                case "ON":
                    btOn.setImageResource(icon.getValue());
                    break;
                case "OFF":
                    btOff.setImageResource(icon.getValue());
                    break;
                case "TOGGLE":
                    btToggle.setImageResource(icon.getValue());
                    break;
            }
        }
    }

    /**
     * Wires a touch listener and a click command for each button of the control type. UNKNOWN
     * falls through with nothing wired.
     */
    private void setDefaultListeners(GeneralDeviceType generalDeviceType) {
        switch (getControlType(generalDeviceType)) {
            case UP_STOP_DOWN:
            case OPEN_STOP_CLOSE:
                btOpen.setOnTouchListener(onTouchListener);
                btOpen.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        id2SDK.deviceExecute(mDevice.getHostId(), mDevice, Constants.MotoCmd.UP);
                    }
                });

                btStop.setOnTouchListener(onTouchListener);
                btStop.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        id2SDK.deviceExecute(mDevice.getHostId(), mDevice, Constants.MotoCmd.STOP);
                    }
                });

                btDown.setOnTouchListener(onTouchListener);
                btDown.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        id2SDK.deviceExecute(mDevice.getHostId(), mDevice, Constants.MotoCmd.DOWN);
                    }
                });
                break;
            case ON_OFF:
                btOn.setOnTouchListener(onTouchListener);
                btOn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The on and off buttons send the motor commands UP and STOP, not
                        // dedicated light commands.
                        id2SDK.deviceExecute(mDevice.getHostId(), mDevice, Constants.MotoCmd.UP);
                    }
                });

                btOff.setOnTouchListener(onTouchListener);
                btOff.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        id2SDK.deviceExecute(mDevice.getHostId(), mDevice, Constants.MotoCmd.STOP);
                    }
                });
                break;
            case TOGGLE:
                btToggle.setOnTouchListener(onTouchListener);
                btToggle.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Every press sends the same UP command, since the view keeps no record of
                        // the gate's state.
                        id2SDK.deviceExecute(mDevice.getHostId(), mDevice, Constants.MotoCmd.UP);
                    }
                });
                break;
        }
    }

    /**
     * Only for venetian blinds, this replaces the open and down click listeners and keeps their
     * touch listeners; the stop button is left unchanged. A short tap sends the move command
     * immediately followed by STOP. A long press sends only the move command, so the motor keeps
     * going until STOP is pressed.
     */
    private void setDeviceListeners (GeneralDeviceType generalDeviceType) {
        if (generalDeviceType == GeneralDeviceType.VENETIAN_BLIND) {
            btOpen.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    id2SDK.deviceExecute(mDevice.getHostId(), mDevice, Constants.MotoCmd.UP);
                    id2SDK.deviceExecute(mDevice.getHostId(), mDevice, Constants.MotoCmd.STOP);
                }
            });

            btDown.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    id2SDK.deviceExecute(mDevice.getHostId(), mDevice, Constants.MotoCmd.DOWN);
                    id2SDK.deviceExecute(mDevice.getHostId(), mDevice, Constants.MotoCmd.STOP);
                }
            });

            btOpen.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    id2SDK.deviceExecute(mDevice.getHostId(), mDevice, Constants.MotoCmd.UP);
                    // Returning true consumes the long click, so the click listener's extra STOP
                    // is not sent after the long press.
                    return true;
                }
            });

            btDown.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    id2SDK.deviceExecute(mDevice.getHostId(), mDevice, Constants.MotoCmd.DOWN);
                    return true;
                }
            });
        }
    }
}
