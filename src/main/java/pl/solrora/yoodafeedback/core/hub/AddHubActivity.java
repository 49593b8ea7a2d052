package pl.solrora.yoodafeedback.core.hub;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.solmeno.data.HostBox;
import com.solmeno.data.Location;
import com.solmeno.id.BaseActivity;

import pl.solrora.yoodafeedback.R;
import pl.solrora.yoodafeedback.utils.DialogHelper;
import pl.solrora.yoodafeedback.utils.UserUtils;

/**
 * Adds a hub: the hub is given the Wi-Fi network name and password, the SDK's Wi-Fi config finds
 * it, and the hub found is bound to the current location. The screen closes once the bound hub is
 * reported.
 */
public class AddHubActivity extends BaseActivity {

    /**
     * Search budget handed to the SDK, in seconds. It stays below the loading overlay's own
     * timeout, so the SDK's answer comes before the overlay gives up.
     */
    private static final int WIFI_CONFIG_TIMEOUT_SECS = 25;

    private EditText etWifiName, etWifiPassword;
    private Button btConnect;

    /**
     * True from the start of a Wi-Fi config until its result, so results of searches not started
     * here are ignored.
     */
    private boolean isConfiguring = false;
    /**
     * True once bindHost was sent; the next hostFound is the bound hub and closes the screen.
     */
    private boolean isBinding = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_hub);
        findView();
        init();
        addListener();
        setToolbar(R.string.add_hub);
    }

    private void findView() {
        etWifiName = (EditText) findViewById(R.id.add_hub_wifi_name_edittext);
        etWifiPassword = (EditText) findViewById(R.id.add_hub_wifi_password_edittext);
        btConnect = (Button) findViewById(R.id.add_hub_connect_button);

        etWifiPassword.setTypeface(Typeface.DEFAULT);
        etWifiPassword.setTransformationMethod(new PasswordTransformationMethod());
    }

    private void init() {
        String ssid = id2SDK.getCurentWifiSSID();
        if (ssid != null) {
            etWifiName.setText(ssid);
        }
    }

    private void addListener() {
        btConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startWifiConfig();
            }
        });
    }

    private void startWifiConfig() {
        String ssid = etWifiName.getText().toString().trim();
        // The password is sent as typed; only a blank one is refused.
        String password = etWifiPassword.getText().toString();

        if (UserUtils.isEmptyOrNull(ssid)) {
            Toast.makeText(this, R.string.wifi_name_cannot_be_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        if (UserUtils.isEmptyOrNull(password)) {
            Toast.makeText(this, R.string.wifi_password_cannot_be_empty, Toast.LENGTH_SHORT).show();
            return;
        }

        isConfiguring = true;
        showLoadingDialog(R.string.searching_for_hub);
        id2SDK.startWifiConfig(ssid, password, WIFI_CONFIG_TIMEOUT_SECS);
    }

    @Override
    public void didWifiConfigResult(boolean result, String mac, String errorMessage) {
        super.didWifiConfigResult(result, mac, errorMessage);
        if (!isConfiguring) {
            return;
        }
        isConfiguring = false;

        if (result) {
            // The overlay stays up until the bound hub is reported by hostFound.
            isBinding = true;
            updateLoadingDialogTitle(getString(R.string.adding_hub));
            Location location = id2SDK.getCurrentLocation();
            String locationId = location != null ? location.getLocationId() : null;
            id2SDK.bindHost(mac, getString(R.string.hub), locationId);
        } else {
            showErrorDialog(errorMessage);
        }
    }

    @Override
    public void didAddCloudHubToLocation(boolean result, String message) {
        super.didAddCloudHubToLocation(result, message);
        // A refused bind comes here instead of hostFound.
        if (isBinding && !result) {
            isBinding = false;
            showErrorDialog(message);
        }
    }

    @Override
    public void hostFound(HostBox host) {
        super.hostFound(host);
        if (isBinding) {
            isBinding = false;
            closeLoadingDialog();
            finish();
        }
    }

    private void showErrorDialog(String message) {
        closeLoadingDialog();
        if (UserUtils.isEmptyOrNull(message)) {
            message = getString(R.string.hub_not_found);
        }
        new DialogHelper(this, DialogHelper.DialogType.ERROR_SIGLE,
                getString(R.string.add_hub), message).showNoResultDialog();
    }
}
