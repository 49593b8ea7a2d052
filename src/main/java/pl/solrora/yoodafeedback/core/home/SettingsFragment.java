/*
 * Settings screen that shows the current location's name and wires up its rows. The hubs and
 * locations rows open DataActivity with a numeric data_type extra. Logout stores a logged-out
 * status and returns to sign-in. The alternative-mode row toggles ModeManager and updates its
 * label. All wiring happens in onStart, after the view exists, and is redone on each start.
 */
package pl.solrora.yoodafeedback.core.home;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solmeno.id.BaseActivity;

import pl.solrora.yoodafeedback.R;
import pl.solrora.yoodafeedback.core.AdapterSDK;
import pl.solrora.yoodafeedback.core.DataActivity;
import pl.solrora.yoodafeedback.core.MainActivity;
import pl.solrora.yoodafeedback.core.ModeManager;
import pl.solrora.yoodafeedback.utils.DialogHelper;
import pl.solrora.yoodafeedback.utils.MyOnTouchListener;
import pl.solrora.yoodafeedback.utils.UserUtils;

public class SettingsFragment extends Fragment {
    /**
     * Kept as a field so that the alternative-mode click handler can rewrite the label after
     * toggling.
     */
    private TextView alternativeModeTextView;


    public SettingsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs after onCreateView, so getView() is not null here. setActions relies on
        // that for each of its lookups.
        setActions();
        // Expects AdapterSDK to have a current location. Its name is read again on every start.
        String locationName = AdapterSDK.getInstance().getCurrentLocation().getName();
        TextView nameTextView = (TextView) getView().findViewById(R.id.settings_location_name);
        // The label is the locations string resource, followed by a colon and the location name.
        nameTextView.setText(getString(R.string.locations) + ": " + locationName);
    }

    private void setActions() {

        getView().findViewById(R.id.settings_hubs).setOnTouchListener(new MyOnTouchListener());
        getView().findViewById(R.id.settings_hubs).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), DataActivity.class);
                // DataActivity receives the number 0 here and 3 from the locations row, under the
                // same data_type key.
                intent.putExtra("data_type", 0);
                startActivity(intent);
            }
        });

        // In demo mode only the logout row's text changes. Its click handler stays the same.
        if (AdapterSDK.getInstance().isDemoMode()) {
            TextView logoutTextView = (TextView) getView().findViewById(R.id.settings_logout_textview);
            logoutTextView.setText(R.string.end_demo);
        }
        getView().findViewById(R.id.settings_logout).setOnTouchListener(new MyOnTouchListener());
        getView().findViewById(R.id.settings_logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The logged-out status is stored before leaving, so the next start does not treat
                // the user as logged in.
                UserUtils.storeLoginedStatus(getContext(), false);
                ((BaseActivity) getActivity()).quitToSignIn();
            }
        });

        getView().findViewById(R.id.settings_locations).setOnTouchListener(new MyOnTouchListener());
        getView().findViewById(R.id.settings_locations).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), DataActivity.class);
                intent.putExtra("data_type", 3);
                startActivity(intent);
            }
        });

        View alternativeModeView = getView().findViewById(R.id.settings_alt_mode);
        alternativeModeView.setOnTouchListener(new MyOnTouchListener());
        alternativeModeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the negation of the current state, so each click flips the mode.
                ModeManager.getInstance().setIsOn(getContext(), !ModeManager.getInstance().isOn());
                // The label reads ModeManager again after the change, so it shows the state that
                // was actually stored.
                alternativeModeTextView.setText("Tryby alternatywny: " + (ModeManager.getInstance().isOn() ? "wł." : "wył."));

                // Shows a single-button attention dialog that returns no result.
                new DialogHelper(getContext(), DialogHelper.DialogType.ATTENTION_SIGLE,
                        "Tryby alternatywny", "Aby tryb alternatywny działał poprawnie należy zrestartować aplikację").showNoResultDialog();

                // Back is triggered only when the host is a MainActivity. Under any other host the
                // screen stays open.
                if (getActivity() instanceof MainActivity) {
                    getActivity().onBackPressed();
                }
            }
        });
        // alternativeModeTextView is assigned only here. The click handler above uses it, and it
        // can only run after this line has run.
        alternativeModeTextView = (TextView) getView().findViewById(R.id.settings_alt_mode_textview);
        // Sets the initial label from the stored mode state on each start.
        alternativeModeTextView.setText("Tryby alternatywny: " + (ModeManager.getInstance().isOn() ? "wł." : "wył."));
    }

}
