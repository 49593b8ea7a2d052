/*
 * Builds the control UI for a device. A bidirectional type with a dedicated precise view gets that
 * view, chosen by its picture number, inside the two-way layout. Every other device gets a
 * OneWayControlView. State changes and favourite visibility are forwarded only to the precise view
 * and ignored when there is none.
 */
package pl.solrora.yoodafeedback.core.device;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.solmeno.data.Constants;
import com.solmeno.data.Device;

import pl.solrora.yoodafeedback.R;
import pl.solrora.yoodafeedback.core.Helpers;

public class DeviceControlView extends LinearLayout {

    private BidirectionalDeviceControlView deviceBidirectionalControlView;
    private Device mDevice;

    public DeviceControlView(Context context, Device device) {
        super(context);
        this.mDevice = device;
        Constants.DeviceType deviceType = mDevice.getDeviceType();
        boolean isBidirectional = Helpers.isDeviceBidirectional(deviceType);
        // The layout depends only on bidirectionality, even when the branch below adds a one-way
        // view.
        int layoutId = isBidirectional ? R.layout.device_control_two_way : R.layout.device_control_one_way;
        inflate(context, layoutId, this);
        //we check if a new view has to be added
        if (isBidirectional && BidirectionalDeviceControlView.hasDeviceTypeView(deviceType)) {
            // Light and venetian blind get their own views, and any curtain kind gets the curtain
            // view. Everything else falls back to the shutter view.
            GeneralDeviceType generalDeviceType = GeneralDeviceType.fromInt(mDevice.getPicNo());
            if (generalDeviceType == GeneralDeviceType.LIGHT) {
                deviceBidirectionalControlView = new LightBidirectionalControlView(context, device);
            } else if (generalDeviceType == GeneralDeviceType.VENETIAN_BLIND) {
                deviceBidirectionalControlView = new VenetianBlindBidirectionalControlView(context, device);
            } else if (GeneralDeviceType.isCurtain(generalDeviceType)) {
                deviceBidirectionalControlView = new CurtainBidirectionalControlView(context, device);
            } else {
                deviceBidirectionalControlView = new ShutterBidirectionalControlView(context, device);
            }
            ViewGroup container = (ViewGroup) findViewById(R.id.precise_control_container);
            container.addView(deviceBidirectionalControlView);
        }else{
            // Bidirectional types without a dedicated view also land here, leaving
            // deviceBidirectionalControlView null.
            OneWayControlView oneWayControlView = new OneWayControlView(context, device);
            ViewGroup container = (ViewGroup) findViewById(R.id.device_one_way_control_container);
            container.addView(oneWayControlView);
        }
    }

    public void setFavouriteControlVisibility(boolean isVisible) {
        if (deviceBidirectionalControlView != null) {
            deviceBidirectionalControlView.setFavouriteControlVisibility(isVisible);
        }
    }

    /**
     * Passes the new device state and its battery status to the precise view.
     */
    public void onDeviceStateChange(Device device) {
        if (deviceBidirectionalControlView != null) {
            deviceBidirectionalControlView.updateDeviceView(device);
            deviceBidirectionalControlView.setBatteryStatusView(device.getBatteryStatus());
        }
    }
}
