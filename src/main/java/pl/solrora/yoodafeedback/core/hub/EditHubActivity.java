/*
 * Edits one hub taken from the "hostbox" extra. onCreate wires views, listener and toolbar, then
 * init fills in the name and MAC and asks the SDK for the hub's time, which arrives later through
 * hostUpdate. A rename is kept in hubName and shown at once, but reaches the SDK only when SAVE is
 * pressed; DELETE asks for confirmation before unbinding. Both SDK calls put up the loading
 * overlay, and the matching callback closes it and then either finishes the screen or shows an
 * error dialog.
 */
package pl.solrora.yoodafeedback.core.hub;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.solmeno.data.HostBox;
import com.solmeno.id.BaseActivity;

import pl.solrora.yoodafeedback.R;
import pl.solrora.yoodafeedback.core.CustomToolbarActionListener;
import pl.solrora.yoodafeedback.utils.DialogHelper;
import pl.solrora.yoodafeedback.utils.Toolbar;

/**
 * Shows a hub's name, MAC and time, renames it and removes it from the account. The hub comes in
 * the "hostbox" extra.
 */
public class EditHubActivity extends BaseActivity implements CustomToolbarActionListener {

    private HostBox mHost;
    private String hubName;

    private TextView hubNameTextView, hubMacTextView, hubTimeTextView;
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_hub);

        findView();
        addListener();
        setToolbar();
        init();
    }

    private void findView() {
        hubNameTextView = (TextView) findViewById(R.id.edit_hub_name_textview);
        hubMacTextView = (TextView) findViewById(R.id.edit_hub_mac_textview);
        hubTimeTextView = (TextView) findViewById(R.id.edit_hub_time_textview);
    }

    private void addListener() {
        findViewById(R.id.edit_hub_name_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setName();
            }
        });
    }

    /**
     * Keeps the returned toolbar so setName can add SAVE later; DELETE is shown from the start.
     */
    protected void setToolbar() {
        toolbar = setToolbar(R.string.edit_hub);
        toolbar.setActionListener(this);
        toolbar.addAction(Toolbar.ActionType.DELETE);
    }

    private void init() {
        mHost = (HostBox) getIntent().getSerializableExtra("hostbox");
        // Without a hub the screen finishes before any view is filled or any SDK call is made;
        // hostUpdate checks mHost for this case.
        if (mHost == null) {
            finish();
            return;
        }
        hubName = mHost.getName();
        hubNameTextView.setText(hubName);
        hubMacTextView.setText(mHost.getMacAddr());

        // The answer comes through hostUpdate, which fills the time.
        id2SDK.requestHostTime(mHost.getHostId());
    }

    private void setName() {
        DialogHelper dialogHelper = new DialogHelper(this, DialogHelper.DialogType.ENTER_INFO,
                R.string.title_hub_name, R.string.enter_hub_name);

        dialogHelper.setEditText(hubName);
        // A null answer leaves everything as it was.
        String newName = dialogHelper.showSetInfoDialog();
        if (newName != null) {
            newName = newName.trim();
            if (newName.equals("")) {
                Toast.makeText(this, R.string.name_cannot_be_ampty, Toast.LENGTH_SHORT).show();
                return;
            }
            hubName = newName;
            hubNameTextView.setText(hubName);

            // SAVE appears only for a name that differs from the stored one.
            if (!hubName.equals(mHost.getName())) {
                toolbar.addAction(Toolbar.ActionType.SAVE);
            }
        }
    }

    private void save() {
        // A name that was changed and then set back leaves SAVE on the toolbar; pressing it then
        // only closes the screen, with no SDK call.
        if (hubName.equals(mHost.getName())) {
            finish();
            return;
        }

        showLoadingDialog();
        // The hub id goes as its decimal text, so 5 becomes "5", and hubName fills both text
        // arguments; didEditCloudHubRemark ends the wait.
        id2SDK.setHostCostomInfo(getHostIdString(), hubName, hubName);
    }

    private void delete() {
        showLoadingDialog();
        // Only the hub id is passed; the answer comes through didDelCloudHub.
        id2SDK.unbindHost(getHostIdString(), null, null);
    }

    private String getHostIdString() {
        return String.valueOf(mHost.getHostId());
    }

    @Override
    public void onClick(View view) {
        // Views whose tag is a Toolbar.ActionType are handled as toolbar actions; any other click
        // does nothing here.
        if (view.getTag() instanceof Toolbar.ActionType) {
            onCustomToolbarActionClick((Toolbar.ActionType) view.getTag());
        }
    }

    @Override
    public void onCustomToolbarActionClick(Toolbar.ActionType actionType) {
        switch (actionType) {
            case DELETE:
                DialogHelper dialogHelper = new DialogHelper(this,
                        DialogHelper.DialogType.WEIGHT_ATTENTION_YES_OR_NOT,
                        R.string.delete, R.string.delete_hub_confirm);
                // The confirmation dialog returns the choice directly; only a yes starts the
                // deletion.
                if (dialogHelper.showYesOrNoDialog()) delete();
                break;
            case SAVE:
                save();
                break;
        }
    }

    @Override
    public void hostUpdate(HostBox host) {
        super.hostUpdate(host);
        // Only an update that carries a time replaces the one shown.
        if (mHost != null && host.getHostId() == mHost.getHostId() && host.getHostTime() != null) {
            hubTimeTextView.setText(host.getHostTimeString());
        }
    }

    @Override
    public void didEditCloudHubRemark(boolean result, String message) {
        super.didEditCloudHubRemark(result, message);
        closeLoadingDialog();
        // On success the screen closes; on failure it stays, keeping the new name so SAVE can be
        // pressed again.
        if (result) {
            finish();
        } else {
            showErrorDialog(message);
        }
    }

    @Override
    public void didDelCloudHub(boolean result, String email, String message) {
        super.didDelCloudHub(result, email, message);
        closeLoadingDialog();
        if (result) {
            finish();
        } else {
            showErrorDialog(message);
        }
    }

    private void showErrorDialog(String message) {
        // A missing or empty message is replaced by a generic one; a message made only of spaces
        // is shown as it is.
        if (message == null || message.equals("")) {
            message = getString(R.string.error_abnormal_operation);
        }
        new DialogHelper(this, DialogHelper.DialogType.ERROR_SIGLE,
                getString(R.string.edit_hub), message).showNoResultDialog();
    }
}
