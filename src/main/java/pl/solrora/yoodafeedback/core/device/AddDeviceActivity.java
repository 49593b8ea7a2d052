/*
 * Walks the user through adding a device to a hub: choosing the hub, choosing standard or
 * bidirectional type through DataActivity, then pairing. Pressing pair starts a countdown on the
 * button and asks the SDK to create a device under a unique name. The deviceCreated and
 * deviceUpdated callbacks then choose the next step: the motor-direction screen, the
 * limit-position screens, or EditDeviceActivity. Screen results come back through
 * onActivityResult, which advances the same flags. A timeout, an error after creation, back press,
 * or destroy with limits still unset sends a Del for the created device.
 */
package pl.solrora.yoodafeedback.core.device;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.solmeno.data.Constants;
import com.solmeno.data.Device;
import com.solmeno.data.HostBox;
import com.solmeno.data.HostDataEntity;
import com.solmeno.id.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import pl.solrora.yoodafeedback.R;
import pl.solrora.yoodafeedback.core.AdapterSDK;
import pl.solrora.yoodafeedback.core.DataActivity;
import pl.solrora.yoodafeedback.core.DeviceStateHolder;
import pl.solrora.yoodafeedback.core.enums.LimitPosition;
import pl.solrora.yoodafeedback.utils.DialogHelper;
import pl.solrora.yoodafeedback.utils.IntentUtils;

public class AddDeviceActivity extends BaseActivity {


	/**
	 * The request and result codes share the value 111, and onActivityResult checks both.
	 */
	public static final int REQUEST_CHECK_MOTOR_DIRECTION = 111;
	public static final int RESULT_CHECK_MOTOR_DIRECTION = 111;

	private final static int COUNTER_MESSAGE = 1;
	private Device createdDevice;
	private int solmenoPicNo;
	private List<HostBox> mHubs = new ArrayList<>();
	private HostBox selectedHub;
	private TextView selectedHubTextView;
	private boolean isBidirectionDeviceSelected = false;
	private boolean isDeviceExternalRadio = false;
	private boolean requestingLimits = false;
	/**
	 * Progress of limit setup: the first is set from the point status answer, the top and bottom
	 * flags from limit-screen results, and onDestroy reads them to decide on deletion.
	 */
	private boolean deviceRequiresLimitPositions = false, isMotorDirectionSet = false, isTopLimitSet = false, isBottomLimitSet = false;
	private boolean isCreationFinished = false;
	private Button btPair;
	private int count;
	private boolean deviceCreating;
	/**
	 * Counts pairing time on the button. createDevice sets count to 20 and sends the first message
	 * at once, so the button shows 20 down to 2 at one-second steps, and the timeout branch runs
	 * about 19 seconds later, when count reaches 1.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == COUNTER_MESSAGE) {
				if (count > 1) {
					btPair.setText(String.valueOf(count));
					count--;
					sendEmptyMessageDelayed(COUNTER_MESSAGE, 1000);
				} else {
					// On timeout, deletes any device already created and turns the button into a
					// retry that calls createDevice again.
					removeMessages(COUNTER_MESSAGE);

					if (createdDevice != null) {
						createdDevice.setEntityMode(HostDataEntity.EntityMode.Del);
						id2SDK.breedDataEntity(createdDevice.getHostId(), createdDevice);
					}
					deviceCreating = false;
					btPair.setText(R.string.try_again_uc);
					btPair.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							createDevice();
						}
					});
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_device);
		findView();
		init();
		addListener();
		setToolbar(R.string.add_device);
	}

	private void findView() {
		selectedHubTextView = (TextView) findViewById(R.id.add_device_select_hub_textview);
		btPair = (Button) findViewById(R.id.add_device_pair_button);
	}

	/**
	 * Only hubs in Control status count, and selectedHub ends as the last such hub in list order.
	 * With none the screen closes; with one among several hubs its name is shown but picking is
	 * disabled; with two or more the layout opens DataActivity in select mode.
	 */
	private void init() {

		mHubs.addAll(id2SDK.getHostList());

		int hubCounter = 0;
		String hubName = "";
		for (HostBox hub : mHubs) {
			if (hub.getHostStatus() == HostBox.HostStatus.Control) {
				hubName = hub.getName();
				hubCounter++;
				selectedHub = hub;
			}
		}
		View selectHubLayout = findViewById(R.id.add_device_select_hub_layout);

		if (hubCounter < 1) {
			finish();
		} else if (hubCounter == 1) {
			// A single hub that is also the only one leaves nothing to choose, so the selector is
			// hidden.
			if (mHubs.size() == 1) {
				selectHubLayout.setVisibility(View.GONE);
			} else {
				selectedHubTextView.setText(hubName);

				findViewById(R.id.add_device_select_hub_imageview).setVisibility(View.GONE);
				selectHubLayout.setOnClickListener(null);
			}
		} else {
			selectedHubTextView.setText(hubName);
			selectHubLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(AddDeviceActivity.this, DataActivity.class);
					intent.putExtra("select_mode", true);
					startActivityForResult(intent, IntentUtils.REQUEST_HOST_BOX);
				}
			});
		}

	}

	private void addListener() {
		// Both type layouts start the same request and differ only in the bidirectional flag,
		// which is kept for the pairing instructions and later routing.
		findViewById(R.id.add_device_select_standard_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isBidirectionDeviceSelected = false;

				Intent intent = new Intent(AddDeviceActivity.this, DataActivity.class);
				intent.putExtra("data_type", 4);
				intent.putExtra("is_device_bidirectional", isBidirectionDeviceSelected);
				startActivityForResult(intent, IntentUtils.REQUEST_GENERAL_DEVICE_TYPE_VALUE);
			}
		});
		findViewById(R.id.add_device_select_bidirectional_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isBidirectionDeviceSelected = true;

				Intent intent = new Intent(AddDeviceActivity.this, DataActivity.class);
				intent.putExtra("data_type", 4);
				intent.putExtra("is_device_bidirectional", isBidirectionDeviceSelected);
				startActivityForResult(intent, IntentUtils.REQUEST_GENERAL_DEVICE_TYPE_VALUE);
			}
		});
		btPair.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createDevice();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (requestCode == IntentUtils.REQUEST_HOST_BOX && resultCode == IntentUtils.RESULT_HOST_BOX) {
			selectedHub = (HostBox) intent.getSerializableExtra("hostbox");
			selectedHubTextView.setText(selectedHub.getName());
		} else if (requestCode == IntentUtils.REQUEST_GENERAL_DEVICE_TYPE_VALUE && resultCode == IntentUtils.RESULT_GENERAL_DEVICE_TYPE_VALUE) {
			// Defaults to 0 when the extra is missing; the value is stored as the device's picture
			// number in deviceCreated.
			solmenoPicNo = intent.getIntExtra("general_device_type_value", 0);

			findViewById(R.id.add_device_pair_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.add_device_select_type_layout).setVisibility(View.GONE);
			if (isBidirectionDeviceSelected) {
				((TextView) findViewById(R.id.add_device_pair_textview)).setText(R.string.add_device_bidirectional_instruction);
			} else {
				((TextView) findViewById(R.id.add_device_pair_textview)).setText(R.string.add_device_standard_instruction);
			}
		}
		// Reached after the direction screen: the next step is the limit check, either directly or
		// through a fresh point status request.
		if (requestCode == REQUEST_CHECK_MOTOR_DIRECTION && resultCode == RESULT_CHECK_MOTOR_DIRECTION) {
			isMotorDirectionSet = true;
			if (isDeviceExternalRadio) {
				checkLimitPositions(createdDevice);
			} else {
				startRequestingLimits();
			}
		}
		// Runs for any result code; a cancelled limit screen sets no flag, so the next check asks
		// for the same limit again.
		if (requestCode == IntentUtils.REQUEST_SET_LIMIT) {
			if (resultCode == IntentUtils.RESULT_SET_LIMIT) {
				LimitPosition limitPosition = (LimitPosition) intent.getSerializableExtra("device_limit_position");
				if (limitPosition == LimitPosition.TOP)
					isTopLimitSet = true;
				if (limitPosition == LimitPosition.BOTTOM)
					isBottomLimitSet = true;
			}

			if (isDeviceExternalRadio) {
				checkLimitPositions(createdDevice);
			} else {
				id2SDK.requestDevicePointStatus(createdDevice.getHostId(), createdDevice);
			}
		}
	}

	/**
	 * The countdown starts and the button is disabled before the hub check, so with no hub the
	 * countdown still runs out into the retry button.
	 */
	private void createDevice() {
		deviceCreating = true;
		count = 20;
		handler.sendEmptyMessage(COUNTER_MESSAGE);
		btPair.setOnClickListener(null);

		if (selectedHub == null)
			return;
		// Name search starts at device count plus one. Example: with three devices and one of them
		// named "Device #4", #4 is rejected (case-insensitively) and #5 is used.
		int idx = id2SDK.getDeviceList().size() + 1;
		boolean ok;
		String nextName;

		// Find a name for device that is not duplicate
		do {
			ok = true;
			nextName = String.format("%s #%d", getString(R.string.device), idx);

			for (Device device : id2SDK.getDeviceList()) {
				if (device.getName().equalsIgnoreCase(nextName)) {
					ok = false;
					break;
				}
			}
			idx++;
		} while (!ok);

		long hostId = selectedHub.getHostId();
		Device newDevice = new Device();
		newDevice.setHostId(hostId);
		// idx was incremented once past the accepted number, so idx - 1 rebuilds the accepted
		// name.
		newDevice.setName(String.format("%s #%d", getString(R.string.device), idx - 1));
		newDevice.setEntityMode(HostDataEntity.EntityMode.Create);
		id2SDK.breedDataEntity(this, hostId, newDevice);
	}

	/**
	 * Acts only while a creation is pending, so a callback arriving after the timeout is ignored.
	 * Standard devices and lights are marked finished; other bidirectional devices go on to
	 * direction and limit setup in deviceUpdated.
	 */
	@Override
	public void deviceCreated(long hostId, Device device) {
		super.deviceCreated(hostId, device);
		if (deviceCreating) {
			deviceCreating = false;
			handler.removeMessages(COUNTER_MESSAGE);
			createdDevice = device;


			GeneralDeviceType.getDefault().getIntValue();
			if (!isBidirectionDeviceSelected) {
				isCreationFinished = true;
			}

			if (Constants.DeviceType.isLight(createdDevice.getDeviceType())) {
				isCreationFinished = true;
				GeneralDeviceType.LIGHT.getIntValue();
			}

			// Saves the type picked earlier as the picture number and sends an Edit, whose update
			// reaches deviceUpdated.
			createdDevice.setPicNo((short) solmenoPicNo);
			createdDevice.setEntityMode(HostDataEntity.EntityMode.Edit);
			id2SDK.breedDataEntity(createdDevice.getHostId(), createdDevice);
		}
	}

	@Override
	public void didOperatorFailed(Constants.Error error) {
		super.didOperatorFailed(error);

		String errorMsg = null;
		switch (error) {
			case DEVICE_NOT_EXIST:
				errorMsg = getString(R.string.device_not_created);
				break;
			case DEVICE_NUMNER_OVERFLOW:
				errorMsg = getString(R.string.max_number_of_objects_reached, AdapterSDK.MAX_NUMBER_DEVICES);
				break;
			default:
				errorMsg = getString(R.string.error_abnormal_operation);
				break;
		}

		// While creating, the error is only shown and the screen stays; after creation, the device
		// is deleted and the screen closes.
		if (deviceCreating) {
			closeLoadingDialog();
			if (errorMsg != null) {
				// The dialog is built only after a Looper is prepared for the calling thread if it
				// lacks one.
				if (Looper.myLooper() == null) {
					Looper.prepare();
				}
				DialogHelper dialogHelper = new DialogHelper(AddDeviceActivity.this, DialogHelper.DialogType.ATTENTION_SIGLE, getString(R.string.add_device), errorMsg);
				dialogHelper.showNoResultDialog();
			}
		} else if (createdDevice != null) {
			createdDevice.setEntityMode(HostDataEntity.EntityMode.Del);
			id2SDK.breedDataEntity(-1, createdDevice);
			if (Looper.myLooper() == null) {
				Looper.prepare();
			}
			DialogHelper dialogHelper = new DialogHelper(AddDeviceActivity.this, DialogHelper.DialogType.ATTENTION_SIGLE, getString(R.string.add_device), errorMsg);
			dialogHelper.showNoResultDialog();
			finish();
		}
	}

	/**
	 * Shows the limit progress layout; the answer arrives in didRequestDevicePointStatus.
	 */
	private void startRequestingLimits() {
		(findViewById(R.id.add_device_setting_limit_layout)).setVisibility(View.VISIBLE);

		requestingLimits = true;
		id2SDK.requestDevicePointStatus(createdDevice.getHostId(), createdDevice);
	}

	@Override
	public void didRequestDevicePointStatus(Device device) {
		super.didRequestDevicePointStatus(device);
		if (device.equals(createdDevice)) {
			requestingLimits = false;
			// Limits are required when either the up or the down point is missing.
			deviceRequiresLimitPositions = !(device.isSettingUpPointPrecent()) || !(device.isSettingDownPointPrecent());

			if (!deviceRequiresLimitPositions) {
				switchToDeviceEdit();
			} else
				checkLimitPositions(device);
		}
	}

	private void switchToDeviceEdit() {
		Intent intent = new Intent(AddDeviceActivity.this, EditDeviceActivity.class);
		intent.putExtra("device", createdDevice);
		intent.putExtra("device_added", true);
		startActivity(intent);
		finish();

	}

	@Override
	public void deviceUpdated(long hostId, Device device) {
		// Read before super marks the answer received: an info request or a command of the app's
		// own awaits this device's answer.
		DeviceStateHolder.DeviceState state = DeviceStateHolder.getInstance().getDeviceState(device.getDeviceId());
		super.deviceUpdated(hostId, device);
		if (createdDevice != null) {
			if (device.getDeviceId() == createdDevice.getDeviceId()) {
				// Keeps a clone of the latest state so later screens get current point and type
				// data.
				createdDevice = device.clone();
				// While a creation is still pending, an update for the remembered device opens the
				// editor directly.
				if (deviceCreating) {
					Intent intent = new Intent(AddDeviceActivity.this, EditDeviceActivity.class);
					intent.putExtra("device", device);
					startActivity(intent);
					finish();
				} else if (!isCreationFinished && isBidirectionDeviceSelected && !isMotorDirectionSet && Constants.DeviceType.isMotor(createdDevice.getDeviceType())) {
					findViewById(R.id.add_device_pair_layout).setVisibility(View.GONE);
					Intent intent = new Intent(AddDeviceActivity.this, EditDeviceDirectionActivity.class);
					intent.putExtra("device", createdDevice);
					startActivityForResult(intent, REQUEST_CHECK_MOTOR_DIRECTION);
				} else if (isCreationFinished) {
					switchToDeviceEdit();
				}
			}
		} else {
			// Tried to add duplicate device: an update that no request of the app's asked for
			if (deviceCreating && state != DeviceStateHolder.DeviceState.RESPONDING && state != DeviceStateHolder.DeviceState.WORKING) {
				// Stops the countdown before leaving so its timeout branch does not run later.
				handler.removeMessages(COUNTER_MESSAGE);

				DialogHelper dialogHelper = new DialogHelper(this, DialogHelper.DialogType.ATTENTION_SIGLE,
						getString(R.string.add_device),
						getString(R.string.device_already_paired));
				dialogHelper.showNoResultDialog();
				finish();
			}
		}
	}

	/**
	 * Curtains, found by mapping the picture number through GeneralDeviceType, are asked for both
	 * limits even when points exist; other devices only for missing points. Top is asked before
	 * bottom, and each result returns here through onActivityResult. Example: a curtain with top
	 * already set opens the bottom screen.
	 */
	private void checkLimitPositions(Device device) {

		GeneralDeviceType type = GeneralDeviceType.fromInt(device.getPicNo());
		boolean isCurtain = GeneralDeviceType.isCurtain(type);

		if (!isTopLimitSet && (isCurtain || !(device.isSettingUpPointPrecent()))) {
			Intent intent = new Intent(AddDeviceActivity.this, EditDeviceLimitPositionActivity.class);
			intent.putExtra("device", device);
			intent.putExtra("device_limit_position", LimitPosition.TOP);
			startActivityForResult(intent, IntentUtils.REQUEST_SET_LIMIT);
		} else if (!isBottomLimitSet && (isCurtain || !(device.isSettingDownPointPrecent()))) {
			Intent intent = new Intent(AddDeviceActivity.this, EditDeviceLimitPositionActivity.class);
			intent.putExtra("device", device);
			intent.putExtra("device_limit_position", LimitPosition.BOTTOM);
			startActivityForResult(intent, IntentUtils.REQUEST_SET_LIMIT);
		} else {
			switchToDeviceEdit();
		}
	}

	@Override
	public void onBackPressed() {
		// Leaving by back discards the created device.
		if (createdDevice != null) {
			createdDevice.setEntityMode(HostDataEntity.EntityMode.Del);
			id2SDK.breedDataEntity(createdDevice.getHostId(), createdDevice);
		}
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// switchToDeviceEdit finishes this screen too, so the device is deleted here only when
		// limits were required and at least one is still unset.
		if (deviceRequiresLimitPositions && (!isTopLimitSet || !isBottomLimitSet) && createdDevice != null) {
			createdDevice.setEntityMode(HostDataEntity.EntityMode.Del);
			id2SDK.breedDataEntity(createdDevice.getHostId(), createdDevice);
		}
	}
}
