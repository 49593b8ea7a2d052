/*
 * Edits one scheduled timer for a scene. It reads the scene and an optional timer id from the
 * launching intent, shows hour and minute spinners and seven weekday checkboxes, and sends the
 * timer through id2SDK as a create, an edit or a delete. onCreate runs findView, init and
 * setToolbar in that order, and setViews runs on every resume, so the views and mTimer must exist
 * before the first resume. Hour and minute go straight into mTimer, while the days collect in
 * daysSelected until save packs them into a bit mask. The SDK timer callbacks close the screen
 * once the host confirms the change.
 */
package pl.solrora.yoodafeedback.core.scene;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.solmeno.data.Constants;
import com.solmeno.data.HostDataEntity;
import com.solmeno.data.Scene;
import com.solmeno.data.Timer;
import com.solmeno.id.BaseActivity;

import pl.solrora.yoodafeedback.R;
import pl.solrora.yoodafeedback.core.AdapterSDK;
import pl.solrora.yoodafeedback.core.CustomToolbarActionListener;
import pl.solrora.yoodafeedback.core.Helpers;
import pl.solrora.yoodafeedback.utils.DialogHelper;
import pl.solrora.yoodafeedback.utils.Toolbar;

public class SetTimerActivity extends BaseActivity implements CustomToolbarActionListener, AdapterView.OnItemSelectedListener {

    private Spinner hourSpinner, minuteSpinner;
    private TextView tvName;
    /**
     * Index 0 is Monday and index 6 is Sunday. daysSelected and the bits of the timer loop mark
     * use the same order.
     */
    private CheckBox[] daysCheckBox = new CheckBox[7];

    private Scene mScene;
    private Timer mTimer;
    /**
     * True when the intent had no timer id. It selects Create or Edit on save, decides whether a
     * Delete action is offered, and limits error dialogs to creation.
     */
    private boolean isNewTimer = false;
    /**
     * Holds one entry per weekday, each 0 or 1. For a new timer it stays all zero until boxes are
     * checked.
     */
    private byte[] daysSelected = new byte[7];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_timer);
        findView();
        init();
        setToolbar();
    }

    @Override
    protected void onResume() {
        super.onResume();
        setViews();
    }

    private void findView() {
        tvName = (TextView) findViewById(R.id.tv_name);

        hourSpinner = (Spinner) findViewById(R.id.hour_spinner);
        minuteSpinner = (Spinner) findViewById(R.id.minute_spinner);
        daysCheckBox[0] = (CheckBox) findViewById(R.id.monday);
        daysCheckBox[1] = (CheckBox) findViewById(R.id.tuesday);
        daysCheckBox[2] = (CheckBox) findViewById(R.id.wednesday);
        daysCheckBox[3] = (CheckBox) findViewById(R.id.thursday);
        daysCheckBox[4] = (CheckBox) findViewById(R.id.friday);
        daysCheckBox[5] = (CheckBox) findViewById(R.id.saturday);
        daysCheckBox[6] = (CheckBox) findViewById(R.id.sunday);
    }

    private void init() {
        // With no scene there is nothing to attach the timer to, so the activity finishes. The
        // return skips the rest of init, but onCreate still calls setToolbar afterwards.
        mScene = (Scene) getIntent().getSerializableExtra("scene");
        if (mScene == null) {
            finish();
            return;
        }

        // A missing or zero timer_id means a new timer is being built.
        long timerId = getIntent().getLongExtra("timer_id", 0);
        if (timerId == 0) {
            isNewTimer = true;
            mTimer = new Timer();
            mTimer.setSceneId(mScene.getSceneId());
            mTimer.setOn(true);
            // Appending the current time in milliseconds makes the default name differ between
            // timers created for the same scene.
            String name = getString(R.string.timer) + ": " + mScene.getName() + " " + System.currentTimeMillis();
            mTimer.setName(name);
        } else {
            // -1L is passed as the host id here and in every breedDataEntity call. If the SDK
            // finds no timer for the id, the activity closes.
            mTimer = id2SDK.getTimer(-1L, timerId);
            if (mTimer == null) {
                finish();
                return;
            }

            int timerLoopMark = mTimer.getTimerLoopMark();
            // Copies bit i of the loop mark into daysSelected[i]. For example, a mark of 21
            // (binary 0010101) marks Monday, Wednesday and Friday with 1 and the others with 0.
            // Bits above bit 6 are ignored.
            for (byte i = 0; i < 7; i++) {
                daysSelected[i] = (byte) ((timerLoopMark >> i) & 0x0001);
            }
        }
    }

    protected void setToolbar() {
        Toolbar toolbar = setToolbar(R.string.set_timer);
        toolbar.setActionListener(this);
        // Only an existing timer can be deleted, so DELETE is added, ahead of SAVE, only in that
        // case.
        if (!isNewTimer) {
            toolbar.addAction(Toolbar.ActionType.DELETE);
        }
        toolbar.addAction(Toolbar.ActionType.SAVE);
    }

    private void setViews() {
        tvName.setText(mScene.getName());

        hourSpinner.setOnItemSelectedListener(this);
        // Each position maps one-to-one to its value: position 5 shows "05" and means hour or
        // minute 5.
        String[] hours = new String[24];
        for (int i = 0; i < 24; i++) {
            hours[i] = String.format("%02d", i);
        }
        ArrayAdapter hoursAdapter = new ArrayAdapter(this, R.layout.spinner_item, hours);
        hoursAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        hourSpinner.setAdapter(hoursAdapter);
        // The stored hour is used as a spinner position, so it must lie in 0..23. The minute must
        // likewise lie in 0..59.
        hourSpinner.setSelection(mTimer.getHour());

        minuteSpinner.setOnItemSelectedListener(this);
        String[] minutes = new String[60];
        for (int i = 0; i < 60; i++) {
            minutes[i] = String.format("%02d", i);
        }
        ArrayAdapter minutesAdapter = new ArrayAdapter(this, R.layout.spinner_item, minutes);
        minutesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        minuteSpinner.setAdapter(minutesAdapter);
        minuteSpinner.setSelection(mTimer.getMinute());

        // Names are applied by index, so weekdaysLocalNames must return at least seven entries in
        // the checkbox order, Monday first.
        String[] daysOfWeek = Helpers.weekdaysLocalNames();
        for (byte i = 0; i < daysSelected.length; i++) {
            daysCheckBox[i].setChecked(daysSelected[i] == 1);
            daysCheckBox[i].setText(daysOfWeek[i]);
        }
    }

    /**
     * Keeps daysSelected in step with the box the user tapped. save reads this array, not the
     * checkboxes.
     */
    public void onCheckboxClicked(View view) {
        boolean isChecked = ((CheckBox) view).isChecked();
        // Check which checkbox was clicked
        switch (view.getId()) {
            case R.id.monday:
                daysSelected[0] = (byte) (isChecked ? 1 : 0);
                break;
            case R.id.tuesday:
                daysSelected[1] = (byte) (isChecked ? 1 : 0);
                break;
            case R.id.wednesday:
                daysSelected[2] = (byte) (isChecked ? 1 : 0);
                break;
            case R.id.thursday:
                daysSelected[3] = (byte) (isChecked ? 1 : 0);
                break;
            case R.id.friday:
                daysSelected[4] = (byte) (isChecked ? 1 : 0);
                break;
            case R.id.saturday:
                daysSelected[5] = (byte) (isChecked ? 1 : 0);
                break;
            case R.id.sunday:
                daysSelected[6] = (byte) (isChecked ? 1 : 0);
                break;
        }
    }

    private void save() {
        // bit i of the loop mark is set when day i (Monday first) is selected
        int dayOfWeekFlags = 0;
        for (byte i = 0; i < daysSelected.length; i++) {
            // Math.pow returns a double and += narrows it back to int. With Monday and Sunday
            // checked, 1 + 64 gives a mask of 65.
            dayOfWeekFlags += (daysSelected[i] == 1) ? Math.pow(2, i) : 0;
        }
        mTimer.setTimerLoopMark(dayOfWeekFlags);

        // The loading dialog stays up until a timer callback finishes the activity or, for a new
        // timer, didOperatorFailed closes it.
        showLoadingDialog();
        if (isNewTimer) {
            mTimer.setEntityMode(HostDataEntity.EntityMode.Create);
            // Creating passes the activity as an extra argument; editing and deleting do not.
            id2SDK.breedDataEntity(SetTimerActivity.this, -1L, mTimer);
        } else {
            mTimer.setEntityMode(HostDataEntity.EntityMode.Edit);
            id2SDK.breedDataEntity(-1L, mTimer);
        }
    }

    private void delete() {
        showLoadingDialog();
        mTimer.setEntityMode(HostDataEntity.EntityMode.Del);
        id2SDK.breedDataEntity(-1L, mTimer);
    }

    @Override
    public void onClick(View view) {
        // Toolbar action views carry their ActionType as the view tag. Clicks on any other view
        // are ignored.
        if (view.getTag() instanceof Toolbar.ActionType) {
            onCustomToolbarActionClick((Toolbar.ActionType) view.getTag());
        }
    }

    @Override
    public void onCustomToolbarActionClick(Toolbar.ActionType action) {
        switch (action) {
            case DELETE:
                // The delete goes ahead only when showYesOrNoDialog returns true.
                boolean dialogResult = new DialogHelper(this,
                        DialogHelper.DialogType.WEIGHT_ATTENTION_YES_OR_NOT,
                        R.string.delete,
                        R.string.delete_timer_confirm).showYesOrNoDialog();
                if (dialogResult) {
                    delete();
                }
                break;
            case SAVE:
                save();
                break;
        }
    }

    @Override
    public void timerCreated(long hostId, Timer timer) {
        // Any created timer closes the screen, with no check that it is mTimer.
        super.timerCreated(hostId, timer);
        finish();
    }

    @Override
    public void timerUpdated(long hostId, Timer timer) {
        super.timerUpdated(hostId, timer);
        // Only an update to this screen's own timer, judged by Timer.equals, closes it.
        if (timer.equals(mTimer)) {
            finish();
        }
    }

    @Override
    public void timerDeleted(long hostId, Timer timer) {
        super.timerDeleted(hostId, timer);
        if (timer.equals(mTimer)) {
            finish();
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (parent == hourSpinner) {
            // The position can be cast directly because it equals the hour. The same holds for the
            // minute below.
            mTimer.setHour((short) position);
        }
        if (parent == minuteSpinner) {
            mTimer.setMinute((short) position);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void didOperatorFailed(Constants.Error error) {
        super.didOperatorFailed(error);

        // Error dialogs are shown only while creating. For edits and deletes this method adds
        // nothing to the base handling.
        if (isNewTimer) {
            String msg = null;
            switch (error) {
                case TIMER_NUMBER_OVERFLOW:
                    // A timer-count overflow builds a message naming the
                    // AdapterSDK.MAX_NUMBER_TIMERS limit; every other error gets the generic
                    // abnormal-operation text.
                    msg = getString(R.string.max_number_of_objects_reached, AdapterSDK.MAX_NUMBER_TIMERS);
                    break;
                default:
                    msg = getString(R.string.error_abnormal_operation);
                    break;
            }
            closeLoadingDialog();
            if (msg != null) {
                // Prepares a Looper for the calling thread if it has none, before the dialog is
                // built.
                if (Looper.myLooper() == null) Looper.prepare();
                new DialogHelper(this, DialogHelper.DialogType.ATTENTION_SIGLE,
                        getString(R.string.add_timer), msg).showNoResultDialog();
            }
        }
    }
}
