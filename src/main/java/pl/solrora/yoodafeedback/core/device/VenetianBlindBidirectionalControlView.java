/*
 * Shows a venetian blind as two swappable pages: a vertical preview that sets how far the blind is
 * lowered, and a dial that sets the slat angle from 0 to 180. Touch handlers turn finger positions
 * into a percent or an angle, show a live preview, and on release send one command through
 * moveToPercentAndAngle, which also starts the travel animation and the response timeout. Device
 * reports come back through updateDeviceView, which redraws both pages and stores the reported
 * values in percentBeforeChange and angleBeforeChange. These values act as dead zones for small
 * touches and as the rollback point when the device does not answer. All pixel conversions depend
 * on deviceViewHeight and controlOverlayOffsetY, which are read on the first measure pass.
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

public class VenetianBlindBidirectionalControlView extends BidirectionalDeviceControlView {

    /**
     * Which page is on screen; the bottom margin click toggles it and picks the matching switch
     * icon.
     */
    private enum SlideView {
        PERCENT, ANGLE
    }

    private View percentLayout, angleLayout, angleFavControl, controlOverlay, previewOverlay, favouriteControl, favouriteLine, angleControl, syncImageView;
    private boolean shouldMeasure = true;
    /**
     * percentBeforeChange and angleBeforeChange hold the last values reported by the device;
     * angleAtControl starts at 90 and is sent as the angle with every percent-only move.
     */
    private int controlOverlayOffsetY, percentAtControl = 0, angleAtControl = 90, angleBeforeChange, percentBeforeChange, deviceViewHeight;
    private boolean updateDevicePara = false;
    private LinearLayout slatsLayout;
    private boolean isSettingFavCtrl = false;
    private int favPercent = 50;
    /**
     * favCtrlY is the favourite marker's Y at touch-down, used to put it back if the new favourite
     * is declined; favCtrlDeltaY is the grab offset between marker and finger.
     */
    private float x1, x2, favCtrlY, favCtrlDeltaY;
    private long startClickTime;
    private Handler handler = new Handler();
    private SlideView currentSlideView = SlideView.PERCENT;
    private int newFavPercent;
    private TextView infoTextView;

    static final int MAX_SWIPE_TIME = 400;
    static final int MIN_DISTANCE = 250;

    private Context mContext;

    public VenetianBlindBidirectionalControlView(Context context, Device device) {

        super(context, device);
        mContext = context;
        inflate(context, R.layout.venetian_bidirectional_control, this);
        setControlViews();
        // Stays invisible until the first updateDeviceView, which runs from onMeasure once the
        // sizes are known.
        setVisibility(INVISIBLE);
    }

    private void setControlViews() {

        percentLayout = findViewById(R.id.motor_view_container);
        angleLayout = findViewById(R.id.angle_control_container);
        angleFavControl = findViewById(R.id.angle_favourite_imageview);
        controlOverlay = findViewById(R.id.device_precise_control_control_overlay);
        previewOverlay = findViewById(R.id.device_precise_control_preview_overlay);
        favouriteControl = findViewById(R.id.motor_control_favourite_imageview);
        favouriteLine = findViewById(R.id.motor_control_favourite_indicator_line);
        angleControl = findViewById(R.id.angle_control_indicator);
        slatsLayout = (LinearLayout) findViewById(R.id.slats_layout);
        infoTextView = (TextView)findViewById(R.id.info_textview);
        syncImageView = findViewById(R.id.sync_imageview);

        angleLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // The pivot is recomputed after every layout so the angle favourite marker turns
                // around the dial centre given by dummy_center.
                angleFavControl.setPivotY(findViewById(R.id.dummy_center).getY());
            }
        });

        ((ImageView) previewOverlay).setImageResource(R.drawable.venetian_background);

        // A long press arms favourite editing; the touch listener below only moves the marker
        // while isSettingFavCtrl is set.
        favouriteControl.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                isSettingFavCtrl = true;
                Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(300);
                return false;
            }
        });

        favouriteControl.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Blocks later measure passes from rerunning the setup in onMeasure, which would
                // reset the overlays and the marker in the middle of a gesture.
                shouldMeasure = false;
                int halfHeight = v.getHeight() / 2;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        favCtrlY = v.getY();
                        favCtrlDeltaY = v.getY() - event.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE: {

                        int percent = 0;
                        if (isSettingFavCtrl) {

                            // favCtrlDeltaY keeps the grab offset, so the marker does not jump to
                            // the finger. y is the marker's centre, where the line goes.
                            float y = event.getRawY() + favCtrlDeltaY + halfHeight;

                            // The marker centre as a share of the preview height, e.g. height 500
                            // and y 125 gives 25%.
                            percent = (int) (100 * y / deviceViewHeight);

                            // Inside 0..100 the marker and line follow the finger; outside it, the
                            // percent is clamped but the marker stays at its last valid place.
                            if (percent >= 0 && percent <= 100) {

                                favouriteControl.setTranslationY(y - halfHeight);
                                favouriteLine.setTranslationY(y);

                            } else if (percent >= 0) {
                                percent = 100;
                            } else {
                                percent = 0;
                            }
                        }
                        newFavPercent = percent;

                        break;
                    }
                    // Releasing after a long-press drag ends editing and asks for confirmation
                    // after 100 ms; consuming the event stops it from also counting as a plain
                    // tap.
                    case MotionEvent.ACTION_UP:
                        if (isSettingFavCtrl) {
                            isSettingFavCtrl = false;
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    askToSetNewFav(newFavPercent);
                                }
                            }, 100);
                            return true;
                        }

                        // A plain tap moves the blind to the favourite unless the favourite is
                        // within 1% of the reported position, e.g. reported 50 with favourite 51
                        // sends nothing, while 52 moves it.
                        if (favPercent > percentBeforeChange - 2 && favPercent < percentBeforeChange + 2)
                            break;

                        infoTextView.setVisibility(GONE);
                        syncImageView.setVisibility(VISIBLE);
                        moveToPercentAndAngle(favPercent, angleAtControl);
                        break;
                }
                // Returning false lets the view's own touch handling run, which is what detects
                // the long press above.
                return false;
            }
        });

        findViewById(R.id.angle_control_bkg).setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                shouldMeasure = false;
                updateDevicePara = true;
                // The touch Y as a percent of the dial height, e.g. 100 px on a 400 px dial gives
                // 25.
                int percent = (int) event.getY() * 100 / v.getHeight();

                // The top and bottom 15% are stretched away from 50 by 1.2 so the ends are easier
                // to reach: 90 becomes 98, 95 becomes 104 and is capped at 100, and 10 becomes 2.
                if (percent > 85) {
                    percent -= 50;
                    percent = (int) (percent * 1.2) + 50;
                    if (percent > 100)
                        percent = 100;
                } else if (percent < 15) {
                    percent = 50 - percent;
                    percent = 50 - (int) (percent * 1.2);
                    if (percent < 0)
                        percent = 0;
                }

                // Percent maps linearly to degrees: 50 gives 90, 100 gives 180.
                int angle = percent * 180 / 100;

                switch (event.getAction()) {
                    case MotionEvent.ACTION_MOVE: {
                        // Moves within 4 degrees of the reported angle change nothing on screen.
                        if (angle > angleBeforeChange - 5 && angle < angleBeforeChange + 5)
                            break;

                        infoTextView.setText("< " + Helpers.angleTranslated(angle) + "°" + " >");
                        infoTextView.setVisibility(VISIBLE);
                        syncImageView.setVisibility(GONE);
                        // Both dial markers turn by the negative angle, and the slats follow
                        // through setSlatsAngle.
                        angleControl.setRotation(-angle);
                        angleFavControl.setRotation(-angle);
                        setSlatsAngle(angle);
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        // A release inside the dead zone only shows the plain angle and sends no
                        // command.
                        if (angle > angleBeforeChange - 5 && angle < angleBeforeChange + 5) {
                            infoTextView.setText(Helpers.angleTranslated(angle) + "°");
                            break;
                        }

                        infoTextView.setVisibility(GONE);
                        syncImageView.setVisibility(VISIBLE);
                        // Percent -1 marks an angle-only command that keeps the blind's position.
                        moveToPercentAndAngle(-1, angle);
                        angleAtControl = angle;
                        break;
                    }
                }
                return true;
            }
        });


        findViewById(R.id.motor_precise_control_preview).setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                shouldMeasure = false;
                updateDevicePara = true;
                int translationY;

                // The touch Y is clamped to the preview, so dragging above or below it gives 0% or
                // 100%.
                if (event.getY() < 0)
                    translationY = 0;
                else if (event.getY() > v.getHeight())
                    translationY = v.getHeight();
                else
                    translationY = (int) event.getY();

                // The control overlay follows the finger, raised by the measured height of its
                // arrow image.
                controlOverlay.setTranslationY(translationY - controlOverlayOffsetY);

                int percent = translationY * 100 / v.getHeight();

                switch (event.getAction()) {
                    case MotionEvent.ACTION_MOVE: {

                        // Within 1% of the reported position the preview text is not updated; the
                        // same dead zone blocks sending on release.
                        if (percent > percentBeforeChange - 2 && percent < percentBeforeChange + 2)
                            break;

                        infoTextView.setText("< " + percent + "% >");
                        infoTextView.setVisibility(VISIBLE);
                        syncImageView.setVisibility(GONE);

                        break;
                    }
                    case MotionEvent.ACTION_UP: {

                        if (percent > percentBeforeChange - 2 && percent < percentBeforeChange + 2)
                            break;

                        infoTextView.setVisibility(GONE);
                        syncImageView.setVisibility(VISIBLE);
                        moveToPercentAndAngle(percent, angleAtControl);
                        // Only the position is sent here; the angle is the last one set on the
                        // dial, or 90 if the dial was never used.
                        percentAtControl = percent;

                        break;
                    }

                }
                return true;
            }
        });


        // Swaps pages: the visible one fades and shrinks to 0.8 over 300 ms, then is hidden with
        // its scale reset, and the other fades and grows in from 0.8.
        findViewById(R.id.margin_bottom).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentSlideView == SlideView.ANGLE) {
                    currentSlideView = SlideView.PERCENT;
                    ImageView switchImageView = ((ImageView) findViewById(R.id.battery_status_imageview));
                    switchImageView.setImageResource(R.drawable.subview_switch_1);
                    angleLayout.animate().alpha(0).scaleX(0.8f).scaleY(0.8f).setDuration(300);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            angleLayout.setVisibility(GONE);
                            angleLayout.setScaleX(1);
                            angleLayout.setScaleY(1);
                            percentLayout.setAlpha(0);
                            percentLayout.setScaleX(0.8f);
                            percentLayout.setScaleY(0.8f);
                            percentLayout.setVisibility(VISIBLE);
                            percentLayout.animate().alpha(1).scaleX(1).scaleY(1).setDuration(300);
                        }
                    }, 300);
                } else if (currentSlideView == SlideView.PERCENT) {
                    currentSlideView = SlideView.ANGLE;
                    ImageView switchImageView = ((ImageView) findViewById(R.id.battery_status_imageview));
                    switchImageView.setImageResource(R.drawable.subview_switch_2);
                    percentLayout.animate().alpha(0).scaleX(0.8f).scaleY(0.8f).setDuration(300);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            percentLayout.setVisibility(GONE);
                            percentLayout.setScaleX(1);
                            percentLayout.setScaleY(1);
                            angleLayout.setAlpha(0);
                            angleLayout.setScaleX(0.8f);
                            angleLayout.setScaleY(0.8f);
                            angleLayout.setVisibility(VISIBLE);
                            angleLayout.animate().alpha(1).scaleX(1).scaleY(1).setDuration(300);
                        }
                    }, 300);
                }
            }
        });


    }

    /**
     * Gives every child of the slats layout the same rotation, limited by angleForSlatView.
     */
    private void setSlatsAngle(int angle) {
        int slatAngle = angleForSlatView(angle);
        for (int i = 0; i < slatsLayout.getChildCount(); i++) {
            slatsLayout.getChildAt(i).setRotation(slatAngle);
        }
    }

    /**
     * On yes, the new favourite is stored and sent to the device; on no, the marker and line go
     * back to where they were at touch-down.
     */
    private void askToSetNewFav(int percent) {
        DialogHelper dialogHelper = new DialogHelper(mContext, DialogHelper.DialogType.ATTENTION_YES_OR_NO, getResources().getString(R.string.favourite_position),
                getResources().getString(R.string.ask_to_set_new_fav_pos, newFavPercent));
        boolean answer = dialogHelper.showYesOrNoDialog();
        if (answer) {
            favPercent = newFavPercent;
            id2SDK.setDeviceFavoriteXCPercent(mDevice.getHostId(), mDevice, newFavPercent);
        } else {
            favouriteControl.setY(favCtrlY);
            favouriteLine.setY(favCtrlY + favouriteControl.getHeight() / 2);
        }
    }

    @Override
    public void setFavouriteControlVisibility(boolean isVisible) {
        favouriteLine.setVisibility(isVisible ? VISIBLE : GONE);
        favouriteControl.setVisibility(isVisible ? VISIBLE : GONE);
    }

    /**
     * Reaching 100% forces the angle to 180 and reaching 0% forces it to 0, both on screen and in
     * the command; any other percent keeps the given angle.
     */
    private void moveToPercentAndAngle(int percent, int angle) {

        boolean isRun = true;
        if (percent == 100) {
            isRun = true;
            angle = 180;
            setSlatsAngle(180);
        } else if (percent == 0) {
            isRun = true;
            setSlatsAngle(0);
            angle = 0;
        } else if (percent == -1)
            isRun = false;

        // The same command carries both values, with isRun false for the angle-only case.
        Cmd cmd = Constants.MotoCmd.PERCENT_RUNING_LIGHT_DIMMER.setData(Helpers.getPercentRunningLightDimmerData(isRun, true, (short) percent, (short) angle));
        id2SDK.deviceExecute(mDevice.getHostId(), mDevice, cmd);
        DevicesSynchroniser.getInstance().setDeviceWorking(mDevice, percent);
        // An angle-only move leaves the blind where it is: no travel to animate or wait for.
        if (isRun)
            animateToPercent(percent);

    }

    /**
     * The control overlay jumps to the target while the preview slides; previewOverlay translation
     * is positionY minus the height, so 0 puts it a full height up and the full height puts it at
     * 0.
     */
    private void animateToPositionY(int positionY) {
        controlOverlay.setTranslationY(positionY - controlOverlayOffsetY);
        previewOverlay.animate().translationY(positionY - deviceViewHeight).setDuration(getAnimationDuration(positionY - deviceViewHeight));
    }

    private void animateToPercent(int percent) {

        // Targets within 2% of the reported position neither animate nor start a timeout, e.g.
        // from 40 a target of 42 is skipped and 43 animates.
        if (percent > percentBeforeChange - 3 && percent < percentBeforeChange + 3)
            return;

        // With height 600, 30% gives y = 180.
        int y = deviceViewHeight * percent / 100;
        animateToPositionY(y);
        startWaitForResponse(percent);
    }

    @Override
    public void animateFullOpen() {
        animateToPercent(0);
    }

    @Override
    public void animateFullClose() {
        animateToPercent(100);
    }

    /**
     * Redraws both pages from a device report and resets the baselines the dead zones compare
     * against.
     */
    @Override
    public void updateDeviceView(Device device, boolean isComingFromApp) {
        super.updateDeviceView(device, isComingFromApp);
        setVisibility(VISIBLE);

        // updateDevicePara is passed to Helpers; it becomes true once the user has touched the
        // dial or the preview.
        int percent = Helpers.getDeviceMotorPercent(device, updateDevicePara);

        percentAtControl = percentBeforeChange = percent;

        // With height 600 and 30%, the preview sits 420 px up and the control overlay at 180 minus
        // the arrow height.
        previewOverlay.setTranslationY(deviceViewHeight * (percent - 100) / 100);
        controlOverlay.setTranslationY(deviceViewHeight * percent / 100 - controlOverlayOffsetY);

        int angle = Helpers.getDeviceMotorAngle(device, updateDevicePara);

        angleAtControl = angleBeforeChange = angle;
        angleControl.setRotation(-angle);
        setSlatsAngle(angle);

        infoTextView.setText(percent + "% | " + Helpers.angleTranslated(angle) + "°");
        infoTextView.setVisibility(VISIBLE);
        syncImageView.setVisibility(GONE);
    }

    @Override
    public void cancelAnimation() {
        previewOverlay.animate().cancel();
    }

    /**
     * Setup runs only on the first measure pass while shouldMeasure is still true; it reads the
     * sizes, then draws the device state and the favourite marker.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (!shouldMeasure)
            return;

        shouldMeasure = false;

        controlOverlayOffsetY = findViewById(R.id.control_overlay_arrow_up_imageview).getMeasuredHeight();
        deviceViewHeight = findViewById(R.id.motor_precise_control_preview).getMeasuredHeight();
        angleFavControl.setPivotY(findViewById(R.id.dummy_center).getY());

        updateDeviceView(mDevice, false);
        setFavouriteControlViews();
    }

    /**
     * A favourite of 0 from the device counts as unset and falls back to the local value, 50 by
     * default; any other value replaces the local one.
     */
    private void setFavouriteControlViews() {
        int favPercentFromDevice = id2SDK.getDeviceFavoriteXCPercent(mDevice.getHostId(), mDevice);
        if (favPercentFromDevice == 0) {
            favPercentFromDevice = favPercent;
        } else {
            favPercent = favPercentFromDevice;
        }
        // The line sits at the favourite's height and the marker is centred on it.
        favouriteLine.setTranslationY(deviceViewHeight * favPercentFromDevice / 100);
        favouriteControl.setTranslationY(deviceViewHeight * favPercentFromDevice / 100 - favouriteControl.getMeasuredHeight() / 2);
    }

    /**
     * Travel time scales with distance: a full preview height takes 20000 ms, half of it 10000 ms.
     */
    private int getAnimationDuration(float destinationY) {
        return (int) (20000 * Math.abs(previewOverlay.getTranslationY() - destinationY) / deviceViewHeight);
    }

    @Override
    public void startWaitForResponse(int percent) {
        // The timeout grows with travel, e.g. from 20% to 70% it is 10000 + 200 * 50 = 20000 ms.
        super.startWaitForResponse(10000 + (200 * Math.abs(percent - percentBeforeChange)));
    }

    /**
     * Stops the preview animation and puts both overlays and the text back at the last reported
     * position before the base class handles the timeout.
     */
    @Override
    protected void deviceNotResponding() {
        int currentPercent = percentBeforeChange;
        infoTextView.setText(currentPercent + "%");
        infoTextView.setVisibility(VISIBLE);
        syncImageView.setVisibility(GONE);
        previewOverlay.animate().cancel();
        previewOverlay.setTranslationY((deviceViewHeight * (currentPercent - 100)) / 100);
        controlOverlay.setTranslationY(deviceViewHeight * currentPercent / 100 - controlOverlayOffsetY);
        super.deviceNotResponding();
    }

    /**
     * Turns the 0..180 device angle into a rotation around level slats, capped at ±85: 90 gives 0,
     * 0 gives 85 and 180 gives -85.
     */
    private int angleForSlatView(int angle) {
        int converted = 90 - angle;
        if (converted > 85) {
            converted = 85;
        } else if (converted < -85) {
            converted = -85;
        }
        return converted;
    }
}
