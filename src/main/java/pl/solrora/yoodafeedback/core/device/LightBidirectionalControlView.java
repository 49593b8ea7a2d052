/*
 * Shows a light device's on/off state and sends its commands through the AdapterSDK singleton. The
 * constructor inflates the layout, binds the views and paints the state from the device's
 * isLightOn(). updateDeviceView lets the superclass handle the update first, then shows this view,
 * hides the sync indicator and repaints from the new device. setControlViews must run before any
 * repaint, because it assigns the image views that setViewsOnChange writes to.
 */
package pl.solrora.yoodafeedback.core.device;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;

import com.solmeno.data.Constants;
import com.solmeno.data.Device;

import pl.solrora.yoodafeedback.R;
import pl.solrora.yoodafeedback.core.AdapterSDK;

/**
 * Control view for a light device
 */
public class LightBidirectionalControlView extends BidirectionalDeviceControlView {

    private Context mContext;

    private ImageView toggleImage;
    private ImageView toggleButton;
    private Switch toggleSwitch;
    private View syncImageView;
    private Handler handler = new Handler();

    private boolean changedByUpdate;

    public LightBidirectionalControlView(Context context, Device device) {
        super(context, device);
        this.mContext = context;
        inflate(context, R.layout.light_bidirectional_control, this);
        // Must come after inflate, so the ids resolve, and before setViewsOnChange, which would
        // otherwise dereference null image views.
        setControlViews();
        setViewsOnChange(device.isLightOn());
    }

    private void setControlViews() {
        toggleButton = (ImageView) findViewById(R.id.toggle_light_button);
        toggleImage = (ImageView) findViewById(R.id.toggle_light_image);
        syncImageView = findViewById(R.id.sync_imageview);
        // The button and the image both send the same CLOSE command whatever the light's state.
        // The picture changes only when updateDeviceView delivers a new device.
        toggleButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                AdapterSDK.getInstance().deviceExecute(mDevice.getHostId(), mDevice, Constants.LightCmd.CLOSE);
            }
        });
        toggleImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                AdapterSDK.getInstance().deviceExecute(mDevice.getHostId(), mDevice, Constants.LightCmd.CLOSE);
            }
        });

        // The test_on and test_off views send motor UP and DOWN commands to the same device.
        findViewById(R.id.test_on).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AdapterSDK.getInstance().deviceExecute(mDevice.getHostId(), mDevice, Constants.MotoCmd.UP);
            }
        });
        findViewById(R.id.test_off).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AdapterSDK.getInstance().deviceExecute(mDevice.getHostId(), mDevice, Constants.MotoCmd.DOWN);
            }
        });
    }

    /**
     * For example, true shows switch_on at full opacity, and false shows switch_off with the image
     * dimmed to 0.3 alpha.
     */
    private void setViewsOnChange(boolean isChecked) {
        toggleButton.setImageResource(isChecked ? R.drawable.switch_on : R.drawable.switch_off);
        toggleImage.setAlpha(isChecked ? 1f : 0.3f);
    }

    @Override
    public void updateDeviceView(Device newDevice, boolean isComingFromApp) {
        super.updateDeviceView(newDevice, isComingFromApp);
        setVisibility(View.VISIBLE);
        syncImageView.setVisibility(View.GONE);
        setViewsOnChange(newDevice.isLightOn());
    }
}
