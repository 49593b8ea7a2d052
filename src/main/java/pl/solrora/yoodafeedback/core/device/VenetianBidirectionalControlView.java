/*
 * Draws and drives a two-way venetian blind control: a vertical preview where the finger sets how
 * far the blind is closed, a slat-angle control, and a draggable favourite-position marker, with a
 * tap on the bottom margin swapping the percent and angle panels. Touch handlers turn finger
 * positions into a percent or angle, show it live in the info text, and on release call
 * moveToPercentAndAngle, which sends one combined command through the inherited SDK object, marks
 * the device as working and animates the preview. The first onMeasure reads view heights and calls
 * updateDeviceView, which sets the baselines percentBeforeChange and angleBeforeChange that every
 * small-change filter compares against. If no reply arrives in time, deviceNotResponding puts the
 * overlays back at the baseline.
 */
package pl.solrora.yoodafeedback.core.device;

import android.content.Context;
import android.os.Handler;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solmeno.data.Cmd;
import com.solmeno.data.Constants;
import com.solmeno.data.Device;

import pl.solrora.yoodafeedback.R;
import pl.solrora.yoodafeedback.core.DevicesSynchroniser;
import pl.solrora.yoodafeedback.core.Helpers;
import pl.solrora.yoodafeedback.utils.DialogHelper;

public class VenetianBidirectionalControlView extends BidirectionalDeviceControlView {

    static final int MAX_SWIPE_TIME = 400;
    static final int MIN_DISTANCE = 250;

    private enum SlideView {
        PERCENT,
        ANGLE
    }
    /**
     * Which panel is showing; the bottom-margin tap flips it.
     */
    private SlideView currentSlideView = SlideView.PERCENT;
    private View favouriteControl;
    private View favouriteLine;
    private View syncImageView;
    private Context mContext;
    private View controlOverlay;
    private View previewOverlay;
    /**
     * Measured height of the arrow image on the control overlay; every overlay position subtracts
     * it, so the overlay sits that far above the target y.
     */
    private int controlOverlayOffsetY;
    private float x1,x2;
    private long startClickTime;
    private View percentLayout, angleLayout,   angleControl,  angleFavControl;
    private LinearLayout slatsLayout;
    private TextView infoTextView;
    /**
     * Measured height of the preview, 0 until the first onMeasure; every conversion between
     * percent and pixels goes through it.
     */
    private int deviceViewHeight;
    /**
     * Guards the one-time setup in onMeasure; any touch on a control also clears it, so a later
     * measure pass cannot reset the display under the finger.
     */
    private boolean shouldMeasure = true;
    private int percentAtControl = 0;
    private int angleAtControl = 90;
    /**
     * Last values reported by the device through updateDeviceView; the touch filters, the
     * animation skip, the response timeout and the not-responding reset all measure against these.
     */
    private int percentBeforeChange;
    private int angleBeforeChange;
    private boolean updateDevicePara = false;
    /**
     * Set by a long press on the favourite marker; only while it is true do move events drag the
     * marker, and release clears it.
     */
    private boolean isSettingFavCtrl = false;
    private float favCtrlY, favCtrlDeltaY;
    /**
     * favPercent is the favourite position, 50 until the device reports a non-zero one;
     * newFavPercent is the value being dragged.
     */
    private int newFavPercent, favPercent = 50;
    /**
     * Created on the thread that builds the view, so the delayed runnables below run on that
     * thread's looper.
     */
    private Handler handler = new Handler();


    public VenetianBidirectionalControlView(Context context, Device device) {
        super(context, device);
        mContext = context;
        inflate(context, R.layout.venetian_bidirectional_control, this);
        setControlViews();
        // Stays hidden until updateDeviceView first fills in real positions.
        setVisibility(View.INVISIBLE);
    }

    private void setControlViews(){
        percentLayout = findViewById(R.id.motor_view_container);
        angleLayout = findViewById(R.id.angle_control_container);
        angleFavControl = findViewById(R.id.angle_favourite_imageview);
        controlOverlay = findViewById(R.id.device_precise_control_control_overlay);
        previewOverlay = findViewById(R.id.device_precise_control_preview_overlay);
        favouriteControl = findViewById(R.id.motor_control_favourite_imageview);
        favouriteLine = findViewById(R.id.motor_control_favourite_indicator_line);
        angleControl = findViewById(R.id.angle_control_indicator);
        slatsLayout = (LinearLayout) findViewById(R.id.slats_layout);
        infoTextView = (TextView) findViewById(R.id.info_textview);
        syncImageView = findViewById(R.id.sync_imageview);

        angleLayout.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // The favourite angle marker rotates about the dummy centre view, whose y is only
                // known after layout, so it is re-read on each layout change.
                angleFavControl.setPivotY(findViewById(R.id.dummy_center).getY());
            }
        });

        ((ImageView) previewOverlay).setImageResource(R.drawable.shutter_outer_background);

        favouriteControl.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                isSettingFavCtrl = true;
                Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
                // Buzzes for 300 ms to show that dragging is now enabled; returning false leaves
                // the event unconsumed.
                vibrator.vibrate(300);
                return false;
            }
        });

        favouriteControl.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                shouldMeasure = false;
                int halfHeight = view.getHeight() / 2;
                int percent;
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Keeps the marker's starting y for restoring it if the new favourite is
                        // declined, and the gap between marker top and finger so the marker does
                        // not jump to the finger.
                        favCtrlY = view.getY();
                        favCtrlDeltaY = view.getY() - motionEvent.getRawY();
                        break;

                    case MotionEvent.ACTION_MOVE:
                        if(isSettingFavCtrl) {
                            // The marker's centre, where the line goes: its top plus half its height.
                            float y = motionEvent.getRawY() + favCtrlDeltaY + halfHeight;
                            // Percent of the preview height at the marker centre, e.g. a centre at
                            // 300 px of a 400 px preview gives 75.
                            percent = (int) (100 * y / deviceViewHeight);
                            // Inside 0 to 100 the marker and line follow the finger; outside, they
                            // stay put and the value is clamped to 100 or 0.
                            if(percent >= 0 && percent <= 100) {
                                favouriteControl.setTranslationY(y - halfHeight);
                                favouriteLine.setTranslationY(y);
                            }else if(percent >= 0) {
                                percent = 100;
                            }else if(percent < 0) {
                                percent = 0;
                            }
                        } else {
                            percent = 0;
                        }
                        newFavPercent = percent;
                        break;

                    case MotionEvent.ACTION_UP:
                        if(isSettingFavCtrl){
                            isSettingFavCtrl = false;
                            // The dialog opens 100 ms after release, outside this touch dispatch;
                            // returning true consumes the release.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    askToSetNewFav(newFavPercent);
                                }
                            }, 100);
                            return true;
                        }else if(favPercent > percentBeforeChange - 2 && favPercent < percentBeforeChange + 2) {
                            break;
                        }
                        infoTextView.setVisibility(View.GONE);
                        syncImageView.setVisibility(View.VISIBLE);
                        moveToPercentAndAngle(favPercent, angleAtControl);
                        break;
                }
                // Returning false lets the view's own touch handling run, which is where the long
                // press is detected.
                return false;
            }
        });

        findViewById(R.id.angle_control_view).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                shouldMeasure = false;
                updateDevicePara = true;
                int y = event.getY() < 0 ? 0 : event.getY() > v.getHeight() ? v.getHeight() : (int) event.getY();
                // Clamped y maps to 0 to 180 degrees through a whole percent, e.g. y 50 of a 200
                // px control gives 25 percent and then 45 degrees.
                int angle = ((y * 100) / v.getHeight()) * 180 / 100;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_MOVE:
                        // Angles less than 5 degrees from the reported angle are ignored, both
                        // while dragging and on release, so no command is sent for them.
                        if(angle > angleBeforeChange - 5 && angle < angleBeforeChange + 5)
                            break;
                        infoTextView.setText("< " + Helpers.angleTranslated(angle) + "°" + " >");
                        infoTextView.setVisibility(View.VISIBLE);
                        syncImageView.setVisibility(View.GONE);
                        // Both angle markers rotate by the negated angle; the slats get their own
                        // clamped rotation.
                        angleControl.setRotation(-angle);
                        angleFavControl.setRotation(-angle);
                        setSlatsAngle(angle);
                        break;

                    case MotionEvent.ACTION_UP:
                        if(angle > angleBeforeChange - 5 && angle < angleBeforeChange + 5)
                            break;
                        infoTextView.setVisibility(View.GONE);
                        syncImageView.setVisibility(View.VISIBLE);
                        moveToPercentAndAngle(percentAtControl, angle);
                        // Later position commands reuse this angle. Releasing the angle control
                        // and each reported angle change it; it starts at 90.
                        angleAtControl = angle;
                        break;
                }
                // Consumes every event so the whole gesture stays with this control.
                return true;
            }
        });

        findViewById(R.id.motor_precise_control_preview).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                shouldMeasure = false;
                updateDevicePara = true;
                int y = event.getY() < 0 ? 0 : event.getY() > v.getHeight() ? v.getHeight() : (int) event.getY();
                // The overlay follows the clamped finger on every event, even ones filtered out
                // below.
                controlOverlay.setTranslationY(y - controlOverlayOffsetY);
                // 0 is the top of the preview and 100 the bottom, e.g. y 150 of 300 px gives 50.
                int percent = (y * 100) / v.getHeight();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_MOVE:
                        // Moves within 1 percent of the reported position neither update the label
                        // nor, on release, send a command.
                        if(percent > percentBeforeChange - 2 && percent < percentBeforeChange + 2)
                            break;
                        infoTextView.setText("< " + percent + "%" + " >");
                        infoTextView.setVisibility(View.VISIBLE);
                        syncImageView.setVisibility(View.GONE);
                        break;

                    case MotionEvent.ACTION_UP:
                        if(percent > percentBeforeChange - 2 && percent < percentBeforeChange + 2)
                            break;
                        infoTextView.setVisibility(View.GONE);
                        syncImageView.setVisibility(View.VISIBLE);
                        moveToPercentAndAngle(percent, angleAtControl);
                        percentAtControl = percent;
                        break;
                }
                return true;
            }
        });

        findViewById(R.id.margin_bottom).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The shown panel shrinks to 0.8 and fades out over 300 ms; a runnable posted for
                // the same 300 ms then hides it, restores its scale, and grows and fades in the
                // other panel from 0.8.
                if(currentSlideView == SlideView.ANGLE) {
                    currentSlideView = SlideView.PERCENT;
                    angleLayout.animate().alpha(0).scaleX(0.8f).scaleY(0.8f).setDuration(300);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            angleLayout.setVisibility(View.GONE);
                            angleLayout.setScaleX(1.0f);
                            angleLayout.setScaleY(1.0f);
                            percentLayout.setAlpha(0);
                            percentLayout.setScaleX(0.8f);
                            percentLayout.setScaleY(0.8f);
                            percentLayout.setVisibility(View.VISIBLE);
                            percentLayout.animate().alpha(1).scaleX(1.0f).scaleY(1.0f).setDuration(300);
                        }

                    }, 300);
                }else if(currentSlideView == SlideView.PERCENT){
                    currentSlideView = SlideView.ANGLE;
                    percentLayout.animate().alpha(0).scaleX(0.8f).scaleY(0.8f).setDuration(300);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            percentLayout.setVisibility(View.GONE);
                            percentLayout.setScaleX(1.0f);
                            percentLayout.setScaleY(1.0f);
                            angleLayout.setAlpha(0);
                            angleLayout.setScaleX(0.8f);
                            angleLayout.setScaleY(0.8f);
                            angleLayout.setVisibility(View.VISIBLE);
                            angleLayout.animate().alpha(1).scaleX(1.0f).scaleY(1.0f).setDuration(300);
                        }

                    }, 300);
                }
            }
        });
    }

    private void setSlatsAngle(int angle){
        int slatAngle = angleForSlatView(angle);
        // Every child of the slat layout gets the same rotation.
        for (int i = 0; i < slatsLayout.getChildCount(); i++) {
            View view = slatsLayout.getChildAt(i);
            view.setRotation(slatAngle);
        }
    }

    private void askToSetNewFav(int percent) {
        DialogHelper dialogHelper = new DialogHelper(mContext, DialogHelper.DialogType.ATTENTION_YES_OR_NO,
                getResources().getString(R.string.favourite_position),
                getResources().getString(R.string.ask_to_set_new_fav_pos, newFavPercent));

        // The dialog result is read as a boolean at once: yes stores the value locally and on the
        // device through the SDK, no puts the marker back at the y saved on touch down, with the
        // line at its centre.
        if (dialogHelper.showYesOrNoDialog()) {
            favPercent = newFavPercent;
            id2SDK.setDeviceFavoriteXCPercent(mDevice.getHostId(), mDevice, newFavPercent);
        } else {
            favouriteControl.setY(favCtrlY);
            favouriteLine.setY(favCtrlY + favouriteControl.getHeight() / 2);
        }
    }

    @Override
    public void setFavouriteControlVisibility(boolean visible){
        favouriteLine.setVisibility(visible ? View.VISIBLE : View.GONE);
        favouriteControl.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void moveToPercentAndAngle(int percent, int angle) {
        // Packs percent and angle into one motor command via Helpers, runs it for the device's
        // host, flags the device as working at that percent in the shared DevicesSynchroniser,
        // then animates.
        Cmd cmd = Constants.MotoCmd.PERCENT_RUNING_LIGHT_DIMMER.setData(
                Helpers.getPercentRunningLightDimmerData(true, true, (short) percent, (short) angle));
        id2SDK.deviceExecute(mDevice.getHostId(), mDevice, cmd);
        DevicesSynchroniser.getInstance().setDeviceWorking(mDevice, percent);
        animateToPercent(percent);
    }

    private void animateToPositionY(int y) {
        controlOverlay.setTranslationY(y - controlOverlayOffsetY);
        // y is pixels from the top of the preview; the control overlay jumps there, while the
        // preview overlay animates to y minus the full height, e.g. on a 400 px preview, 25
        // percent is y 100 and a translation of -300.
        previewOverlay.animate()
                .translationY(y - deviceViewHeight)
                .setDuration(getAnimationDuration(y - deviceViewHeight));
    }

    private void animateToPercent(int percent){
        // Targets within 2 percent of the baseline get neither animation nor response timer; since
        // a touch release needs a gap of at least 2 to send, a gap of exactly 2 sends the command
        // without either.
        if(percent > percentBeforeChange - 3 && percent < percentBeforeChange + 3) {
            return;
        }
        animateToPositionY(deviceViewHeight * percent / 100);
        startWaitForResponse(percent);
    }

    @Override
    public void animateFullOpen(){
        // 0 percent is fully open and 100 fully closed, matching top and bottom of the preview.
        animateToPercent(0);
    }

    @Override
    public void animateFullClose(){
        animateToPercent(100);
    }

    @Override
    public void updateDeviceView(Device device, boolean isComingFromApp){
        super.updateDeviceView(device, isComingFromApp);
        setVisibility(View.VISIBLE);

        // updateDevicePara turns true on the first touch of either control and is never cleared.
        int percent = Helpers.getDeviceMotorPercent(device, updateDevicePara);
        percentBeforeChange = percent;
        percentAtControl = percent;
        // Same pixel mapping as animateToPositionY, applied without animation.
        previewOverlay.setTranslationY(deviceViewHeight * (percent - 100) / 100);
        controlOverlay.setTranslationY(deviceViewHeight * percent / 100 - controlOverlayOffsetY);

        int angle = Helpers.getDeviceMotorAngle(device, updateDevicePara);
        angleBeforeChange = angle;
        angleAtControl = angle;
        angleControl.setRotation(-angle);
        setSlatsAngle(angle);
        // Shows percent, the raw angle and the Helpers-translated angle; the sync icon stays
        // hidden until a new command.
        infoTextView.setText(percent + "% | " + angle + " | " + Helpers.angleTranslated(angle) + "°");
        infoTextView.setVisibility(View.VISIBLE);
        syncImageView.setVisibility(View.GONE);
    }

    @Override
    public void cancelAnimation(){
        previewOverlay.animate().cancel();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Setup runs once, on the first measure that comes before any touch, because the heights
        // read below are only known after measuring.
        if(shouldMeasure == false)
            return;

        shouldMeasure = false;
        controlOverlayOffsetY = findViewById(R.id.control_overlay_arrow_up_imageview).getMeasuredHeight();
        deviceViewHeight = findViewById(R.id.motor_precise_control_preview).getMeasuredHeight();
        
        angleFavControl.setPivotY(findViewById(R.id.dummy_center).getY());
        // Fills in the current device state now that heights exist, which also makes the view
        // visible.
        updateDeviceView(mDevice, false);
        setFavouriteControlViews();
    }

    private void setFavouriteControlViews() {
        int favPercentFromDevice = id2SDK.getDeviceFavoriteXCPercent(mDevice.getHostId(), mDevice);
        // A device favourite of 0 is taken as unset and the local value is drawn instead;
        // otherwise the device value replaces it, and the marker is centred on the line.
        if(favPercentFromDevice == 0)
            favPercentFromDevice = favPercent;
        else
            favPercent = favPercentFromDevice;
        favouriteLine.setTranslationY(deviceViewHeight * favPercentFromDevice / 100);
        favouriteControl.setTranslationY(deviceViewHeight * favPercentFromDevice / 100 - favouriteControl.getMeasuredHeight() / 2);
    }

    private int getAnimationDuration(float destinationY){
        // Duration scales with distance from the current translation: crossing the whole preview
        // takes 20000 ms, e.g. 200 px of a 400 px preview takes 10000 ms.
        return (int) (20000 * Math.abs(previewOverlay.getTranslationY() - destinationY) / deviceViewHeight);
    }

    @Override
    public void startWaitForResponse(int percent){
        // Timeout grows with travel, 10000 ms plus 200 ms per percent, e.g. moving from 30 to 80
        // percent waits 20000 ms.
        super.startWaitForResponse(10000 + Math.abs(percent - percentBeforeChange) * 200);
    }

    @Override
    protected void deviceNotResponding() {
        // Restores label and overlays to the last reported position, cancelling any running
        // preview animation first.
        int percent = percentBeforeChange;
        infoTextView.setText(percent + "%");
        infoTextView.setVisibility(View.VISIBLE);
        syncImageView.setVisibility(View.GONE);
        previewOverlay.animate().cancel();
        previewOverlay.setTranslationY(deviceViewHeight * (percent - 100) / 100);
        controlOverlay.setTranslationY(deviceViewHeight * percent / 100 - controlOverlayOffsetY);
        super.deviceNotResponding();
    }

    private int angleForSlatView(int angle){
        // Turns the control angle into a slat rotation where 0 is level: 90 gives 0, 0 gives 90
        // clamped to 85, 180 gives -90 clamped to -85.
        int converted =  90 - angle;
        if(converted > 85)
            converted = 85;
        else if(converted < -85)
            converted = -85;
        return converted;
    }
}
