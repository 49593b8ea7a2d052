/*
 * Base view for controlling one device, holding the device and the shared SDK instance. After
 * sending a command, a subclass calls startWaitForResponse; if no updateDeviceView arrives within
 * the delay, an error dialog is shown. An update, a new wait or detaching from the window cancels
 * the pending timeout, and none is posted in demo mode. The empty hooks are left for subclasses.
 */
package pl.solrora.yoodafeedback.core.device;

import android.content.Context;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.solmeno.data.Constants;
import com.solmeno.data.Device;

import pl.solrora.yoodafeedback.R;
import pl.solrora.yoodafeedback.core.AdapterSDK;
import pl.solrora.yoodafeedback.utils.DialogHelper;

public abstract class BidirectionalDeviceControlView extends LinearLayout {
	protected AdapterSDK id2SDK = AdapterSDK.getInstance();
	protected Device mDevice;
	private ImageView batteryStatusView;
	private Handler waitForResponseHandler = new Handler();
	private Runnable theresNoResponseRunnable = new Runnable() {

		@Override
		public void run() {
			deviceNotResponding();
		}
	};

	public BidirectionalDeviceControlView(Context context, Device device) {
		super(context);
		mDevice = device;
	}

	public void setFavouriteControlVisibility(boolean visible) {

	}

	/**
	 * True only for motor or light types.
	 */
	public static boolean hasDeviceTypeView(Constants.DeviceType deviceType) {
		if (Constants.DeviceType.isMotor(deviceType) || Constants.DeviceType.isLight(deviceType))
			return true;
		return false;
	}

	public void setBatteryStatusView(Device.BatteryStatus batteryStatus) {

	}

	/**
	 * Any update counts as the awaited response, whatever isComingFromApp says.
	 */
	public void updateDeviceView(Device device, boolean isComingFromApp) {
		cancelWaitForResponse();
		cancelAnimation();
	}

	public void updateDeviceView(Device device) {
		updateDeviceView(device, true);
	}

	protected void startWaitForResponse(int millis) {
		// Cancelling first keeps at most one timeout pending.
		cancelWaitForResponse();
		if (!id2SDK.isDemoMode()) {
			waitForResponseHandler.postDelayed(theresNoResponseRunnable, millis);
		}
	}

	protected void deviceNotResponding() {
		new DialogHelper(getContext(), DialogHelper.DialogType.ATTENTION_SIGLE, R.string.title_error, R.string.device_not_responding).showNoResultDialog();
	}

	protected void cancelWaitForResponse() {
		waitForResponseHandler.removeCallbacks(theresNoResponseRunnable);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		cancelWaitForResponse();
	}

	public void cancelAnimation() {

	}

	public void animateFullOpen() {

	}

	public void animateFullClose() {

	}
}
